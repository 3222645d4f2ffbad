package com.melvarex.viewer.utils;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.melvarex.viewer.model.Enrichment;
import com.melvarex.viewer.model.EnrichmentLifeCycle;

/**
 * Helper class that runs view animations described by the
 * {@link EnrichmentLifeCycle} and {@link Enrichment} enums.
 */
public class AnimationHelper
{
	/**
	 * Runs the entry animation for a view using the entry animation enum type.
	 * 
	 * @param parentView
	 *            the parent of the view used to calculate it's animation
	 * @param viewToAnimate
	 *            the View object whose animation will be started
	 * @param entryAnimationType
	 *            contains the entry animation that will be started
	 */
	public static void executeEntryAnimation(final View parentView, final View viewToAnimate,
			EnrichmentLifeCycle.EntryAnimationType entryAnimationType) {
		final AccelerateDecelerateInterpolator animationInterpolator = new AccelerateDecelerateInterpolator();
		// The view starts fully transparent so every entry case, including FADE_IN, ends by
		// animating alpha up to 1.
		viewToAnimate.setAlpha(0f);
		switch (entryAnimationType) {
			case FROM_LEFT:
				// Offsetting by the parent's right edge places the view completely off screen to
				// the left before it slides back to translation 0.
				viewToAnimate.setTranslationX(-parentView.getRight());
				viewToAnimate.animate()
						.setInterpolator(animationInterpolator)
						.translationX(0)
						.alpha(1f).setDuration(EnrichmentLifeCycle.ANIMATION_DURATION);
				break;
			case FROM_TOP:
				// Offsetting by the parent's bottom edge starts the view above the visible area;
				// the slide ends at translation 0.
				viewToAnimate.setTranslationY(-parentView.getBottom());
				viewToAnimate.animate()
						.setInterpolator(animationInterpolator)
						.translationY(0)
						.alpha(1f).setDuration(EnrichmentLifeCycle.ANIMATION_DURATION);
				break;
			case FROM_RIGHT:
				// A positive offset equal to the parent's right edge starts the view past the
				// right side of the parent.
				viewToAnimate.setTranslationX(parentView.getRight());
				viewToAnimate.animate()
						.setInterpolator(animationInterpolator)
						.translationX(0)
						.alpha(1f).setDuration(EnrichmentLifeCycle.ANIMATION_DURATION);
				break;
			case FROM_BOTTOM:
				viewToAnimate.setTranslationY(parentView.getBottom());
				viewToAnimate.animate()
						.setInterpolator(animationInterpolator)
						.translationY(0)
						.alpha(1f).setDuration(EnrichmentLifeCycle.ANIMATION_DURATION);
				break;
			case FADE_IN:
				viewToAnimate.animate()
						.setInterpolator(animationInterpolator)
						.alpha(1f).setDuration(EnrichmentLifeCycle.ANIMATION_DURATION);
				break;
		}
	}

	/**
	 * Runs the exit animation for a view using the exit animation enum type.
	 * The view is hidden once the animation ends.
	 * 
	 * @param parentView
	 *            the parent of the view used to calculate it's animation
	 * @param viewToAnimate
	 *            the View object whose animation will be started
	 * @param exitAnimationType
	 *            contains the exit animation that will be started
	 */
	public static void executeExitAnimation(final View parentView, final View viewToAnimate,
			EnrichmentLifeCycle.ExitAnimationType exitAnimationType)
	{
		final AccelerateDecelerateInterpolator animationInterpolator = new AccelerateDecelerateInterpolator();
		// One listener serves every case and sets the view to GONE when the exit animation ends.
		HideViewAnimatorListener exitAnimationListener = new HideViewAnimatorListener(viewToAnimate);
		switch (exitAnimationType) {
			case TO_LEFT:
				// The view moves left by its own measured width, so this relies on the view having
				// been measured.
				viewToAnimate.animate().setInterpolator(animationInterpolator)
						.translationX(-viewToAnimate.getMeasuredWidth()).alpha(1f).setDuration(EnrichmentLifeCycle
						.ANIMATION_DURATION)
						.setListener(exitAnimationListener);
				break;
			case TO_TOP:
				viewToAnimate.animate().setInterpolator(animationInterpolator)
						.translationY(-viewToAnimate.getMeasuredHeight())
						.alpha(1f).setDuration(EnrichmentLifeCycle.ANIMATION_DURATION).setListener(exitAnimationListener);
				break;
			case TO_RIGHT:
				// Adding the view's width to the parent's right edge moves the view past the right
				// side of the parent.
				viewToAnimate.animate().setInterpolator(animationInterpolator)
						.translationX(parentView.getRight() + viewToAnimate.getMeasuredWidth())
						.alpha(1f).setDuration(EnrichmentLifeCycle.ANIMATION_DURATION).setListener(exitAnimationListener);
				break;
			case TO_BOTTOM:
				viewToAnimate.animate().setInterpolator(animationInterpolator)
						.translationY(parentView.getBottom() + viewToAnimate.getMeasuredHeight()).alpha(1f)
						.setDuration(EnrichmentLifeCycle.ANIMATION_DURATION).setListener(exitAnimationListener);
				break;
			// This is the only exit case that changes alpha; the other cases keep alpha at 1 while
			// they move.
			case FADE_OUT:
				viewToAnimate.animate().setInterpolator(animationInterpolator).alpha(0f)
						.setDuration(EnrichmentLifeCycle.ANIMATION_DURATION).setListener(exitAnimationListener);
				break;
		}
	}

