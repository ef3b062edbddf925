/*
 * Builds the settings list as one flat sequence: a "general" header, two general rows, an "about"
 * header, then five about rows. getItemViewType marks the header positions, and onCreateViewHolder
 * inflates a header or row layout to match. onBindViewHolder fills each holder by its adapter
 * position and gives each row a click listener. Each click branches on that same position to open
 * a plan screen, run the dual-SIM checks, share, open a link, send mail or open another activity.
 * The titles arrays and the index fields must stay in step, because the click branches use fixed
 * positions.
 */
package draletro.neodata.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.draletro.deeta.R;

import draletro.neodata.Constants;
import draletro.neodata.SimUtils;
import draletro.neodata.activities.AboutActivity;
import draletro.neodata.activities.ConfigPlanActivity;
import draletro.neodata.activities.DonationsActivity;
import draletro.neodata.activities.DualConfigPlanActivity;
import draletro.neodata.activities.SimAskActivity;
import draletro.neodata.usage.PlanUsageTracker;

public class SettingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Fills positions 1 to generalTitles.length in order. The click handler treats position 1 as
     * the data-plan row and position 2 as the dual-SIM row, so reordering this array changes only
     * the labels and not the actions.
     */
    private int[] generalTitles = {R.string.settings_data, R.string.settings_dual_sim};
    /**
     * Fills the positions after the about header. Title i shows at position generalTitles.length +
     * 2 + i, and its order must match shareIndex through donationsIndex below.
     */
    private int[] aboutTitles = {R.string.settings_share, R.string.settings_privacy, R.string.settings_feedback,
            R.string.settings_about, R.string.settings_special};
    /**
     * The + 2 skips the two header rows. With two general titles, share is at 4, privacy at 5,
     * feedback at 6, about at 7 and the last title at 8, which opens DonationsActivity.
     */
    private final int shareIndex = generalTitles.length + 2;
    private final int privacyIndex = generalTitles.length + 3;
    private final int feedbackIndex = generalTitles.length + 4;
    private final int aboutIndex = generalTitles.length + 5;
    private final int donationsIndex = generalTitles.length + 6;
    private PlanUsageTracker planManager;
    private Context context;
    /**
     * This is read once in the constructor, so a profile type saved later is not seen until the
     * adapter is rebuilt. Only 0 and 1 open a config screen; any other value makes the data row do
     * nothing on tap.
     */
    private int profileType;

    /**
     * Creates its own PlanUsageTracker only to read the saved profile type. The context is kept
     * for every later resource lookup, dialog and activity start.
     */
    public SettingsAdapter(Context context) {
        this.context = context;
        planManager = new PlanUsageTracker(context);
        profileType = planManager.getSavedProfileType();
    }

    /**
     * Uses the framework AlertDialog rather than the androidx one used by the other dialogs here.
     * Its only button closes it. It is shown in place of the SIM chooser on Android 10 and later.
     */
    private void showAndroid10Dialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Android 10 incompatibility").setMessage(R.string.dual_sim_android_10)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });

        builder.show();
    }

    @Override
    public int getItemCount() {
        // Counts the general rows, two headers and the about rows: 2 + 1 + 1 + 5 = 9 positions,
        // numbered 0 to 8.
        return generalTitles.length + 1 + 1 + aboutTitles.length;
    }

    // Positions 0 and generalTitles.length + 1 are section headers
    @Override
    public int getItemViewType(int position) {
        // With two general titles, the headers are at 0 and 3. Type 1 means header and type 0
        // means row, and onCreateViewHolder relies on these same numbers.
        if (position == 0 || position == generalTitles.length + 1)
            return 1;
        else
            return 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The click listener below captures this adapter position, and every branch compares
        // against it.
        int k = viewHolder.getAdapterPosition();
        if (viewHolder.getItemViewType() == 1) {
            // Only the header at 0 gets the general title. Any other header position gets the
            // about title.
            if (k == 0) {
                ((HeaderHolder) viewHolder).headerView.setText(context.getString(R.string.settings_header_general));
            } else {
                ((HeaderHolder) viewHolder).headerView.setText(context.getString(R.string.settings_header_about));
            }
        } else {
            // Only about rows reach this branch, since position 3 is a header. Position 4 gives p
            // = 0 (share), and position 8 gives p = 4.
            if (k > generalTitles.length) {
                int p = k - generalTitles.length - 2;
                ((ItemHolder) viewHolder).titleView.setText(aboutTitles[p]);
            } else {
                ((ItemHolder) viewHolder).titleView.setText(generalTitles[k - 1]);
            }
            ((ItemHolder) viewHolder).itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The data row opens the plan editor that matches the profile type read in the
                    // constructor.
                    if (k == 1) {
                        // Both plan screens use REQUEST_CODE_SETTINGS and cast context to
                        // AppCompatActivity. Any other Context type throws ClassCastException
                        // here.
                        if (profileType == Constants.PROFILE_TYPE_SINGLE) {
                            Intent i = new Intent(context, ConfigPlanActivity.class);
                            ((AppCompatActivity) context).startActivityForResult(i, Constants.REQUEST_CODE_SETTINGS);
                        } else if (profileType == Constants.PROFILE_TYPE_DUAL) {
                            Intent i = new Intent(context, DualConfigPlanActivity.class);
                            ((AppCompatActivity) context).startActivityForResult(i, Constants.REQUEST_CODE_SETTINGS);
                        }
                    } else if (k == 2) {

                        // The dual-SIM row has three outcomes. With no dual SIM, it shows a "not
                        // detected" dialog. On Android 10 and later, it shows the incompatibility
                        // dialog. Otherwise, it either opens the SIM chooser or offers single-plan
                        // setup.
                        if (SimUtils.hasDualSim(context)) {
                            // On Android 10 and later, this branch ends here whatever the active
                            // SIM count is.
                            if (SimUtils.isAndroidQOrLater()) {
                                showAndroid10Dialog();
                            } else {

                                // With two or more active SIMs, the chooser starts with
                                // startActivity, so no result comes back to the calling activity.
                                if (SimUtils.getActiveSimCount(context) >= 2) {
                                    Intent i = new Intent(context, SimAskActivity.class);
                                    context.startActivity(i);
                                } else {
                                    // With only one active SIM, the two messages are joined on one
                                    // line break. OK dismisses the dialog and then opens the
                                    // single-plan editor for a result, which again needs an
                                    // AppCompatActivity context.
                                    androidx.appcompat.app.AlertDialog.Builder builder =
                                            new androidx.appcompat.app.AlertDialog.Builder(context);
                                    builder.setTitle(R.string.dual_sim);
                                    builder.setMessage(context.getString(R.string.dual_sim_one_sim_active) + "\n"
                                            + context.getString(R.string.dual_sim_one_sim_dialog));
                                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                            Intent intent = new Intent(context, ConfigPlanActivity.class);
                                            ((AppCompatActivity) context).startActivityForResult(intent, Constants.REQUEST_CODE_SETTINGS);
                                        }
                                    });
                                    builder.show();
                                }
                            }
                        } else {
                            // The device reports no dual SIM. The dialog offers a support mail
                            // button next to OK.
                            androidx.appcompat.app.AlertDialog.Builder builder =
                                    new androidx.appcompat.app.AlertDialog.Builder(context);
                            builder.setTitle(R.string.dual_sim);
                            builder.setMessage(R.string.dual_sim_not_detected);
                            builder.setNeutralButton(R.string.support, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // SENDTO with a bare "mailto:" URI limits the handlers to mail
                                    // apps, and the address and subject travel as extras. If no
                                    // app resolves the intent, the tap does nothing.
                                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                                    intent.setData(Uri.parse("mailto:"));
                                    intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@app.example" });
                                    intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback");
                                    if (intent.resolveActivity(context.getPackageManager()) != null) {
                                        context.startActivity(intent);
                                    }
                                }
                            });
                            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            });
                            builder.show();
                        }
                    } else if (k == shareIndex) {
                        // Sends the share_message string as plain text to whichever app handles
                        // ACTION_SEND.
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_message));
                        sendIntent.setType("text/plain");
                        context.startActivity(sendIntent);
                    } else if (k == privacyIndex) {
                        // The privacy URL comes from a string resource and is opened with
                        // ACTION_VIEW, so any app that views that URI scheme can take it.
                        String url = context.getString(R.string.privacy_link);
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        context.startActivity(i);
                    } else if (k == feedbackIndex) {
                        // Builds the same mail intent as the support button in the dual-SIM
                        // dialog, with the same resolve check before starting.
                        Intent intent = new Intent(Intent.ACTION_SENDTO);
                        intent.setData(Uri.parse("mailto:"));
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "support@app.example" });
                        intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback");
                        if (intent.resolveActivity(context.getPackageManager()) != null) {
                            context.startActivity(intent);
                        }
                    } else if (k == aboutIndex) {
                        Intent i = new Intent(context, AboutActivity.class);
                        context.startActivity(i);
                    } else if (k == donationsIndex) {
                        // This last position shows the settings_special title, but it opens
                        // DonationsActivity.
                        Intent i = new Intent(context, DonationsActivity.class);
                        context.startActivity(i);
                    }
                }
            });
        }
    }

    // Create new views. This is invoked by the layout manager.
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v;
        // create a new view
        if (viewType == 0) {
            // View type 0 gets the row layout. Every other type gets the header layout, matching
            // the 0/1 values from getItemViewType.
            v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_settings, viewGroup, false);
            return new ItemHolder(v);
        } else {
            v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_settings_header, viewGroup, false);
            return new HeaderHolder(v);
        }
    }

    /**
     * Holds the single title TextView of a settings row. Not being static, it keeps a reference to
     * the adapter.
     */
    public class ItemHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public ItemHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.item_title);
        }
    }

    /**
     * Holds the title TextView of a section header.
     */
    public class HeaderHolder extends RecyclerView.ViewHolder {
        public TextView headerView;

        public HeaderHolder(View itemView) {
            super(itemView);
            headerView = itemView.findViewById(R.id.header);
        }
    }
}
