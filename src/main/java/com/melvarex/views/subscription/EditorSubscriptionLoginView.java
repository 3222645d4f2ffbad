/*
 * Presents a subscription login form: a title, a description, login and password fields, a login
 * button, optional forgotten-password and create-account links, and a loading spinner.
 * onFinishInflate binds the children, attaches one shared click listener, hides the soft keyboard
 * and starts with an empty callback reference, so it must run before fillViewWithData or the
 * callback setter is used. Clicks are routed by view id. The login button first validates both
 * fields and shows an inline error on the first empty one; only then does it pass the trimmed
 * credentials to the weakly held callback. onLayout lowers the title with a top margin whenever
 * the whole form fits in the available height.
 */
package com.melvarex.views.subscription;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.LinearLayoutCompat;

import com.google.android.material.textfield.TextInputLayout;
import com.pelrilin.kabibi.R;

import java.lang.ref.WeakReference;

public class EditorSubscriptionLoginView extends LinearLayoutCompat
{
  //<editor-fold desc="Private fields">

  private TextView titleTextView;
  private TextView descriptionTextView;
  private TextInputLayout inputLayoutLogin;
  private AppCompatEditText inputLogin;
  private TextInputLayout inputLayoutPassword;
  private AppCompatEditText inputPassword;
  private TextView loginButtonTextView;
  private TextView forgottenPasswordTextView;
  private TextView createAccountTextView;
  private ProgressBar loadingSpinner;

  //</editor-fold desc="Private fields">

  //<editor-fold desc="Adapter">

  public static class EditorSubscriptionLoginViewAdapter
  {
    /**
     * title and description are set directly as text. The two flags below can only make their
     * views visible.
     */
    public String title;
    public String description;
    /**
     * false leaves the link at its layout visibility; setForgottenPasswordLinkVisible can hide it
     * afterwards.
     */
    public boolean isForgottenPasswordLinkVisible = false;
    public boolean isCreateAccountButtonVisible = false;
  }

  //</editor-fold desc="Adapter">

  //<editor-fold desc="Callback">

  private WeakReference<EditorSubscriptionLoginViewCallback> editorSubscriptionLoginViewCallbackWeakReference;

  public interface EditorSubscriptionLoginViewCallback
  {
    void onLoginButtonClicked(String login, String password);
    void onForgottenPasswordLinkClicked();
    void onCreateAccountButtonClicked();
  }

  /**
   * One listener serves three views. A click does nothing when no callback is held or when the
   * view id matches none of the cases.
   */
  private OnClickListener onClickListener = new OnClickListener()
  {
    @Override
    public void onClick(View v)
    {
      if (EditorSubscriptionLoginView.this.editorSubscriptionLoginViewCallbackWeakReference.get() == null)
      {
        return;
      }

      switch(v.getId())
      {
        case R.id.login_button:

          // Because && short-circuits, the password is checked, and its error shown, only after
          // the login is non-empty.
          if ((EditorSubscriptionLoginView.this.validateLogin() && EditorSubscriptionLoginView.this.validatePassword())) {

            // Both values are trimmed the same way the validators test for emptiness, so input
            // made only of spaces never reaches the callback.
            EditorSubscriptionLoginView.this.editorSubscriptionLoginViewCallbackWeakReference.get().onLoginButtonClicked(EditorSubscriptionLoginView.this.inputLogin.getText().toString().trim(), EditorSubscriptionLoginView.this.inputPassword.getText().toString().trim());
          }
          break;

        case R.id.forgotten_password_text_view:

          EditorSubscriptionLoginView.this.editorSubscriptionLoginViewCallbackWeakReference.get().onForgottenPasswordLinkClicked();
          break;

        case R.id.create_account_button:

          EditorSubscriptionLoginView.this.editorSubscriptionLoginViewCallbackWeakReference.get().onCreateAccountButtonClicked();
          break;

      }
    }
  };

  //</editor-fold desc="Callback">

  //<editor-fold desc="Constructors">

  public EditorSubscriptionLoginView(Context context)
  {
    super(context);
  }

