/*
 * Shows the entries supplied by ToolsAdapter in a vertical RecyclerView with no dividers. The host
 * activity stored in onCreate provides the context used in onCreateView.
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draletro.deeta.R;

import draletro.neodata.adapters.ToolsAdapter;

public class ToolsFragment extends Fragment {
    private Context context;

    /**
     * The arguments bundle is empty; this fragment reads no arguments.
     */
    public static ToolsFragment newInstance() {
        ToolsFragment fragment = new ToolsFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before onCreateView, which needs it to build the adapter and the layout manager.
        context = getActivity();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                                   @Nullable ViewGroup container,
                                   @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_tools, container, false);

        RecyclerView recyclerView = root.findViewById(R.id.recycler_tools);

        // Built with the context stored in onCreate.
        ToolsAdapter adapter = new ToolsAdapter(context);

        recyclerView.setLayoutManager(new LinearLayoutManager(context));

        recyclerView.setAdapter(adapter);

        return root;
    }
}
