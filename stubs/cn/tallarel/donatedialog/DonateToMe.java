/*
 * Stand-in for the author's separate donate-dialog library, which no registry serves. Payment is
 * not rebuilt: the dialog only says that donating isn't available here.
 */
package cn.tallarel.donatedialog;

import android.app.AlertDialog;
import android.content.Context;

public class DonateToMe {
    public static void show(Context context) {
        new AlertDialog.Builder(context)
                .setTitle("Donate")
                .setMessage("Donating isn't available here.")
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
