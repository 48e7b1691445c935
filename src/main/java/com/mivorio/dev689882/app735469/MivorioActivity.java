package com.mivorio.dev689882.app735469;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The screens' base: the content view from the subclass's setContentView() hook, the Toolbar of
 * the layout as the action bar with its title and colours, parent navigation and analytics.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    protected Toolbar toolbar;

    /** Tells whether an activity has a parent screen to go up to. */
    public static class ParentChecker {
        public ParentChecker() {
        }

        /**
         * True when a class named by the activity's parent list is an activity of this app. The
         * style names the navigation style the parent is drawn in; every screen here uses one.
         */
        public boolean isReachable(Activity activity, String style) {
            return findParent(activity) != null;
        }

        static Intent findParent(Activity activity) {
            if (!(activity instanceof MivorioActivity)) {
                return null;
            }
            for (String className : ((MivorioActivity) activity).getParentClassNamesArray()) {
                Intent intent = new Intent().setClassName(activity, className);
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    return intent;
                }
            }
            return null;
        }
    }

    /** Sets the screen's layout; called by onCreate before it returns. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            }
        } else if (toolbar != null) {
            toolbar.setVisibility(Toolbar.GONE);
        }
        AnalyticsReporter.trackPageView(getActivityTypeForAnalytics());
    }

    /** Once the screen has built its views, it gets the toolbar's colours. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (toolbar != null && isToolbarEnabled()) {
            Drawable background = toolbar.getBackground();
            int toolbarColor = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1;
            if (toolbarColor != -1 && getHandleCustomWindowColor()) {
                getWindow().setStatusBarColor(toolbarColor);
            }
            onToolbarSwatchReady(toolbarColor, toolbarColor != -1 ? ThemeUtils.getContrastColor(toolbarColor) : -1);
        }
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(resId);
        }
    }

    /**
     * Finishes a menu the screen has inflated; with showPreferences it also offers the
     * preferences screen.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showPreferences) {
        if (showPreferences) {
            menu.add(Menu.NONE, R.id.preferences, Menu.CATEGORY_SECONDARY, R.string.options_menu_preferences);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Intent parent = ParentChecker.findParent(this);
            if (parent != null) {
                startActivity(parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            finish();
            return true;
        } else if (item.getItemId() == R.id.preferences) {
            startActivity(new Intent(this, PodcastPreferences.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AdManager.onActivityStop(this);
    }

    /** Called once the toolbar's colours are known; -1 is no colour. */
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /** Whether the status bar takes the toolbar's colour. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** A detail screen always shows the Up button. */
    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** Class names of the screens this one goes up to, the first reachable one wins. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }
}
