/*
 * Drives plan setup on a phone with two active subscriptions, ids 3 and 7 in slots 0 and 1. The
 * path runs through the dual-SIM permission notice, the one-or-both choice and the two-plan
 * screen, and the test checks what reaches shared preferences. Screens are chained with helpers
 * from Steps: an action is clicked, the recorded started intent is read, and follow builds the
 * next activity from it. SDK_INT is forced through reflection where a test needs the pre-Android
 * 10 path, and restored after each test. Saved plans are checked as raw JSON, so their field names
 * are part of what is tested.
 */
package draletro.neodata.setup;

import static draletro.neodata.setup.Steps.click;
import static draletro.neodata.setup.Steps.follow;
import static draletro.neodata.setup.Steps.keys;
import static draletro.neodata.setup.Steps.next;
import static draletro.neodata.setup.Steps.nextName;
import static draletro.neodata.Install.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.draletro.deeta.R;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Calendar;

import draletro.neodata.ByteUnit;
import draletro.neodata.Constants;
import draletro.neodata.Install;
import draletro.neodata.activities.ConfigPlanActivity;
import draletro.neodata.activities.DualConfigPlanActivity;
import draletro.neodata.activities.DualSimPermissionActivity;
import draletro.neodata.activities.InitialConfigActivity;
import draletro.neodata.activities.PermissionsActivity;
import draletro.neodata.activities.SimAskActivity;
import draletro.neodata.adapters.PlanPagerAdapter;
import draletro.neodata.model.DataPlan;

/** A two-SIM phone, before and from Android 10. */
@RunWith(RobolectricTestRunner.class)
public class SetupDualSimTest {
    /**
     * Read when JUnit creates the test instance, which happens for every test, so it holds the SDK
     * level from before any override.
     */
    private final int sdk = Build.VERSION.SDK_INT;

    /**
     * Every test starts with two phones and two active subscriptions; tests that need fewer
     * replace the list.
     */
    @Before
    public void twoSims() {
        Context c = Install.app();
        shadowOf(c.getSystemService(TelephonyManager.class)).setPhoneCount(2);
        shadowOf(c.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(3).setSimSlotIndex(0).setCarrierName("Alpha").buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(7).setSimSlotIndex(1).setCarrierName("Beta").buildSubscriptionInfo());
    }

    @After
    public void restoreSdk() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    /**
     * Parses a stored plan's JSON string into a tree so fields can be read by name.
     */
    private static JsonObject plan(String key) {
        return JsonParser.parseString(prefs().getString(key, null)).getAsJsonObject();
    }

