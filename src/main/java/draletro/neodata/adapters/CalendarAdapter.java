/*
 * Offers a fixed list of day numbers 1 to 31 for picking one day. The chosen day is drawn in blue
 * with white text, and the rest are transparent with dark grey text. The selection is held as a
 * zero-based index while callers see one-based days. A tap repaints the old and new rows and
 * reports the new day to the SelectionListener.
 */
package draletro.neodata.adapters;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.draletro.deeta.R;

import draletro.neodata.listeners.SelectionListener;

public class CalendarAdapter extends RecyclerView.Adapter<CalendarAdapter.DayHolder> {

    private String[] days;
    private SelectionListener listener;
    private int selectedDay;

    public CalendarAdapter(SelectionListener listener, int selected) {
        this.selectedDay = 0;

        days = new String[31];
        for(int i = 0; i < days.length; i++)
            days[i] = String.valueOf(i + 1);

        this.listener = listener;
        // Converts the one-based day to an index; passing 0 gives -1, which highlights no row.
        this.selectedDay = selected - 1;
    }

    public int getSelectedDay() {
        // Index 14 is reported as day 15.
        return selectedDay + 1;
    }

    @Override
    public void onBindViewHolder(CalendarAdapter.DayHolder holder, int i) {
        holder.dayText.setText(days[i]);

        if (selectedDay == i){
            holder.itemView.setBackgroundResource(R.color.md_blue_500);
            holder.dayText.setTextColor(Color.WHITE);
        }
        else {
            holder.itemView.setBackgroundResource(R.color.transparent);
            holder.dayText.setTextColor(Color.DKGRAY);
        }
    }

    @Override
    public CalendarAdapter.DayHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View mainView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.calendar_item, viewGroup, false);
        return new CalendarAdapter.DayHolder(mainView);
    }

    @Override
    public int getItemCount() {
        return days.length;
    }

    public class DayHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView dayText;

        public DayHolder(View view) {
            super(view);
            dayText = view.findViewById(R.id.item_calendar_number);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            int position = getAdapterPosition();
            // A holder that is being removed or not yet laid out has no position, so the tap is
            // ignored.
            if(position == RecyclerView.NO_POSITION)
                return;

            // Refresh the previously and the newly selected day
            CalendarAdapter.this.notifyItemChanged(selectedDay);
            selectedDay = getAdapterPosition();
            CalendarAdapter.this.notifyItemChanged(selectedDay);
            // Called after selectedDay is updated, so the listener receives the new one-based day.
            listener.onSelected(getSelectedDay());
        }
    }
}
