/* Stand-in for androidx.appcompat's AlertDialog: a framework AlertDialog built by the framework builder. */
package androidx.appcompat.app;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Not a Dialog here, unlike AppCompat's AlertDialog, which extends AppCompatDialog.
 */
public class AlertDialog {
  private final android.app.AlertDialog dialog;

  AlertDialog(android.app.AlertDialog dialog) {
    this.dialog = dialog;
  }

  public void show() {
    dialog.show();
  }

  public static class Builder {
    private final android.app.AlertDialog.Builder builder;

    public Builder(Context context) {
      builder = new android.app.AlertDialog.Builder(context);
    }

    public Builder setTitle(int titleId) {
      builder.setTitle(titleId);
      return this;
    }

    public Builder setMessage(int messageId) {
      builder.setMessage(messageId);
      return this;
    }

    public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
      builder.setPositiveButton(textId, listener);
      return this;
    }

    public AlertDialog create() {
      return new AlertDialog(builder.create());
    }
  }
}
