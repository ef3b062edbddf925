/*
 * Checks the connection info built for a mobile network on a started SDK, where the shadow
 * telephony manager supplies an operator name and a GSM signal with an RSSI of -95 dBm.
 */
package app.speedtest2;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import app.calls.log.Monitor;
import app.TestSdk;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.SignalStrengthBuilder;

@RunWith(RobolectricTestRunner.class)
public class ConnectionInfoTest {

    @Test
    public void mobileConnectionHoldsSignalLevelAndOperator() {
        TestSdk.start();
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) Monitor.getAppContext().getSystemService(Context.TELEPHONY_SERVICE));
        telephony.setNetworkOperatorName("Telcel");
        telephony.setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Collections.singletonList(
                CellSignalStrengthGsmBuilder.newBuilder().setRssi(-95).build())).build());

        // Passing false selects the mobile case: its type is 0, -95 dBm maps to level 3, and the
        // operator name fills the SSID field.
        ConnectionInfo info = ConnectionInfo.create(false);
        assertEquals(0, info.getType());
        assertEquals(3, info.getSignalLevel());
        assertEquals("Telcel", info.getSsid());
    }
}
