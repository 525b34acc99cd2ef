/*
 * Shows a loading dialog as a fragment that neither the back key nor an outside touch can close.
 * setTip only stores the text, which onCreateView copies into the layout, so it has to be called
 * before the dialog's view is created; later calls don't change what is shown.
 */
package tv.miroro.recordsdk.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import tv.miroro.recordsdk.R;

public class LoadingDialogFragment extends DialogFragment
{
    private View rootView = null;
    /**
     * Empty by default, so the tip is blank when setTip isn't called; the text isn't saved, so a
     * recreated fragment shows it blank too.
     */
    private String tipText = "";

    public static LoadingDialogFragment newInstance()
    {
        return new LoadingDialogFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setCancelable(false);

        //  获取根视图
        View view = inflater.inflate(R.layout.csrec_loading_dialog_layout, container, false);
        TextView tips = (TextView)view.findViewById(R.id.csrec_loading_tip);
        tips.setText(tipText);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
    }

    public void setTip(String tip)
    {
        tipText = tip;
    }
}
