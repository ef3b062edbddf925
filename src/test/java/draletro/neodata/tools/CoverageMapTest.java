/*
 * Hosts the tools list fragment in a plain activity, taps a card by position and returns the
 * intent that card launched; FloatIndicatorTest reuses this. The coverage card must open the map
 * screen. When that screen is built with location permission, a GPS last location and a SIM
 * country, its web view loads the expected map address. Without permission, the screen requests it
 * directly, or shows a rationale dialog first and requests it only after its positive button.
 */
package draletro.neodata.tools;

import static draletro.neodata.Install.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.draletro.deeta.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import draletro.neodata.activities.ToolCoverageActivity;
import draletro.neodata.ui.ToolsFragment;

@RunWith(RobolectricTestRunner.class)
public class CoverageMapTest {

    /** Shows the tools list and taps the card at the position; returns the activity it opens. */
    static Intent tapTool(int position) {
        // A bare AppCompatActivity hosts the fragment, so the tap's intent comes from the host's
        // own started-activity queue.
        AppCompatActivity host = Robolectric.setupActivity(AppCompatActivity.class);
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, ToolsFragment.newInstance()).commitNow();
        idle();
        RecyclerView list = host.findViewById(R.id.recycler_tools);
        layout(list);
        // Position 2 is the coverage card and position 1 the float indicator card, as the tests
        // assert.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        return shadowOf(host).getNextStartedActivity();
    }

    @Test
    public void coverageCardOpensTheMapForTheLastLocationAndSimCountry() {
        Intent intent = tapTool(2);
        assertEquals(ToolCoverageActivity.class.getName(), intent.getComponent().getClassName());

        // The permission, SIM country and GPS last location are all set before the map screen is
        // built, because the screen is expected to read them when it starts.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("es");
        LocationManager locations = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(40.5);
        location.setLongitude(-3.25);
        location.setTime(System.currentTimeMillis());
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

        ToolCoverageActivity activity = Robolectric.buildActivity(ToolCoverageActivity.class, intent).setup().get();
        WebView map = activity.findViewById(R.id.coverage_web_view);
        // lat=40.5&lon=-3.25&mcc=214&mnc=1&zoom=30 in Base64, on one line
        assertEquals("https://maps.hosting.speedtestsrv.com/v02/ui/index.html?"
                + "bGF0PTQwLjUmbG9uPS0zLjI1Jm1jYz0yMTQmbW5jPTEmem9vbT0zMA==", shadowOf(map).getLastLoadedUrl());
    }

    @Test
    public void withoutLocationPermissionItAsksForIt() {
        // With no permission granted, exactly the fine location permission is requested and the
        // web view loads nothing.
        ToolCoverageActivity activity = Robolectric.setupActivity(ToolCoverageActivity.class);
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertNull(shadowOf((WebView) activity.findViewById(R.id.coverage_web_view)).getLastLoadedUrl());

        // With the rationale flag set, the second screen must not request at once. It shows a
        // dialog with the rationale text, and its positive button, button1, triggers the request.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.ACCESS_FINE_LOCATION, true);
        ToolCoverageActivity again = Robolectric.setupActivity(ToolCoverageActivity.class);
        assertNull(shadowOf(again).getLastRequestedPermission());
        Dialog rationale = ShadowDialog.getLatestDialog();
        assertEquals(app().getString(R.string.frag_map_coverage_no_location_content_permission),
                text(rationale.getWindow().getDecorView(), android.R.id.message));
        rationale.findViewById(android.R.id.button1).performClick();
        idle();
        assertNotNull(shadowOf(again).getLastRequestedPermission());
    }
}
