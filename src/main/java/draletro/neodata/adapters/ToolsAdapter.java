/*
 * Shows a grid or list of tool cards. Three of them come from parallel resource arrays, and a
 * fourth promotional card appears only when SimUtils.isMexicanSim reports true, since getItemCount
 * then adds one. onBindViewHolder binds position 3 by hand, because the arrays have only three
 * entries. It binds every other position from the arrays. Each card's click listener branches on
 * its adapter position to start the notification, data-indicator or coverage activity, or the
 * store page for the extra card.
 */
package draletro.neodata.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.draletro.deeta.R;

import draletro.neodata.SimUtils;
import draletro.neodata.activities.FloatIntroActivity;
import draletro.neodata.activities.FloatMainActivity;
import draletro.neodata.activities.ToolCoverageActivity;
import draletro.neodata.activities.ToolNotificationActivity;

public class ToolsAdapter extends RecyclerView.Adapter<ToolsAdapter.ToolHolder> {
    /**
     * The four arrays are parallel, with entry i of each describing tool i. They must keep the
     * same length, because getItemCount uses only iconResIds.length.
     */
    private int[] iconResIds = {R.drawable.ic_notification, R.drawable.ic_data_usage, R.drawable.ic_coverage};
    private int[] colorResIds = {R.color.md_blue_A700, R.color.md_amber_A700, R.color.md_green_700};
    private int[] titleResIds = {R.string.tool_title_notification, R.string.tool_title_data_indicator,
            R.string.tool_title_coverage};
    private int[] descResIds = {R.string.tool_desc_notification, R.string.tool_desc_data_indicator,
            R.string.tool_desc_coverage};
    private Context context;

    public ToolsAdapter(Context context) {
        this.context = context;
    }

    /**
     * Reads a boolean from an application-level preferences file and defaults to true when it was
     * never stored. The data-indicator card therefore opens the intro screen until something
     * writes false under that key.
     */
    private boolean isFirstLaunch() {
        return context.getApplicationContext().getSharedPreferences(
                "sp_my_sh_pr_86", Context.MODE_PRIVATE).getBoolean("sp_fifirst", true);
    }

    @Override
    public void onBindViewHolder(ToolHolder toolHolder, int position) {
        final int adapterPosition = toolHolder.getAdapterPosition();
        // Position 3 exists only when getItemCount returns 4. It must be handled before the arrays
        // are indexed, because they end at index 2.
        if(adapterPosition == 3){
            toolHolder.iconView.setImageResource(R.drawable.ic_recarga_fg);
            toolHolder.cardView.setCardBackgroundColor(androidx.core.content.ContextCompat.getColor(context, R.color.recarga_bg));
            toolHolder.titleView.setText(R.string.tool_title_recarga);
            toolHolder.descView.setText(R.string.tool_desc_recarga);
            toolHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final String appPackageName = "com.example.recarga";
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // Opens the Play Store page for the package, with referrer parameters appended
                    // after the id, encoded so they stay one value.
                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id="+ appPackageName+"&" +
                            "referrer=" + Uri.encode("utm_source=neodataapp&utm_medium=banner&utm_term=neodatabanner&" +
                            "utm_content=recarga&utm_campaign=recargabanner")));
                    context.startActivity(intent);
                }
            });
        } else {
            // The arrays are read by position, while the click handler branches on adapterPosition.
            // Index 0 is the notification tool, 1 the data indicator and 2 coverage, matching the
            // activities each branch starts.
            toolHolder.iconView.setImageResource(iconResIds[position]);
            toolHolder.cardView.setCardBackgroundColor(androidx.core.content.ContextCompat.getColor(context, colorResIds[position]));
            toolHolder.titleView.setText(titleResIds[position]);
            toolHolder.descView.setText(descResIds[position]);
            toolHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The data-indicator card checks the first-launch flag at each tap, not at
                    // bind time, so a flag written meanwhile takes effect on the next tap.
                    if (adapterPosition == 1) {
                        Intent intent = null;
                        if (isFirstLaunch()) {
                            intent = new Intent(context, FloatIntroActivity.class);
                        } else {
                            intent = new Intent(context, FloatMainActivity.class);
                        }
                        context.startActivity(intent);
                    } else if (adapterPosition == 2) {
                        Intent intent = new Intent(context, ToolCoverageActivity.class);
                        context.startActivity(intent);
                    } else if(adapterPosition == 0){
                        Intent intent = new Intent(context, ToolNotificationActivity.class);
                        context.startActivity(intent);
                    }
                }
            });
        }
    }

    @Override
    public ToolHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_tool, parent, false);
        return new ToolHolder(view);
    }

    @Override
    public int getItemCount() {
        // Gives 4 cards with the extra card for a Mexican SIM, and 3 otherwise. The check runs
        // each time RecyclerView asks for the count.
        if (SimUtils.isMexicanSim(context)) {
            return iconResIds.length + 1;
        }
        return iconResIds.length;
    }

    /**
     * Caches the card, icon, title and description views of one tool item, so binding does no view
     * lookups.
     */
    public class ToolHolder extends RecyclerView.ViewHolder {
        public CardView cardView;
        public ImageView iconView;
        public TextView titleView;
        public TextView descView;

        public ToolHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.tool_image_card);
            iconView = itemView.findViewById(R.id.tool_image);
            titleView = itemView.findViewById(R.id.tool_title);
            descView = itemView.findViewById(R.id.tool_desc);
        }
    }
}
