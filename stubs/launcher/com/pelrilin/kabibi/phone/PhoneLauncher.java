/*
 * The start: stands in for a phone's launcher. It starts the backend stand-in, taps the app's icon
 * (SplashScreenActivity) under Robolectric with native graphics, runs the loopers until MainActivity
 * shows the home screen with the fetched data, saves a PNG of the screen under target/ and prints the
 * texts on it. It fails when the home screen isn't reached. Run it with the README's start command.
 */
package com.pelrilin.kabibi.phone;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.pelrilin.kabibi.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** Starts the app as a phone would and shows what its home screen holds. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class PhoneLauncher {

    @Rule
    public final Phone.Backend server = new Phone.Backend();

    @Test
    public void start() throws Exception {
        MainActivity activity = Phone.launchToHomeScreen();
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/home-screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        List<String> texts = new ArrayList<>();
        Phone.collectShownTexts(screen, texts);
        System.out.println("Home screen reached; screenshot: " + png.getAbsolutePath());
        for (String text : texts) {
            System.out.println("  " + text);
        }
    }
}
