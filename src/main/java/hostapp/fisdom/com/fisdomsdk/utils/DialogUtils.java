/*
 * Keeps at most one progress dialog in a static field, and builds two-button confirmation dialogs
 * whose clicks go to a DialogCallback.
 */
package hostapp.fisdom.com.fisdomsdk.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogUtils {
    /**
     * Holds the dialog, and so its Context, until cancelProgressDialog clears it.
     */
    private static ProgressDialog progressDialog;

    /** Shows the one progress dialog, replacing any that is still up. */
    public static void showProgressDialog(Context context) {
        cancelProgressDialog();
        progressDialog = ProgressDialog.show(context, null, null);
    }

    public static void cancelProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // With the field cleared, a second cancel does nothing.
            progressDialog = null;
        }
    }

    /**
     * Positive calls onOK and negative calls onCancel. When cancelable is true, back can also
     * close the dialog, and that calls neither.
     */
    public static void verificationDialog(Context context, String positiveText, String negativeText, String message, boolean cancelable, final DialogCallback callback) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onOK();
                    }
                })
                .setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onCancel();
                    }
                })
                .show();
    }
}
