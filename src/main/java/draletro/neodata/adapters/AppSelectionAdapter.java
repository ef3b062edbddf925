/*
 * Lists apps with icon, name and checkbox so the user can pick a subset, recording the choice in a
 * HashSet of package names shared with the caller. It uses the same bind-and-toggle steps as
 * AppListAdapter but inflates the free-app selection row and gives no toast feedback. Each toggle
 * sets the AppInfo checked flag and the package's membership in the set to the same value, so the
 * set follows the rows the user checks or unchecks.
 */
package draletro.neodata.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.draletro.deeta.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import draletro.neodata.model.AppInfo;

public class AppSelectionAdapter extends RecyclerView.Adapter<AppSelectionAdapter.AppViewHolder> {
    private List<AppInfo> apps;
    private LayoutInflater inflater;
    private HashSet<String> selectedPackages;

    public AppSelectionAdapter(Context context, ArrayList<AppInfo> apps, HashSet<String> selectedPackages) {
        this.apps = apps;
        this.selectedPackages = selectedPackages;
        Context appContext = context.getApplicationContext();
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public void onBindViewHolder(@NonNull AppViewHolder holder, int position) {
        AppInfo app = apps.get(position);
        holder.iconView.setImageDrawable(app.getIcon());
        holder.labelView.setText(app.getAppName());
        // Checkbox state comes from the model on every bind, since a recycled view may still show
        // another app's state.
        holder.checkBox.setChecked(app.isChecked());
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click arrives after the CheckBox has flipped itself, so its current value is
                // the new selection.
                CheckBox checkBox = (CheckBox) view;
                app.setChecked(checkBox.isChecked());
                if (checkBox.isChecked()) {
                    selectedPackages.add(app.getPackageName());
                } else {
                    selectedPackages.remove(app.getPackageName());
                }
            }
        });
        // A tap on the row body flips the checkbox manually; isChecked holds the value before the
        // tap, so false leads to adding the package and true to removing it. HashSet add and
        // remove simply do nothing for a package already present or already absent.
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
                } else {
                    selectedPackages.remove(app.getPackageName());
                }
            }
        });
    }

    @NonNull
    @Override
    public AppViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The selection row layout must contain row_avatar, row_text and row_checkbox, which the
        // holder looks up.
        View view = inflater.inflate(R.layout.item_select_free_app, parent, false);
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