	/**
	 * Will setup an animator for a View that will create an effect (bump,
	 * rotate or alpha). Depending on the {@link Enrichment.AnimationEffect}
	 * provided the matching animation effect will be executed on an animator
	 * for the provided view.
	 * 
	 * @param viewToAnimate
	 *            the View to animate with the provided animation effect
	 * @param animationEffect
	 *            the enum that describes what animation effect to execute
	 */
	public static void startAnimationForViewWithEffect(View viewToAnimate, Enrichment.AnimationEffect animationEffect) {
		// The animator stays null for effects that no case assigns, and the shared setup below
		// needs one.
		ObjectAnimator objectAnimator = null;
		switch (animationEffect) {
		case ROTATE:
			objectAnimator = ObjectAnimator.ofFloat(viewToAnimate, "rotation", -15f, 15f);
			break;
		case BUMP:
			// Bump runs two scale animators together, so it returns before the single animator
			// setup below.
			startBumpAnimationForView(viewToAnimate);
			return;
		case ALPHA:
			// There is no break here, so ALPHA falls through to default and keeps its animator.
			objectAnimator = ObjectAnimator.ofFloat(viewToAnimate, "alpha", 0f, 1f);
		default:
			break;
		}
		// With REVERSE and INFINITE repeats the effect swings back and forth, one second each way,
		// until something cancels it.
		objectAnimator.setRepeatMode(ObjectAnimator.REVERSE);
		objectAnimator.setRepeatCount(ObjectAnimator.INFINITE);
		objectAnimator.setDuration(1000);
		objectAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
		objectAnimator.start();
	}

	/**
	 * Will setup an animator for a View that will create a bump effect. The
	 * result of this animation is a view resizing itself from 100% to 120%
	 * and then back to 100%
	 * 
	 * @param viewToAnimate
	 *            the View to animate with the bump animation effect
	 */
	private static void startBumpAnimationForView(View viewToAnimate)
	{
		// Each scale animator starts from the view's current scale and goes to 1.2; REVERSE brings
		// it back.
		ObjectAnimator objectAnimatorWidth = ObjectAnimator.ofFloat(viewToAnimate, "scaleX", 1.2f);
		objectAnimatorWidth.setRepeatMode(ObjectAnimator.REVERSE);
		objectAnimatorWidth.setRepeatCount(ObjectAnimator.INFINITE);
		objectAnimatorWidth.setInterpolator(new AccelerateDecelerateInterpolator());
		objectAnimatorWidth.setDuration(1000);
		ObjectAnimator objectAnimatorHeight = ObjectAnimator.ofFloat(viewToAnimate, "scaleY", 1.2f);
		objectAnimatorHeight.setRepeatMode(ObjectAnimator.REVERSE);
		objectAnimatorHeight.setRepeatCount(ObjectAnimator.INFINITE);
		objectAnimatorHeight.setInterpolator(new AccelerateDecelerateInterpolator());
		objectAnimatorHeight.setDuration(1000);
		AnimatorSet animatorSet = new AnimatorSet();
		// Width and height animators start together, so the view grows evenly on both axes.
		animatorSet.play(objectAnimatorWidth).with(objectAnimatorHeight);
		animatorSet.start();
	}

	/**
	 * Hides the animated view once its animation ends.
	 */
	private static class HideViewAnimatorListener implements Animator.AnimatorListener
	{
		private View animatedView;

		HideViewAnimatorListener(View v)
		{
			animatedView = v;
		}

		@Override
		public void onAnimationStart(Animator animation) {
		}

		@Override
		public void onAnimationEnd(Animator animation) {
            // The view is hidden only on a normal end; a cancelled exit animation leaves it
            // visible.
            animatedView.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationCancel(Animator animation) {
		}

		@Override
		public void onAnimationRepeat(Animator animation) {
		}
	}
}
