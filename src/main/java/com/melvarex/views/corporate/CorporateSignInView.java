/*
 * Shows a sign-in screen in one of two forms: a native form with login and password fields, or a
 * web widget that loads a login page. fillViewWithData picks the form by whether the holder's web
 * URL is empty and makes that form's parent visible. Measuring and layout then size each visible
 * form to this view's full bounds. A tap on the login button validates both fields and passes
 * their texts to the callback the owner set. That callback is held weakly, so the owner must keep
 * its own reference.
 */
package com.melvarex.views.corporate;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import com.melvarex.utils.Utils;
import com.melvarex.views.widget.WebWidgetLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.pelrilin.kabibi.GenericMagDataHolder;
import com.pelrilin.kabibi.R;

import java.lang.ref.WeakReference;

public class CorporateSignInView extends ViewGroup {

    private View nativeLoginParentView;
    private View nativeLoginView;
    private TextView titleTextView;
    private TextView descriptionTextView;
    private TextInputLayout inputLayoutLogin;
    private AppCompatEditText inputLogin;
    private TextInputLayout inputLayoutPassword;
    private AppCompatEditText inputPassword;
    private CheckBox checkbox;
    private TextView loginButtonTextView;
    private ProgressBar loadingSpinner;
    private WebWidgetLayout webLoginView;

    /**
     * This is weak so the view does not keep the callback's owner alive. onFinishInflate starts it
     * as an empty reference, so the click handler can call get() at once.
     */
    private WeakReference<CorporateSignInViewCallback> corporateSignInViewCallbackWeakReference;

    public CorporateSignInView(Context context) {
        super(context);
    }

    public CorporateSignInView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CorporateSignInView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        nativeLoginParentView = findViewById(R.id.native_login_parent_layout);
        nativeLoginView = nativeLoginParentView.findViewById(R.id.native_login_layout);
        titleTextView = (TextView) nativeLoginView.findViewById(R.id.corporate_sign_in_page_title);
        descriptionTextView = (TextView) nativeLoginView.findViewById(R.id.corporate_sign_in_page_description);
        inputLayoutLogin = (TextInputLayout) nativeLoginView.findViewById(R.id.input_layout_login);
        inputLogin = (AppCompatEditText) inputLayoutLogin.findViewById(R.id.input_login);
        inputLayoutPassword = (TextInputLayout) nativeLoginView.findViewById(R.id.input_layout_password);
        inputPassword = (AppCompatEditText) inputLayoutPassword.findViewById(R.id.input_password);
        checkbox = (CheckBox) nativeLoginView.findViewById(androidx.appcompat.R.id.checkbox);
        loginButtonTextView = (TextView) nativeLoginView.findViewById(R.id.login_button);
        loginButtonTextView.setOnClickListener(onClickListener);
        loadingSpinner = (ProgressBar) nativeLoginView.findViewById(R.id.sign_in_loading_spinner);
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
        corporateSignInViewCallbackWeakReference = new WeakReference<>(null);

