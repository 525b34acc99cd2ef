/*
 * Gives support-library activities a single reusable loading dialog that cannot be cancelled.
 * showDialog creates the fragment on first use and replaces any fragment tagged "dialog".
 * dismissDialog clears the reference, so the next showDialog builds a new fragment.
 */
package tv.miroro.recordsdk.ui.base;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import tv.miroro.recordsdk.ui.LoadingDialogFragment;

public class BaseDialogActivity extends BaseAppCompatActivity {

    protected LoadingDialogFragment dialogFragment;

    protected final void showDialog(String tip) {
        if (dialogFragment == null) {
            dialogFragment = LoadingDialogFragment.newInstance();
        }
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        // Removing the earlier tagged fragment in the same transaction keeps repeated calls from
        // stacking dialogs under one tag.
        Fragment prev = fm.findFragmentByTag("dialog");
        if (prev != null) {
            transaction.remove(prev);
        }
        dialogFragment.setTip(tip);
        transaction.add(dialogFragment, "dialog");
        dialogFragment.setCancelable(false);
        // Allowing state loss means the call does not throw when it runs after the activity has
        // saved its state, such as from onNewIntent.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Dismisses even before the commit of showDialog has created the dialog, or while it is
     * hidden because the activity is stopped.
     */
    protected final void dismissDialog() {
        if (dialogFragment != null) {
            dialogFragment.dismissAllowingStateLoss();
        }
        dialogFragment = null;
    }
}
