/*
 * Robolectric tests of taking a picture through the stub camera. A picture is queued by the
 * snapshot button or a long press on the preview and waits for a steady window of gravity samples
 * before a focus trigger is sent; once focus locks, a still is requested, and the gravity samples
 * that arrive while it exposes decide whether the JPEG is saved with its metadata or retaken with
 * a toast. Further tests cover waiting out vibration errors, cancelling by a left swipe and asking
 * for the camera permission. capture() plays the camera side in that required order.
 */
package com.prineren.splitcamera.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageInfo;
import android.media.ExifInterface;
import android.os.Environment;

import com.prineren.splitcamera.stubs.PhoneCamera;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PictureTest {
    /**
     * A new Phone for each test; it exists before start() so that tests can set preferences or
     * permissions before MainActivity launches.
     */
    private Phone phone;

    @Before
    public void phone() {
        phone = new Phone();
    }

    private static File[] pictures() {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "SplitEngineering");
        File[] files = dir.listFiles();
        // listFiles returns null when the folder does not exist yet, which counts as no pictures.
        return files == null ? new File[0] : files;
    }

    /** Focus locks, the still starts, gravity samples arrive while it exposes, the frame comes. */
    private void capture(Runnable duringExposure) {
        // A trigger result with focus locked and exposure converged is what leads the activity to
        // request the still.
        phone.trigger().complete(Phone.focusLocked());
        PhoneCamera.Capture still = phone.still();
        assertNotNull("still capture requested", still);
        still.start();
        // Samples sent here fall between the still starting and its frame arriving, so they are
        // the ones the picture is judged on.
        duringExposure.run();
        still.expose();
    }

    @Test
    public void snapshotSavesJpegWithMetadata() throws Exception {
        // Preferences are stored before start so the metadata below can echo them.
        phone.prefs.edit().putString("camera_height_key", "60").putString("units_key", "cm")
                .putString("image_prefix_key", "Test_").putString("angle_repose_key", "35.5")
                .putString("angle_floor_key", "2.0").commit();
        MainActivity activity = phone.start();
        phone.gps(47.5, -122.25, 12.0);

        activity.findViewById(R.id.snapshot).performClick();
        // A steady window after the click is needed before the focus trigger is sent.
        phone.steady(8);
        capture(() -> phone.steady(8));

        File[] files = pictures();
        assertEquals(1, files.length);
        assertTrue(files[0].getName(), files[0].getName().matches("Test_\\d{8}_\\d{6}\\.\\d{3}\\.jpg"));
        String comment = new ExifInterface(files[0].getPath()).getAttribute(ExifInterface.TAG_USER_COMMENT);
        // The EXIF user comment carries a fixed header and then the XML, recording the angles from
        // the stub camera, the 640-pixel JPEG width, the GPS fix and the eight samples taken
        // during exposure.
        assertTrue(comment, comment.startsWith("Split Engineering metadata:1:<?xml"));
        for (String part : new String[] {"<Split_Camera version=\"2\">", "<Camera_Height>60</Camera_Height>",
                "<Units>cm</Units>", "<Angle_Repose>35.5</Angle_Repose>", "<Angle_Floor>2.0</Angle_Floor>",
                "<CameraAngleWide>62.0</CameraAngleWide>",
                "<CameraAngleNarrow>48.0</CameraAngleNarrow>", "<FOVPixels>640</FOVPixels>",
                "<Location valid=\"true\" long=\"-122.25\" lat=\"47.5\" elev=\"12.0\" />", "count=\"8\""}) {
            assertTrue(part, comment.contains(part));
        }
        // With a GPS fix the toast is image_saved; the long-press test, which has no fix, expects
        // image_saved_no_location.
        assertEquals(activity.getString(R.string.image_saved), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressQueuesPicture() {
        phone.start();
        // A press held for 1000 ms without moving queues a picture in the same way as the button.
        phone.gesture(300, 500, 300, 500, 1000);
        phone.steady(1);
        assertNotNull(phone.trigger());
        capture(() -> phone.steady(8));
        assertEquals(1, pictures().length);
        assertEquals(phone.activity.getString(R.string.image_saved_no_location), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shakenPictureIsRetakenAfterFourSteadyWindows() {
        MainActivity activity = phone.start();
        activity.onSnapshotButton(null);
        phone.steady(8);
        capture(() -> phone.shake(0.3, 8));

        // A shaken exposure saves nothing and puts the picture back into the waiting state.
        assertEquals(0, pictures().length);
        assertEquals(activity.getString(R.string.RetakeSteady), ShadowToast.getTextOfLatestToast());
        // Back to waiting, but the error window blocks the picture for four windows.
        PhoneCamera.Capture first = phone.trigger();
        // The error window blocks four windows of eight samples, so 32 steady samples still leave
        // the old trigger as the newest one.
        phone.steady(32);
        assertSame(first, phone.trigger());
        // The 33rd sample starts the next window, and a new trigger is sent.
        phone.steady(1);
        assertNotSame(first, phone.trigger());
    }

    @Test
    public void tiltedPictureIsRetaken() {
        MainActivity activity = phone.start();
        activity.onSnapshotButton(null);
        phone.steady(8);
        capture(() -> phone.lean(0.5, 1.0, 8));

        assertEquals(0, pictures().length);
        assertEquals(activity.getString(R.string.RetakeLevel), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pictureWithoutGravityDuringCaptureIsRetaken() {
        MainActivity activity = phone.start();
        activity.onSnapshotButton(null);
        phone.steady(8);
        capture(() -> { });

        assertEquals(0, pictures().length);
        assertEquals(activity.getString(R.string.RetakeNoAccel), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void queuedPictureWaitsOutVibrationErrors() {
        MainActivity activity = phone.start();
        // An error window recorded before the button is pressed also delays the queued picture.
        phone.shake(0.3, 8);
        activity.onSnapshotButton(null);
        // 24 and then 8 more steady samples make the four blocked windows, so no trigger appears
        // until the next sample.
        phone.steady(24);
        assertNull(phone.trigger());
        phone.steady(8);
        assertNull(phone.trigger());
        phone.steady(1);
        assertNotNull(phone.trigger());
    }

    @Test
    public void leftSwipeCancelsWaitingPicture() {
        MainActivity activity = phone.start();
        activity.onSnapshotButton(null);
        // A left swipe drops the waiting picture, so a steady window that would otherwise send the
        // trigger sends nothing.
        phone.swipe(-200, 0);
        phone.steady(8);
        assertNull(phone.trigger());
    }

    @Test
    public void asksForCameraWhenNotGranted() throws Exception {
        PackageInfo info = shadowOf(phone.app.getPackageManager()).getInternalMutablePackageInfo(phone.app.getPackageName());
        // With the package's requested permissions narrowed to fine location, the camera is not
        // granted.
        info.requestedPermissions = new String[] {Manifest.permission.ACCESS_FINE_LOCATION};
        MainActivity activity = phone.start();
        // No capture reaches the stub camera, and CAMERA is the permission the activity asks for.
        assertTrue(PhoneCamera.captures.isEmpty());
        assertEquals(Arrays.asList(Manifest.permission.CAMERA),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }
}
