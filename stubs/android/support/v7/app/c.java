package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for appcompat's AlertDialog under the obfuscated name the screens were built against
 * (an obfuscated support build that can't be had). Only the builder members they call are here;
 * each hands on to the served android.support.v7.app.AlertDialog.Builder.
 */
public class c
{
    public static class a
    {
        private final AlertDialog.Builder builder;

        public a(Context context)
        {
            builder = new AlertDialog.Builder(context);
        }

        /** The folded setter before setView on the info dialog: the dialog may be cancelled. */
        public a a()
        {
            builder.setCancelable(true);
            return this;
        }

        public a a(View view)
        {
            builder.setView(view);
            return this;
        }

        public a a(DialogInterface.OnClickListener listener)
        {
            builder.setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        public a b(DialogInterface.OnClickListener listener)
        {
            builder.setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener)
        {
            builder.setOnCancelListener(listener);
            return this;
        }

        public a b(CharSequence message)
        {
            builder.setMessage(message);
            return this;
        }

        public AlertDialog b()
        {
            return builder.create();
        }
    }
}
