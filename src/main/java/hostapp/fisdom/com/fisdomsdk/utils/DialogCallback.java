/*
 * Receives which of the two buttons of a verification dialog was pressed.
 */
package hostapp.fisdom.com.fisdomsdk.utils;

public interface DialogCallback {
    void onOK();

    void onCancel();
}
