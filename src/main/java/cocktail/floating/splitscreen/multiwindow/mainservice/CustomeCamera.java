/*
 * Shows a live camera preview in a floating window, with a Capture button that writes each picture
 * as a JPEG into the public Pictures folder. createContent opens the camera, and the preview
 * starts only once the SurfaceView's surface exists. Each capture saves its bytes and restarts the
 * preview. The camera stays open while the window lives, and onClose releases it. If no camera
 * opens, the window shows only 'No camera'.
 */
package cocktail.floating.splitscreen.multiwindow.mainservice;

import android.hardware.Camera;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import unnamed.FloatingWindow;

/**
 * Floating camera: live preview and a Capture button that saves a JPEG into the public Pictures
 * folder. The camera is released when the window closes.
 */
public class CustomeCamera extends FloatingWindow {
    /**
     * Package-private so the test can read it; null when opening failed or after the window
     * closed.
     */
    Camera camera;

    @Override
    protected View createContent(int id) {
        try {
            // open() returns null on a device without a back-facing camera and throws when the
            // camera is busy or fails, so both cases end as null here.
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) {
            TextView message = new TextView(this);
            message.setText("No camera");
            return message;
        }
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        SurfaceView preview = new SurfaceView(this);
        preview.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                try {
                    // The preview needs a ready surface, so it is attached and started here rather
                    // than in createContent.
                    camera.setPreviewDisplay(holder);
                    camera.startPreview();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });
        content.addView(preview, new LinearLayout.LayoutParams(-1, 0, 1));
        Button capture = new Button(this);
        capture.setText("Capture");
        capture.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                camera.takePicture(null, null, new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] data, Camera taken) {
                        save(data);
                        // Taking a picture stops the preview, so it is restarted for the next
                        // capture.
                        taken.startPreview();
                    }
                });
            }
        });
        content.addView(capture);
        return content;
    }

    private void save(byte[] data) {
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The name is IMG_ followed by the date and time to the second, formatted with US-locale
        // digits.
        File picture = new File(folder, "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg");
        // The folder is made before the stream opens, since the stream cannot create missing
        // parent folders.
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(data);
            // The toast shows only the file name, not the full path.
            Toast.makeText(this, picture.getName(), Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onClose(int id) {
        // The null check covers the 'No camera' case and a repeated close; clearing the field
        // keeps release to a single call.
        if (camera != null) {
            camera.release();
            camera = null;
        }
    }
}
