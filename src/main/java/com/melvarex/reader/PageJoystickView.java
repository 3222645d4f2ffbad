/*
 * Draws a page thumbnail as a joystick overlay. It darkens everything outside a rectangle given in
 * fractions of the view's size and outlines that rectangle with a border. Callers set the image
 * with setThumbBitmap and pass the current rectangle through drawVisibleRectangleOnJoystick, which
 * triggers a redraw in onDraw. setJoystickIsShown drives a fade-in and a delayed fade-out. Both
 * fades go through the shared isViewAnimating flag, so a second animation is refused while one is
 * running.
 */
package com.melvarex.reader;

import android.animation.Animator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.melvarex.views.widget.AspectRatioImageView;

public class PageJoystickView extends AspectRatioImageView {

    // Constants which represents animation duration and the transparency of the bitmap
    private static final int ANIMATION_DURATION = 300;
    private static final float VIEW_ALPHA = 0.9f;
    private static final double TRANSPARENCY = 0.7;

    // Fields for the displayed image (joystick)
    private boolean isViewAnimating;
    private AccelerateDecelerateInterpolator accelerateDecelerateInterpolator;
    // Fields for joystick rectangles
    private RectF visibleRectangle;
    /**
     * Four reusable strips (left, top, right, bottom) are allocated once here and recomputed on
     * every draw, so onDraw allocates nothing.
     */
    private RectF[] darkRectangles;
    private Paint bordersPaint;
    private Paint semitransparentPaint;

    public PageJoystickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Paint for the dark rectangle
        semitransparentPaint = new Paint();
        semitransparentPaint.setColor(Color.BLACK);
        // An alpha of 76 out of 255 gives a black tint of roughly 30 percent opacity over the
        // areas outside the visible rectangle.
        semitransparentPaint.setAlpha(76);
        // Initialize the dark rectangles array
        darkRectangles = new RectF[4];
        darkRectangles[0] = new RectF();
        darkRectangles[1] = new RectF();
        darkRectangles[2] = new RectF();
        darkRectangles[3] = new RectF();
        // Paint for the rectangle borders
        bordersPaint = new Paint();
        bordersPaint.setColor(Color.BLACK);
        bordersPaint.setStrokeWidth(5);
        bordersPaint.setStyle(Paint.Style.STROKE);

        accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();

        // Tilt the joystick in landscape orientation
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRotationY(30.0f);
        }

        setVisibility(VISIBLE);
        setAlpha(VIEW_ALPHA);
    }

    public void setThumbBitmap(Bitmap thumbBitmap) {
        // If joystick thumb cannot be loaded, return
        if ((null == thumbBitmap) || thumbBitmap.isRecycled()) {
            return;
        }
        setImageBitmap(thumbBitmap);
    }

    public void drawVisibleRectangleOnJoystick(RectF visibleRect) {
        // Update visible rectangle
        visibleRectangle = visibleRect;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // In case bitmap is null, don't draw anything
        if (null == getDrawable()) {
            return;
        }

        // In case is not null, check if it can be drawn
        final Bitmap joystickBitmap = ((BitmapDrawable) getDrawable()).getBitmap();
        if (joystickBitmap != null && !joystickBitmap.isRecycled()) {
            super.onDraw(canvas);
        }

        if (null == visibleRectangle) {
            return;
        }

        // Example: a 200x300 view with rectangle (0.25, 0.1, 0.75, 0.5) gives left 50, top 30,
        // right 150 and bottom 150.
        final float left = visibleRectangle.left * getMeasuredWidth();
        final float top = visibleRectangle.top * getMeasuredHeight();
        final float right = visibleRectangle.right * getMeasuredWidth();
        final float bot = visibleRectangle.bottom * getMeasuredHeight();

        // Update left strip
        darkRectangles[0].set(0, 0, left, getMeasuredHeight());
        // Update top strip
        darkRectangles[1].set(left, 0, right, top);
        // Update right strip
        darkRectangles[2].set(right, 0, getMeasuredWidth(), getMeasuredHeight());
        // Update bottom strip
        darkRectangles[3].set(left, bot, right, getMeasuredHeight());

        // Draw the dark rectangles
        for (RectF rect: darkRectangles) {
            canvas.drawRect(rect, semitransparentPaint);
        }

        // Draw the border
        canvas.drawRect(left, top, right, bot, bordersPaint);
    }

    /**
     * Set whether the joystick should be shown or hidden.
     * @param joystickIsShown {@link boolean} joystickIsShown flag.
     */
    public void setJoystickIsShown(boolean joystickIsShown) {
        // Showing cancels any pending delayed hide, so a quick hide followed by a show does not
        // end with the joystick hidden.
        if (joystickIsShown) {
            removeCallbacks(hideJoystickAction);
        }
        if (joystickIsShown && getVisibility() == GONE) {
            showViewAnimated();
        } else if (!joystickIsShown && getVisibility() == VISIBLE) {
            // Removing the callback before posting restarts the one-second delay on each hide
            // request instead of queuing several hides.
            removeCallbacks(hideJoystickAction);
            postDelayed(hideJoystickAction, 1000);
        }
    }

    /**
     * Posted by setJoystickIsShown and run on the UI thread once the delay has passed.
     */
    private Runnable hideJoystickAction = new Runnable() {
        @Override
        public void run() {
            hideViewAnimated();
        }
    };

    /**
     * Show the joystick with an animation
     */
    private void showViewAnimated() {
        if (isViewAnimating) {
            return;
        }
        // The listener sets alpha to 0 and makes the view visible when the animation starts, so
        // the fade runs from fully transparent up to VIEW_ALPHA.
        animate().setDuration(ANIMATION_DURATION)
                .alpha(VIEW_ALPHA)
                .setInterpolator(accelerateDecelerateInterpolator)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        isViewAnimating = true;
                        setAlpha(0);
                        setVisibility(VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        isViewAnimating = false;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) { }

                    @Override
                    public void onAnimationRepeat(Animator animation) { }
                });
    }

    /**
     * Hide the joystick with an animation
     */
    private void hideViewAnimated() {
        if (isViewAnimating) {
            return;
        }
        animate().setDuration(ANIMATION_DURATION)
                .alpha(0)
                .setInterpolator(accelerateDecelerateInterpolator)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        isViewAnimating = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Visibility becomes GONE only once the fade to 0 ends, and GONE is the
                        // state setJoystickIsShown checks before it shows the view again.
                        setVisibility(GONE);
                        isViewAnimating = false;
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) { }

                    @Override
                    public void onAnimationRepeat(Animator animation) { }
                });
    }
}
