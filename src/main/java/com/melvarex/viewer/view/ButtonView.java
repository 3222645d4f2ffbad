package com.melvarex.viewer.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.melvarex.viewer.model.ButtonProperties;
import com.melvarex.viewer.model.Enrichment;
import com.melvarex.viewer.utils.AnimationHelper;
import com.melvarex.viewer.utils.BitmapExtractor;

/**
 * A BUTTON enrichment: a touch zone over its page. A PUSH button reports each press, a SWITCH button
 * toggles its checked state and reports each change. With an animation effect, the button shows
 * the page's own image of its zone and animates it.
 */
public class ButtonView extends BaseEnrichmentView {

    public interface OnButtonViewEventListener {
        void onButtonClicked(String enrichmentId);

        void onButtonChecked(String enrichmentId, boolean isChecked);
    }

    private OnButtonViewEventListener onButtonViewEventListener;
    private boolean checked;

    public ButtonView(Context context, final Enrichment enrichment, int pageIndex, final OnButtonViewEventListener onButtonViewEventListener) {
        super(context, enrichment);
        this.onButtonViewEventListener = onButtonViewEventListener;
        // Without an effect, the button is an empty touch zone over the page's own drawing.
        if (enrichment.animationEffect != Enrichment.AnimationEffect.NONE) {
            ImageView imageView = new ImageView(context);
            // FIT_XY stretches the zone's image to the view exactly, so it lines up with the page
            // below.
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            new BitmapExtractor(imageView, enrichment.placementZone, pageIndex).execute();
            // The effect runs on the image only, so the touch zone itself stays in place.
            AnimationHelper.startAnimationForViewWithEffect(imageView, enrichment.animationEffect);
        }
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Assumes a BUTTON enrichment, whose properties are ButtonProperties.
                if (((ButtonProperties) enrichment.specificProperties).buttonType == ButtonProperties.ButtonType.SWITCH) {
                    setChecked(!checked);
                } else {
                    // Reported on every press, while a SWITCH reports only changes.
                    onButtonViewEventListener.onButtonClicked(enrichment.id);
                }
            }
        });
    }

    /**
     * Presses the button on behalf of its master: a PUSH button runs its actions, a SWITCH toggles.
     */
    public void activateAsSlave() {
        // Goes through the click listener, so a slave SWITCH reports its change just like a user
        // press.
        performClick();
    }

    /**
     * Sets the checked state of a SWITCH button and reports it when it changes.
     */
    public void setChecked(boolean checked) {
        // No report for an unchanged state, so setting a switch to its current state runs no
        // actions.
        if (this.checked == checked)
            return;
        this.checked = checked;
        onButtonViewEventListener.onButtonChecked(enrichment.id, checked);
    }
}
