/*
 * The bill day travels in the arguments bundle, which the framework restores when it recreates the
 * fragment. onCreateView renders a seven-column grid through CalendarAdapter, which reports a
 * tapped day back through onSelected.
 */
package draletro.neodata.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draletro.deeta.R;

import draletro.neodata.adapters.CalendarAdapter;
import draletro.neodata.listeners.SelectionListener;
import draletro.neodata.listeners.ValueListener;

/**
 * Shows the days 1-31 in a grid with the current bill day marked. The picked day goes to the
 * target fragment, which must implement ValueListener, and the dialog closes.
 */
public class CalendarDialogFragment extends DialogFragment implements SelectionListener {

    public static CalendarDialogFragment newInstance(int billDay) {
        Bundle args = new Bundle();
        args.putInt("billDay", billDay);

        CalendarDialogFragment fragment = new CalendarDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_calendar, container, false);
        RecyclerView grid = view.findViewById(R.id.calendar_grid);
        // Seven columns lay the days out in rows of a week each.
        grid.setLayoutManager(new GridLayoutManager(getContext(), 7));
        grid.setAdapter(new CalendarAdapter(this, getArguments().getInt("billDay")));
        return view;
    }

    @Override
    public void onSelected(int day) {
        ((ValueListener) getTargetFragment()).onValueChanged(day);
        dismiss();
    }
}
