/*
 * Runs a parallel campaign of one speed test and one data transmission against the rig's local
 * servers, firing each task's alarm by hand. After each task it checks the task log CSV, the log
 * object and the message stored by the server. It then waits for the controller to suspend itself
 * and stops the campaign.
 */
package app.autotest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import app.prefs.AppPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class CampaignTest {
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
    public void parallelCampaignRunsEachTaskAtItsAlarmAndStops() throws Exception {
        AutoTestManager manager = AutoTestRig.manager();
        // The speed test gets a 1 s delay and the transmission a 2 s delay, both with zero
        // duration; in parallel mode both alarms are armed at once.
        AutoTestConfig config = new AutoTestConfig.Builder(AutoTestRig.autoCfg(false,
                "AUTOSPEEDTEST", 1, 0, "DATA_TRANSMISSION_TASK", 2, 0)).setAutoStart(true).build();
        manager.startWithConfig(config);

        AutoTestTask speed = config.tasks.get(0);
        AutoTestTask send = config.tasks.get(1);
        assertEquals(Arrays.asList(speed.getAction(), send.getAction()), AutoTestRig.armed());
        assertEquals(AutoTestController.AutoTestState.ONGOING, manager.getState());
        // Once a campaign has been started, a default-constructed config is valid, unlike in the
        // refusal test where nothing was stored.
        assertTrue(new AutoTestConfig().isValid());

        // The speed test runs against the local server, then is logged and armed again.
        AutoTestRig.fire(speed);
        // Two rows means the CSV header plus the speed test's own row.
        AutoTestRig.await(() -> AutoTestRig.csv().size() == 2);
        AutoSpeedTestLog speedLog = (AutoSpeedTestLog) speed.log;
        assertEquals("OK", speedLog.result);
        assertTrue(speedLog.downloadKbps > 0 && speedLog.uploadKbps >= 0);
        assertTrue(speedLog.report.toString().contains("TableDL") && speedLog.report.toString().contains("TableUL"));
        // Still two alarms, because the finished speed test was armed again.
        assertEquals(2, AutoTestRig.armed().size());

        List<String> csv = AutoTestRig.csv();
        assertTrue(csv.get(0).startsWith("TaskType;TaskID;TaskInit TS"));
        assertTrue(csv.get(1).startsWith("AUTOSPEEDTEST;1;"));

        // The transmission sends the config line and the LOGAT tags of the speed test's entry.
        AutoTestRig.fire(send);
        AutoTestRig.await(() -> send.log.finished);
        assertEquals("200", send.log.result);
        assertEquals(1, rig.stored.size());
        String message = rig.stored.get(0);
        assertTrue(message.startsWith("ATCFG{-1;1;"));
        assertTrue(message.contains("LOGAT{v{5}}"));
        // Captures the Base64 payload of entry e0 up to its first '}'; decoded, it must be the
        // speed test's CSV row.
        Matcher entry = Pattern.compile("LOGAT\\{e0\\{([^}]*)\\}\\}").matcher(message);
        assertTrue(entry.find());
        assertTrue(new String(Base64.decode(entry.group(1), Base64.NO_WRAP)).startsWith("AUTOSPEEDTEST;1;"));
        assertEquals(1, AppPrefs.loadTransmissionStats().txSuccess);
        assertEquals(2, AutoTestRig.armed().size());

        // 1.25 x the longest delay (2 s) after the last task end; the controller uses a monotonic clock.
        Thread.sleep(2600);
        assertEquals(AutoTestController.AutoTestState.SUSPENDED, manager.getState());

        // Stopping with true clears every alarm and the stored config, and resets the state to
        // NOT_INITIATED.
        manager.stop(true);
        assertTrue(AutoTestRig.armed().isEmpty());
        assertEquals("", AppPrefs.getAutotestCfg());
        assertEquals(AutoTestController.AutoTestState.NOT_INITIATED, manager.getState());
    }
}
