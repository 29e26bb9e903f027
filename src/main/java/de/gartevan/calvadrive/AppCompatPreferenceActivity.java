/*
 * Sends every lifecycle step the delegate needs, and the content view, to one AppCompatDelegate
 * that is created on first use. The delegate's onCreate runs before the platform's, and its
 * post-create, post-resume, stop and destroy steps run after the platform's, so the delegate
 * always sees the activity already in that state.
 */
package de.gartevan.calvadrive;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;

/**
 * A PreferenceActivity that shows an AppCompat action bar, through an AppCompatDelegate that gets
 * the activity's lifecycle calls.
 */
public abstract class AppCompatPreferenceActivity extends PreferenceActivity {

    private AppCompatDelegate delegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view factory has to be in place before super.onCreate can inflate any view, because
        // otherwise AppCompat cannot replace the views it styles.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    public ActionBar getSupportActionBar() {
        return getDelegate().getSupportActionBar();
    }

    @Override
    public void setContentView(int layoutResID) {
        // super is never called, so the layout goes into the delegate's decor, below its action
        // bar.
        getDelegate().setContentView(layoutResID);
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
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    /**
     * Created once per activity instance, with no callback, and then reused by every forwarding
     * method.
     */
    private AppCompatDelegate getDelegate() {
        if (delegate == null) {
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }
}
