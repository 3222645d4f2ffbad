/*
 * Shows a Material alert dialog with a title, a message, the launcher icon, a positive button and
 * an optional negative button. Callers set these through MaterialDialogBuilder, then call build
 * and then showDialog. Each button runs its Runnable, if one was given, and then dismisses the
 * dialog. A cancel, such as a back press, is reported through an optional MaterialDialogCallback
 * that is held weakly.
 */
package com.melvarex.helpers;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.pelrilin.kabibi.R;

import java.lang.ref.WeakReference;

/**
 * Wraps the builder's context so that getString and getBaseContext resolve the button titles and
 * the theme against it.
 */
public class MaterialDialog extends ContextWrapper {
    private String title;
    private String message;
    private int positiveButtonTitleResId;
    private int negativeButtonTitleResId;
    private Runnable positiveAction;
    private Runnable negativeAction;

    /**
     * Copies the builder's values once, so later builder changes do not affect a dialog already
     * built.
     */
    private MaterialDialog(MaterialDialogBuilder builder) {
        super(builder.context);
        title = builder.title;
        message = builder.message;
        positiveButtonTitleResId = builder.positiveButtonTitleResId;
        positiveAction = builder.positiveAction;
        negativeButtonTitleResId = builder.negativeButtonTitleResId;
        negativeAction = builder.negativeAction;

        // init the callback weak reference
        materialDialogCallbackWeakReference = new WeakReference<>(null);
    }

    /**
     * Fires only on cancel, not when a button dismisses the dialog. The reference is read at
     * cancel time, so a callback set after showDialog still takes effect.
     */
    private DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
    {
        @Override
        public void onCancel(DialogInterface dialog)
        {
            if (materialDialogCallbackWeakReference.get() != null)
            {
                materialDialogCallbackWeakReference.get().onDialogCancelledCallback();
            }
        }
    };

    /**
     * Held weakly, so the caller must keep its own reference to the callback, or it may be
     * collected and the cancel go unreported. Calling this again replaces the earlier callback.
     */
    public void setMaterialDialogCallback(MaterialDialogCallback materialDialogCallback)
    {
        this.materialDialogCallbackWeakReference = new WeakReference<>(materialDialogCallback);
    }

    private WeakReference<MaterialDialogCallback> materialDialogCallbackWeakReference;

    public void showDialog() {
        // A new platform dialog is built on every call, so calling showDialog again shows the same
        // content again.
        MaterialAlertDialogBuilder alertDialogBuilder = new MaterialAlertDialogBuilder(getBaseContext(), R.style.InfoDialogTheme)
                .setTitle(title)
                .setMessage(message)
                .setIcon(R.mipmap.ic_launcher)
                .setPositiveButton(getString(positiveButtonTitleResId), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (positiveAction != null) {
                            positiveAction.run();
                        }
                        dialog.dismiss();
                    }
                });
        // Zero is the builder field's unset default, so a negative button is added only if
        // setNegativeButton was called with a non-zero id.
        if (negativeButtonTitleResId != 0) {
            alertDialogBuilder.setNegativeButton(getString(negativeButtonTitleResId), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (negativeAction != null) {
                        negativeAction.run();
                    }
                    dialog.dismiss();
                }
            });
        }

        AlertDialog dialog = alertDialogBuilder.create();
        dialog.setOnCancelListener(onCancelListener);
        dialog.show();
    }

    /**
     * Fluent builder in which each setter returns the builder so calls can chain; build copies the
     * current values into a new MaterialDialog.
     */
    public static class MaterialDialogBuilder {
        private String title;
        private String message;
        private int positiveButtonTitleResId;
        private Runnable positiveAction;
        private int negativeButtonTitleResId;
        private Runnable negativeAction;
        private Context context;

        public MaterialDialogBuilder(Context context) {
            this.context = context;
        }

        public MaterialDialogBuilder withTitle(String title) {
            this.title = title;
            return this;
        }

        public MaterialDialogBuilder withMessage(String message) {
            this.message = message;
            return this;
        }

        /**
         * The title is a string resource id, and the action runs before the dialog is dismissed.
         */
        public MaterialDialogBuilder setPositiveButton(int title, Runnable action) {
            this.positiveButtonTitleResId = title;
            this.positiveAction = action;
            return this;
        }

        /**
         * Leaves any action set earlier unchanged; if there is none, the button only dismisses.
         */
        public MaterialDialogBuilder setPositiveButton(int title) {
            this.positiveButtonTitleResId = title;
            return this;
        }

        public MaterialDialogBuilder setNegativeButton(int title, Runnable action) {
            this.negativeButtonTitleResId = title;
            this.negativeAction = action;
            return this;
        }

        /**
         * Like the one-argument positive setter, this keeps any earlier negative action.
         */
        public MaterialDialogBuilder setNegativeButton(int title) {
            this.negativeButtonTitleResId = title;
            return this;
        }

        public MaterialDialog build() {
            return new MaterialDialog(this);
        }
    }

    /**
     * Implemented by an owner that must know when the user cancels instead of choosing a button.
     */
    public interface MaterialDialogCallback {
        void onDialogCancelledCallback();
    }
}
