/*
 * Holds the sign-in view and the logout view's parent in one frame and switches which of the two
 * is shown. onFinishInflate finds both children by id, so the getters return null and
 * showLoginInterface throws until inflation has finished. Before each measure pass, the logout
 * view gets the frame's offered height as its minimum, so it fills at least the space given.
 */
package com.melvarex.views.corporate;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.pelrilin.kabibi.R;

public class CorporateAccountParentLayout extends FrameLayout {

    private CorporateSignInView corporateSignInView;
    private View logoutViewParent;
    private CorporateSignOutView corporateSignOutView;

    public CorporateAccountParentLayout(Context context) {
        super(context);
    }

    public CorporateAccountParentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CorporateAccountParentLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        corporateSignInView = (CorporateSignInView) findViewById(R.id.login_parent_layout);
        logoutViewParent = findViewById(R.id.logout_parent_layout);
        corporateSignOutView = (CorporateSignOutView) logoutViewParent.findViewById(R.id.logout_layout);
    }

    public CorporateSignInView getCorporateSignInView() {
        return corporateSignInView;
    }

    public CorporateSignOutView getCorporateSignOutView() {
        return corporateSignOutView;
    }

    /**
     * Passing true makes the sign-in view visible and sets the logout parent to GONE; false does
     * the reverse, so only one of the two takes part in layout.
     */
    public void showLoginInterface(boolean logged) {
        if (logged) {
            corporateSignInView.setVisibility(View.VISIBLE);
            logoutViewParent.setVisibility(View.GONE);
        } else {
            corporateSignInView.setVisibility(View.GONE);
            logoutViewParent.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // This has to run before super.onMeasure so that the sign-out view measures against this
        // minimum in the same pass.
        corporateSignOutView.setMinimumHeight(height);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