        webLoginView = (WebWidgetLayout) findViewById(R.id.web_login_layout);
    }

    public void fillViewWithData(CorporateSignInViewAdapter adapter) {
        // An empty URL selects the native form; the other form's visibility is left as inflated.
        if (Utils.isEmptyString(adapter.webLoginURL)) {
            nativeLoginParentView.setVisibility(View.VISIBLE);
            titleTextView.setText(adapter.title);
            descriptionTextView.setText(adapter.description);
            // An empty stored login leaves whatever text is already in the field.
            if (!Utils.isEmptyString(adapter.corporateLogin)) {
                inputLogin.setText(adapter.corporateLogin);
            }
            final int visibility = adapter.isCheckboxVisible ? VISIBLE : GONE;
            checkbox.setVisibility(visibility);
        } else {
            webLoginView.setVisibility(View.VISIBLE);

            // Without a reachable network, the widget shows its offline message instead of loading
            // the URL.
            if (Utils.isNetworkReachable(GenericMagDataHolder.getSharedInstance())) {
                webLoginView.showWebView();
                webLoginView.loadURL(adapter.webLoginURL);
            } else {
                webLoginView.showOfflineMessage();
            }
        }
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // With no live callback the tap is dropped before validation, so no field errors
            // appear either.
            if (corporateSignInViewCallbackWeakReference.get() == null) {
                return;
            }
            // && stops at the first failure, so with an empty login the password is not checked
            // and keeps its earlier error state. The texts are sent untrimmed: trimming only
            // decides emptiness, so " a " goes out with its spaces.
            if (validateLogin() && validatePassword()) {
                corporateSignInViewCallbackWeakReference.get().onLoginButtonClicked(inputLogin.getText().toString(), inputPassword.getText().toString());
            }
        }
    };

    public void setCorporateSignInViewCallback(CorporateSignInViewCallback callback) {
        corporateSignInViewCallbackWeakReference = new WeakReference<>(callback);
    }

    public boolean isCheckboxChecked() {
        return checkbox.isChecked();
    }

    public void setLoaderVisible(boolean visible) {
        if (visible) {
            loadingSpinner.setVisibility(View.VISIBLE);
        } else {
            loadingSpinner.setVisibility(View.GONE);
        }
    }

    public void setWebViewDelegate(WebWidgetLayout.WebViewDelegate delegate) {
        webLoginView.setWebViewDelegate(delegate);
    }

    /**
     * A field holding only spaces counts as empty: the error text is shown on its layout and focus
     * moves to the field. A filled field clears and disables the error display.
     */
    private boolean validateLogin() {
        if (inputLogin.getText().toString().trim().isEmpty()) {
            inputLayoutLogin.setError(getContext().getString(R.string.login_empty_error));
            requestFocus(inputLogin);
            return false;
        } else {
            inputLayoutLogin.setErrorEnabled(false);
        }

        return true;
    }

    private boolean validatePassword() {
        if (inputPassword.getText().toString().trim().isEmpty()) {
            inputLayoutPassword.setError(getContext().getString(R.string.password_empty_error));
            requestFocus(inputPassword);
            return false;
        } else {
            inputLayoutPassword.setErrorEnabled(false);
        }

        return true;
    }

    private void requestFocus(View view) {
        view.requestFocus();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // Only visible forms are measured, each to exactly this view's width and height. The
        // native inner view also gets that height as its minimum.
        if (nativeLoginParentView.getVisibility() == VISIBLE) {
            nativeLoginParentView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            nativeLoginView.setMinimumHeight(height);
        }
        if (webLoginView.getVisibility() == VISIBLE) {
            webLoginView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }

        setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (nativeLoginParentView.getVisibility() == VISIBLE) {
            // Reserves six sub-margins of gap, plus the checkbox height and one more sub-margin
            // when the checkbox is shown.
            int descriptionTextViewMargin = (int) (getResources().getDimension(R.dimen.ed_sub_margin) * 6);
            if (checkbox.getVisibility() == VISIBLE) {
                descriptionTextViewMargin += checkbox.getMeasuredHeight() + (int) getResources().getDimension(R.dimen.ed_sub_margin);
            }
            // Sums the heights of the title, description, login field, password layout and button
            // with those gaps. For example, parts totalling 900 px with 60 px of gaps give 960.
            int logicViewHeight = titleTextView.getMeasuredHeight() + descriptionTextView.getMeasuredHeight() + inputLogin.getMeasuredHeight() + inputLayoutPassword.getMeasuredHeight() + loginButtonTextView.getMeasuredHeight() + descriptionTextViewMargin;

            if (logicViewHeight < nativeLoginParentView.getMeasuredHeight()) {
                // With this view 1600 px high and content of 960, the free space is 640, and the
                // title's top margin becomes (int)(640 × 0.381966) = 244.
                double freeSpace = getMeasuredHeight() - logicViewHeight;
                // put the title at the golden-ratio split of the remaining space
                int topMarginForTitle = (int) (freeSpace * 0.381966011231047);
                MarginLayoutParams params = (MarginLayoutParams) titleTextView.getLayoutParams();
                params.topMargin = topMarginForTitle;
            }

            nativeLoginParentView.layout(l, t, r, b);
        }
        if (webLoginView.getVisibility() == VISIBLE) {
            webLoginView.layout(l, t, r, b);
        }
    }

    /**
     * Holds the values fillViewWithData reads. The title, description and optional login feed the
     * native form; a non-empty webLoginURL selects the web form; isCheckboxVisible switches the
     * checkbox between VISIBLE and GONE.
     */
    public static class CorporateSignInViewAdapter {
        public String title;
        public String description;
        public String corporateLogin;
        public String webLoginURL;
        public boolean isCheckboxVisible;

        public CorporateSignInViewAdapter() {
        }
    }

    /**
     * This is called only after both fields pass the empty checks.
     */
    public interface CorporateSignInViewCallback {
        void onLoginButtonClicked(String login, String password);
    }
}
