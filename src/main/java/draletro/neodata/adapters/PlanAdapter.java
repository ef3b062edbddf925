/*
 * Renders one card per DataPlan with carrier, amount used, percent used, days left and an animated
 * progress bar, taking every figure from the shared PlanUsageTracker. Tapping a card opens
 * DualUsageActivity with that plan's subscription id in the planId extra. The tracker is asked
 * afresh on each bind, so notifying the adapter redraws cards with the tracker's current numbers.
 */
package draletro.neodata.adapters;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.draletro.deeta.R;

import java.util.ArrayList;

import draletro.neodata.activities.DualUsageActivity;
import draletro.neodata.model.DataPlan;
import draletro.neodata.usage.PlanUsageTracker;

public class PlanAdapter extends RecyclerView.Adapter<PlanAdapter.PlanViewHolder> {
    private Context context;
    private ArrayList<DataPlan> plans;
    private PlanUsageTracker planUsage;

    public PlanAdapter(Context context, ArrayList<DataPlan> plans, PlanUsageTracker planUsage) {
        this.context = context;
        this.plans = plans;
        this.planUsage = planUsage;
    }

    /**
     * Drives the bar's progress property from 0 to value over 1.5 seconds, slowing near the end;
     * ObjectAnimator calls setProgress on each frame, so every bind replays the fill from empty.
     */
    private void animateProgress(ProgressBar progress, int value) {
        ObjectAnimator progress_animator = ObjectAnimator.ofInt(progress, "progress", 0, value);
        progress_animator.setDuration(1500); // Duration in milliseconds (1.5 seconds)
        progress_animator.setInterpolator(new DecelerateInterpolator());
        progress_animator.start();
    }

    @Override
    public void onBindViewHolder(@NonNull PlanViewHolder holder, int position) {
        DataPlan plan = plans.get(holder.getAdapterPosition());
        // The percent stays a double for the formatted text but is cast to int for the bar, which
        // truncates, e.g. 73.9 fills the bar to 73.
        double percentUsed = planUsage.getUsagePercent(plan);
        // Usage text is looked up by subscription id, not by the plan object as the other tracker
        // calls are.
        holder.usageText.setText(planUsage.formatUsageWithUnit(plan.getSubscription_id()));

        holder.carrierText.setText(plan.getCarrier());
        holder.percentText.setText(planUsage.formatPercent(percentUsed));
        holder.daysLeftText.setText(planUsage.getDaysLeftLabel(plan));
        animateProgress(holder.progressBar, (int) percentUsed);

        // The listener captures the plan bound here, so the extra carries this card's own
        // subscription id.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent primaryIntent = new Intent(context, DualUsageActivity.class);
                primaryIntent.putExtra("planId", plan.getSubscription_id());
                context.startActivity(primaryIntent);
            }
        });
    }

    @NonNull
    @Override
    public PlanAdapter.PlanViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_dual_main_card, parent, false);
        return new PlanViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return plans.size();
    }

    public class PlanViewHolder extends RecyclerView.ViewHolder {

        TextView percentText;
        ProgressBar progressBar;
        TextView usageText;
        TextView carrierText;
        TextView daysLeftText;

        public PlanViewHolder(@NonNull View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.progressbar);
            usageText = itemView.findViewById(R.id.usage);
            carrierText = itemView.findViewById(R.id.carrier);
            percentText = itemView.findViewById(R.id.percent_usage);
            daysLeftText = itemView.findViewById(R.id.days_left);
        }
    }
}
