/*
 * Connects the user feedback card on the overview screen to its actions. A positive response opens
 * a confirmation dialog whose OK button runs the entry's positive action and marks feedback as
 * sent. A negative response opens a UserMessagePopup that shares the same UserFeedbackManager, so
 * a sent message marks feedback too. Both paths first check that the tag still resolves to an
 * overview entry.
 */
package com.melvarex.controllers;

import android.content.Context;
import android.content.ContextWrapper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.melvarex.actions.UIActionManager;
import com.melvarex.helpers.MaterialDialog;
import com.melvarex.helpers.UserFeedbackManager;
import com.melvarex.model.UserFeedbackEntry;
import com.melvarex.views.overview.UserFeedbackView;
import com.pelrilin.kabibi.GenericMagDataHolder;
import com.pelrilin.kabibi.R;

public class UserFeedbackModuleDelegate extends ContextWrapper
{
    private UserFeedbackManager userFeedbackManager;
    private GenericMagDataHolder genericMagDataHolder;
    /**
     * Shared by every view configured through this delegate. Each call identifies its entry by the
     * tag string.
     */
    private UserFeedbackView.UserFeedbackViewCallback userFeedbackViewCallback = new UserFeedbackView.UserFeedbackViewCallback()
    {
        @Override
        public void onPositiveFeedbackSent( final String tag )
        {
            // If the tag no longer matches an overview entry, nothing is shown.
            if( genericMagDataHolder.getOverviewEntryById( tag ).isNil() )
            {
                return;
            }

            new MaterialDialog.MaterialDialogBuilder( getBaseContext() )
                    .withTitle( getString( com.melvarex.fcad.R.string.app_name ) )
                    .withMessage( getString( R.string.user_positive_feedback ) )
                    .setPositiveButton( R.string.ok, new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The entry is looked up again and cast when OK is pressed. Feedback
                            // is marked sent only after the positive action runs. Cancel leaves it
                            // unsent.
                            UserFeedbackEntry userFeedbackEntry = ( UserFeedbackEntry )genericMagDataHolder.getOverviewEntryById( tag );
                            UIActionManager.performUIAction( getBaseContext(), userFeedbackEntry.positiveAction );
                            userFeedbackManager.setUserFeedbackSent();
                        }
                    } )
                    .setNegativeButton( R.string.cancel )
                    .build()
                    .showDialog();
        }

        @Override
        public void onNegativeFeedbackSent( final String tag )
        {
            if( genericMagDataHolder.getOverviewEntryById( tag ).isNil() )
            {
                return;
            }

            // The base context must be an AppCompatActivity, because the popup needs its support
            // fragment manager. Any other context fails this cast.
            FragmentManager fm = ( ( AppCompatActivity )getBaseContext() ).getSupportFragmentManager();

            UserMessagePopup userCodePopupFragment = new UserMessagePopup();
            // Giving the popup this delegate's manager lets a sent message mark feedback as sent.
            userCodePopupFragment.setUserFeedbackManager( userFeedbackManager );
            userCodePopupFragment.show( fm, "user_message_fragment" );
        }
    };

    public UserFeedbackModuleDelegate( Context context )
    {
        super( context );

        userFeedbackManager = new UserFeedbackManager( context );
        genericMagDataHolder = GenericMagDataHolder.getSharedInstance();
    }

    public void configureUserFeedbackView( UserFeedbackEntry userFeedbackEntry, UserFeedbackView userFeedbackView )
    {
        // Stores the entry identifier on the view under view_tag_key, the key space the callbacks
        // search with getOverviewEntryById.
        userFeedbackView.setTag( R.string.view_tag_key, userFeedbackEntry.identifier );
        userFeedbackView.setUserFeedbackViewCallback( userFeedbackViewCallback );
    }

    public boolean isUserFeedbackAvailable()
    {
        return userFeedbackManager.isUserFeedbackAvailable();
    }
}
