/*
 * Holds settings the SDK reads at run time, and a helper that makes an empty file in the app's
 * private files directory.
 */
package hostapp.fisdom.com.fisdomsdk;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public class AppConstants {
    /** Seconds without interaction before FisdomSdkStart ends the session. */
    public static int inactivityMaxDuration = 300;
    /** Address of the web flow that LoginFragment loads; the host app points it at its server. */
    public static String webFlowUrl = "http://localhost/";

    /** Creates fileName (given extension unless it already ends with it) in the app's own storage. */
    public static File createFile(Context context, String fileName, String extension) throws IOException {
        // For example, fileName "sign" with ".png" becomes "sign.png", and "sign.png" stays as it
        // is; an existing file is kept, not emptied.
        final File file = new File(context.getFilesDir(), fileName.endsWith(extension) ? fileName : fileName + extension);
        file.createNewFile();
        return file;
    }
}
