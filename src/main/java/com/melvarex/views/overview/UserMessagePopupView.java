/*
 * A message popup with a title, a text field and two buttons, send and cancel, side by side under
 * the field. Unlike its sibling views it inflates nothing: it expects XML content with children
 * carrying the title, message, positive and negative ids, and looks them up in onFinishInflate.
 * The field fills whatever height is left after the title, buttons and fixed margins; presses on
 * either button go to a weakly held callback, and getMessage and setMessage read and write the
 * field's text.
 */
package com.melvarex.views.overview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.melvarex.utils.Utils;
import com.pelrilin.kabibi.R;

import java.lang.ref.WeakReference;

public class UserMessagePopupView extends ViewGroup
{
    // ========================================================================
    //  Member data
    // ========================================================================

    private WeakReference<UserMessagePopupViewCallback> userMessagePopupViewCallbackWeakReference;

    private TextView             titleTextView;
    private EditText             messageEditText;
    private TextView             positiveButton;
    private TextView             negativeButton;
    /**
     * One listener serves both buttons and tells them apart by view id; presses are ignored when
     * no callback is set or it has been collected.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick( View v )
        {
            final UserMessagePopupViewCallback userMessagePopupViewCallback = userMessagePopupViewCallbackWeakReference.get();
            if ( userMessagePopupViewCallback == null )
            {
                return;
            }

            if ( v.getId() == R.id.positive_button )
            {
                userMessagePopupViewCallback.onSendButtonClicked();
            }
            else if ( v.getId() == R.id.negative_button )
            {
                userMessagePopupViewCallback.onCancelButtonClicked();
            }
        }
    };

    // ========================================================================
    //  Constructor
    // ========================================================================

    public UserMessagePopupView( Context context )
    {
        // The constructors do not call initView, so the child fields stay null until
        // onFinishInflate; a view created with new in code is never initialised.
        super( context );
    }

    public UserMessagePopupView( Context context, AttributeSet attrs )
    {
        super( context, attrs );
    }

    public UserMessagePopupView( Context context, AttributeSet attrs, int defStyleAttr )
    {
        super( context, attrs, defStyleAttr );
    }

    // ========================================================================
    //  Initialize
    // ========================================================================

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        // The children exist only once this view's XML content has been inflated, so the lookups
        // happen here.
        initView();
    }

    private void initView()
    {
        // Layout

        titleTextView = (TextView) findViewById( R.id.title_text_view );
        messageEditText = (EditText) findViewById( R.id.message_edit_text );

        positiveButton = (TextView) findViewById( R.id.positive_button );
        positiveButton.setOnClickListener( onClickListener );

        negativeButton = (TextView) findViewById( R.id.negative_button );
        negativeButton.setOnClickListener( onClickListener );

        // Variables

        userMessagePopupViewCallbackWeakReference = new WeakReference<UserMessagePopupViewCallback>( null );
    }

    // ========================================================================
    //  Accessors
    // ========================================================================

    public void setUserMessagePopupViewCallback( UserMessagePopupViewCallback userMessagePopupViewCallback )
    {
        // Held weakly; the caller must keep its own reference to the callback for presses to reach
        // it.
        userMessagePopupViewCallbackWeakReference = new WeakReference<UserMessagePopupViewCallback>( userMessagePopupViewCallback );
    }

    public String getMessage()
    {
        // Returns the field's current text, an empty string when nothing is typed.
        return messageEditText.getText().toString();
    }

    public void setMessage( String message )
    {
        messageEditText.setText( message );
    }

    // ========================================================================
    //  Lifecycle
    // ========================================================================

    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec )
    {
        final int widthSize  = MeasureSpec.getSize( widthMeasureSpec );
        // Both spec sizes are taken as the final size whatever their modes, so the parent decides
        // the popup's full height.
        final int heightSize = MeasureSpec.getSize( heightMeasureSpec );

        titleTextView.measure( MeasureSpec.makeMeasureSpec( widthSize * 9 / 10, MeasureSpec.AT_MOST ), MeasureSpec.makeMeasureSpec( 0, MeasureSpec.UNSPECIFIED ) );

        positiveButton.measure( MeasureSpec.makeMeasureSpec( 0, MeasureSpec.UNSPECIFIED ), MeasureSpec.makeMeasureSpec( 0, MeasureSpec.UNSPECIFIED ) );
        negativeButton.measure( MeasureSpec.makeMeasureSpec( 0, MeasureSpec.UNSPECIFIED ), MeasureSpec.makeMeasureSpec( 0, MeasureSpec.UNSPECIFIED ) );

        // The field is exactly 90% of the width and takes the height left over; the 65 dp covers
        // the 15 dp top margin and the 20 dp and 15 dp gaps from onLayout, plus 15 dp under the
        // buttons. E.g. a 1000 px height with a 60 px title, a 100 px button and 65 dp converting
        // to 170 px leaves 670 px. Only the positive button's height enters the sum.
        messageEditText.measure( MeasureSpec.makeMeasureSpec( widthSize * 9 / 10, MeasureSpec.EXACTLY ), MeasureSpec.makeMeasureSpec( heightSize - titleTextView.getMeasuredHeight() - positiveButton.getMeasuredHeight() - Utils.convertDpToPx(getContext(), 65), MeasureSpec.EXACTLY ) );

        setMeasuredDimension( MeasureSpec.makeMeasureSpec( widthSize, MeasureSpec.EXACTLY ), MeasureSpec.makeMeasureSpec( heightSize, MeasureSpec.EXACTLY ) );
    }

    @Override
    protected void onLayout( boolean changed, int l, int t, int r, int b )
    {
        final int widthSize = r - l;

        final int titleTextViewL = ( widthSize - titleTextView.getMeasuredWidth() ) / 2;
        final int titleTextViewT = Utils.convertDpToPx(getContext(), 15);
        final int titleTextViewR = titleTextViewL + titleTextView.getMeasuredWidth();
        final int titleTextViewB = titleTextViewT + titleTextView.getMeasuredHeight();
        titleTextView.layout( titleTextViewL, titleTextViewT, titleTextViewR, titleTextViewB );

        final int messageEditTextL = ( widthSize - messageEditText.getMeasuredWidth() ) / 2;
        final int messageEditTextT = titleTextView.getBottom() + Utils.convertDpToPx(getContext(), 20);
        final int messageEditTextR = messageEditTextL + messageEditText.getMeasuredWidth();
        final int messageEditTextB = messageEditTextT + messageEditText.getMeasuredHeight();
        messageEditText.layout( messageEditTextL, messageEditTextT, messageEditTextR, messageEditTextB );

        // The buttons straddle the centre line with a 20 dp gap: send starts 10 dp right of the
        // centre, cancel ends 10 dp left of it.
        final int positiveButtonL = ( widthSize / 2 ) + Utils.convertDpToPx(getContext(), 10);
        final int positiveButtonT = messageEditText.getBottom() + Utils.convertDpToPx(getContext(),  15);
        final int positiveButtonR = positiveButtonL + positiveButton.getMeasuredWidth();
        final int positiveButtonB = positiveButtonT + positiveButton.getMeasuredHeight();
        positiveButton.layout( positiveButtonL, positiveButtonT, positiveButtonR, positiveButtonB );

        final int negativeButtonR = widthSize / 2 - Utils.convertDpToPx(getContext(), 10);
        final int negativeButtonL = negativeButtonR - negativeButton.getMeasuredWidth();
        // Shares the send button's top so both sit on one row.
        final int negativeButtonT = positiveButtonT;
        final int negativeButtonB = negativeButtonT + negativeButton.getMeasuredHeight();
        negativeButton.layout( negativeButtonL, negativeButtonT, negativeButtonR, negativeButtonB );
    }

    // ========================================================================
    //  Inner objects
    // ========================================================================

    public interface UserMessagePopupViewCallback
    {
        /**
         * Called from the shared click listener: cancel for the negative button, send for the
         * positive one.
         */
        void onCancelButtonClicked();

        void onSendButtonClicked();
    }
}
