/*
 * Shows an indefinite Snackbar whose own content is swapped for the progress_snack_bar_layout view
 * with a message. It keeps the last Snackbar so it can be checked or dismissed. The wrapped
 * context must be an Activity for the variant without a view to find somewhere to attach.
 */
package com.melvarex.views.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.pelrilin.kabibi.R;

/**
 * An helper to create and show a simple snack bar with text and a progress bar
 */
public class ProgressSnackBarHelper extends ContextWrapper
{
    /**
     * Null until the first show; holds the last Snackbar created, and the check and dismiss
     * methods return early while it is null.
     */
    private Snackbar snackbar;

    public ProgressSnackBarHelper(Context base)
    {
        super(base);
    }
    
    public void showProgressSnackWithMessage(String message)
    {
        // Without an Activity there is no content view to attach to, so nothing is shown.
        if(!(getBaseContext() instanceof Activity))
        {
            return;
        }

        View contentView = ((Activity) getBaseContext()).findViewById(android.R.id.content);
        showProgressSnackOnViewWithMessage(contentView, message);
    }

    @SuppressLint("WrongViewCast")
    public void showProgressSnackOnViewWithMessage(View view, String message)
    {
        // LENGTH_INDEFINITE keeps the bar up until dismissProgressSnackBar is called.
        snackbar = Snackbar.make(view, "", Snackbar.LENGTH_INDEFINITE);

        // Get the Snackbar's layout view
        Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbar.getView();

        // Remove all the views
        layout.removeAllViews();

        // Inflated without a parent and then added at index 0, taking the place of the default
        // message and action views removed above.
        View progressSnackBarLayout = (View) LayoutInflater.from(getBaseContext()).inflate(R.layout.progress_snack_bar_layout, null);
        TextView progressSnackBarTextView = progressSnackBarLayout.findViewById(R.id.snackBar_text_view);
        progressSnackBarTextView.setText(message);

        layout.addView(progressSnackBarLayout, 0);

        snackbar.show();
    }

    public boolean isSnackBarShown()
    {
        if(snackbar == null)
        {
            return false;
        }

        return snackbar.isShown();
    }
    public void dismissProgressSnackBar()
    {
        if(snackbar == null)
        {
            return;
        }

        snackbar.dismiss();
    }
}
