/*
 * Runs one app screen picked by the "screen" system property the way a launcher would start it,
 * then dumps what that screen displays. The single test method finds the launcher activity, builds
 * it, and lets AppHost run. It then reads the window's decor view twice: once to print the visible
 * texts and once to draw it into a bitmap saved as a PNG. print walks the view tree depth-first
 * and drives the text output.
 */
package com.obratix.ostsinetroncintayanghilang;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts one screen as a launcher would (README): `mvn test -Dtest=Launch -Dscreen=Audio317387`.
 * Prints the texts that the screen shows and writes a picture of its window to target/SCREEN.png.
 * Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void start() throws Exception {
        // Without -Dscreen the first screen is launched. The value is matched against the end of
        // each activity's class name, not the full name.
        final String screen = System.getProperty("screen", "Audio317385");
        // Restricting the query to the app's own package keeps other packages' launcher activities
        // out of the match.
        final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        Intent intent = null;
        for (final ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
            // Requiring the leading dot keeps a screen named "7385" from matching Audio317385. If
            // several activities match, the last one found wins.
            if (info.activityInfo.name.endsWith("." + screen)) {
                intent = new Intent(launcher).setClassName(info.activityInfo.packageName, info.activityInfo.name);
            }
        }
        if (intent == null) {
            throw new IllegalArgumentException("No launcher activity " + screen);
        }
        final AppHost host = new AppHost();
        // setup() takes the activity through create, start and resume before host.run() is called.
        final Activity activity = Robolectric.buildActivity(
            Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        host.run();
        final View window = activity.getWindow().getDecorView();
        System.out.println("Title: " + activity.getTitle());
        print(window);
        // The bitmap uses the decor view's laid-out size. Drawing onto a Canvas over it captures
        // the whole window, including the title bar.
        final Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The path is relative to the working directory, and the target folder must already exist
        // or FileOutputStream fails.
        final File file = new File("target", screen + ".png");
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
    }

    private static void print(final View view) {
        // isShown is false when this view or any ancestor is not visible. Returning here skips a
        // hidden view's whole subtree.
        if (!view.isShown()) {
            return;
        }
        // Buttons are TextViews too, so their labels print alongside plain texts. Empty texts are
        // left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
