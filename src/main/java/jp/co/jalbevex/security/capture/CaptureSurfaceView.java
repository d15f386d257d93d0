package jp.co.jalbevex.security.capture;

import android.content.Context;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.co.jalbevex.security.appguard.MyApplication;
import jp.co.jalbevex.security.appguard.Settings;

/**
 * The lock screen's tiny camera preview. After a wrong PIN it takes a picture with the front
 * camera and stores it as a JPEG in the app's private capture folder.
 */
public class CaptureSurfaceView extends SurfaceView {

    public CaptureSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static File getCaptureDir(Context context) {
        return new File(context.getFilesDir(), "capture");
    }

    /** Takes the picture when capture is on and the device has a front camera. */
    public void captureIfEnabled() {
        if (Settings.isCaptureEnabled(getContext()) && MyApplication.hasFrontCamera(getContext())) {
            takePicture();
        }
    }

    public void takePicture() {
        final Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        for (int index = 0; index < Camera.getNumberOfCameras(); index++) {
            Camera.getCameraInfo(index, cameraInfo);
            if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                takePicture(index);
                return;
            }
        }
    }

    private void takePicture(int cameraId) {
        final Camera camera;
        try {
            camera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            // in use by another app
            return;
        }
        try {
            camera.setPreviewDisplay(getHolder());
            camera.startPreview();
            camera.takePicture(null, null, (data, taken) -> {
                save(data);
                taken.release();
            });
        } catch (IOException | RuntimeException e) {
            camera.release();
        }
    }

    private void save(byte[] jpeg) {
        final File dir = getCaptureDir(getContext());
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, System.currentTimeMillis() + ".jpg"))) {
            out.write(jpeg);
        } catch (IOException ignored) {
        }
    }
}