  public EditorSubscriptionLoginView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }

  public EditorSubscriptionLoginView(Context context, AttributeSet attrs, int defStyleAttr)
  {
    super(context, attrs, defStyleAttr);
  }

  //</editor-fold desc="Constructors">

  @Override
  protected void onFinishInflate()
  {
    super.onFinishInflate();

    this.titleTextView = (TextView)findViewById(R.id.editor_subscription_page_title);
    this.descriptionTextView = (TextView)findViewById(R.id.editor_subscription_page_description);

    this.inputLayoutLogin = (TextInputLayout)findViewById(R.id.input_layout_login);
    // Each edit text is looked up inside its TextInputLayout, which is where its error message is
    // shown.
    this.inputLogin = (AppCompatEditText)this.inputLayoutLogin.findViewById(R.id.input_login);

    this.inputLayoutPassword = (TextInputLayout)findViewById(R.id.input_layout_password);
    this.inputPassword = (AppCompatEditText)this.inputLayoutPassword.findViewById(R.id.input_password);

    this.loginButtonTextView = (TextView)findViewById(R.id.login_button);
    this.loginButtonTextView.setOnClickListener(onClickListener);

    this.loadingSpinner = (ProgressBar)findViewById(R.id.loading_spinner);

    this.forgottenPasswordTextView = (TextView)findViewById(R.id.forgotten_password_text_view);
    this.forgottenPasswordTextView.setOnClickListener(onClickListener);

    this.createAccountTextView = (TextView)findViewById(R.id.create_account_button);
    this.createAccountTextView.setOnClickListener(onClickListener);

    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    // Hides any open soft keyboard for this view's window when the form is inflated.
    imm.hideSoftInputFromWindow(getWindowToken(), 0);

    // An empty reference rather than null lets onClick call get() before a callback has been set.
    this.editorSubscriptionLoginViewCallbackWeakReference = new WeakReference<EditorSubscriptionLoginViewCallback>(null);
  }

  //<editor-fold desc="Setter">

  public void fillViewWithData(EditorSubscriptionLoginViewAdapter editorSubscriptionLoginViewAdapter)
  {
    // Here the visibility flags can only switch the optional views on; the setters below are
    // needed to hide them.
    this.titleTextView.setText(editorSubscriptionLoginViewAdapter.title);
    this.descriptionTextView.setText(editorSubscriptionLoginViewAdapter.description);

    if(editorSubscriptionLoginViewAdapter.isForgottenPasswordLinkVisible)
    {
      this.forgottenPasswordTextView.setVisibility(VISIBLE);
    }
    if(editorSubscriptionLoginViewAdapter.isCreateAccountButtonVisible)
    {
      this.createAccountTextView.setVisibility(VISIBLE);
    }
  }

  public void setEditorSubscriptionLoginViewCallback(EditorSubscriptionLoginViewCallback editorSubscriptionLoginViewCallback)
  {
    // Held weakly, so the owner must keep its own reference for clicks to be delivered.
    this.editorSubscriptionLoginViewCallbackWeakReference = new WeakReference<EditorSubscriptionLoginViewCallback>(editorSubscriptionLoginViewCallback);
  }

  //</editor-fold desc="Setter">

  //<editor-fold desc="Action">

  public void setLoaderVisible(boolean visible)
  {
    // GONE rather than INVISIBLE frees the spinner's space in the linear layout.
    if(visible)
    {
      this.loadingSpinner.setVisibility(VISIBLE);
    }
    else
    {
      this.loadingSpinner.setVisibility(GONE);
    }
  }

  public void setForgottenPasswordLinkVisible(boolean visible)
  {
    if(visible)
    {
      this.forgottenPasswordTextView.setVisibility(VISIBLE);
    }
    else
    {
      this.forgottenPasswordTextView.setVisibility(GONE);
    }
  }

  public void setCreateAnAccountButtonVisible(boolean visible)
  {
    if(visible)
    {
      this.createAccountTextView.setVisibility(VISIBLE);
    }
    else
    {
      this.createAccountTextView.setVisibility(GONE);
    }
  }


  //</editor-fold desc="Action">

  //<editor-fold desc="Private interface">

  private boolean validateLogin() {
    // A login made only of spaces counts as empty.
    if (this.inputLogin.getText().toString().trim().isEmpty())
    {
      // The message appears under the field, and focus moves to that field so the user can see
      // which input failed.
      this.inputLayoutLogin.setError(getContext().getString(R.string.login_empty_error));
      this.requestFocus(this.inputLogin);
      return false;
    }
    else
    {
      // Disabling the error clears any message left over from an earlier failed attempt.
      this.inputLayoutLogin.setErrorEnabled(false);
    }

    return true;
  }

  private boolean validatePassword() {
    if (this.inputPassword.getText().toString().trim().isEmpty())
    {
      this.inputLayoutPassword.setError(getContext().getString(R.string.password_empty_error));
      this.requestFocus(this.inputPassword);
      return false;
    }
    else
    {
      this.inputLayoutPassword.setErrorEnabled(false);
    }

    return true;
  }

  private void requestFocus(View view) {
    view.requestFocus();
  }

  //</editor-fold desc="Private interface">

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b)
  {
    // Adds up the measured heights of the rows that are always present, and below them six shared
    // margins.
    int requiredHeight = this.titleTextView.getMeasuredHeight();
    requiredHeight += this.descriptionTextView.getMeasuredHeight();
    requiredHeight += this.inputLogin.getMeasuredHeight();
    requiredHeight += this.inputLayoutPassword.getMeasuredHeight();
    requiredHeight += this.loginButtonTextView.getMeasuredHeight();
    requiredHeight += (int)(getResources().getDimension(R.dimen.ed_sub_margin) * 6.0F);
    // Each optional link adds its height plus one margin only while visible, so hidden links leave
    // the title more room.
    requiredHeight += (this.forgottenPasswordTextView.getVisibility() == VISIBLE) ? this.forgottenPasswordTextView.getMeasuredHeight() + (int)getResources().getDimension(R.dimen.ed_sub_margin) : 0;
    requiredHeight += (this.createAccountTextView.getVisibility() == VISIBLE) ? this.createAccountTextView.getMeasuredHeight() + (int)getResources().getDimension(R.dimen.ed_sub_margin) : 0;

    // Extra top margin only when the content fits. Otherwise the margin is reset to zero, so a
    // later layout with less space does not keep the previous value.
    if(requiredHeight < getMeasuredHeight())
    {
      // Push the title down by a golden-ratio share of the free vertical space.
      ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)this.titleTextView.getLayoutParams();
      // For example, a 1000 px view needing 600 px leaves 400 px free, which gives the title a top
      // margin of 152 px after truncation.
      layoutParams.topMargin = (int) ((double)(getMeasuredHeight() - requiredHeight) * 0.381966011231047);
    }
    else
    {
      ((ViewGroup.MarginLayoutParams)this.titleTextView.getLayoutParams()).topMargin = 0;
    }

    // Runs after the margin is changed so that the linear layout places its children with the new
    // top margin in this same pass.
    super.onLayout(changed, l, t, r, b);
  }
}
