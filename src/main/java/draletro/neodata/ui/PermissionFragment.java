/*
 * Shows whether the app holds phone-state, usage-access and fine-location permission, puts a check
 * icon next to each one that is granted, and gives each permission a button to obtain it. The
 * phone and location buttons check the runtime grant, then either show a rationale dialog or
 * request the permission directly. Usage access cannot be requested at runtime, so its button
 * opens the system usage-access settings screen. The status is read in onCreateView and again in
 * onResume, so icons update when the user returns from a settings screen. The finish button
 * appears once phone and usage access are both granted, and it notifies the host activity through
 * its ResetListener.
 */
package draletro.neodata.ui;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.draletro.deeta.R;

import draletro.neodata.PermissionUtils;
import draletro.neodata.listeners.ResetListener;

public class PermissionFragment extends Fragment {

    /**
     * Host activity, stored in onCreate; used for permission checks, building dialogs and getting
     * the package name.
     */
    private Context context;

    /**
     * The same host activity, cast in onCreate; it is told when the finish button is pressed.
     */
    private ResetListener listener;

    /**
     * Bound in onCreateView; refreshPermissionStatus only ever switches these icons to the check
     * image.
     */
    private ImageView phoneStatusIcon;

    private ImageView usageStatusIcon;

    private ImageView locationStatusIcon;

    /**
     * Visible only while phone and usage access are both granted.
     */
    private MaterialButton finishButton;

    /**
     * Built on first use and then reused, so each rationale dialog is created at most once per
     * fragment instance.
     */
    private AlertDialog phoneDialog;

    private AlertDialog locationDialog;

    /**
     * The user grants usage access by hand on the system screen; on returning, onResume re-reads
     * the status and updates the usage icon.
     */
    private void openUsageSettings() {

        Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityForResult(intent, 0);

    }

    /**
     * Reached from a rationale dialog's OK button when the system will no longer show the
     * permission prompt, so the user can grant the permission on this app's details page instead.
     */
    private void openAppSettings() {
        Intent intent = new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A "package" scheme URI carrying this app's package name selects which app's details page
        // opens.
        Uri uri = Uri.fromParts("package", context.getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Reads all three grants through PermissionUtils and updates the views bound in onCreateView,
     * so it must not run before they are found.
     */
    private void refreshPermissionStatus() {
        Log.d("FragmentPermissions", "checkStatus: ");
        boolean hasPhone = PermissionUtils.hasPhoneStatePermission(context);
        boolean hasUsage = PermissionUtils.hasUsageStatsPermission(context);
        boolean hasLocation = PermissionUtils.hasLocationPermission(context);

        if (hasPhone) {
            phoneStatusIcon.setImageResource(R.drawable.ic_check);
        }

        if (hasUsage) {
            usageStatusIcon.setImageResource(R.drawable.ic_check);
        }

        if (hasLocation) {
            locationStatusIcon.setImageResource(R.drawable.ic_check);
        }

        // Location does not gate the finish button; only phone and usage access are required.
        if (hasPhone && hasUsage) {
            // we are ok
            finishButton.setVisibility(View.VISIBLE);
        } else {
            finishButton.setVisibility(View.GONE);
        }

    }

    /**
     * The arguments bundle is empty; this fragment reads no arguments.
     */
    public static PermissionFragment newInstance() {
        PermissionFragment permissionFragment = new PermissionFragment();
        Bundle b = new Bundle();
        permissionFragment.setArguments(b);

        return permissionFragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs each time the fragment becomes active again, for example after the settings screens
        // opened by this fragment close.
        refreshPermissionStatus();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws ClassCastException unless getActivity() returns a ResetListener.
        listener = (ResetListener) getActivity();
        context = getActivity();
    }

    /**
     * There are three outcomes. If the permission is already granted, only the icons refresh. If
     * the system asks for an explanation, which it does after an earlier denial, the rationale
     * dialog is shown. Otherwise the permission is requested directly with code 87.
     */
    private void checkPhonePermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_PHONE_STATE);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            refreshPermissionStatus();
        } else if (shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
            showPhoneDialog();
        } else {
            requestPermissions(new String[] {Manifest.permission.READ_PHONE_STATE}, 87);
        }
    }


    /**
     * Same three-way choice as checkPhonePermission, for fine location, using request code 86.
     */
    private void checkLocationPermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            refreshPermissionStatus();
        } else if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
            showLocationDialog();
        } else {
            requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 86);
        }
    }


    /**
     * A hidden existing dialog is shown again, a missing one is built and shown, and a dialog that
     * is already showing is left alone.
     */
    private void showLocationDialog() {
        if (locationDialog != null && !locationDialog.isShowing()) {
            locationDialog.show();
        } else {
            if (locationDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // Back presses and outside touches don't close the dialog; only its buttons do.
                builder.setCancelable(false);
                builder.setMessage(R.string.frag_map_coverage_no_location_content_permission);
                builder.setNeutralButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // If the system still allows an explanation, the prompt can be
                                // raised again. Otherwise it will not appear, so the app's
                                // settings page is opened instead.
                                if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                                    requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 86);
                                } else {
                                    openAppSettings();
                                }
                            }
                        });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                // show() creates and displays the dialog in one step; it is kept for later calls.
                locationDialog = builder.show();
            }
        }
    }

    /**
     * Same behaviour as showLocationDialog, with the checks ordered differently: nothing happens
     * while the dialog is showing.
     */
    private void showPhoneDialog() {
        if (phoneDialog == null || !phoneDialog.isShowing()) {
            if (phoneDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setCancelable(false);
                builder.setMessage(R.string.permission_phone_status);
                builder.setNeutralButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Same choice as the location dialog: ask again while an
                                // explanation is still allowed, otherwise send the user to the
                                // app's settings page.
                                if (shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
                                    requestPermissions(new String[] {Manifest.permission.READ_PHONE_STATE}, 87);
                                } else {
                                    openAppSettings();
                                }
                            }
                        });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                phoneDialog = builder.show();
            } else {
                phoneDialog.show();
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                                   @Nullable ViewGroup container,
                                   @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_permissions,
                container,
                false);

        phoneStatusIcon = root.findViewById(R.id.phone_permission_status);
        usageStatusIcon = root.findViewById(R.id.usage_permission_status);
        locationStatusIcon = root.findViewById(R.id.location_permission_status);
        finishButton = root.findViewById(R.id.permission_finish_button);

        // Must come after the four findViewById calls above, because it writes to those views.
        refreshPermissionStatus();

        Button phoneStatusButton =
                root.findViewById(R.id.phone_permission_button);

        Button usageStatusButton =
                root.findViewById(R.id.usage_permission_button);

        Button locationStatusButton =
                root.findViewById(R.id.location_permission_button);

        phoneStatusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkPhonePermission();
            }
        });

        locationStatusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkLocationPermission();
            }
        });



        // Usage access has no runtime request, so this button goes straight to the system settings
        // screen.
        usageStatusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUsageSettings();
            }
        });

        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves the permission screen through the host activity; the button can only be
                // clicked while it is visible.
                listener.onReset();
            }
        });

        return root;
    }
}
