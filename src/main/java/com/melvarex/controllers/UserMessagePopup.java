/*
 * Dialog fragment where the user types a feedback message. Send forwards non-empty text as a
 * USER_FEEDBACK monitoring message, marks feedback sent when a UserFeedbackManager was supplied,
 * then closes. The typed text is saved under MESSAGE_TEXT and put back after recreation. show is
 * overridden to add the fragment with a state-loss-tolerant commit.
 */
package com.melvarex.controllers;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melvarex.actions.MonitoringManager;
import com.melvarex.helpers.UserFeedbackManager;
import com.melvarex.utils.Utils;
import com.melvarex.views.overview.UserMessagePopupView;
import com.pelrilin.kabibi.R;

public class UserMessagePopup extends AppCompatDialogFragment
{
    /**
     * Bundle key for the typed text, used by both the save and the restore step.
     */
    private static String MESSAGE_TEXT = "messageText";
    private UserMessagePopupView userMessagePopupView;
    private UserFeedbackManager userFeedbackManager;
    private UserMessagePopupView.UserMessagePopupViewCallback userMessagePopupViewCallback = new UserMessagePopupView.UserMessagePopupViewCallback()
    {
        @Override
        public void onSendButtonClicked()
        {
            String userCode = userMessagePopupView.getMessage();

            // An empty message does nothing, and the dialog stays open.
            if( !Utils.isEmptyString( userCode ) )
            {
                MonitoringManager.sendMonitoringMessage( getContext().getApplicationContext(), MonitoringManager.MonitoringActionType.USER_FEEDBACK, userCode );

                // The manager is present only if setUserFeedbackManager was called. Without it the
                // message is still sent, but nothing is marked sent.
                if( userFeedbackManager != null )
                {
                    userFeedbackManager.setUserFeedbackSent();
                }

                dismiss();
            }
        }

        @Override
        public void onCancelButtonClicked()
        {
            dismiss();
        }
    };

    public UserMessagePopup()
    {
        super();
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        userMessagePopupView = ( UserMessagePopupView )inflater.inflate( R.layout.user_message_popup_layout, container );
        userMessagePopupView.setUserMessagePopupViewCallback( userMessagePopupViewCallback );

        return userMessagePopupView;
    }

    @Override
    public void onActivityCreated( Bundle savedInstanceState )
    {
        super.onActivityCreated( savedInstanceState );

        // Restores text typed before a configuration change. This runs after onCreateView, so the
        // view field is already set.
        if( savedInstanceState != null )
        {
            String messageText = savedInstanceState.getString( MESSAGE_TEXT );
            userMessagePopupView.setMessage( messageText );
        }
    }

    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState )
    {
        Dialog dialog = super.onCreateDialog( savedInstanceState );
        // The no-title feature has to be requested on the window before content is added, and
        // onCreateDialog runs before the view is attached.
        dialog.getWindow().requestFeature( Window.FEATURE_NO_TITLE );

        return dialog;
    }

    @Override
    public void onSaveInstanceState( Bundle outState )
    {
        super.onSaveInstanceState( outState );

        outState.putString( MESSAGE_TEXT, userMessagePopupView.getMessage() );
    }

    /**
     * commitAllowingStateLoss lets the popup be added even after the activity saved its state. An
     * IllegalStateException is printed and swallowed, in which case the popup is not shown.
     */
    @Override
    public void show( FragmentManager manager, String tag )
    {
        try
        {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add( this, tag );
            transaction.commitAllowingStateLoss();
        }
        catch( IllegalStateException ignored )
        {
            ignored.printStackTrace();
        }
    }

    /**
     * Call this before show, so sending the message also marks the user's feedback as sent.
     */
    public void setUserFeedbackManager( UserFeedbackManager userFeedbackManager )
    {
        this.userFeedbackManager = userFeedbackManager;
    }
}
