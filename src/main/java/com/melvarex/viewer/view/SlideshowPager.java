/*
 * Shows a list of slides in a ViewPager, one page per slide string split into image path, scale
 * type and legend, with an optional row of dot marks and an optional timer that moves the pager
 * forward. Looping gives the adapter many copies of the list and maps pager items back with a
 * modulo, so slide numbers and pager items differ by an offset. Every page change, whether by
 * swipe, timer or setCurrentSlideNumber, refreshes the marks and restarts the timer.
 */
package com.melvarex.viewer.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.List;

/**
 * Pages through slides given as "path#scaleType#legend" strings, with optional looping, slide marks
 * and automatic sliding; shared by SlideshowView on the page and FullScreenDiapoActivity. Slide
 * numbers start at 1.
 */
public class SlideshowPager extends FrameLayout {

    /**
     * A looping slideshow repeats its slides this many times in the pager and starts in the middle,
     * so it can be swiped either way past its ends.
     */
    private static final int LOOP_ROUNDS = 1000;

    /**
     * The list must not be empty, since slide numbers are taken modulo its size and the page count
     * is a multiple of it.
     */
    private List<String> slidesDataList;
    private boolean loop;
    /**
     * Seconds to wait on a slide before moving on; zero or less turns automatic sliding off.
     */
    private int durationBeforeAutomaticSlide;
    private ViewPager viewPager;
    /**
     * Null unless slide marks were asked for, which showSlideMarks checks before drawing.
     */
    private TextView marksTextView;

    private Runnable automaticSlideRunnable = new Runnable() {
        // Moves one page forward with a smooth scroll; the resulting onPageSelected schedules the
        // next run, so the timer keeps going from slide to slide.
        @Override
        public void run() {
            // Without looping the automatic sliding stops on the last slide.
            if (loop || viewPager.getCurrentItem() < slidesDataList.size() - 1)
                viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
        }
    };

    public SlideshowPager(Context context, List<String> slidesDataList, boolean loop, boolean slideMarksShown, int durationBeforeAutomaticSlide) {
        super(context);
        this.slidesDataList = slidesDataList;
        this.loop = loop;
        this.durationBeforeAutomaticSlide = durationBeforeAutomaticSlide;

        viewPager = new ViewPager(context);
        viewPager.setAdapter(new SlidesAdapter());
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (slideMarksShown) {
            marksTextView = new TextView(context);
            marksTextView.setTextColor(Color.WHITE);
            marksTextView.setShadowLayer(2, 0, 0, Color.BLACK);
            addView(marksTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        }
        // Swipes and timer moves both come through here, so the marks follow the page and a manual
        // swipe restarts the wait for the next automatic slide.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showSlideMarks();
                scheduleAutomaticSlide();
            }
        });
        // Puts a looping pager in the middle copy of the slides and draws the first marks; callers
        // may move it afterwards.
        setCurrentSlideNumber(1);
    }

    public int getCurrentSlideNumber() {
        // Maps a pager item back to a 1-based slide number: with 4 slides, item 2002 gives 2002 %
        // 4 + 1 = 3; without looping the item is already below the size, so the modulo leaves it
        // unchanged.
        return viewPager.getCurrentItem() % slidesDataList.size() + 1;
    }

    public void setCurrentSlideNumber(int slideNumber) {
        // With looping the item is shifted by 500 whole rounds of the list, so 4 slides and slide
        // 3 give 2 + 4 × 500 = 2002, far from both ends of the 4000 pages.
        int item = slideNumber - 1;
        if (loop)
            item += slidesDataList.size() * (LOOP_ROUNDS / 2);
        // Jumps without animation, then refreshes marks and timer itself so they are right even
        // when no page change is reported.
        viewPager.setCurrentItem(item, false);
        showSlideMarks();
        scheduleAutomaticSlide();
    }

    private void showSlideMarks() {
        if (marksTextView == null)
            return;
        StringBuilder marks = new StringBuilder();
        // One mark per slide, filled for the current slide and hollow for the others: 3 slides on
        // slide 2 give ○●○.
        for (int i = 1; i <= slidesDataList.size(); i++)
            marks.append(i == getCurrentSlideNumber() ? '\u25CF' : '\u25CB');
        marksTextView.setText(marks);
    }

    private void scheduleAutomaticSlide() {
        // Cancels any pending move first, so a page change never leaves two timers running.
        removeCallbacks(automaticSlideRunnable);
        if (durationBeforeAutomaticSlide > 0)
            postDelayed(automaticSlideRunnable, durationBeforeAutomaticSlide * 1000L);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Drops a pending move so the timer does not keep acting once the view is detached.
        removeCallbacks(automaticSlideRunnable);
        super.onDetachedFromWindow();
    }

    /**
     * One page per slide: its image drawn with its scale type, and its legend at the bottom.
     */
    private class SlidesAdapter extends PagerAdapter {

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // The -1 limit keeps trailing empty parts, so "a.jpg#FIT_CENTER#" still yields three
            // parts with an empty legend; the position is reduced modulo the size for looping
            // pagers.
            String[] slideData = slidesDataList.get(position % slidesDataList.size()).split("#", -1);
            FrameLayout slideLayout = new FrameLayout(getContext());
            ImageView imageView = new ImageView(getContext());
            // The middle part must be the name of an ImageView.ScaleType constant, such as
            // CENTER_CROP; valueOf throws on anything else.
            imageView.setScaleType(ImageView.ScaleType.valueOf(slideData[1]));
            slideLayout.addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            // Glide decodes the file in the background and fills the image view when it is done.
            Glide.with(imageView).load(new File(slideData[0])).into(imageView);
            // A slide without a legend gets no caption view at all.
            if (!slideData[2].isEmpty()) {
                TextView legendTextView = new TextView(getContext());
                legendTextView.setText(slideData[2]);
                legendTextView.setTextColor(Color.WHITE);
                // Half-transparent black behind white text keeps the legend readable over any
                // image.
                legendTextView.setBackgroundColor(0x80000000);
                legendTextView.setPadding(16, 8, 16, 24);
                slideLayout.addView(legendTextView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            }
            container.addView(slideLayout);
            return slideLayout;
        }

        @Override
        public int getCount() {
            // With looping the list is repeated 1000 times: 4 slides give 4000 pages.
            return loop ? slidesDataList.size() * LOOP_ROUNDS : slidesDataList.size();
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // The page object is the slide layout itself, which isViewFromObject compares by
            // identity.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == object;
        }
    }
}
