/*
 * Base screen that lets a subclass install its layout in onCreate, then searches the window's view
 * tree for a Toolbar and makes it the action bar when none exists yet. It enables the Up arrow for
 * detail screens or screens whose isParentReachable is true. When Up is pressed, findParentClass
 * picks the first loadable Activity among getParentClassNamesArray, starts it with CLEAR_TOP and
 * finishes this screen. If no parent loads, the superclass handles the item.
 */
package com.galrimex.lagu.pop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the content screens: the screen sets its layout in the setContentView() hook; the action bar
 * shows Up when a parent screen (getParentClassNamesArray) can be reached.
 */
public class AndromoActivity extends AppCompatActivity {

    /** Tells whether an activity can go up to one of its parent screens. */
    public static class ParentChecker {
        public ParentChecker() {
        }

        /**
         * The style argument is ignored; only an AndromoActivity with at least one parent name
         * that loads as an Activity class passes.
         */
        public boolean check(Activity activity, String style) {
            return activity instanceof AndromoActivity && ((AndromoActivity) activity).findParentClass() != null;
        }
    }

    public AndromoActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be in place before the toolbar search, which walks the decor view's
        // current children.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findToolbar(getWindow().getDecorView());
            // An action bar that already exists, for example one supplied by the theme, is kept
            // rather than replaced.
            if (toolbar != null && getSupportActionBar() == null) {
                setSupportActionBar(toolbar);
            }
            if (getSupportActionBar() != null && (isDetailActivity() || isParentReachable())) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }
    }

    /**
     * Depth-first search in child index order; the first Toolbar reached wins, and null comes back
     * when the tree has none.
     */
    private static Toolbar findToolbar(View view) {
        if (view instanceof Toolbar) {
            return (Toolbar) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Toolbar toolbar = findToolbar(group.getChildAt(i));
                if (toolbar != null) {
                    return toolbar;
                }
            }
        }
        return null;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Only subclasses that return true get the hook, called with the theme's colorPrimary.
        if (getHandleCustomWindowColor()) {
            onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
        }
    }

    /**
     * Names are tried in array order; a name whose class cannot be loaded, or that is not an
     * Activity, is skipped. Returns null when none qualifies, which is always the case with the
     * default empty array.
     */
    Class<?> findParentClass() {
        for (String name : getParentClassNamesArray()) {
            try {
                Class<?> c = Class.forName(name);
                if (Activity.class.isAssignableFrom(c)) {
                    return c;
                }
            } catch (ClassNotFoundException e) {
                // not in this build: try the next one
            }
        }
        return null;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** The screen's layout hook, called by onCreate. */
    protected void setContentView() {
    }

    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    /**
     * Without a support action bar, the activity's own title is set instead.
     */
    protected void setToolbarTitle(int resId) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Home/Up item goes to the parent. CLEAR_TOP closes the activities above an
        // existing parent instance in the task, and finishing this screen stops it from staying on
        // the back stack.
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = findParentClass();
            if (parent != null) {
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
