/*
 * Stand-in for androidx.appcompat's AppCompatActivity: a framework Activity whose support action
 * bar is the framework one. The Toolbar becomes the action bar through setActionBar, so the
 * activity's theme must have no window action bar; the up button reaches onSupportNavigateUp.
 */
package androidx.appcompat.app;

import android.app.Activity;

import androidx.appcompat.widget.Toolbar;

/**
 * Extends Activity directly, unlike AppCompat's, which builds on FragmentActivity.
 */
public class AppCompatActivity extends Activity {
  public void setSupportActionBar(Toolbar toolbar) {
    setActionBar(toolbar);
  }

  /** Null when the activity has no action bar. */
  public ActionBar getSupportActionBar() {
    android.app.ActionBar actionBar = getActionBar();
    return actionBar != null ? new ActionBar(actionBar) : null;
  }

  public boolean onSupportNavigateUp() {
    return super.onNavigateUp();
  }

  @Override
  public boolean onNavigateUp() {
    return onSupportNavigateUp();
  }
}
