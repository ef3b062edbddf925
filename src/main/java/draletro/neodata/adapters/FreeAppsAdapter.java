/*
 * Displays groups of apps that share a data limit; each row holds its own nested RecyclerView of
 * app icons and labels, the formatted limit and a delete button. The DataLimit list is shared with
 * the caller, and addGroup, insertGroup and removeGroup change it and then send the matching
 * RecyclerView notifications. The delete button removes nothing itself: it only reports the row's
 * position to the CountListener, leaving removal to whoever handles that callback.
 */
package draletro.neodata.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draletro.deeta.R;

import java.util.ArrayList;

import draletro.neodata.listeners.CountListener;
import draletro.neodata.model.DataLimit;

public class FreeAppsAdapter extends RecyclerView.Adapter<FreeAppsAdapter.GroupViewHolder> {
    private ArrayList<DataLimit> groups;
    private Context context;
    private CountListener listener;

    public FreeAppsAdapter(Context context, ArrayList<DataLimit> groups, CountListener listener) {
        this.context = context;
        this.groups = groups;
        this.listener = listener;
    }

    public void addGroup(final DataLimit group){
        // The size read before adding is the index the new group lands at, since add appends at
        // the end.
        int index = groups.size();
        this.groups.add(group);
        // notify the new item, then the range from it to the end
        notifyItemInserted(index);
        notifyItemRangeChanged(index, this.groups.size());
    }

    @Override
    public void onBindViewHolder(@NonNull final GroupViewHolder holder, int position) {
        // The position is captured at bind time and used by the delete listener, so rows after an
        // insert or removal must be rebound to capture their shifted positions.
        final int adapterPosition = holder.getAdapterPosition();
        DataLimit group = groups.get(position);
        // Each bind creates a fresh layout manager and FreeAppIconAdapter for this group's
        // packages, so a recycled row never shows the previous group's apps.
        holder.groupRecycler.setLayoutManager(new LinearLayoutManager(context));
        FreeAppIconAdapter adapter = new FreeAppIconAdapter(group.getPackages(), context.getPackageManager());
        holder.groupRecycler.setAdapter(adapter);
        holder.limitText.setText(group.getDataLimitFormatted(context));
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("onClick: ", "position: " +adapterPosition);
                listener.onCountChanged(adapterPosition);
            }
        });
    }

    @NonNull
    @Override
    public GroupViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_config_free_apps_group, parent, false);
        return new GroupViewHolder(view);
    }

    public void removeGroup(final int position) {
        Log.d("FreeAppsGroupAdapter", "removeItem: " + position);
        // Removal is by index, so position must lie in 0 to size-1 or ArrayList throws.
        groups.remove(position);
        notifyItemRemoved(position);
        // Later rows are marked changed so they rebind and their delete listeners capture new
        // positions; e.g. removing index 1 of 4 groups rebinds the old items 2 and 3 as 1 and 2.
        notifyItemRangeChanged(position, groups.size());
    }

    public void insertGroup(final DataLimit group, final int position) {
        // Inserting at an index shifts later groups up by one; position may equal the size to
        // append.
        groups.add(position, group);
        notifyItemInserted(position);
        notifyItemRangeChanged(position, groups.size());
    }

    @Override
    public int getItemCount() {
        return this.groups.size();
    }

    class GroupViewHolder extends RecyclerView.ViewHolder {
        RecyclerView groupRecycler;
        TextView limitText;
        ImageView deleteButton;

        public GroupViewHolder(View itemView) {
            super(itemView);
            groupRecycler = itemView.findViewById(R.id.group_recycler);
            limitText = itemView.findViewById(R.id.group_limit);
            deleteButton = itemView.findViewById(R.id.delete_group);
        }
    }


}
