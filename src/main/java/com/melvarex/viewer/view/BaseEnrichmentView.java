package com.melvarex.viewer.view;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.melvarex.viewer.events.EnrichmentTagEvent;
import com.melvarex.viewer.model.Enrichment;
import com.melvarex.viewer.utils.AnimationHelper;

import org.greenrobot.eventbus.EventBus;

/**
 * Base of every enrichment view placed in an EnrichmentLayout: tagged with its enrichment's id,
 * hidden until activated, shown and hidden with its life cycle's animations, and told of double
 * taps on any of its content.
 */
public abstract class BaseEnrichmentView extends FrameLayout {

    protected Enrichment enrichment;
    private boolean viewActivated;
    private GestureDetector gestureDetector;

    public BaseEnrichmentView(Context context, Enrichment enrichment) {
        super(context);
        this.enrichment = enrichment;
        // The enrichment id as tag lets the view be looked up by id.
        setTag(enrichment.id);
        // Transparent unless the zone gives a colour.
        setBackgroundColor(enrichment.placementZone.color);
        // Starts hidden; even permanent views wait for activate.
        setVisibility(GONE);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claims the gesture, so its next events come here even over content that takes
                // no touches.
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                onDoubleTapOccurred();
                return true;
            }
        });
    }

    public Enrichment getEnrichment() {
        return enrichment;
    }

    /**
     * Shows the view with its entry animation and posts the analytics tag of its display.
     */
    public void activate() {
        // Set before the animation starts, so isViewActivated is already true while it runs.
        viewActivated = true;
        // An earlier exit animation leaves its hiding listener and its offset on the view.
        animate().setListener(null);
        // Back to the laid-out place before the entry animation moves the view.
        setTranslationX(0);
        setTranslationY(0);
        setVisibility(VISIBLE);
        // Call only once the view is in its layout; before that getParent() is null.
        AnimationHelper.executeEntryAnimation((View) getParent(), this, enrichment.lifeCycle.entryAnimationType);
        EventBus.getDefault().post(new EnrichmentTagEvent(enrichment.name, enrichment.enrichmentType.name()));
    }

    /**
     * Hides the view with its exit animation.
     */
    public void deactivate() {
        // Cleared at once, while the exit animation is still running.
        viewActivated = false;
        AnimationHelper.executeExitAnimation((View) getParent(), this, enrichment.lifeCycle.exitAnimationType);
    }

    public boolean isViewActivated() {
        return viewActivated;
    }

    /**
     * Pauses whatever media the view plays; views without media do nothing.
     */
    public void pauseMedia() {
    }

    /**
     * Called on a double tap anywhere on the view; views without a fullscreen mode do nothing.
     */
    protected void onDoubleTapOccurred() {
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch is watched for double taps while the content still receives it.
        boolean handled = gestureDetector.onTouchEvent(ev);
        // super runs first, so the content gets every event, including the taps of a double tap.
        // handled is true from onDown, so the view keeps the gesture even when no child takes it.
        return super.dispatchTouchEvent(ev) || handled;
    }
}
