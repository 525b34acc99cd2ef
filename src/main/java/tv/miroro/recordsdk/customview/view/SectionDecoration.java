package tv.miroro.recordsdk.customview.view;

import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;

/**
 * A list decoration that asks the adapter, position by position, how to draw an item's divider
 * and where a section ends.
 */
public abstract class SectionDecoration extends RecyclerView.ItemDecoration {

    /**
     * Chooses the divider drawn under an item: its paint (colour and, as stroke width, thickness),
     * or null for no divider.
     */
    public interface ItemDividerFilter {
        Paint getDividerPaint(int position, RecyclerView parent);
    }

    /**
     * Paints a section's dividers and tells which item closes the section: no divider is drawn
     * under that one.
     */
    public interface ItemDividerPaint {
        Paint getDividerPaint(int position, RecyclerView parent);

        boolean isLastItem(int position, RecyclerView parent);
    }
}
