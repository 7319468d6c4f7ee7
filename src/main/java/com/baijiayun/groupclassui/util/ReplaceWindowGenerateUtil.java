/*
 * Shows the full-and-replace dialog for one user. Any earlier dialog stored under the same tag is
 * dismissed first, so at most one is showing. The fragment transaction is then committed at once.
 */
package com.baijiayun.groupclassui.util;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.baijiayun.groupclassui.dialog.ActiveUserFullAndReplaceDialog;
import com.baijiayun.groupclassui.global.IRouter;
import com.baijiayun.groupclassui.user.ReplaceUserWithStatus;

public class ReplaceWindowGenerateUtil {
    public static void generateWindow(FragmentActivity fragmentActivity, IRouter iRouter, ReplaceUserWithStatus replaceUserWithStatus) {
        ActiveUserFullAndReplaceDialog activeUserFullAndReplaceDialog = new ActiveUserFullAndReplaceDialog(iRouter, replaceUserWithStatus);
        // The tag is the dialog's class simple name, so an earlier instance of this dialog is
        // found no matter which user it showed.
        Fragment fragment = fragmentActivity.getSupportFragmentManager()
                .findFragmentByTag(activeUserFullAndReplaceDialog.getClass().getSimpleName());
        // dismissAllowingStateLoss lets the old dialog close even after the activity has saved its
        // state, where a plain dismiss would throw.
        if (fragment instanceof DialogFragment) {
            ((DialogFragment) fragment).dismissAllowingStateLoss();
        }
        activeUserFullAndReplaceDialog.show(fragmentActivity.getSupportFragmentManager(), activeUserFullAndReplaceDialog.getClass().getSimpleName());
        // Runs the pending show right away, so the new dialog is in the fragment manager before
        // this method returns and a quick second call will find it by tag.
        fragmentActivity.getSupportFragmentManager().executePendingTransactions();
    }
}
