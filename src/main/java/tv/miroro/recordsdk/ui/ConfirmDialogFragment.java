/*
 * Shows a two-button confirmation dialog whose button labels and body text travel as fragment
 * arguments: newInstance writes them, onCreate reads them back, onCreateView inflates the layout
 * and wires the buttons to the listener, and onViewCreated applies the texts. Clicks only call the
 * listener; neither button dismisses the dialog, so the listener has to do that.
 */
package tv.miroro.recordsdk.ui;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import tv.miroro.recordsdk.R;

public class ConfirmDialogFragment extends DialogFragment
{
    public interface ConfirmListener
    {
        void onNegative();
        void onPositive();
    }

    private ConfirmListener listener = null;
    private Button negativeButton = null;
    private Button positiveButton = null;
    private TextView contentView = null;
    private View rootView = null;
    private String negativeText = null;
    private String positiveText = null;
    private String titleText = null;
    private String contentText = null;

    /**
     * content is stored under the "title_str" key, which onCreate reads into contentText, so it
     * becomes the body text. Null arguments are allowed and leave the layout's defaults.
     */
    public static ConfirmDialogFragment newInstance(String negative,
                                                   String positive,
                                                   String content)
    {
        ConfirmDialogFragment dialogFragment = new ConfirmDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString("neg_str", negative);
        bundle.putString("pos_str", positive);
        bundle.putString("title_str", content);
        // Arguments survive the fragment being recreated, unlike plain fields.
        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (null != bundle)
        {
            negativeText = bundle.getString("neg_str");
            positiveText = bundle.getString("pos_str");
            contentText = bundle.getString("title_str");
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The no-title feature is requested before the view is returned and added, and the
        // transparent window background leaves only the inflated layout visible.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        //  获取根视图
        View view = inflater.inflate(R.layout.csrec_miroro_dialog_layout, container, false);
        rootView = view;
        negativeButton = (Button)view.findViewById(R.id.csrec_dialog_negative_btn);
        Log.d("", " negative btn gedd == " + negativeButton);
        positiveButton = (Button)view.findViewById(R.id.csrec_dialog_positive_btn);
        contentView = (TextView)view.findViewById(R.id.csrec_dialog_content);

        negativeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A null listener makes the click do nothing.
                if (null != listener)
                    listener.onNegative();
            }
        });

        positiveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (null != listener)
                    listener.onPositive();
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // A null text keeps the layout's own label.
        if (negativeText != null)
            negativeButton.setText(negativeText);

        if (positiveText != null)
            positiveButton.setText(positiveText);

        // The title view is shown only when titleText is non-null.
        if (titleText != null)
        {
            TextView titleView = (TextView)view.findViewById(R.id.csrec_dialog_title);
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(titleText);
        }

        if (contentText != null)
        {
            TextView contentTextView = (TextView)view.findViewById(R.id.csrec_dialog_content);
            contentTextView.setText(contentText);
        }
    }

    /**
     * The listener is a plain field, not an argument, so after the system recreates the fragment
     * it is null until set again.
     */
    public void setListener(ConfirmListener listener)
    {
        this.listener = listener;
    }
}
