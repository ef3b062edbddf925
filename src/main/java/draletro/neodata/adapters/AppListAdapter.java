/*
 * Shows installed apps as rows of icon, name and checkbox, and keeps a caller-supplied set of
 * selected package names in step with the checkboxes. The list and the set are held by reference,
 * so each toggle flips the AppInfo checked flag and adds or removes its package in the same set
 * the caller holds. A tap on the checkbox or anywhere else on the row toggles it, and each toggle
 * shows a short toast of the app name followed by an enabled or disabled string.
 */
package draletro.neodata.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.draletro.deeta.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import draletro.neodata.model.AppInfo;

public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.AppViewHolder> {
    private List<AppInfo> apps;
    private LayoutInflater inflater;
    /**
     * Application-level context used for toasts and string lookups, while the inflater uses the
     * context as passed so rows keep that context's theme.
     */
    private Context appContext;
    private HashSet<String> selectedPackages;

    public AppListAdapter(Context context, ArrayList<AppInfo> apps, HashSet<String> selectedPackages) {
        this.apps = apps;
        this.selectedPackages = selectedPackages;
        this.appContext = context.getApplicationContext();
        this.inflater = LayoutInflater.from(context);
    }

    private void showEnabledToast(String appName) {
        Toast.makeText(appContext, appName + " " + appContext.getString(R.string.toast_enabled), Toast.LENGTH_SHORT).show();
    }

    private void showDisabledToast(String appName) {
        Toast.makeText(appContext, appName + " " + appContext.getString(R.string.toast_disabled), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBindViewHolder(@NonNull AppViewHolder holder, int position) {
        AppInfo app = apps.get(position);
        holder.iconView.setImageDrawable(app.getIcon());
        holder.labelView.setText(app.getAppName());
        // Each bind resets the checkbox from the model, because a recycled row view still shows
        // the state of whichever app it held before.
        holder.checkBox.setChecked(app.isChecked());
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When onClick runs the CheckBox has already toggled itself, so isChecked() is the
                // user's new choice and is copied into the model and the set.
                CheckBox checkBox = (CheckBox) view;
                app.setChecked(checkBox.isChecked());
                if (checkBox.isChecked()) {
                    selectedPackages.add(app.getPackageName());
                    showEnabledToast(app.getAppName());
                } else {
                    selectedPackages.remove(app.getPackageName());
                    showDisabledToast(app.getAppName());
                }
            }
        });
        // Row taps toggle by hand: the state before the tap is read into isChecked, the opposite
        // is set on both the view and the model, then the set is updated; for example, a row that
        // was unchecked (false) ends up checked, with its package added and the enabled toast
        // shown.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            boolean isChecked;
            @Override
            public void onClick(View view) {
                CheckBox checkBox = view.findViewById(R.id.row_checkbox);
                isChecked = checkBox.isChecked();
                checkBox.setChecked(!isChecked);
                app.setChecked(!isChecked);
                if (!isChecked) {
                    selectedPackages.add(app.getPackageName());
                    showEnabledToast(app.getAppName());
                } else {
                    selectedPackages.remove(app.getPackageName());
                    showDisabledToast(app.getAppName());
                }
            }
        });
    }

    @NonNull
    @Override
    public AppViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.list_avatar_single_line_item, parent, false);
        return new AppViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return this.apps.size();
    }

    class AppViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView labelView;
        CheckBox checkBox;

        public AppViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.row_avatar);
            labelView = itemView.findViewById(R.id.row_text);
            checkBox = itemView.findViewById(R.id.row_checkbox);
        }
    }
}
