/*
 * Checks that a wrong PIN on the lock overlay stores a front-camera photo only while the capture
 * preference is on, and that CaptureListActivity lists what is in the capture directory. setUp
 * stores PIN 1234, registers a front camera and sets the cached camera flag. wrongPinOnLock then
 * starts GuardService for Mail and types 9999 into the overlay, and each test inspects the
 * directory and the list screen.
 */
package jp.co.jalbevex.security.appguard;

import android.content.Intent;
import android.hardware.Camera;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

import java.io.File;

import jp.co.jalbevex.security.capture.CaptureListActivity;
import jp.co.jalbevex.security.capture.CaptureSurfaceView;

import static jp.co.jalbevex.security.appguard.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** A wrong PIN on the lock takes a front-camera photo that the capture list shows. */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {

    @Before
    public void setUp() {
        TestSupport.setPin("1234");
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        // The application ran onCreate before this camera existed, so the cached flag is set
        // directly rather than recomputed.
        AppGuardUtils.getPreferences(app()).edit().putBoolean("HAS_FRONT_CAMERA", true).commit();
    }

    private void wrongPinOnLock() {
        Intent start = new Intent(app(), GuardService.class)
                .setAction("jp.co.jalbevex.security.appguard.ACTION_GUARD_START")
                .putExtra("extra_package", "com.example.mail");
        // create then startCommand(0, 1) delivers the start intent the way the system would; the
        // overlay must exist before typing.
        GuardService service = Robolectric.buildService(GuardService.class, start).create().startCommand(0, 1).get();
        TestSupport.typePin(TestSupport.overlayViews(service).get(0), "9999");
    }

    @Test
    public void wrongPinWithCaptureOnStoresPhotoThatListShows() throws Exception {
        AppGuardUtils.getPreferences(app()).edit().putBoolean(app().getString(R.string.key_capture), true).commit();
        wrongPinOnLock();
        File[] photos = CaptureSurfaceView.getCaptureDir(app()).listFiles();
        assertEquals(1, photos.length);
        // A second file named "1.jpg", dated 1000 ms after the epoch, joins the real photo; the
        // list shows both with the fresh photo first, so it is ordered newest first.
        File older = new File(photos[0].getParentFile(), "1.jpg");
        older.createNewFile();
        older.setLastModified(1000);

        CaptureListActivity list = Robolectric.buildActivity(CaptureListActivity.class).setup().get();
        ListView listView = list.findViewById(R.id.captureList);
        assertEquals(2, listView.getAdapter().getCount());
        assertEquals(photos[0], listView.getAdapter().getItem(0));
        assertEquals(View.GONE, list.findViewById(R.id.captureEmpty).getVisibility());
    }

    @Test
    public void wrongPinWithCaptureOffStoresNothing() {
        wrongPinOnLock();
        // listFiles returns null when the directory does not exist, so with capture off the
        // directory is not even created.
        File[] photos = CaptureSurfaceView.getCaptureDir(app()).listFiles();
        assertNull(photos);
        CaptureListActivity list = Robolectric.buildActivity(CaptureListActivity.class).setup().get();
        assertEquals(View.VISIBLE, list.findViewById(R.id.captureEmpty).getVisibility());
    }
}
