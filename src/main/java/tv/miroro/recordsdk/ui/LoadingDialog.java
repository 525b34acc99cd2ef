/*
 * Builds a progress-styled dialog that the back key can't cancel; LoadingDialogBuilder inflates
 * the loading layout, adds it as content and sets its tip text.
 */
package tv.miroro.recordsdk.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import tv.miroro.recordsdk.R;

public class LoadingDialog extends Dialog
{
    public LoadingDialog(Context context)
    {
        this(context, 0);
    }

    public LoadingDialog(Context context, int res)
    {
        super(context, R.style.csrec_progress_dialog);
        // Not cancelable, so the caller has to dismiss it.
        setCancelable(false);
    }

    public static class LoadingDialogBuilder
    {
        private Context context = null;
        private String message = null;

        public LoadingDialogBuilder(Context context)
        {
            this.context = context;
        }

        public LoadingDialogBuilder setMessage(String message)
        {
            this.message = message;
            return this;
        }

        public LoadingDialog build()
        {
            LoadingDialog dialog = new LoadingDialog(context);
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated without a parent, so its size comes from the wrap-content params passed to
            // addContentView.
            View contentView = inflater.inflate(R.layout.csrec_loading_dialog_layout, null);
            TextView tipView = (TextView)contentView.findViewById(R.id.csrec_loading_tip);
            dialog.addContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams
                    .WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // A message never set stays null, which TextView shows as empty.
            tipView.setText(message);
            return dialog;
        }
    }
}
