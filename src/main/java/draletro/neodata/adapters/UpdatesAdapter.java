/*
 * Shows each string of the updates_array resource as one text row, in resource order. The list is
 * loaded once when the adapter is built, and both the count and the bound text are read from it.
 */
package draletro.neodata.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draletro.deeta.R;

import java.util.Arrays;
import java.util.List;

public class UpdatesAdapter extends RecyclerView.Adapter<UpdatesAdapter.UpdateHolder> {
    List<String> updates;

    public UpdatesAdapter(Context context) {
        // Arrays.asList gives a fixed-size list over the loaded array, so the row count stays as
        // it was at construction.
        updates = Arrays.asList(context.getResources().getStringArray(R.array.updates_array));
    }

    @Override
    public void onBindViewHolder(UpdateHolder viewHolder, int position) {
        // Row i shows updates entry i unchanged.
        viewHolder.textView.setText(updates.get(position));
    }

    @Override
    public UpdateHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_update, viewGroup, false);
        return new UpdateHolder(view);
    }

    @Override
    public int getItemCount() {
        return updates.size();
    }

    /**
     * Static, so it holds only its TextView and no adapter reference.
     */
    public static class UpdateHolder extends RecyclerView.ViewHolder {
        public TextView textView;

        public UpdateHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.textview);
        }
    }
}
