/*
 * Turns a list of package names into rows of app icon and label, looking both up through the
 * PackageManager each time a row is bound. A package that cannot be found falls back to a bundled
 * default icon and to its raw package name as the label, so rows for apps that are not installed
 * still render.
 */
package draletro.neodata.adapters;

import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.draletro.deeta.R;

import java.util.ArrayList;

public class FreeAppIconAdapter extends RecyclerView.Adapter<FreeAppIconAdapter.ViewHolder> {
    private ArrayList<String> packages;
    private PackageManager packageManager;

    public FreeAppIconAdapter(ArrayList<String> packages, PackageManager packageManager) {
        this.packages = packages;
        this.packageManager = packageManager;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Drawable drawable;
        try {
            // getApplicationIcon throws NameNotFoundException when the package is not installed;
            // the catch then shows the bundled default icon instead.
            drawable = packageManager.getApplicationIcon(packages.get(position));
            holder.iconView.setImageDrawable(drawable);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            holder.iconView.setImageResource(R.drawable.ic_default_android);
        }
        String app_name;
        try {
            // The label needs an ApplicationInfo first, fetched with flags 0 so no extra metadata
            // is requested; if that lookup fails, the package string itself becomes the label.
            app_name = packageManager.getApplicationLabel(packageManager.getApplicationInfo(packages.get(position), 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            app_name = packages.get(position);
        }
        holder.labelView.setText(app_name);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_config_free_app, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return this.packages.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView iconView;
        TextView labelView;


        public ViewHolder(View itemView) {
            super(itemView);
            iconView = itemView.findViewById(R.id.app_imageview);
            labelView = itemView.findViewById(R.id.app_name);
        }

    }
}
