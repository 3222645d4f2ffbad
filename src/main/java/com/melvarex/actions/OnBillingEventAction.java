/*
 * Turns billing results into on-screen feedback: message snackbars, a progress snackbar and a
 * restore-purchases dialog. It wraps the context given to its constructor. Both public entry
 * points store the view they receive in parentView, and every later message snackbar is anchored
 * to it, so showMessageWithText relies on one of them having run first. Purchase failures and
 * verification are handled directly, and every other event type goes to the restore handler, which
 * first clears any progress snackbar.
 */
package com.melvarex.actions;

import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.melvarex.events.BillingEvent;
import com.melvarex.helpers.MaterialDialog;
import com.melvarex.helpers.WorkerFragment;
import com.melvarex.views.widget.ProgressSnackBarHelper;
import com.google.android.material.snackbar.Snackbar;
import com.pelrilin.kabibi.R;

public class OnBillingEventAction extends ContextWrapper {

    /**
     * Anchor for the result snackbars; each showRestoreDialog or handleBillingEvent call sets it,
     * and the next call overwrites it.
     */
    private View parentView;
    private ProgressSnackBarHelper progressSnackBarHelper;

    public OnBillingEventAction(Context applicationContext) {
        super(applicationContext);
        progressSnackBarHelper = new ProgressSnackBarHelper(applicationContext);
    }

    /**
     * Asks the user to restore purchases. Confirming starts the restore through the worker
     * fragment and shows a progress snackbar on the given view, which the restore handler
     * dismisses when a restore event later arrives. Cancel only closes the dialog.
     */
    public void showRestoreDialog(int message, final View dialogFragmentView) {
        parentView = dialogFragmentView;

        new MaterialDialog.MaterialDialogBuilder(getBaseContext())
                .withTitle(getString(R.string.restore_dialog_title))
                .withMessage(getString(message))
                .setPositiveButton(R.string.restore, new Runnable() {
                    @Override
                    public void run() {
                        WorkerFragment.getWorkerFragment().restorePurchasesHistory();
                        progressSnackBarHelper.showProgressSnackOnViewWithMessage(dialogFragmentView, getString(R.string.restore_in_progress));
                    }
                })
                .setNegativeButton(R.string.cancel)
                .build().showDialog();
    }

    /**
     * - Handles the various billing events when the async task is completed
     * @param billingEvent Billing event to handle
     * @param dialogFragmentView Dialog view (if any)
     */
    public void handleBillingEvent(BillingEvent billingEvent, final View dialogFragmentView) {
        parentView = dialogFragmentView;

        if (billingEvent.getEventType() == BillingEvent.Type.PURCHASE_FAILED) {
            // Error code 7 leads to the restore dialog, and 11 and 1 each show their own message
            // after the progress snackbar is cleared. Any other code matches no branch and changes
            // nothing on screen.
            if (billingEvent.getErrorCode() == 7) {
                showRestoreDialog(R.string.already_owned_message, dialogFragmentView);
            } else if (billingEvent.getErrorCode() == 11) {
                dismissProgressMessageIfAny();
                showMessageWithText(R.string.error_no_network);
            } else if (billingEvent.getErrorCode() == 1) {
                dismissProgressMessageIfAny();
                showMessageWithText(R.string.error_contact_support);
            }
        } else if (billingEvent.getEventType() == BillingEvent.Type.VERIFICATION_STARTED) {
            progressSnackBarHelper.showProgressSnackOnViewWithMessage(dialogFragmentView, getString(R.string.terminating_transaction));
        } else {
            handleBillingRestoreEvent(billingEvent);
        }
    }

    private void handleBillingRestoreEvent(BillingEvent restoreEvent) {
        if (getBaseContext() == null) {
            return;
        }

        // The progress snackbar is cleared before the outcome check, so it is removed even for
        // event types that show no message.
        if (progressSnackBarHelper.isSnackBarShown()) {
            progressSnackBarHelper.dismissProgressSnackBar();
        }

        if (restoreEvent.getEventType() == BillingEvent.Type.RESTORE_SUCCESS) {
            // A successful restore that brought back zero in-app items and zero subscriptions gets
            // its own message; one or more of either gives the normal success text.
            if (restoreEvent.getRestoredInAppCount() == 0 && restoreEvent.getRestoredSubsCount() == 0) {
                showMessageWithText(R.string.restore_success_no_purchase);
            } else {
                showMessageWithText(R.string.restore_success);
            }
        } else if (restoreEvent.getEventType() == BillingEvent.Type.RESTORE_FAILED) {
            if (restoreEvent.getErrorCode() == 11) {
                showMessageWithText(R.string.error_no_network);
            } else {
                showMessageWithText(R.string.error_contact_support);
            }
        }
    }

    private void showMessageWithText(int message_id) {
        // The long snackbar carries an OK action that only dismisses it, and it needs parentView
        // to have been set beforehand.
        final Snackbar snackbar = Snackbar.make(parentView, getString(message_id), Snackbar.LENGTH_LONG);
        snackbar.setActionTextColor(ContextCompat.getColor(getBaseContext(), R.color.colorPrimary));
        snackbar.setAction(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                snackbar.dismiss();
            }
        });
        snackbar.show();
    }

    public void dismissProgressMessageIfAny(){
        if (progressSnackBarHelper.isSnackBarShown()) {
            progressSnackBarHelper.dismissProgressSnackBar();
        }
    }
}
