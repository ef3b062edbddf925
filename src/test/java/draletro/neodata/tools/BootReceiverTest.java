/*
 * Sends the boot-completed broadcast and collects the class names of the services the app starts
 * in answer. With default preferences only the usage notification service must start. After the
 * two preference flags are flipped, only the float indicator service must start.
 */
package draletro.neodata.tools;

import static draletro.neodata.Install.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

import draletro.neodata.services.FloatIndicatorService;
import draletro.neodata.services.UsageNotificationService;

@RunWith(RobolectricTestRunner.class)
public class BootReceiverTest {

    /**
     * Drains the started-service queue completely, so a second call sees only the services started
     * by its own broadcast.
     */
    private Set<String> servicesStartedAtBoot() {
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        Set<String> started = new HashSet<>();
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
            started.add(i.getComponent().getClassName());
        }
        return started;
    }

    @Test
    public void bootStartsNotificationUnlessOffAndIndicatorOnlyIfOn() {
        assertEquals(Set.of(UsageNotificationService.class.getName()), servicesStartedAtBoot());

        // Both flags are flipped together, so one broadcast checks that the notification stays off
        // and the indicator turns on.
        prefs().edit().putBoolean("sp_tool_not_act", false).putBoolean("sp_fnactive", true).commit();
        assertEquals(Set.of(FloatIndicatorService.class.getName()), servicesStartedAtBoot());
    }
}
