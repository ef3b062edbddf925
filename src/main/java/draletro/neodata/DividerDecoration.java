/*
 * Item decoration that paints one drawable as a horizontal line under each RecyclerView row.
 * Positions are recomputed on every onDraw pass from the children currently laid out.
 */
package draletro.neodata;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

public class DividerDecoration extends RecyclerView.ItemDecoration {

    /**
     * Loaded once in the constructor. onDraw uses it directly, so the resource id must resolve to
     * a drawable.
     */
    private Drawable divider;

    public DividerDecoration(@NonNull Context context, @DrawableRes int dividerDrawableResource) {
        divider = ContextCompat.getDrawable(context, dividerDrawableResource);
    }

    // Draws the divider below every child except the last one
    @Override
    public void onDraw(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();

        // getChildCount counts only attached views, so the skipped child is the last one currently
        // laid out, not necessarily the adapter's last item.
        for (int i = 0; i < childCount - 1; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // For a child ending at y=200 with an 8px bottom margin and a 2px drawable, the bounds
            // run from 208 to 210 across the padded width.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + divider.getIntrinsicHeight();
            divider.setBounds(left, top, right, bottom);
            divider.draw(canvas);
        }
    }

}
