/*
 * Shows a dialog fragment with one purchase button over a blurred snapshot of the host activity.
 * The button label is the localized purchase string followed by the price passed to newInstance.
 * The price travels through the fragment arguments and is read back once the activity exists. A
 * button click notifies the registered callback and then dismisses, and dismissal reports
 * onDialogDismissed to the same callback. Both paths dereference the weak reference set by
 * setBuyIssuePopupCallback, so it must be set before the popup can be clicked or dismissed.
 */
package com.melvarex.reader;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melvarex.utils.Utils;
import com.melvarex.views.widget.FastBlur;
import com.pelrilin.kabibi.R;

import java.lang.ref.WeakReference;

public class BuyIssuePopup extends AppCompatDialogFragment {

  public interface BuyIssuePopupCallback {
    void onBuyIssueButtonClicked();
    void onDialogDismissed();
  }

  /**
   * Key under which newInstance stores the price and onActivityCreated reads it back.
   */
  private static String PRICE_TEXT = "price";
  private LinearLayoutCompat buyIssuePopupView;
  /**
   * Weak so the popup does not keep the listener alive; once the listener is collected, get()
   * returns null and the notification is skipped.
   */
  private WeakReference<BuyIssuePopupCallback> buyIssuePopupCallbackWeakReference;
  private View.OnClickListener onClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      if (buyIssuePopupCallbackWeakReference.get() != null) {
        buyIssuePopupCallbackWeakReference.get().onBuyIssueButtonClicked();
      }
      // Dismissal runs even without a listener and leads to onDismiss, so one click reports
      // onBuyIssueButtonClicked and then onDialogDismissed.
      dismiss();
    }
  };

  /**
   * Fragment arguments are restored when the fragment is recreated, so the price survives
   * configuration changes.
   */
  public static BuyIssuePopup newInstance(String price) {
    BuyIssuePopup popup = new BuyIssuePopup();
    Bundle args = new Bundle();
    args.putString(PRICE_TEXT, price);
    popup.setArguments(args);
    return popup;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle instance) {
    buyIssuePopupView = (LinearLayoutCompat) inflater.inflate(R.layout.buy_issue_popup_layout, container);
    return buyIssuePopupView;
  }

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // The empty default makes a missing price fall through to the bare purchase label; a price
    // "4.99" gives "<purchase text> 4.99".
    String priceText = getArguments().getString(PRICE_TEXT, "");
    TextView buyIssueButton = buyIssuePopupView.findViewById(R.id.buy_issue_button);
    buyIssueButton.setOnClickListener(onClickListener);
    String buttonText = getString(R.string.purchase);
    if (!Utils.isEmptyString(priceText)) {
      buyIssueButton.setText(String.format("%s %s", buttonText, priceText));
    } else {
      buyIssueButton.setText(buttonText);
    }
    addBlurredBackground();
  }

  private void addBlurredBackground() {
    // Blurs the activity's decor view and adds the bitmap as a full-screen ImageView on top of the
    // activity content, so it appears behind the dialog window.
    Bitmap bitmap = FastBlur.blur(getActivity().getWindow().getDecorView());
    ImageView backgroundImageView = new ImageView(getContext());
    backgroundImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
    BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
    backgroundImageView.setImageDrawable(bitmapDrawable);
    getActivity().getWindow().addContentView(backgroundImageView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
  }

  public void setBuyIssuePopupCallback(BuyIssuePopupCallback listener) {
    buyIssuePopupCallbackWeakReference = new WeakReference<>(listener);
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    Dialog dialog = super.onCreateDialog(savedInstanceState);
    // A window feature must be requested before content is set, which is why this happens while
    // the dialog is created rather than later.
    dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
    // Without the default dim, the blurred snapshot beneath shows at full brightness.
    dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    dialog.getWindow().setWindowAnimations(R.style.DialogAnimationFade);
    return dialog;
  }

  @Override
  public void show(FragmentManager manager, String tag) {
    try {
      // commitAllowingStateLoss lets the popup be added even after the host has saved its state;
      // any IllegalStateException still thrown is only logged.
      FragmentTransaction ft = manager.beginTransaction();
      ft.add(this, tag);
      ft.commitAllowingStateLoss();
    } catch (IllegalStateException e) {
      e.printStackTrace();
    }
  }



  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
    dialog.cancel();
    if (buyIssuePopupCallbackWeakReference.get() != null) {
      buyIssuePopupCallbackWeakReference.get().onDialogDismissed();
    }
  }

  public boolean isPopupShowing() {
    // isRemoving excludes a popup whose dismissal is already under way but whose dialog has not
    // yet closed.
    return getDialog() != null && getDialog().isShowing() && !isRemoving();
  }
}
