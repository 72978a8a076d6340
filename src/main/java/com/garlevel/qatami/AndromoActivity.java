package com.garlevel.qatami;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: lays out the subclass's content, makes the layout's toolbar the
 * action bar and leads Up to the first parent screen that getParentClassNamesArray names.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether an activity has a parent screen to go Up to.
     */
    public static class ParentChecker {

        public ParentChecker() {
        }

        /**
         * True when the activity names a parent class, other than its own, that this app holds.
         * The style names the look of the Up control; every style has one.
         */
        boolean isReachable(final Activity activity, final String style) {
            return activity instanceof AndromoActivity && findParent((AndromoActivity) activity) != null;
        }
    }

    static Class<?> findParent(final AndromoActivity activity) {
        final String[] names = activity.getParentClassNamesArray();
        if (names != null) {
            for (final String name : names) {
                try {
                    final Class<?> parent = Class.forName(name);
                    if (parent != activity.getClass() && Activity.class.isAssignableFrom(parent)) {
                        return parent;
                    }
                } catch (final ClassNotFoundException e) {
                    // not a screen of this app
                }
            }
        }
        return null;
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Sets the subclass's layout; called from onCreate. */
    protected abstract void setContentView();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                setSupportActionBar(toolbar);
                final ActionBar actionBar = getSupportActionBar();
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            } else {
                toolbar.setVisibility(Toolbar.GONE);
            }
        }
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The app has no custom swatch: -1 lets each screen take its colours from its theme.
        onToolbarSwatchReady(-1, -1);
    }

    /** -1 for either colour means none. */
    protected void onToolbarSwatchReady(final int swatchColor, final int controlColor) {
    }

    /** Called when a deferred ad may be loaded; subclasses load theirs and call this first. */
    public void onDelayedAdLoad() {
    }

    protected boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean flag) {
        return true;
    }

    protected void setToolbarTitle(final int stringRes) {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(stringRes);
        }
        setTitle(stringRes);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            final Class<?> parent = findParent(this);
            if (parent != null) {
                final Intent intent = new Intent(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