    @Test
    public void twoPlansBeforeAndroid10() {
        // SDK 28 selects the pre-Android 10 path, which asks for phone state before the dual
        // setup.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        AppCompatActivity ask = Steps.launchSetup();
        assertTrue(ask instanceof DualSimPermissionActivity);
        click(ask, R.id.button_ok);
        assertEquals(Manifest.permission.READ_PHONE_STATE,
                shadowOf(ask).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(Install.app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Robolectric does not call back after a permission request, so the grant is delivered by
        // hand with request code 86.
        ask.onRequestPermissionsResult(86, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_GRANTED});

        AppCompatActivity simAsk = follow(next());
        assertTrue(simAsk instanceof SimAskActivity);
        click(simAsk, R.id.sim_ask_both_button);
        AppCompatActivity dual = follow(next());
        assertTrue(dual instanceof DualConfigPlanActivity);
        TabLayout tabs = dual.findViewById(R.id.tab_layout);
        // Tab titles follow the subscriptions' carrier names in slot order.
        assertEquals("Alpha", tabs.getTabAt(0).getText().toString());
        assertEquals("Beta", tabs.getTabAt(1).getText().toString());
        PlanPagerAdapter pages = (PlanPagerAdapter) ((ViewPager) dual.findViewById(R.id.view_pager)).getAdapter();
        View first = pages.getPage(0).getView();
        ((EditText) first.findViewById(R.id.data_qty)).setText("3");
        first.findViewById(R.id.hotspot_checkbox).performClick();
        // The hotspot limit is entered as key events through keys rather than with setText.
        keys(first.findViewById(R.id.hotspot_limit), "2.5");

        // The second page is still empty, so saving fails with a toast prefixed by that tab's
        // carrier, and nothing is stored.
        click(dual, R.id.button_next);
        assertEquals("Beta: " + dual.getString(R.string.frag_plan_invalid_data_amount),
                ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().contains(Constants.SP_PLAN_MAIN));
        ((EditText) pages.getPage(1).getView().findViewById(R.id.data_qty)).setText(".");
        click(dual, R.id.button_next);
        assertEquals("Beta: " + dual.getString(R.string.frag_plan_invalid_data_amount),
                ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().contains(Constants.SP_PLAN_MAIN));

        ((EditText) pages.getPage(1).getView().findViewById(R.id.data_qty)).setText("5");
        click(dual, R.id.button_next);
        assertEquals(1, prefs().getInt(Constants.SP_PLAN_PROFILE_TYPE, 0));
        assertTrue(prefs().getBoolean(Constants.SP_CONFIG_COMPLETE, false));
        JsonObject main = plan(Constants.SP_PLAN_MAIN), sec = plan(Constants.SP_PLAN_SEC);
        assertEquals(3, main.get("subscription_id").getAsInt());
        assertEquals("Alpha", main.get("carrier").getAsString());
        assertEquals(3f, main.get("data_amount").getAsFloat(), 0f);
        assertEquals(25 * ByteUnit.MB.getMultiplier(), main.get("hotspot_limit_bytes").getAsLong());
        assertEquals(7, sec.get("subscription_id").getAsInt());
        assertEquals(5f, sec.get("data_amount").getAsFloat(), 0f);
        // After saving, the next screen is the permissions step.
        assertEquals(PermissionsActivity.class.getName(), nextName());
    }

    @Test
    public void fromAndroid10TheNoticeLeadsToOnePlanSetup() {
        // With phone state already granted and the SDK left at the runner's level, OK shows the
        // Android 10 notice instead of a permission request.
        shadowOf(Install.app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        AppCompatActivity ask = Steps.launchSetup();
        click(ask, R.id.button_ok);
        AlertDialog notice = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ask.getString(R.string.dual_sim_android_10),
                shadowOf(notice).getMessage().toString());
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(InitialConfigActivity.class.getName(), nextName());
    }

    @Test
    public void oneSimChoiceOpensSinglePlanSetup() {
        // Opens the choice screen directly, skipping the earlier steps.
        AppCompatActivity simAsk = follow(new Intent(Install.app(), SimAskActivity.class));
        click(simAsk, R.id.sim_ask_one_button);
        assertEquals(InitialConfigActivity.class.getName(), nextName());
        // Once setup is marked complete, the same button leads to the single-plan editor instead
        // of first-time setup, because the flag is read at click time.
        prefs().edit().putBoolean(Constants.SP_CONFIG_COMPLETE, true).commit();
        click(simAsk, R.id.sim_ask_one_button);
        assertEquals(ConfigPlanActivity.class.getName(), nextName());
    }

    /** With one active SIM, or none, the two-plan screen hands over to single-plan setup. */
    @Test
    public void fewerThanTwoSimsLeadToSinglePlanSetup() {
        // With one subscription, and then with a null list, the two-plan screen must send the user
        // to first-time single-plan setup.
        SubscriptionManager subscriptions = Install.app().getSystemService(SubscriptionManager.class);
        shadowOf(subscriptions).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(3).setSimSlotIndex(0).setCarrierName("Alpha").buildSubscriptionInfo());
        follow(new Intent(Install.app(), DualConfigPlanActivity.class));
        assertEquals(InitialConfigActivity.class.getName(), nextName());
        shadowOf(subscriptions).setActiveSubscriptionInfoList(null);
        follow(new Intent(Install.app(), DualConfigPlanActivity.class));
        assertEquals(InitialConfigActivity.class.getName(), nextName());
    }

    /** A saved pair reopens with its fractional amount and its custom start, and keeps both. */
    @Test
    public void savedPairReopensWithItsAmountAndStart() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        // The plan's custom start is the current time, milliseconds included.
        Calendar start = Calendar.getInstance();
        DataPlan main = Steps.customPlan("Alpha", start);
        main.setSubscription_id(3);
        DataPlan secondary = Install.plan("Beta", 5 * Install.MB);
        secondary.setSubscription_id(7);
        // Giving the second plan an amount lets saving succeed with no edits on its page.
        secondary.setDataAmount(5);
        Install.pair(main, secondary);

        AppCompatActivity dual = follow(new Intent(Install.app(), DualConfigPlanActivity.class));
        PlanPagerAdapter pages = (PlanPagerAdapter) ((ViewPager) dual.findViewById(R.id.view_pager)).getAdapter();
        // The plan from Steps.customPlan is expected to carry 1.5, which must show as "1.5" and
        // not be rounded.
        assertEquals("1.5", Install.text(pages.getPage(0).getView(), R.id.data_qty));
        // Saving without any edits must keep both the amount and the start.
        click(dual, R.id.button_next);
        JsonObject saved = plan(Constants.SP_PLAN_MAIN);
        assertEquals(1.5f, saved.get("data_amount").getAsFloat(), 0f);
        // The start is compared in whole seconds, so only a change of a second or more fails.
        assertEquals(start.getTimeInMillis() / 1000, saved.get("start_date").getAsLong() / 1000);
    }
}
