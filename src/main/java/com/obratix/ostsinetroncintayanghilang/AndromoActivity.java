/*
 * Gives every screen the same creation sequence. onCreate sets the layout and turns on the up
 * arrow, and onPostCreate hands the toolbar its theme colour and then triggers the ad load.
 * Subclasses answer the abstract questions (toolbar on, detail screen, parent names). findParent
 * turns the parent names into the first intent that resolves to an activity. Pressing up either
 * starts that intent or simply finishes the screen.
 */
package com.obratix.ostsinetroncintayanghilang;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens. The toolbar is the theme's AppCompat action bar: it gets the screen's
 * title, the up button and, once the screen's views exist, its colours through onToolbarSwatchReady.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether the screen has a parent to go up to.
     */
    public static class ParentChecker {

        /**
         * True when one of the activity's parent class names is an activity of this app. The theme name
         * does not change the answer: every theme shows the parent the same way.
         */
        public boolean isReachable(final AndromoActivity activity, final String themeName) {
            return findParent(activity) != null;
        }
    }

    /**
     * The intent of the first parent class that resolves to an activity, or null.
     */
    private static Intent findParent(final AndromoActivity activity) {
        // Names are tried in array order and the first one the package manager resolves wins; with
        // two names where only the second is a declared activity, the second's intent is returned.
        // An empty array gives null.
        for (final String name : activity.getParentClassNamesArray()) {
            // setClassName with a Context takes the package from that context, so only classes in
            // this app's package can resolve.
            final Intent intent = new Intent().setClassName(activity, name);
            if (activity.getPackageManager().resolveActivity(intent, 0) != null) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Sets the screen's layout.
     */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    /**
     * Called after onCreate with the toolbar's background colour and its text colour; -1 means the
     * colour is taken from the theme.
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int foregroundColor);

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    /**
     * A detail screen's up button returns to the screen it was opened from.
     */
    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * True when the screen colours the window itself; otherwise the theme's colours stay.
     */
    protected abstract boolean getHandleCustomWindowColor();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView();
        final ActionBar actionBar = this.getSupportActionBar();
        // getSupportActionBar is null when the theme has no action bar, so the up flag is only set
        // when there is a bar to carry it.
        if (this.isToolbarEnabled() && actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(this.isDetailActivity() || this.isParentReachable());
        }
    }

    /**
     * The screen's views exist now, so the toolbar colours are handed over and the ad is loaded.
     */
    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (this.isToolbarEnabled()) {
            // The background is the theme's colorPrimary as resolved by ThemeHelper. The swatch is
            // handed over before the ad load, and again each time the activity is recreated, since
            // onPostCreate runs on every creation.
            this.onToolbarSwatchReady(ThemeHelper.resolveColor(this, R.attr.colorPrimary), -1);
        }
        this.onDelayedAdLoad();
    }

    protected void setToolbarTitle(final int titleId) {
        this.setTitle(titleId);
    }

    /**
     * tintIcons false leaves the screen's menu icons as they are drawn.
     */
    protected boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean tintIcons) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up returns to the opening screen on a detail screen, otherwise to the reachable parent.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // A detail screen skips the lookup and only finishes, so the screen below it in the
            // task shows again.
            final Intent parent = this.isDetailActivity() ? null : findParent(this);
            if (parent != null) {
                // With FLAG_ACTIVITY_CLEAR_TOP, a parent already in the task has the activities
                // above it closed, so the back stack does not grow with each up press.
                this.startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs once the screen is created; screens load their ad slot here.
     */
    public void onDelayedAdLoad() {
    }
}
