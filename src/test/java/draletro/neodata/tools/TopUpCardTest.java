/*
 * Checks that a Mexican SIM adds a fourth entry to the tools list and that tapping that entry, at
 * index 3, yields a view intent for a store page; with no SIM country set the list has three
 * entries.
 */
package draletro.neodata.tools;

import static draletro.neodata.Install.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import draletro.neodata.adapters.ToolsAdapter;

@RunWith(RobolectricTestRunner.class)
public class TopUpCardTest {

    @Test
    public void mexicanSimAddsTheTopUpCardThatOpensItsStorePage() {
        assertEquals(3, new ToolsAdapter(app()).getItemCount());
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("mx");
        assertEquals(4, new ToolsAdapter(app()).getItemCount());

        Intent store = CoverageMapTest.tapTool(3);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // Only the prefix up to the first ampersand is fixed, so the query parameters after it may
        // vary.
        assertTrue(store.getDataString().startsWith("https://play.google.com/store/apps/details?id=com.example.recarga&"));
    }
}
