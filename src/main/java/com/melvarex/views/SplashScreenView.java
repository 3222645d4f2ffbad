/*
 * Shows the launch screen's three images, taking the views from the inflated layout and letting
 * callers swap in bitmaps decoded from files. The view fields are set only in onFinishInflate, so
 * the setters and hideSignatureLogo must be called after inflation; before that they would hit
 * null fields.
 */
package com.melvarex.views;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.pelrilin.kabibi.R;

import java.io.File;

/**
 * Launch screen: a full-screen background, the publisher logo in the middle and a signature logo
 * at the bottom. Images downloaded from the backend replace the layout's defaults.
 */
public class SplashScreenView extends RelativeLayout {

    private ImageView backgroundImageView;
    private ImageView logoImageView;
    private ImageView signatureLogoImageView;

    public SplashScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        backgroundImageView = findViewById(R.id.background_image_view);
        logoImageView = findViewById(R.id.app_icon_image_view);
        signatureLogoImageView = findViewById(R.id.label_icon_image_view);
    }

    public void setBackgroundBitmapFromFile(File file) {
        // The file is decoded at full size on the calling thread; decodeFile returns null when the
        // file cannot be decoded, which clears the image instead of keeping the layout's default.
        backgroundImageView.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
    }

    public void setLogoBitmapFromFile(File file) {
        logoImageView.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
    }

    public void setSignatureLogoBitmapFromFile(File file) {
        signatureLogoImageView.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
    }

    public void hideSignatureLogo() {
        // GONE rather than INVISIBLE, so the logo also gives up its space in the layout.
        signatureLogoImageView.setVisibility(GONE);
    }
}
