package app.autotest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class SequentialCampaignTest {
    private AutoTestRig rig;

    @Before
    public void setUp() throws Exception {
        rig = new AutoTestRig();
    }

    @After
    public void tearDown() {
        rig.close();
    }

    @Test
    public void tasksRunOneAfterAnotherAndAnEarlyAlarmIsBlocked() throws Exception {
        AutoTestConfig config = new AutoTestConfig.Builder(AutoTestRig.autoCfg(true,
                "CALLEVENT", 30, 600, "DATA_TRANSMISSION_TASK", 30, 0)).setAutoStart(true).build();
        AutoTestRig.manager().startWithConfig(config);
        AutoTestTask call = config.tasks.get(0);
        AutoTestTask send = config.tasks.get(1);
        assertEquals(Collections.singletonList(call.getAction()), AutoTestRig.armed());

        // The call-event task follows a call and ends with it; only then the next task is armed.
        Context context = RuntimeEnvironment.getApplication();
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        AutoTestRig.fire(call);
        AutoTestRig.await(() -> listening(telephony));
        assertTrue(AutoTestRig.armed().isEmpty());
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE);
        AutoTestRig.await(() -> AutoTestRig.csv().size() == 2);
        assertEquals("call ended", call.log.result);
        assertEquals(Collections.singletonList(send.getAction()), AutoTestRig.armed());

        // After the last task the first is armed again; the log sent holds the call's events.
        AutoTestRig.fire(send);
        AutoTestRig.await(() -> AutoTestRig.csv().size() == 3);
        assertEquals(Collections.singletonList(call.getAction()), AutoTestRig.armed());
        Matcher entry = Pattern.compile("LOGAT\\{e0\\{([^}]*)\\}\\}").matcher(rig.stored.get(0));
        assertTrue(entry.find());
        String payload = new String(Base64.decode(entry.group(1), Base64.NO_WRAP));
        assertTrue(payload.startsWith("CALLEVENT;1;") && payload.contains(";callstate;OFFHOOK"));

        // An alarm that comes while a task runs is logged as blocked by that task.
        // The task is started before it listens, so the calls wait until its new listener is registered.
        AutoTestRig.fire(call);
        AutoTestRig.await(() -> listening(telephony));
        context.sendBroadcast(new Intent(send.getAction()).putExtra("TASK_EXTRA", send.id));
        shadowOf(Looper.getMainLooper()).idle();
        List<String> csv = AutoTestRig.csv();
        String[] blocked = csv.get(csv.size() - 1).split(";");
        assertEquals("DATA_TRANSMISSION_TASK", blocked[0]);
        assertEquals("BLOCKED", blocked[5]);
        assertEquals("CALLEVENT", blocked[6]);
        assertEquals("1", blocked[7]);
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE);
        AutoTestRig.await(() -> AutoTestRig.csv().size() == csv.size() + 1);
    }

    /** Whether the last listener is registered; the shadow names it before it registers it, and an ended task unregisters it. */
    private static boolean listening(ShadowTelephonyManager telephony) {
        Map<PhoneStateListener, Integer> registered = ReflectionHelpers.getField(telephony, "phoneStateRegistrations");
        return registered.containsKey(telephony.getListener());
    }
}
