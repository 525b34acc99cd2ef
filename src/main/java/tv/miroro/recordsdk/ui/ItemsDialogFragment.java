/*
 * Shows a tappable list of text items in a dialog. setItems must be called before the dialog's
 * view is created; onCreateView then inflates one merged item layout per entry, fills each
 * TextView in order and, on a tap, reports the item's index to the listener and dismisses.
 */
package tv.miroro.recordsdk.ui;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import tv.miroro.recordsdk.R;

public class ItemsDialogFragment extends DialogFragment
{
    public interface ItemClickListener
    {
        void onItemClick(View view, int position);
    }

    private ItemClickListener listener = null;
    private CharSequence[] items = null;

    public void setItems(CharSequence[] items, ItemClickListener listener)
    {
        this.items = items;
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        //  获取根视图
        View rootView = inflater.inflate(R.layout.csrec_miroro_items_dialog_layout, container, false);
        LinearLayout itemsLayout = (LinearLayout)rootView.findViewById(R.id.csrec_ll_items);
        // A dialog recreated after a configuration change has lost its items and listener, so it
        // closes instead of showing empty.
        if (null == items)
        {
            dismissAllowingStateLoss();
            return null;
        }

        int cnt = items.length;
        // Each inflation attaches the merge layout's children to itemsLayout, so every item adds
        // its views in order.
        for (int i=0; i<cnt; ++i)
            inflater.inflate(R.layout.csrec_dialog_item_merge, itemsLayout, true);

        // drop the trailing view of the last inflated item
        int viewCnt = itemsLayout.getChildCount();
        if (viewCnt > 0)
            itemsLayout.removeViewAt(viewCnt - 1);

        viewCnt = itemsLayout.getChildCount();
        // i walks every child while j counts only TextViews, so other children are skipped and the
        // j-th TextView shows items[j]. Example: children text, other, text get ids 0 and 1.
        for (int i=0, j=0; i<viewCnt; ++i)
        {
            final View view = itemsLayout.getChildAt(i);
            if (!(view instanceof TextView))
                continue;

            // The id carries the item's index, which onClick reads back as the position.
            view.setId(j);
            ((TextView) view).setText(items[j++]);
            view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (null != listener)
                        listener.onItemClick(view, view.getId());

                    // The dialog closes after a tap even when no listener is set.
                    ItemsDialogFragment.this.dismissAllowingStateLoss();
                }
            });
        }

        return rootView;
    }
}
