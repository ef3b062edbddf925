/*
 * Exercises the rows of the main screen's settings tab; each row opens a screen, a dialog or an
 * outside app. setUp saves one plan, builds the main screen and selects tab 3. Each test then taps
 * rows by adapter position through tap, which clicks the row and runs pending work. Started
 * activities are read from Robolectric's records and, where the next screen matters, built from
 * the recorded intent. Results are handed back by hand with receiveResult.
 */
package draletro.neodata.activities;

import static draletro.neodata.Install.MB;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.draletro.deeta.R;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import draletro.neodata.Install;

/** The rows of the settings tab. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class SettingsRowsTest {
    /**
     * The main screen built in setUp, shared by the helpers and the tests.
     */
    private NeoMainActivity main;
    /**
     * Kept so a test can check which tab is selected after a row has acted.
     */
    private TabLayout tabs;

    @Before
    public void setUp() throws Exception {
        Install.backgroundTasks();
        Install.single(Install.plan("Carrier A", 1024 * MB));
        main = Robolectric.buildActivity(NeoMainActivity.class).setup().get();
        Install.settle();
        tabs = main.findViewById(R.id.tab_layout);
        // Tab 3 holds the settings list that the tests tap.
        tabs.getTabAt(3).select();
        Install.settle();
    }

    /**
     * Rows are addressed by adapter position in the settings list. A row that was not laid out
     * gives a null view holder and fails.
     */
    private void tap(int row) {
        RecyclerView rows = main.findViewById(R.id.recyclerview);
        rows.findViewHolderForAdapterPosition(row).itemView.performClick();
        Install.idle();
    }

    /**
     * Pops the next recorded activity start, or returns null when nothing was started since the
     * last call.
     */
    private Intent next() {
        return shadowOf(Install.app()).getNextStartedActivity();
    }

    /**
     * Reads android.R.id.message from the most recently shown dialog, which is where an
     * AlertDialog puts its body.
     */
    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void dataPlanRowOpensThePlanScreenAndUsageShowsTheSavedPlan() throws Exception {
        // Row 1 is the data plan row. It starts ConfigPlanActivity for a result with request code
        // 86.
        tap(1);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(ConfigPlanActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(86, started.requestCode);

        // The plan screen saves the edited plan and answers through its onReset.
        ConfigPlanActivity config = Robolectric.buildActivity(ConfigPlanActivity.class, started.intent)
                .setup().get();
        Install.idle();
        ((EditText) config.findViewById(R.id.data_qty)).setText("3");
        config.findViewById(R.id.button_next).performClick();
        Install.idle();
        // Robolectric does not pass results between separately built activities, so the result
        // code and intent are given to main by hand.
        shadowOf(main).receiveResult(started.intent, shadowOf(config).getResultCode(),
                shadowOf(config).getResultIntent());
        Install.settle();
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        // After the result, the main screen is expected to have switched back to tab 0.
        assertEquals(0, tabs.getSelectedTabPosition());
        assertTrue(Install.texts(main.findViewById(R.id.fragment_container)).contains("3 MB"));
    }

    @Test
    public void dualSimRowShowsTheDialogItsCaseCallsFor() throws Exception {
        // With the default telephony shadow, no second SIM is found.
        tap(2);
        assertEquals(main.getString(R.string.dual_sim_not_detected), dialogMessage());

        TelephonyManager telephony = main.getSystemService(TelephonyManager.class);
        // With two phones and two active modems, at the runner's SDK level, the row shows the
        // Android 10 notice.
        shadowOf(telephony).setPhoneCount(2);
        shadowOf(telephony).setActiveModemCount(2);
        tap(2);
        assertEquals(main.getString(R.string.dual_sim_android_10), dialogMessage());

        int sdk = Build.VERSION.SDK_INT;
        // At SDK 28 with two SIMs, the dialog joins two strings with a newline, and its positive
        // button leads to the plan screen. The try/finally restores SDK_INT even when an assertion
        // fails.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            tap(2);
            assertEquals(main.getString(R.string.dual_sim_one_sim_active) + "\n"
                    + main.getString(R.string.dual_sim_one_sim_dialog), dialogMessage());
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                    .performClick();
            Install.idle();
            ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
            assertEquals(ConfigPlanActivity.class.getName(), started.intent.getComponent().getClassName());
            assertEquals(86, started.requestCode);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void sharePrivacyFeedbackAboutAndDonationRowsOpenTheirScreens() throws Exception {
        // Row 4 shares the app by sending ACTION_SEND with the share message as text.
        tap(4);
        Intent share = next();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(main.getString(R.string.share_message), share.getStringExtra(Intent.EXTRA_TEXT));

        // Row 5 opens the privacy link with ACTION_VIEW.
        tap(5);
        Intent privacy = next();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(Uri.parse(main.getString(R.string.privacy_link)), privacy.getData());

        // Feedback needs a mail app.
        tap(6);
        // With nothing able to handle mailto:, no activity is started.
        assertNull(next());
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.packageName = "com.example.mail";
        mail.activityInfo.name = "com.example.mail.Compose";
        // The resolve info is registered for an ACTION_SENDTO mailto: intent, the query that makes
        // a mail app available to the row.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), mail);
        tap(6);
        Intent feedback = next();
        assertEquals(Intent.ACTION_SENDTO, feedback.getAction());
        // The recipients extra is a String array, compared element by element.
        assertArrayEquals(new String[] {"support@app.example"},
                feedback.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // Row 7 opens the about screen, whose texts include the app name and the version string.
        tap(7);
        Intent about = next();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        List<String> texts = Install.texts(Robolectric.buildActivity(AboutActivity.class, about).setup()
                .get().getWindow().getDecorView());
        assertTrue(texts.contains(main.getString(R.string.app_name)));
        assertTrue(texts.contains("Version 2.7.4"));

        // Row 8 opens the donations list, which is expected to hold three entries.
        tap(8);
        Intent donations = next();
        assertEquals(DonationsActivity.class.getName(), donations.getComponent().getClassName());
        DonationsActivity list = Robolectric.buildActivity(DonationsActivity.class, donations).setup().get();
        assertEquals(3, ((RecyclerView) list.findViewById(R.id.donators)).getAdapter().getItemCount());
        assertTrue(Install.texts(list.findViewById(R.id.donators)).contains("Jane Doe"));
    }
}
