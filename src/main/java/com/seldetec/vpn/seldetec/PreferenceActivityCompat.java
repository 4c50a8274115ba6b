/*
 * Gives a framework PreferenceActivity AppCompat behaviour by routing content views, menu
 * inflation, the support action bar and lifecycle callbacks through one AppCompatDelegate. The
 * delegate is created lazily on first use. onCreate installs the delegate's view factory and lets
 * the delegate create itself before super.onCreate, so views inflated during creation go through
 * AppCompat. Most other lifecycle hooks call super first and then forward to the delegate.
 */
package com.seldetec.vpn.seldetec;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.annotation.LayoutRes;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

public class PreferenceActivityCompat extends PreferenceActivity {

    private AppCompatDelegate compatDelegate;

    /**
     * Creates the delegate on first call with no callback and reuses it afterwards, so every
     * method here talks to the same instance.
     */
    private AppCompatDelegate getDelegate() {
        if (compatDelegate == null) {
            compatDelegate = AppCompatDelegate.create(this, null);
        }
        return compatDelegate;
    }

    /**
     * Returns the delegate's support ActionBar rather than the framework one returned by
     * getActionBar.
     */
    public final ActionBar getActionBarCompat() {
        return getDelegate().getSupportActionBar();
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        getDelegate().onConfigurationChanged(config);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // installViewFactory has to run before super.onCreate, which may inflate views; otherwise
        // AppCompat cannot attach its inflater factory.
        getDelegate().installViewFactory();
        getDelegate().onCreate(bundle);
        super.onCreate(bundle);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The delegate is destroyed only after the framework teardown has finished.
        getDelegate().onDestroy();
    }

    @Override
    protected void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);
        getDelegate().onPostCreate(bundle);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int i) {
        super.onTitleChanged(title, i);
        getDelegate().setTitle("Settings");
    }

    @Override
    public void setContentView(@LayoutRes int i) {
        // Content is placed in the delegate's layout, which also hosts the support action bar,
        // instead of directly in the framework window.
        getDelegate().setContentView(i);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }
}
