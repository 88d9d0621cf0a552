/*
 * Robolectric tests that launch the two screens as a launcher would and check what they set up.
 * They also cover the elapsed-time blink during paused playback, up navigation and how
 * AspectRatioImageView measures. Each test first gets a fresh AppHost, so the screens bind to its
 * services and host.run carries out the playback commands that clicks send. Expected colours are
 * computed here from the theme rather than taken from the screens.
 */
package com.obratix.ostsinetroncintayanghilang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The screens' base: start-up with title, colours and controls, the paused-time blink, the up button
 * and the aspect-ratio view.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private AppHost host;

    /** A screen whose parent list names the first screen, an activity of the app. */
    public static class ChildScreen extends Audio317387 {
        @Override
        public String[] getParentClassNamesArray() {
            // Up must pass over the first entry and start Audio317385, the second entry.
            return new String[] {"no.such.Screen", Audio317385.class.getName()};
        }
    }

    @Before
    public void setUp() throws Exception {
        this.host = new AppHost();
    }

    private <T extends AndromoActivity> T launch(final Class<T> screen) {
        // ACTION_MAIN with the LAUNCHER category is the intent a launcher sends. setup() then
        // takes the activity through create, start, resume and visible.
        final Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(this.app, screen);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Repeats ThemeHelper.resolveColor, so expected values follow the theme rather than fixed
     * numbers.
     */
    private static int color(final Context context, final int attr) {
        final TypedArray array = context.obtainStyledAttributes(new int[] {attr});
        final int color = array.getColor(0, 0);
        array.recycle();
        return color;
    }

    @Test
    public void eachScreenStartsFromItsLauncherWithTitleColoursAndControls() {
        this.checkStart(this.launch(Audio317385.class), R.string.Audio317385_activity_title);
        this.checkStart(this.launch(Audio317387.class), R.string.Audio317387_activity_title);
    }

    private void checkStart(final AndromoActivity screen, final int titleId) {
        assertEquals(screen.getString(titleId), screen.getSupportActionBar().getTitle());
        // The controls bar's background must be a plain ColorDrawable of colorPrimary; the cast
        // fails if it is anything else.
        assertEquals(color(screen, R.attr.colorPrimary),
                ((ColorDrawable) screen.findViewById(R.id.music_controls).getBackground()).getColor());
        // Controls take the toolbar theme's text colour; the shuffle mode, off, that colour dimmed by its disabledAlpha.
        final Context toolbar = new ContextThemeWrapper(screen, R.style.ThemeOverlay_AppCompat_Dark_ActionBar);
        final int text = color(toolbar, android.R.attr.textColorPrimary);
        assertEquals(text, ((TextView) screen.findViewById(R.id.time_current)).getCurrentTextColor());
        // PorterDuffColorFilter equality compares colour and mode, so this checks the tint itself.
        assertEquals(new PorterDuffColorFilter(text, PorterDuff.Mode.SRC_IN),
                ((ImageView) screen.findViewById(R.id.play)).getColorFilter());
        final TypedArray disabled = toolbar.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
        // Uses the same arithmetic as ThemeHelper.getInactiveColor: only alpha is scaled, by 1
        // when disabledAlpha is missing.
        final int dimmed = Color.argb(Math.round(Color.alpha(text) * disabled.getFloat(0, 1f)),
                Color.red(text), Color.green(text), Color.blue(text));
        disabled.recycle();
        assertEquals(new PorterDuffColorFilter(dimmed, PorterDuff.Mode.SRC_IN),
                ((ImageView) screen.findViewById(R.id.indicator_shuffle)).getColorFilter());
        // Before playback only play is shown, pause is hidden and the ad layout stays GONE.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.contentAdLayout).getVisibility());
    }

    @Test
    public void pausedPlaybackBlinksTheElapsedTime() throws Exception {
        final Audio317385 screen = this.launch(Audio317385.class);
        // Plays the first track (an asset), then pauses it: the elapsed time blinks at a half-second beat.
        screen.findViewById(R.id.play).performClick();
        // Delivers the command from the click to AudioService, so playback really starts.
        this.host.run();
        screen.findViewById(R.id.pause).performClick();
        this.host.run();
        final View time = screen.findViewById(R.id.time_current);
        assertEquals(View.VISIBLE, time.getVisibility());
        // Idling 500 ms advances the main looper's clock and runs the blink's posted toggle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, time.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
        // Playing again stops the blink with the time shown.
        screen.findViewById(R.id.play).performClick();
        this.host.run();
        // Three more half-second beats would have left the label INVISIBLE, so VISIBLE shows the
        // blink stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void upButtonFollowsParentReachability() {
        // activity_000_classes names no activity of the app, so the screens have no up button.
        final Audio317385 root = this.launch(Audio317385.class);
        assertEquals(0, root.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

        // A reachable parent shows it; up starts that parent on top of its task and closes the screen.
        final ChildScreen child = this.launch(ChildScreen.class);
        assertTrue((child.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // A true result means the screen handled home itself.
        assertTrue(child.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        final Intent up = shadowOf(child).getNextStartedActivity();
        assertEquals(Audio317385.class.getName(), up.getComponent().getClassName());
        // CLEAR_TOP finishes the activities above an existing parent instead of stacking a new
        // copy of it.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(child.isFinishing());
    }

    @Test
    public void anAspectRatioViewWhoseParentIdNamesNoAncestorTakesItsHeightFromTheWidth() {
        final Audio317385 screen = this.launch(Audio317385.class);
        // Width drives the size with a ratio of 0.5, and parentId names a view that is not among
        // this view's ancestors.
        final AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.drivenBy, "width")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.parentId, "@id/audio_download_notification")
                .build();
        final AspectRatioImageView view = new AspectRatioImageView(screen, attrs);
        view.setImageResource(R.drawable.ic_play_black_24dp);
        ((ViewGroup) screen.findViewById(android.R.id.content)).addView(view);
        // The walk up to the window finds no such ancestor, so the square image is as high as it is wide.
        view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(500, MeasureSpec.AT_MOST));
        // The width is exactly 300 and the height may reach 500, so 300 is the square image's
        // height for that width, below the cap.
        assertEquals(300, view.getMeasuredHeight());
    }
}
