/*
 * Shows a dialog with the subscription terms for one product. newInstance stores the terms text
 * and the product id as fragment arguments, and onActivityCreated reads them back. Accepting asks
 * the worker fragment to buy that product and then closes. Cancelling only closes. show is
 * overridden so the popup is added with a commit that allows state loss.
 */
package com.melvarex.controllers;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.melvarex.helpers.WorkerFragment;
import com.melvarex.views.subscription.SubConditionsView;
import com.pelrilin.kabibi.R;

public class SubConditionsPopup extends AppCompatDialogFragment  {

    /**
     * Putting the values in the arguments Bundle lets them survive the fragment being recreated,
     * unlike constructor fields.
     */
    public static SubConditionsPopup newInstance(String termsText, String productId) {

        Bundle args = new Bundle();

        SubConditionsPopup fragment = new SubConditionsPopup();

        args.putString(TERMS_TEXT, termsText);
        args.putString(PRODUCT_ID, productId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        subConditionsView = (SubConditionsView) inflater.inflate(R.layout.sub_conditions_layout, container);
        subConditionsView.setSubConditionsViewCallback(subConditionsViewCallback);
        return subConditionsView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A missing key yields "" instead of null.
        String termsText = getArguments().getString(TERMS_TEXT, "");
        // Kept so the accept callback knows which product to buy.
        subscriptionProductId = getArguments().getString(PRODUCT_ID, "");

        subConditionsView.setContentText(termsText);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        // requestFeature must come before any content is set, and the dialog from super has none
        // yet.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * commitAllowingStateLoss avoids the exception a normal commit throws after the activity has
     * saved its state. If an IllegalStateException still occurs, it is printed and the popup is
     * simply not shown.
     */
    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.add(this, tag);
            transaction.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private SubConditionsView subConditionsView;

    /**
     * Argument keys shared by newInstance and onActivityCreated.
     */
    private static String TERMS_TEXT = "termsText";
    private static String PRODUCT_ID = "product_id";

    private String subscriptionProductId;

    private SubConditionsView.SubConditionsViewCallback subConditionsViewCallback = new SubConditionsView.SubConditionsViewCallback() {
        @Override
        public void onCancelClickedAtIndex() {
            dismiss();
        }

        @Override
        public void onAcceptButtonPressed() {
            // The purchase is requested before dismissing. subscriptionProductId was set in
            // onActivityCreated and may be "" if the argument was missing.
            WorkerFragment.getWorkerFragment().purchaseSubscription(subscriptionProductId);
            dismiss();
        }
    };
}
