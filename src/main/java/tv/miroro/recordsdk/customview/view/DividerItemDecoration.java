/*
 * Decides, for each adapter position, which paint (if any) draws the divider under that item, and
 * uses that one answer twice: getItemOffsets reserves that many pixels under the item, and onDraw
 * paints a strip of the same thickness into that space. The checks run in this order: the view is
 * not bound to a position, then the last-item rule, then the paint source, then the filter, then
 * the built-in paint. The builder only gathers settings, and the Context is read once in the
 * constructor.
 */
package tv.miroro.recordsdk.customview.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.View;

/**
 * Draws a horizontal divider under the items of a vertical list, inset by the left and right
 * margins. Its thickness is the paint's stroke width. The list's last item gets none unless
 * showLastDivider was set, and neither does an item the paint source calls the last of its
 * section. Built with DividerItemDecorationBuilder.
 */
public class DividerItemDecoration extends SectionDecoration {
    private final ItemDividerFilter filter;
    private final ItemDividerPaint paint;
    private final Paint defaultPaint;
    private final int marginLeft;
    private final int marginRight;
    private final boolean showLastDivider;

    /**
     * With no paint source or filter, dividers use this light grey paint, 1 dp thick, converted to
     * pixels with the display's density (for example 3 px at density 3).
     */
    private DividerItemDecoration(DividerItemDecorationBuilder builder) {
        filter = builder.filter;
        paint = builder.paint;
        marginLeft = builder.marginLeft;
        marginRight = builder.marginRight;
        showLastDivider = builder.showLastDivider;
        defaultPaint = new Paint();
        defaultPaint.setColor(Color.LTGRAY);
        defaultPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                builder.context.getResources().getDisplayMetrics()));
    }

    /**
     * The paint of the divider under the item at position, or null when it has none.
     */
    private Paint getDividerPaint(int position, RecyclerView parent) {
        // Views being removed or not yet bound report NO_POSITION, so they reserve no space and
        // get no divider.
        if (position == RecyclerView.NO_POSITION) {
            return null;
        }
        RecyclerView.Adapter adapter = parent.getAdapter();
        // Without an adapter the last position cannot be known, so this rule is skipped and the
        // later checks decide.
        if (!showLastDivider && adapter != null && position == adapter.getItemCount() - 1) {
            return null;
        }
        // The paint source takes precedence: when both it and a filter are set, the filter is
        // never consulted.
        if (paint != null) {
            return paint.isLastItem(position, parent) ? null : paint.getDividerPaint(position, parent);
        }
        if (filter != null) {
            // The filter may return null, which leaves that item without a divider.
            return filter.getDividerPaint(position, parent);
        }
        return defaultPaint;
    }

    private static int getThickness(Paint paint) {
        // The stroke width is rounded up and kept at least 1 px: 2.5 gives 3, and 0 gives 1.
        return Math.max(1, (int) Math.ceil(paint.getStrokeWidth()));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        Paint p = getDividerPaint(parent.getChildAdapterPosition(view), parent);
        // Only the bottom is offset, so a divider needs this same thickness in onDraw to fill the
        // gap exactly.
        outRect.set(0, 0, 0, p == null ? 0 : getThickness(p));
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft() + marginLeft;
        int right = parent.getWidth() - parent.getPaddingRight() - marginRight;
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            Paint p = getDividerPaint(parent.getChildAdapterPosition(child), parent);
            if (p == null) {
                continue;
            }
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            // The divider follows the item's bottom margin and its vertical translation, so it
            // moves with items while they animate.
            int top = child.getBottom() + params.bottomMargin + Math.round(child.getTranslationY());
            c.drawRect(left, top, right, top + getThickness(p), p);
        }
    }

    public static class DividerItemDecorationBuilder {
        private final Context context;
        private ItemDividerFilter filter;
        private ItemDividerPaint paint;
        private int marginLeft;
        private int marginRight;
        private boolean showLastDivider;

        public DividerItemDecorationBuilder(Context context) {
            this.context = context;
        }

        public DividerItemDecorationBuilder filter(ItemDividerFilter filter) {
            this.filter = filter;
            return this;
        }

        public DividerItemDecorationBuilder setDividerFilter(ItemDividerFilter filter) {
            return filter(filter);
        }

        public DividerItemDecorationBuilder paint(ItemDividerPaint paint) {
            this.paint = paint;
            return this;
        }

        /**
         * The margins are used as pixels in onDraw, with no dp conversion.
         */
        public DividerItemDecorationBuilder margin(int left, int right) {
            marginLeft = left;
            marginRight = right;
            return this;
        }

        public DividerItemDecorationBuilder setMargin(int left, int right) {
            return margin(left, right);
        }

        /**
         * This can only be switched on; once called, the list's last item is drawn with a divider.
         */
        public DividerItemDecorationBuilder showLastDivider() {
            showLastDivider = true;
            return this;
        }

        public DividerItemDecoration build() {
            return new DividerItemDecoration(this);
        }
    }
}
