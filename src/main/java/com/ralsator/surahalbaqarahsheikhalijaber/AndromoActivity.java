/*
 * Every content screen starts up in the same order. The subclass sets its layout, the toolbar
 * becomes the action bar with Up only for reachable screens, a hook runs once onCreate has
 * returned, and onPostCreate hands over the theme's primary colour. All the is... flags default to
 * false, so a subclass turns each feature on by overriding it. ParentChecker decides reachability
 * from the top-level class list in resources.
 */
package com.ralsator.surahalbaqarahsheikhalijaber;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the content screens: sets the screen's layout, makes R.id.toolbar the action bar, shows
 * Up when the screen has a parent, and hands the toolbar colours to the screen.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    /**
     * False keeps onCreate and onPostCreate from touching R.id.toolbar or the action bar at all; a
     * screen with a toolbar in its layout overrides this.
     */
    protected boolean isToolbarEnabled() {
        return false;
    }

    /**
     * Gates both the Up arrow in onCreate and the Up handling in onOptionsItemSelected, so the two
     * always agree.
     */
    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /** The top-level screens, by class name without the package. */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /** -1 for a colour that is not given. */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before findViewById below, or the toolbar lookup finds nothing in an empty
        // window.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
            ActionBar actionBar = getSupportActionBar();
            // The action bar can still be null when the layout lacks R.id.toolbar and the theme
            // gives no action bar of its own.
            if (actionBar != null && isParentReachable()) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
        // Posting defers onDelayedAdLoad to a later pass of the main thread's queue, after
        // onCreate has returned.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    /** The colours go to the screen once its onCreate has built all its views (the controls are inflated there). */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
        }
    }

    /**
     * Without an action bar the title goes to the activity itself.
     */
    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        } else {
            setTitle(titleId);
        }
    }

    /** The screens inflate their own menu items, then finish the menu here. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean isDetail) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up just finishes this screen, returning to whatever is below it on the back stack rather
        // than starting a parent screen.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** A screen has a parent to go up to when it is not one of the top-level screens. */
    public static class ParentChecker {
        public boolean isReachable(AndromoActivity activity, String style) {
            String[] topLevel = activity.getParentClassNamesArray();
            String name = activity.getClass().getSimpleName();
            for (String className : topLevel) {
                if (name.equals(className)) {
                    return false;
                }
            }
            // An empty top-level list makes every screen unreachable, so this gives false; a
            // screen missing from a non-empty list gets true.
            return topLevel.length > 0;
        }
    }
}
