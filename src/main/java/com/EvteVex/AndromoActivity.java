package com.EvteVex;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view, the action bar with its title and up
 * navigation, hands the toolbar colour to the screen and schedules the delayed ad load.
 */
public abstract class AndromoActivity extends Activity {
    /**
     * The handler is made while the activity is built on the main thread, so the delayed ad load
     * runs there too.
     */
    private final Handler adHandler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Finds the first parent screen, from a list of class names, that this app can open.
     */
    public static class NavigationHelper {
        /**
         * True when one of the activity's parent class names names a class of this app.
         * @param activity The screen whose parents are checked.
         * @param style The style of navigation the screen uses.
         */
        public boolean isParentReachable(Activity activity, String style) {
            // The result depends only on the screen's parent class names.
            return findParent(activity) != null;
        }

        /**
         * Tries the names in array order and returns the first that loads. Names that fail to load
         * are skipped. Gives null for a screen that is no AndromoActivity, for a null array, or
         * when no name loads.
         */
        Class<?> findParent(Activity activity) {
            if (activity instanceof AndromoActivity) {
                String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
                if (names != null) {
                    for (String name : names) {
                        try {
                            return Class.forName(name);
                        } catch (ClassNotFoundException e) {
                            // try the next parent
                        }
                    }
                }
            }
            return null;
        }
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    /**
     * Called once the screen's views exist, with the toolbar colour and -1 for the text colour,
     * which tells the screen to take it from the toolbar theme.
     */
    protected abstract void onToolbarSwatchReady(int toolbarSwatchColor, int textColor);

    /** Called a moment after the screen is shown, so that the screen can load its ads. */
    public void onDelayedAdLoad() {
        // Drops a load still queued, so a direct call leaves no second load to run later.
        adHandler.removeCallbacks(delayedAdLoad);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before the action bar is read, because the window builds its decor,
        // action bar included, with the content view.
        setContentView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            // onPostCreate runs after onCreate and onStart, so the screen's views exist by now.
            int toolbarColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
            if (getHandleCustomWindowColor()) {
                getWindow().setStatusBarColor(toolbarColor);
            }
            onToolbarSwatchReady(toolbarColor, -1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume schedules one load 1000 ms later. onPause removes it, so a screen left
        // within a second loads no ads.
        adHandler.postDelayed(delayedAdLoad, 1000);
    }

    @Override
    protected void onPause() {
        // The queued load is removed before the screen pauses, so it never runs on a paused
        // screen.
        adHandler.removeCallbacks(delayedAdLoad);
        super.onPause();
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        }
    }

    /**
     * Ends the screen's own options menu.
     * @param hideMenu True when the menu is not to be shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hideMenu) {
        // A hidden menu returns false, so no menu is shown.
        return !hideMenu && super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // CLEAR_TOP brings an open parent screen to the front and closes the screens above it.
            // This screen finishes either way, so with no parent, Up acts like Back.
            Class<?> parent = new NavigationHelper().findParent(this);
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The object a screen keeps across a configuration change.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        // Final, so screens override onRetainCustomNonConfigurationInstance instead; by default
        // nothing is kept.
        return onRetainCustomNonConfigurationInstance();
    }
}
