/*
 * Supplies the shared lifecycle of every screen through hooks that subclasses fill in. onCreate
 * runs in a fixed order: theme from the launching intent, the base create, the subclass's layout,
 * the toolbar, then the Up decision. onPostCreate then resolves the theme's toolbar colours and
 * passes them down the onToolbarColorsReady to onToolbarSwatchReady chain for subclasses to apply;
 * onStart logs a page view, and menu taps go first to ActivityUtils.handleMenuItem.
 */
package com.mivorio.dev137436.app344417;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.Arrays;

/**
 * Base of the app's screens. onCreate applies the theme passed as the "ThemeResourceId" extra,
 * calls the setContentView() hook and, when isToolbarEnabled(), makes the layout's toolbar
 * (@layout/toolbar, id toolbar) the action bar; a layout without one gets it above its content.
 * Up shows on a detail screen and on a screen that its reachable parent lists.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Tells whether an activity runs under the named theme (the theme's theme_name). */
    public static class ThemeHelper {
        public boolean isReachable(Activity activity, String themeName) {
            TypedValue value = new TypedValue();
            // True only when the theme defines theme_name as a string equal to themeName; an
            // unresolved attribute or a non-string value gives false.
            return activity.getTheme().resolveAttribute(R.attr.theme_name, value, true)
                    && value.string != null && themeName.equals(value.string.toString());
        }
    }

    /** Sets the layout; called from onCreate before it returns. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    /** The class names, relative to the package, that the parent screen lists. */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** True when the screen colours its window itself instead of taking the theme's colours. */
    protected boolean getHandleCustomWindowColor() {
        // This default makes usingToolbarColorsFromTheme return true.
        return false;
    }

    /** The row views of the screen's list items, for screens that bind them. */
    public ViewProvider getItemViewProvider() {
        return null;
    }

    /**
     * Automatic colours come from an image's palette swatch; the app's screens have no such
     * image, so their toolbars take the theme's colours.
     */
    protected static boolean isAutomaticBackgroundColorEnabled(Context context) {
        return false;
    }

    protected boolean usingToolbarColorsFromTheme() {
        return !getHandleCustomWindowColor();
    }

    /** Hands the theme's toolbar background (colorPrimary) and text colour to onToolbarColorsReady. */
    protected void onToolbarColorsFromTheme() {
        TypedValue value = new TypedValue();
        // With resolveRefs true a colour reference is followed to its value, read from data; -1
        // when the theme lacks colorPrimary.
        int background = getTheme().resolveAttribute(R.attr.colorPrimary, value, true) ? value.data : -1;
        int foreground = -1;
        // The same TypedValue is reused now that background is read; toolbar_theme names a style
        // whose textColorPrimary gives the text colour, -1 when absent.
        if (getTheme().resolveAttribute(R.attr.toolbar_theme, value, true)) {
            TypedArray colors = new ContextThemeWrapper(this, value.resourceId)
                    .obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
            foreground = colors.getColor(0, -1);
            // The TypedArray has to be recycled once read.
            colors.recycle();
        }
        onToolbarColorsReady(background, foreground);
    }

    /** Toolbar background and text colours, -1 for none; by default passed on as the swatch. */
    protected void onToolbarColorsReady(int backgroundColor, int foregroundColor) {
        // A subclass that overrides this without calling super stops onToolbarSwatchReady from
        // being reached.
        onToolbarSwatchReady(backgroundColor, foregroundColor);
    }

    /** Toolbar colour and text colour, -1 for none. */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate so the window and every view inflated later use this
        // theme; 0, meaning no extra, keeps the manifest theme.
        int themeResId = getIntent().getIntExtra("ThemeResourceId", 0);
        if (themeResId != 0) {
            setTheme(themeResId);
        }
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // AppCompat refuses a toolbar when the theme already gives the window an action bar,
            // so these themes must have none.
            setSupportActionBar(toolbar != null ? toolbar : addToolbar());
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Strips the package name and its dot: with package name
            // com.mivorio.dev137436.app344417, the class com.mivorio.dev137436.app344417.Main
            // gives Main, the form the parent's list uses.
            String name = getClass().getName().substring(getPackageName().length() + 1);
            // Up shows on a detail screen, or when a reachable parent lists this screen's name.
            actionBar.setDisplayHomeAsUpEnabled(isDetailActivity()
                    || (isParentReachable() && Arrays.asList(getParentClassNamesArray()).contains(name)));
        }
    }

    /**
     * Used when the layout has no view with id toolbar: wraps the content in a vertical column
     * headed by an inflated toolbar.
     */
    private Toolbar addToolbar() {
        ViewGroup content = (ViewGroup) findViewById(android.R.id.content);
        // The layout set by setContentView() is the content frame's first child; only that child
        // is moved.
        View layout = content.getChildAt(0);
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        Toolbar toolbar = (Toolbar) getLayoutInflater().inflate(R.layout.toolbar, column, false);
        column.addView(toolbar);
        if (layout != null) {
            // Removed first because a view can have only one parent; height 0 with weight 1 makes
            // it fill the space under the toolbar.
            content.removeView(layout);
            column.addView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        }
        content.addView(column);
        return toolbar;
    }

    /** Colours reach the subclasses once their own onCreate has set up their views. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // isAutomaticBackgroundColorEnabled is a static call bound to this class and returns
        // false, so the theme's colours are always applied here.
        if (!isAutomaticBackgroundColorEnabled(this) || usingToolbarColorsFromTheme()) {
            onToolbarColorsFromTheme();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so each time the screen becomes visible again another page view is
        // logged.
        Analytics.logPageView(getActivityTypeForAnalytics());
    }

    public void setToolbarTitle(int resId) {
        setToolbarTitle(getString(resId));
    }

    public void setToolbarTitle(String title) {
        setTitle(title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // This entry point always includes the About item.
        return onCreateOptionsMenu(getMenuInflater(), menu, true);
    }

    /** Adds the About item when showAbout is set. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showAbout) {
        if (showAbout) {
            inflater.inflate(R.menu.about_menu, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // ActivityUtils gets the item first; AppCompat handles it only when that call returns
        // false.
        return ActivityUtils.handleMenuItem(this, item) || super.onOptionsItemSelected(item);
    }
}
