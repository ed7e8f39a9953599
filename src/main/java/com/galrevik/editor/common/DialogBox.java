/*
 * Builds the app's stock AlertDialogs from string resource ids; the caller gets the dialog unshown
 * and must call show().
 */
package com.galrevik.editor.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogBox {

    /** A message dialog with one OK button that closes it. */
    public static Dialog createMessageDialog(Context context, int title, int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        // android.R.string.ok gives the platform's OK label; the click only dismisses the dialog.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        return builder.create();
    }
}
