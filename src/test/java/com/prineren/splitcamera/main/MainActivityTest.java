/*
 * Robolectric tests of MainActivity's screen: the preview with its three overlays and the menu,
 * the gravity listener's lifecycle, the level/vibration overlay's judgement of each window of
 * gravity samples, the swipe sequence that switches debug figures on and off, and the about
 * dialog. Phone feeds in the sensor samples and touches and reads the results back by drawing the
 * overlays onto a canvas.
 */
package com.prineren.splitcamera.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.hardware.Sensor;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithPreviewOverlaysAndMenu() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertNotNull(activity.findViewById(R.id.texture));
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The content view holds the layout plus three overlays, in a fixed order that
        // Phone.overlay indexes by position.
        assertEquals(4, content.getChildCount());
        assertEquals(MainActivity.LevelVibrationOverlay.class, content.getChildAt(1).getClass());
        assertEquals(MainActivity.StatusOverlay.class, content.getChildAt(2).getClass());
        assertEquals(MainActivity.GuideOverlay.class, content.getChildAt(3).getClass());

        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals("Settings", menu.findItem(R.id.action_settings).getTitle().toString());
        assertEquals("About", menu.findItem(R.id.action_about).getTitle().toString());
    }

    @Test
    public void pauseUnregistersAccelerometerListener() {
        // The listener is registered even when only an accelerometer is present, and pausing
        // removes it.
        Phone phone = new Phone(Sensor.TYPE_ACCELEROMETER);
        phone.start();
        assertFalse(shadowOf(phone.sensors).getListeners().isEmpty());
        phone.controller.pause();
        assertTrue(shadowOf(phone.sensors).getListeners().isEmpty());
    }

    @Test
    public void overlayShowsVibrationAndTiltOfEachWindowOfEightSamples() {
        Phone phone = new Phone();
        phone.start();
        assertEquals("none", phone.vibrationIcon());
        // Seven samples leave the window of eight incomplete, so the icon does not change yet.
        phone.shake(0.01, 7);
        assertEquals("none", phone.vibrationIcon());
        // The eighth sample completes the window; with no sensitivity stored, a spread of 0.01
        // falls between med's bounds of 0.005 and 0.02, giving a warning.
        phone.shake(0.01, 1);
        assertEquals("warn", phone.vibrationIcon());
        phone.shake(0.03, 8);
        assertEquals("error", phone.vibrationIcon());
        // A window of eight steady samples clears the icon again.
        phone.steady(8);
        assertEquals("none", phone.vibrationIcon());
        // Tilt: the smaller in-plane component against 0.1 and 0.3 m/s² at medium sensitivity.
        phone.lean(0.2, 1.0, 8);
        assertEquals("warn", phone.vibrationIcon());
        phone.lean(0.5, 1.0, 8);
        assertEquals("error", phone.vibrationIcon());
    }

    @Test
    public void eachSensitivityHasItsOwnBounds() {
        Phone phone = new Phone();
        phone.start();
        String[] sensitivity = {"low", "med", "hi"};
        // Warn and error bounds on the sample deviation for low, med and hi.
        double[][] warnError = {{0.02, 0.1}, {0.005, 0.02}, {0.001, 0.005}};
        for (int i = 0; i < sensitivity.length; ++i) {
            phone.prefs.edit().putString("sensitivity_key", sensitivity[i]).commit();
            // Pausing and resuming makes the activity pick up the newly stored sensitivity.
            phone.controller.pause().resume();
            String[] expected = {"none", "warn", "warn", "error"};
            // Spreads at 0.9 and 1.1 times each bound: for med, 0.0045 shows nothing, 0.0055 and
            // 0.018 warn, and 0.022 is an error.
            double[] spread = {0.9 * warnError[i][0], 1.1 * warnError[i][0], 0.9 * warnError[i][1], 1.1 * warnError[i][1]};
            for (int j = 0; j < spread.length; ++j) {
                phone.shake(spread[j], 8);
                assertEquals(sensitivity[i] + " " + spread[j], expected[j], phone.vibrationIcon());
            }
        }
    }

    @Test
    public void swipeSequenceTurnsOnDebugFigures() {
        Phone phone = new Phone();
        phone.start();
        assertNull(phone.debugText("X: "));
        // The sequence is right, right, left, left, right, down; once it completes, every debug
        // figure is drawn.
        phone.enterDebugMode();
        phone.shake(0.03, 8);
        for (String figure : new String[] {"X: ", "Y: ", "Z: ", "A: ", "D: ", "V: ", "L: "}) {
            assertNotNull(figure, phone.debugText(figure));
        }
        // VM is nonzero after a shaken window, and a double tap resets it to zero.
        assertNotEquals("VM: 0.000", phone.debugText("VM: "));

        phone.doubleTap();
        assertEquals("VM: 0.000", phone.debugText("VM: "));

        // A right swipe while debug mode is on switches the figures off again.
        phone.swipe(200, 0);
        assertNull(phone.debugText("X: "));
    }

    @Test
    public void wrongSwipeStartsTheSequenceOver() {
        Phone phone = new Phone();
        phone.start();
        phone.swipe(200, 0);
        phone.swipe(200, 0);
        // An upward swipe breaks the sequence; if progress were kept, the swipes that follow would
        // complete it, so no figures shows that it starts over.
        phone.swipe(0, -200);
        phone.swipe(-200, 0);
        phone.swipe(-200, 0);
        phone.swipe(200, 0);
        phone.swipe(0, 200);
        assertNull(phone.debugText("X: "));
        phone.enterDebugMode();
        assertNotNull(phone.debugText("X: "));
    }

    @Test
    public void aboutShowsVersionFromManifest() {
        Phone phone = new Phone();
        MainActivity activity = phone.start();
        shadowOf(activity).clickMenuItem(R.id.action_about);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(about.isShowing());
        // The title joins the app name with the manifest's version name and, in parentheses, its
        // version code.
        assertEquals("Split Camera 1.0 (1)", shadowOf(about).getTitle().toString());
        assertEquals(activity.getString(R.string.about_text),
                ((TextView) shadowOf(about).getView()).getText().toString());
    }
}
