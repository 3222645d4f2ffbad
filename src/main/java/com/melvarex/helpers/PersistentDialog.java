/*
 * Shows a single-button dialog that cannot be closed by the back key or an outside touch, only by
 * its positive button. The title, message and button title travel in the fragment arguments so the
 * dialog can be rebuilt after recreation. The button's Runnable cannot go in a Bundle, so it is
 * kept in a retained, view-less DialogDataHolder fragment reached through a static field. Callers
 * use newInstance with an AppCompatActivity, then setPositiveAction, then showDialog. Both
 * fragment transactions are committed allowing state loss.
 */
package com.melvarex.helpers;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.pelrilin.kabibi.R;

public class PersistentDialog extends AppCompatDialogFragment
{
    private static final String ARG_TITLE = "ARG_TITLE";
    private static final String ARG_MESSAGE = "ARG_MESSAGE";
    private static final String ARG_POSITIVE_BUTTON_RES_ID = "ARG_POSITIVE_BUTTON_RES_ID";
    public static final String PERSISTENT_DIALOG_TAG = "persistent_dialog_tag";

    /**
     * Static so that the Runnable survives recreation of the dialog fragment. It points at the
     * holder found or added by the latest newInstance call and is shared by all instances.
     */
    private static DialogDataHolder dialogDataHolder;

    public static PersistentDialog newInstance(Context context, String aTitle, String aMessage, int aPositiveButtonTitleResId)
    {
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, aTitle);
        args.putString(ARG_MESSAGE, aMessage);
        args.putInt(ARG_POSITIVE_BUTTON_RES_ID, aPositiveButtonTitleResId);

        // The context must be an AppCompatActivity because startDialogDataHolder casts it; any
        // other context throws ClassCastException.
        startDialogDataHolder(context);

        PersistentDialog fragment = new PersistentDialog();
        fragment.setArguments(args);
        return fragment;
    }

    private static void startDialogDataHolder(Context context)
    {
        AppCompatActivity currentActivity = (AppCompatActivity) context;

        // Reuses a holder already attached under the tag, such as one retained across a rotation,
        // so its action is not lost.
        dialogDataHolder = (DialogDataHolder) currentActivity.getSupportFragmentManager().findFragmentByTag(DialogDataHolder.DIALOG_DATA_HOLDER_TAG);
        if (dialogDataHolder == null)
        {
            dialogDataHolder = new DialogDataHolder();
            // commitAllowingStateLoss lets the add go through even after the activity has saved
            // its state. The commit is not immediate, but the static field already points at the
            // new holder.
            currentActivity
                    .getSupportFragmentManager()
                    .beginTransaction()
                    .add(dialogDataHolder, DialogDataHolder.DIALOG_DATA_HOLDER_TAG)
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    public void setPositiveAction(Runnable positiveAction)
    {
        // newInstance must run first, because only it sets the static holder.
        dialogDataHolder.positiveAction = positiveAction;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState)
    {
        // Relies on the arguments set by newInstance; a fragment created any other way has none.
        Bundle args = getArguments();

        String title = args.getString(ARG_TITLE);
        String message = args.getString(ARG_MESSAGE);
        int positiveButtonResId = args.getInt(ARG_POSITIVE_BUTTON_RES_ID);

        MaterialAlertDialogBuilder alertDialogBuilder =
                new MaterialAlertDialogBuilder(getContext(), R.style.InfoDialogTheme)
                        .setTitle(title)
                        .setMessage(message)
                        .setIcon(R.mipmap.ic_launcher)
                        .setCancelable(false)
                        .setPositiveButton(getString(positiveButtonResId), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // The holder is read at click time, so an action set after the
                                // dialog was shown still runs.
                                if (dialogDataHolder != null && dialogDataHolder.positiveAction != null)
                                {
                                    dialogDataHolder.positiveAction.run();
                                }
                                dialog.dismiss();
                            }
                        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        // Together with the non-cancelable builder and the back-key handling below, this leaves
        // the positive button as the only way to close the dialog.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
            {
                // Returning true consumes the back key so it neither cancels nor dismisses the
                // dialog; all other keys fall through.
                if (keyCode == KeyEvent.KEYCODE_BACK)
                {
                    // Disable back button
                    return true;
                } else
                {
                    return false;
                }
            }
        });
        return alertDialog;
    }

    public void showDialog(Context context)
    {
        AppCompatActivity activity = (AppCompatActivity) context;
        FragmentManager supportFragmentManager = activity.getSupportFragmentManager();
        // The fragment is added under PERSISTENT_DIALOG_TAG, which callers can pass to
        // findFragmentByTag to find it.
        this.show(supportFragmentManager, PERSISTENT_DIALOG_TAG);
    }

    /**
     * Replaces the default show so that the add is committed allowing state loss. If the
     * transaction still throws IllegalStateException, the exception is logged and nothing further
     * is done.
     */
    @Override
    public void show(FragmentManager fm, String tag)
    {
        try
        {
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(this, tag);
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Helper fragment to transfer data and runnable actions between activity and dialog fragment
     * during orientation changes.
     */
    public static class DialogDataHolder extends Fragment
    {
        public static final String DIALOG_DATA_HOLDER_TAG = "dialog_data_holder_fragment";

        // the action to exec on positive button click
        private Runnable positiveAction;

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            // Retained across configuration changes, so the same holder and its Runnable are found
            // by tag after the activity is recreated.
            setRetainInstance(true);
        }
    }
}
