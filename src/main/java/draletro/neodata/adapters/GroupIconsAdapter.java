/*
 * Shows a preview strip of up to four app icons for a group. Each icon comes from the AppUsageInfo
 * model when one is set; otherwise it is loaded from the PackageManager by package name, with a
 * bundled default icon when that package is not found.
 */
package draletro.neodata.adapters;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.draletro.deeta.R;

import java.util.ArrayList;

import draletro.neodata.model.AppUsageInfo;

public class GroupIconsAdapter extends RecyclerView.Adapter<GroupIconsAdapter.IconViewHolder> {
    private Context context;
    private ArrayList<AppUsageInfo> apps;
    public GroupIconsAdapter (Context context, ArrayList<AppUsageInfo> apps) {
        this.context = context;
        this.apps = apps;
    }

    @Override
    public void onBindViewHolder(@NonNull IconViewHolder holder, int position) {
        // An icon stored on the model skips the PackageManager lookup; only a null icon falls
        // through to it.
        Drawable drawable = apps.get(holder.getAdapterPosition()).getIcon();
        if (drawable == null) {
            try {
                drawable = context.getPackageManager().getApplicationIcon(this.apps.get(holder.getAdapterPosition()).getPackageName());
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                drawable = context.getDrawable(R.drawable.ic_default_android);
            }
        }
        holder.iconView.setImageDrawable(drawable);
    }

    @NonNull
    @Override
    public IconViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group_icon, parent, false);
        return new IconViewHolder(view);
    }

    /**
     * Capping the count means only the first four list entries are ever bound, e.g. 7 apps give
     * icons for indices 0 to 3, while 2 apps give 2 icons.
     */
    @Override
    public int getItemCount() {
        // at most four icons are shown per group
        return this.apps.size() > 4 ? 4 : this.apps.size();
    }

    class IconViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        public IconViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.group_icon);
        }
    }

}
