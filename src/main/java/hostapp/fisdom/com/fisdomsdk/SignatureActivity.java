/*
 * Captures a drawn signature and saves it as a PNG file. The activity shows a CaptureSignature
 * view, and Done copies its bitmap and writes it on a background task before returning the file
 * path to the caller. The result stays RESULT_CANCELED unless the write succeeds, in which case it
 * becomes RESULT_OK with the extra "current_file_path". The static CaptureSignature.drawn flag
 * gates saving and is cleared after a clear or a save.
 */
package hostapp.fisdom.com.fisdomsdk;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SignatureActivity extends AppCompatActivity {

    private CaptureSignature signView;
    private Button done, cancel;
    private TextView mSignTip;
    private Bitmap sign;
    private SaveImageTask mSaveImage;
    /**
     * Taken from the "electronic" extra; it selects "otm-sign.png" instead of "sign.png" as the
     * name passed to AppConstants.createFile.
     */
    private boolean mElectronic = false;
    private Activity activity;
    /**
     * Written on the background thread in doInBackground and read on the main thread in
     * onPostExecute.
     */
    private String currentFilePath = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signatureview);
        if(getIntent().getExtras()!=null) {
            mElectronic = getIntent().getExtras().getBoolean("electronic");
        }
        activity = this;
        signView = findViewById(R.id.capturesign);
        done = findViewById(R.id.done);
        cancel = findViewById(R.id.cancel);
        mSignTip = findViewById(R.id.signtip);
        // The default result, so leaving with back or after a failed save reports a cancel.
        setResult(RESULT_CANCELED);

        signView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Hides the tip on the first touch; returning false lets the event still reach
                // signView for drawing.
                if (mSignTip != null && mSignTip.getVisibility() == View.VISIBLE) {
                    mSignTip.setVisibility(View.GONE);
                }
                return false;
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears the flag and the canvas but keeps the activity open for a new attempt.
                CaptureSignature.drawn = false;
                signView.clearCanvas();
                setResult(RESULT_CANCELED);
            }
        });

        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Done does nothing until CaptureSignature.drawn is set.
                if (CaptureSignature.drawn) {
                    // Hiding both buttons also blocks a second Done or a clear while the task
                    // runs.
                    done.setVisibility(View.GONE);
                    cancel.setVisibility(View.GONE);
                    signView.setBackgroundColor(Color.TRANSPARENT);

                    sign = signView.getBitmap();
                    mSaveImage = new SaveImageTask();
                    mSaveImage.execute();
                    // The static flag is cleared so a later signature screen starts with no stroke
                    // recorded.
                    CaptureSignature.drawn = false;
                }
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Returns a status code rather than a path; the path travels through currentFilePath.
     */
    private class SaveImageTask extends AsyncTask<String, String, Integer> {
        @Override
        protected Integer doInBackground(String... params) {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // PNG is lossless, so Bitmap.compress ignores the quality value of 80.
                sign.compress(Bitmap.CompressFormat.PNG, 80, bytes);
                String fileName = "sign.png";
                if (mElectronic) {
                    fileName = "otm-sign.png";
                }
                File signatureFile = null;
                try {
                    signatureFile = AppConstants.createFile(activity, fileName, ".png");
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // If the file cannot be created, currentFilePath stays null and the write fails
                // into the outer catch, which reports the save as failed.
                if (signatureFile != null) {
                    currentFilePath = signatureFile.getAbsolutePath();
                }
                FileOutputStream f = new FileOutputStream(signatureFile);
                try {
                    bytes.writeTo(f);
                } finally {
                    // Closing in finally releases the stream even when writeTo throws.
                    f.close();
                }
            } catch (Exception e) {
                return 1;
            }
            // 0 when the file was written, 1 when the save failed.
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            // A failed save keeps the RESULT_CANCELED set in onCreate.
            if (result == 0) {
                Intent intent = new Intent();
                intent.putExtra("current_file_path", currentFilePath);
                setResult(RESULT_OK, intent);
            }
            // The screen closes after both outcomes, and the caller sees either RESULT_OK with the
            // path or RESULT_CANCELED.
            finish();
        }
    }
}
