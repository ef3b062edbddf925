/*
 * Shows the entries supplied by SettingsAdapter in a vertical RecyclerView, with a divider line
 * between rows. The host activity stored in onCreate provides the context that onCreateView uses
 * for the adapter, the layout manager and the divider.
 */
package draletro.neodata.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draletro.deeta.R;

import draletro.neodata.adapters.SettingsAdapter;

public class SettingsFragment extends Fragment {

    private Context context;

    /**
     * The arguments bundle is empty; this fragment reads no arguments.
     */
    public static SettingsFragment newInstance() {
        SettingsFragment fragment = new SettingsFragment();

        Bundle bundle = new Bundle();

        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateView, so context is set by the time the list is built.
        context = getActivity();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                                   @Nullable ViewGroup container,
                                   @Nullable Bundle savedInstanceState) {
        View root =
                inflater.inflate(R.layout.fragment_settings, container, false);
        RecyclerView recyclerView = root.findViewById(R.id.recyclerview);
        // The adapter, layout manager and divider all use the context stored in onCreate.
        SettingsAdapter settingsAdapter = new SettingsAdapter(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // VERTICAL draws a horizontal line between rows that are stacked top to bottom.
        recyclerView.addItemDecoration(new DividerItemDecoration(context, DividerItemDecoration.VERTICAL));
        recyclerView.setAdapter(settingsAdapter);

        return root;
    }
}
