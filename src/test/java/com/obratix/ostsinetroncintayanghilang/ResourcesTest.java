/*
 * Checks the two screens' option menus and controls as their resources define them. The first
 * screen has repeat and shuffle submenus with "off" checked, and shuffle acts as one single-choice
 * group. The second screen adds a refresh item whose action view becomes a spinner. For both, a
 * stop click is traced to the service intent it starts.
 */
package com.obratix.ostsinetroncintayanghilang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Issue 3: the screens' menu and controls as their resources lay them out.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void bothScreensOpenWithTheirControlsAndMenu() throws Exception {
        new AppHost();
        final Audio317385 first = Robolectric.buildActivity(Audio317385.class).setup().get();
        final Menu menu = shadowOf(first).getOptionsMenu();
        // Only the second screen inflates a refresh item.
        assertNull(menu.findItem(R.id.refresh));
        assertTrue(menu.findItem(R.id.repeat_mode).getSubMenu().findItem(R.id.repeat_mode_off).isChecked());
        // The shuffle choices are one single-choice group: checking "on" unchecks "off".
        final Menu shuffle = menu.findItem(R.id.shuffle_mode).getSubMenu();
        assertTrue(shuffle.findItem(R.id.shuffle_mode_off).isChecked());
        shadowOf(first).clickMenuItem(R.id.shuffle_mode_on);
        // The menu is prepared again so the checks read back the state the click changed.
        first.onPrepareOptionsMenu(menu);
        assertTrue(shuffle.findItem(R.id.shuffle_mode_on).isChecked());
        assertFalse(shuffle.findItem(R.id.shuffle_mode_off).isChecked());
        this.checkStopButton(first);

        // Refresh asks the manager (not run here) to expand the list again, its spinner turning meanwhile.
        final Audio317387 second = Robolectric.buildActivity(Audio317387.class).setup().get();
        final MenuItem refresh = shadowOf(second).getOptionsMenu().findItem(R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());
        shadowOf(second).clickMenuItem(R.id.refresh);
        // The manager is not run in this test, so the spinner stays expanded.
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(refresh.getActionView() instanceof ProgressBar);
        this.checkStopButton(second);
    }

    /** The stop button has no listener of its own: its layout hands the click to the screen. */
    private void checkStopButton(final AppCompatActivity screen) {
        // Clearing first makes getNextStartedService return the stop intent rather than a service
        // the screen started while opening.
        shadowOf(this.app).clearStartedServices();
        screen.findViewById(R.id.stop).performClick();
        assertEquals("com.obratix.ostsinetroncintayanghilang.audio.action.STOP",
                shadowOf(this.app).getNextStartedService().getAction());
    }
}
