/* Stand-in for androidx.appcompat's ActionBar: the called members, passed on to the framework ActionBar. */
package androidx.appcompat.app;

/**
 * Unlike AppCompat's abstract ActionBar, calls just forward to the framework bar.
 */
public class ActionBar {
  private final android.app.ActionBar actionBar;

  ActionBar(android.app.ActionBar actionBar) {
    this.actionBar = actionBar;
  }

  public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
    actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
  }

  public void setHomeButtonEnabled(boolean enabled) {
    actionBar.setHomeButtonEnabled(enabled);
  }

  public void setHomeAsUpIndicator(int resId) {
    actionBar.setHomeAsUpIndicator(resId);
  }
}
