/*
 * Robolectric tests with native graphics for the signature screen. One draws a stroke and saves it
 * through Done, then checks the result intent and the saved PNG's pixels. The other checks that
 * Done does nothing on an empty pad, and that Cancel clears both the stroke and the drawn flag.
 */
package hostapp.fisdom.com.fisdomsdk;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignatureActivityTest {

    /**
     * A down at (20,50) and a move to (120,50) draw a horizontal line along y 50, and the move
     * sets the drawn flag.
     */
    private static void stroke(View pad) {
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 50, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 120, 50, 0));
    }

    @Test
    public void doneSavesTheSignatureAsPng() throws Exception {
        // Runs AsyncTask work on the calling thread, so the screen's background work finishes
        // before the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        final SignatureActivity activity = Robolectric.setupActivity(SignatureActivity.class);
        final View pad = activity.findViewById(R.id.capturesign);
        stroke(pad);
        // The tip hides once something is drawn.
        assertEquals(View.GONE, activity.findViewById(R.id.signtip).getVisibility());
        activity.findViewById(R.id.done).performClick();
        shadowOf(getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        final String path = shadowOf(activity).getResultIntent().getStringExtra("current_file_path");
        assertTrue(path.endsWith("/sign.png"));
        final byte[] png = Files.readAllBytes(Paths.get(path));
        final Bitmap saved = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(pad.getWidth(), saved.getWidth());
        // (70,50) lies on the stroke between x 20 and 120, so it is black. (70,10) is 40 pixels
        // above the line, well past its width, so it is transparent in the saved PNG.
        assertEquals(Color.BLACK, saved.getPixel(70, 50));
        assertEquals(Color.TRANSPARENT, saved.getPixel(70, 10));
    }

    @Test
    public void doneWithNothingDrawnWaitsAndCancelClears() {
        final SignatureActivity activity = Robolectric.setupActivity(SignatureActivity.class);
        final CaptureSignature pad = activity.findViewById(R.id.capturesign);
        activity.findViewById(R.id.done).performClick();
        // With nothing drawn, Done changes nothing and the button stays visible.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.done).getVisibility());

        stroke(pad);
        activity.findViewById(R.id.cancel).performClick();
        assertFalse(CaptureSignature.drawn);
        // After Cancel, the pad shows only its white background where the stroke was.
        assertEquals(Color.WHITE, pad.getBitmap().getPixel(70, 50));
        activity.findViewById(R.id.done).performClick();
        assertFalse(activity.isFinishing());
        // No result was ever set, so the result code is still canceled.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
