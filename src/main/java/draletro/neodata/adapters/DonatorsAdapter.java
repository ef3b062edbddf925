/*
 * Shows a fixed, built-in list of names, one per row, in a RecyclerView.
 */
package draletro.neodata.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draletro.deeta.R;

public class DonatorsAdapter extends RecyclerView.Adapter<DonatorsAdapter.DonatorViewHolder> {
    /**
     * Hard-coded names; the array length is the item count and each position indexes straight into
     * it.
     */
    private final String[] donators = {"Jane Doe", "John Roe", "Max Mustermann"};

    @Override
    public void onBindViewHolder(DonatorViewHolder holder, int position) {
        holder.nameView.setText(donators[position]);
    }

    @Override
    public DonatorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates item_donator from the parent's context so the row takes the hosting screen's
        // theme; the holder finds its name TextView once per view.
        return new DonatorViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_donator, parent, false));
    }

    @Override
    public int getItemCount() {
        return donators.length;
    }

    class DonatorViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;

        public DonatorViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.name);
        }
    }

}
