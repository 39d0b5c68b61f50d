/*
 * Stand-in for the support library's AlertDialog (appcompat-v7), whose artifact needs lifecycle and
 * fragment artifacts that are not to be had here. Only the builder members the app calls, under the
 * shrunk names it calls them by; each hands on to android.app.AlertDialog.Builder.
 */
package android.support.v7.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog {
    public static class Builder {
        private final android.app.AlertDialog.Builder builder;

        public Builder(Context context) {
            builder = new android.app.AlertDialog.Builder(context);
        }

        /** Lets the back key cancel the dialog. */
        public Builder a() {
            builder.setCancelable(true);
            return this;
        }

        /** Sets the dialog's content view. */
        public Builder a(View view) {
            builder.setView(view);
            return this;
        }

        /** Adds the positive (OK) button. */
        public Builder a(DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** Sets the message. */
        public Builder b(CharSequence message) {
            builder.setMessage(message);
            return this;
        }

        /** Adds the negative (Cancel) button. */
        public Builder b(DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        public Builder setOnCancelListener(DialogInterface.OnCancelListener listener) {
            builder.setOnCancelListener(listener);
            return this;
        }

        public Dialog create() {
            return builder.create();
        }
    }
}
