/*
 * Builds a full-screen SlideshowPager from intent extras, colors its background and moves it to
 * the requested slide before showing it.
 */
package com.melvarex.viewer.view.fullscreen;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.melvarex.viewer.view.SlideshowPager;

/**
 * Shows a slideshow enrichment full screen, opened on the slide number the reader passes. Each slide
 * comes as "path#scaleType#legend" in diapo_slide_list_key.
 */
public class FullScreenDiapoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature has to be requested before content is set, which is why
        // setContentView comes last.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Intent intent = getIntent();
        // Without these extras the slideshow neither loops nor shows marks, and 0 turns automatic
        // sliding off.
        SlideshowPager slideshowPager = new SlideshowPager(this, intent.getStringArrayListExtra("diapo_slide_list_key"),
                intent.getBooleanExtra("diapo_is_repeated_key", false), intent.getBooleanExtra("diapo_show_marks_key", false),
                intent.getIntExtra("diapo_auto_slide_key", 0));
        slideshowPager.setBackgroundColor(intent.getIntExtra("background_color_key", 0));
        // A 1-based number, as SlideshowView reports it; with looping, slide 3 of 5 lands on item
        // 2 + 5 × 500 = 2502.
        slideshowPager.setCurrentSlideNumber(intent.getIntExtra("diapo_position_key", 1));
        setContentView(slideshowPager);
    }
}
