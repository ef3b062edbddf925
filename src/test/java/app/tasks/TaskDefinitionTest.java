/*
 * Checks how task JSON from the server becomes task objects and what activating them changes. A
 * fresh AutoTestRig is made before every test and closed after it. The auto-config test walks one
 * manager through a plain task and then campaigns of versions 2, 2, 1 and 3, showing that only a
 * higher version replaces the current configuration.
 */
package app.tasks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.autotest.AutoTestConfig;
import app.autotest.AutoTestManager;
import app.autotest.AutoTestRig;
import app.calls.log.Monitor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaskDefinitionTest {
    private AutoTestRig rig;

    @Before
    public void setUp() throws Exception {
        // Each test gets its own rig, so campaigns armed in one test cannot leak into the next.
        rig = new AutoTestRig();
    }

    @After
    public void tearDown() {
        rig.close();
    }

    @Test
    public void taskConfigHoldsTheServerDefinition() throws Exception {
        // Minutes become milliseconds: tx_interval_min 15 gives 900,000 ms, and dur_min 90 gives
        // 5,400,000 ms added to start_long 1000 for an end of 5,401,000. notif_tone 1 reads as
        // true, the action type URL maps to OPEN_URL, and the radius fields mark the task as
        // having an area.
        TaskConfig task = new TaskConfig(new JSONObject("{'tx_interval_min':15,'start_long':1000,'dur_min':90,"
                + "'rattype':'LTE','name':'survey','type':'notify','id':'t7',"
                + "'task_rule':{'hour_of_day_start':8,'hour_of_day_end':20,'num_of_events':3,'redial_call_max_dur_sec':60},"
                + "'task_action':{'notif_title':'Hello','notif_tone':1,'notif_action':{'type':'URL','action':'http://x'}},"
                + "'center_lat':19.4,'center_lon':-99.1,'radius_lat':0.5,'radius_lon':0.25}"));
        assertEquals(900000, task.txIntervalMs);
        assertEquals(1000, task.start);
        assertEquals(1000 + 5400000, task.end);
        assertEquals("LTE", task.radioType);
        assertEquals("survey", task.name);
        assertEquals("notify", task.actionName);
        assertEquals("t7", task.getId());
        assertEquals(8, task.taskRule.startHour);
        assertEquals(20, task.taskRule.endHour);
        assertEquals(3, task.taskRule.numOfEvents);
        assertEquals(60, task.taskRule.maxCallDurSec);
        assertEquals("Hello", task.taskAction.title);
        assertTrue(task.taskAction.tone);
        assertEquals(ClickAction.ActionType.OPEN_URL, task.taskAction.action.type);
        assertEquals("http://x", task.taskAction.action.value);
        assertTrue(task.hasArea);
        assertEquals(-99.1, task.centerLon, 0);
        assertEquals(0.25, task.radiusLon, 0);

        // Activation marks the task active and adds it to the location monitor's task list.
        task.activate();
        assertTrue(task.isActive());
        assertTrue(Monitor.getInstance().getLocationMonitor().getTasks().contains(task));
    }

    @Test
    public void deleteTaskHoldsItsDeleteFields() throws Exception {
        DeleteTask task = new DeleteTask(new JSONObject("{'type_del':'notify','name_del':'survey','id_del':'t7',"
                + "'start_long_del':5,'end_long_del':9,'state_del':2}"));
        assertEquals("notify", task.deleteType);
        assertEquals("survey", task.deleteName);
        assertEquals("t7", task.deleteId);
        assertEquals(5, task.deleteStart);
        assertEquals(9, task.deleteEnd);
        assertEquals(2, task.deleteState);
        // With state_del missing, the delete state is -1.
        assertEquals(-1, new DeleteTask(new JSONObject()).deleteState);
    }

    @Test
    public void activatedAutoConfigTaskStartsOnlyNewerCampaigns() throws Exception {
        AutoTestManager manager = AutoTestRig.manager();
        // With no auto_cfg key, the config stays null, so activating this task leaves the
        // manager's current config untouched.
        AutoConfigTask plain = new AutoConfigTask(new JSONObject("{'id':1}"));
        assertNull(plain.autoTestConfig);
        AutoTestConfig before = manager.getCurrentConfig();
        plain.activate();
        assertTrue(plain.isActive());
        assertSame(before, manager.getCurrentConfig());

        AutoConfigTask v2 = campaign(2);
        // A first campaign is added to the location monitor, becomes the current config and arms
        // exactly one entry.
        v2.activate();
        assertTrue(Monitor.getInstance().getLocationMonitor().getTasks().contains(v2));
        assertSame(v2.autoTestConfig, manager.getCurrentConfig());
        assertEquals(1, AutoTestRig.armed().size());
        assertTrue(new AutoTestConfig().isValid());

        // Equal and lower versions are ignored, so the version 2 config stays current.
        campaign(2).activate();
        campaign(1).activate();
        assertSame(v2.autoTestConfig, manager.getCurrentConfig());

        AutoConfigTask v3 = campaign(3);
        // Version 3 replaces it, and something stays armed afterwards.
        v3.activate();
        assertSame(v3.autoTestConfig, manager.getCurrentConfig());
        assertFalse(AutoTestRig.armed().isEmpty());
    }

    /** An auto-config task as the server sends it. */
    private static AutoConfigTask campaign(int version) throws Exception {
        // The campaign's id is 40 plus its version, and KEY_TASKS_AUTO_START is set to 1 so the
        // campaign starts on activation.
        JSONObject autoCfg = AutoTestRig.autoCfg(false, "DATA_TRANSMISSION_TASK", 60, 0).put("version", version);
        return new AutoConfigTask(new JSONObject().put("id", 40 + version).put("KEY_TASKS_AUTO_START", 1)
                .put("auto_cfg", autoCfg));
    }
}
