/*
 * Sets up a WebView with JavaScript and an in-app WebViewClient, then either loads the map at
 * once, explains the location request in a dialog, or requests the permission directly. The map
 * loads either straight from onCreate or after a granted result for request code 86. The location
 * is the newest last-known fix among enabled providers, and MapUrls builds the URL from it and the
 * SIM's country ISO code.
 */
package draletro.neodata.activities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.draletro.deeta.R;

import draletro.neodata.PermissionUtils;
import draletro.neodata.maps.MapUrls;

/**
 * Shows the coverage map for the last known location and the SIM's country. Without location
 * permission it asks for it first.
 */
public class ToolCoverageActivity extends AppCompatActivity {

    private WebView webView;

    @Override
    public boolean onSupportNavigateUp() {
        // Up behaves like Back, closing this screen.
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tool_coverage);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        webView = findViewById(R.id.coverage_web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link loads inside this WebView instead of handing them to a
        // browser app.
        webView.setWebViewClient(new WebViewClient());

        if (PermissionUtils.hasLocationPermission(this)) {
            loadMap();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            showLocationDialog();
        } else {
            requestLocationPermission();
        }
    }

    private void requestLocationPermission() {
        // 86 is the request code that onRequestPermissionsResult checks for.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 86);
    }

    private void showLocationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog cannot be dismissed by tapping outside it: OK asks for the permission and
        // Cancel closes the screen.
        builder.setCancelable(false);
        builder.setMessage(R.string.frag_map_coverage_no_location_content_permission);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestLocationPermission();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
        builder.show();
    }

    /**
     * Takes the newest fix any provider holds; without one the map cannot be placed.
     */
    @SuppressWarnings("MissingPermission")
    private void loadMap() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location location = null;
        // getProviders(true) lists only enabled providers. For example, a gps fix from 10:00 and a
        // network fix from 10:05 leave the network fix chosen.
        for (String provider : locationManager.getProviders(true)) {
            Location last = locationManager.getLastKnownLocation(provider);
            // The comparison is strict, so when two fixes have equal times the one found first is
            // kept.
            if (last != null && (location == null || last.getTime() > location.getTime())) {
                location = last;
            }
        }
        // When no provider has a cached fix, a short toast appears and the WebView stays empty.
        if (location == null) {
            Toast.makeText(this, R.string.coverage_no_location, Toast.LENGTH_SHORT).show();
            return;
        }
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // The coordinates are passed to MapUrls as decimal strings produced by String.valueOf.
        webView.loadUrl(MapUrls.buildMapUrl(String.valueOf(location.getLatitude()),
                String.valueOf(location.getLongitude()), telephonyManager.getSimCountryIso()));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denied or cancelled request, which can arrive with an empty grantResults, leaves the
        // screen without a map.
        if (requestCode == 86 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadMap();
        }
    }
}
