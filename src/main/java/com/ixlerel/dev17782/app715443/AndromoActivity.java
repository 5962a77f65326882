/*
 * Gives every screen the same startup and Up behaviour. onCreate sets the subclass's layout, then
 * reads the toolbar_theme attribute once; when it resolves, its primary and control colours go to
 * the action bar background and the status bar, and later onPostCreate passes them to
 * onToolbarSwatchReady. Up rests on findParentClass, which walks getParentClassNamesArray for the
 * first loadable Activity class other than this screen's own; ParentChecker and
 * onOptionsItemSelected both use it. Screens that build an options menu finish it through the
 * three-argument onCreateOptionsMenu, which can tint the icons with the toolbar text colour.
 */
package com.ixlerel.dev17782.app715443;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every screen. It sets the screen's layout, colours the action bar (the app's toolbar) from the
 * theme's {@code toolbar_theme}, shows the Up arrow when a parent screen can be reached and goes there on Up.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen can go Up: only in the "material" navigation style, which has the Up arrow, and only
     * when one of the screen's parent class names is another screen of the app.
     */
    public static class ParentChecker {

        public boolean isReachable(Activity activity, String navigationStyle) {
            // "material".equals(...) rather than navigationStyle.equals(...), so a null style
            // gives false instead of throwing; the instanceof test guards the cast, and the nested
            // class may call the private findParentClass.
            return "material".equals(navigationStyle) && activity instanceof AndromoActivity
                    && ((AndromoActivity) activity).findParentClass() != null;
        }
    }

    /**
     * 0 means the attribute did not resolve; every colour step below checks it, so the two colours
     * are applied only when a toolbar theme exists.
     */
    private int toolbarTheme;
    /**
     * Stays -1 (with toolbarTextColor) until onCreate finds a toolbar theme; onPostCreate passes
     * whatever is here on unchanged.
     */
    private int toolbarColor = -1;
    private int toolbarTextColor = -1;

    /** Sets the screen's layout; called by onCreate. */
    protected abstract void setContentView();

    /** The screen's kind and title for analytics (this build sends no analytics). */
    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /** True when the screen colours the window (status bar) itself; otherwise it takes the toolbar colour. */
    protected abstract boolean getHandleCustomWindowColor();

    /** True for a detail screen: its Up returns to the screen that opened it. */
    protected abstract boolean isDetailActivity();

    /** False hides the toolbar. */
    protected abstract boolean isToolbarEnabled();

    /** True shows the Up arrow. */
    protected abstract boolean isParentReachable();

    /** The class names of the screens Up may go to, the first existing one wins. */
    public abstract String[] getParentClassNamesArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass's layout goes in first, before the theme is read and the action bar is
        // fetched below.
        setContentView();

        // A result of 0 counts as no toolbar theme: the colour fields keep -1 and the action bar
        // and status bar keep their defaults.
        toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            Resources.Theme theme = ThemeUtils.obtainTheme(this, toolbarTheme);
            toolbarColor = ThemeUtils.getPrimaryColor(theme);
            toolbarTextColor = ThemeUtils.getControlColor(theme);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            if (toolbarTheme != 0) {
                actionBar.setBackgroundDrawable(new ColorDrawable(toolbarColor));
            }
            // The Up arrow follows isParentReachable whether or not the bar was hidden just above.
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
        // setStatusBarColor exists from Lollipop on; a screen that colours its window itself opts
        // out through getHandleCustomWindowColor.
        if (toolbarTheme != 0 && !getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(toolbarColor);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // After the subclass's onCreate, so that the views it inflates there can take the colours.
        onToolbarSwatchReady(toolbarColor, toolbarTextColor);
    }

    /**
     * Gives the toolbar's background and text colours (those of the toolbar theme; -1 when there is none).
     */
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    }

    /**
     * Loads the screen's ads again when the ad service gets ready after the screen was created. The ad stand-in
     * is ready from the start, so it never asks for this.
     */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * Ends a screen's onCreateOptionsMenu(Menu) once it has inflated its items with the inflater: with tintIcons the
     * item icons take the toolbar's text colour.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
        // Tinting needs both the flag and a toolbar theme; without the theme the icons are left as
        // inflated.
        if (tintIcons && toolbarTheme != 0) {
            for (int i = 0; i < menu.size(); i++) {
                Drawable icon = menu.getItem(i).getIcon();
                if (icon != null) {
                    // mutate() gives the icon its own state, so the filter does not reach other
                    // users of the same drawable resource.
                    icon.mutate().setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up on a detail screen just finishes it, returning to whatever opened it; other screens
        // go to their parent class.
        if (item.getItemId() == android.R.id.home) {
            if (isDetailActivity()) {
                finish();
                return true;
            }
            Class<?> parent = findParentClass();
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                // CLEAR_TOP with SINGLE_TOP brings an existing instance of the parent forward and
                // closes the screens above it instead of stacking a new copy; this screen then
                // finishes.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        // With no parent class found, Up (and every other item) falls through to the framework
        // handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tries the names in order and returns the first that loads, is an Activity and is not this
     * screen's own class; names that fail to load are skipped. For the names [missing class, this
     * screen's class, another screen] the third is returned; with none left, null.
     */
    private Class<?> findParentClass() {
        for (String name : getParentClassNamesArray()) {
            try {
                Class<?> parent = Class.forName(name);
                if (parent != getClass() && Activity.class.isAssignableFrom(parent)) {
                    return parent;
                }
            } catch (ClassNotFoundException e) {
                // not in this build
            }
        }
        return null;
    }
}
