/*
 * Shows a splash screen with cached images, makes sure the Google Play services security provider
 * is installed, then opens MainActivity. The install runs asynchronously and reports back through
 * the ProviderInstallListener methods. On success, the main activity is launched after one second.
 * On failure, a Play services availability check runs, and when that leads to a retry, a flag set
 * in onActivityResult makes onPostResume start the install again once the activity is back in
 * front.
 */
package com.melvarex.controllers;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;

import com.melvarex.utils.ImageFetcher;
import com.melvarex.utils.Utils;
import com.melvarex.views.SplashScreenView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;
import com.pelrilin.kabibi.MainActivity;
import com.pelrilin.kabibi.R;

import java.io.File;

public class SplashScreenActivity extends AppCompatActivity implements ProviderInstaller.ProviderInstallListener {

    /**
     * The request code used both by the Play services error dialog and by the result that
     * startRegistrationService feeds in itself. onActivityResult matches on it to schedule a
     * retry.
     */
    public static final int REQUEST_GOOGLE_PLAY_SERVICES = 1972;

    private SplashScreenView splashScreenView;

    /**
     * Set by onActivityResult, then consumed and cleared in onPostResume.
     */
    private boolean mRetryProviderInstall;
    /**
     * Never reset, so the immediate retry while resumed happens at most once per activity
     * instance. Later failures go through the onActivityResult path instead.
     */
    private boolean mRetriedWhileResumed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.splash_screen_layout);
        splashScreenView = (SplashScreenView) findViewById(R.id.splash_screen_layout);
        // The images are set before the provider install starts, so any cached branding is shown
        // while it runs.
        showLoadedImagesIfAvailable();
        ProviderInstaller.installIfNeededAsync(this, this);
    }

    private void showLoadedImagesIfAvailable(){
        // Mode 0 is Context.MODE_PRIVATE. Each stored URL maps through ImageFetcher to a local PNG
        // path, and an image is applied only if that path is non-empty and the file exists;
        // otherwise the layout's default stays.
        SharedPreferences preferences = getApplicationContext().getSharedPreferences("system_prefs", 0);
        String splashBkUrl = preferences.getString("splash_bk_url", null);
        String splashBkPath = ImageFetcher.getImageFilePathFromURL(splashBkUrl, Bitmap.CompressFormat.PNG);

        File splashLoadedFile = new File(splashBkPath);
        if (!Utils.isEmptyString(splashBkPath) && splashLoadedFile.exists()) {
            splashScreenView.setBackgroundBitmapFromFile(splashLoadedFile);
        }

        String logoUrl = preferences.getString("splash_logo_url", null);
        String logoPath = ImageFetcher.getImageFilePathFromURL(logoUrl, Bitmap.CompressFormat.PNG);
        File logoFile = new File(logoPath);
        if (!Utils.isEmptyString(logoPath) && logoFile.exists()) {
            splashScreenView.setLogoBitmapFromFile(logoFile);
        }

        String signatureLogoUrl = preferences.getString("splash_signature_logo_url", null);
        // The literal value gone is a marker that hides the signature logo, not a URL to load.
        if(TextUtils.equals(signatureLogoUrl, "gone")){
            splashScreenView.hideSignatureLogo();
        }else{
            String signatureLogoPath = ImageFetcher.getImageFilePathFromURL(signatureLogoUrl, Bitmap.CompressFormat.PNG);
            File signatureLogoFile = new File(signatureLogoPath);
            if (!Utils.isEmptyString(signatureLogoPath) && signatureLogoFile.exists()) {
                splashScreenView.setSignatureLogoBitmapFromFile(signatureLogoFile);
            }
        }
    }

    @Override
    public void onProviderInstalled() {
        // The one-second delay keeps the splash visible. finish runs before startActivity so the
        // splash is not left in the back stack, and the Runnable still completes after finish.
        splashScreenView.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
                Intent intent = new Intent(SplashScreenActivity.this, MainActivity.class);
                startActivity(intent);
            }
        }, 1000);
    }

    @Override
    public void onProviderInstallFailed(int errorCode, Intent recoveryIntent) {
        // Every install failure, whatever its errorCode, is routed to the Play services
        // availability check.
        startRegistrationService();
    }

    private void startRegistrationService() {
        GoogleApiAvailability gApiAvailability = GoogleApiAvailability.getInstance();
        int code = gApiAvailability.isGooglePlayServicesAvailable(this);
        if (code == ConnectionResult.SUCCESS) {
            // When Play services is available the install is retried once at once if the activity
            // is resumed; otherwise the result is fed in, so it is retried on the next onPostResume.
            if (!mRetriedWhileResumed && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                mRetriedWhileResumed = true;
                ProviderInstaller.installIfNeededAsync(this, this);
            } else {
                onActivityResult(REQUEST_GOOGLE_PLAY_SERVICES, Activity.RESULT_OK, null);
            }
        } else if (gApiAvailability.isUserResolvableError(code)) {
            try {
                // The dialog lets the user resolve the Play services problem. Its result returns
                // through onActivityResult with this request code, which schedules the retry; a
                // failure to show the dialog is only logged.
                gApiAvailability.showErrorDialogFragment(SplashScreenActivity.this, code, REQUEST_GOOGLE_PLAY_SERVICES);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // For errors the user cannot resolve, this branch only shows the error text; no retry
            // is scheduled here.
            Toast.makeText(this, gApiAvailability.getErrorString(code), Toast.LENGTH_LONG).show();
        }

    }

    private void onProviderInstallerNotAvailable() {
        //intentionally left empty
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (mRetryProviderInstall) {
            //Back from the Google Play services flow: redo the provider installation check.
            ProviderInstaller.installIfNeededAsync(this, this);
        }
        // The flag is cleared on every resume, so one result triggers at most one retry.
        mRetryProviderInstall = false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_GOOGLE_PLAY_SERVICES) {
            // The result code is not checked, so a cancelled dialog also leads to a retry on the
            // next onPostResume.
            mRetryProviderInstall = true;
        }
    }
}
