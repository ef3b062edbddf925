/*
 * Lists the apps of a usage group with each app's name and formatted total data usage, and opens
 * DailyUsageActivity for an app when its row is tapped. A name missing from the AppUsageInfo model
 * is resolved through the PackageManager at bind time, and the package name is shown instead if
 * the app is not installed.
 */
package draletro.neodata.adapters;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.draletro.deeta.R;

import java.util.ArrayList;

import draletro.neodata.activities.DailyUsageActivity;
import draletro.neodata.model.AppUsageInfo;

public class GroupAppsAdapter extends RecyclerView.Adapter<GroupAppsAdapter.GroupAppViewHolder> {
    private ArrayList<AppUsageInfo> apps;
    private Context context;

    public GroupAppsAdapter(Context context, ArrayList<AppUsageInfo> apps) {
        this.apps = apps;
        this.context = context;
    }

    @Override
    public void onBindViewHolder(@NonNull GroupAppViewHolder holder, int position) {
        final AppUsageInfo app = this.apps.get(position);
        String appName = app.getAppName(), packageName = app.getPackageName();
        // A null or empty name triggers a label lookup; a NameNotFoundException leaves the package
        // name as the displayed text.
        if (appName == null || appName.isEmpty()) {
            try {
                appName = context.getPackageManager().getApplicationLabel(context.getPackageManager().getApplicationInfo(packageName, 0)).toString();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                appName = packageName;
            }
        }
        holder.nameText.setText(appName);
        holder.usageText.setText(this.apps.get(holder.getAdapterPosition()).getTotalDataUsageFormatted());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The model goes in the "model" extra, which putExtra only accepts if AppUsageInfo
                // is Serializable or Parcelable, with usage_type 0 sent alongside. Starting an
                // activity from a plain non-activity context needs FLAG_ACTIVITY_NEW_TASK, which
                // is not set here, so this context is expected to be an Activity.
                Intent intent = new Intent(context, DailyUsageActivity.class);
                intent.putExtra("model", app);
                intent.putExtra("usage_type", 0);
                context.startActivity(intent);
            }
        });
        Log.d("GroupAppsAdapter", "onBindViewHolder: " + packageName + " usage: " + app.getTotalDataUsage());

    }

    @NonNull
    @Override
    public GroupAppViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group_app, parent, false);
        return new GroupAppViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return this.apps.size();
    }

    class GroupAppViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        TextView usageText;

        public GroupAppViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.group_app_name);
            usageText = itemView.findViewById(R.id.group_app_usage);
        }
    }

}
