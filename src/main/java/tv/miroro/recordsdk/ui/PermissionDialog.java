/*
 * Shows a permission prompt that can only be made through PermissionDialogBuilder, since both
 * constructors are private. The dialog has a deny button, an open-settings button and an ignore
 * checkbox; deny stores the checkbox state in AppPrefs and calls onDeny, while the positive button
 * opens a vendor permission-editor activity for this app and calls onOpenSettings. Both buttons
 * dismiss the dialog before calling the listener.
 */
package tv.miroro.recordsdk.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import tv.miroro.recordsdk.R;
import tv.miroro.recordsdk.utils.AppPrefs;

public class PermissionDialog extends Dialog
{
    private PermissionDialog(Context context)
    {
        this(context, 0);
    }

    private PermissionDialog(Context context, int res)
    {
        super(context, R.style.csrec_progress_dialog);
    }

    public interface PermissionListener
    {
        void onDeny();
        void onOpenSettings();
    }

    public static class PermissionDialogBuilder
    {
        private Context context = null;
        private CheckBox ignoreCheck = null;
        private PermissionListener listener = null;

        public PermissionDialogBuilder(Context context)
        {
            this.context = context;
        }

        public PermissionDialogBuilder setListener(PermissionListener listener)
        {
            this.listener = listener;
            return this;
        }

        public PermissionDialog build()
        {
            final PermissionDialog dialog = new PermissionDialog(context);
            LayoutInflater inflater = LayoutInflater.from(context);
            View contentView = inflater.inflate(R.layout.csrec_float_permission_dialog, null);
            // Kept in a field so the deny handler reads the checkbox's state at click time.
            ignoreCheck = (CheckBox)contentView.findViewById(R.id.csrec_cb_ignore);
            dialog.addContentView(contentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams
                    .WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            contentView.findViewById(R.id.csrec_dialog_negative_btn).setOnClickListener(new View
                    .OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Stores the inverse of the checkbox: checked means the tip setting is saved
                    // as false.
                    AppPrefs.getInstance().setLiveFloatPermissionTip(
                            !ignoreCheck.isChecked());
                    dialog.dismiss();

                    if (null != listener)
                        listener.onDeny();
                }
            });
            contentView.findViewById(R.id.csrec_dialog_positive_btn).setOnClickListener(new
                    View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // An explicit intent naming an activity in another package; when no such
                    // activity exists startActivity throws ActivityNotFoundException, and the
                    // dismiss and callback below don't run.
                    Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
                    intent.setClassName("com.miui.securitycenter", "com.miui.permcenter" +
                            ".permissions.AppPermissionsEditorActivity");
                    // Tells the editor which app's permissions to show.
                    intent.putExtra("extra_pkgname", context.getPackageName());
                    context.startActivity(intent);
                    dialog.dismiss();

                    if (null != listener)
                        listener.onOpenSettings();
                }
            });
            return dialog;
        }
    }
}
