/*
 * Robolectric tests that drive the settings screen the way a user would, then check both the
 * stored preferences and how the main activity behaves afterwards. The setup opens
 * SettingsActivity from the main activity's menu and builds it from the intent that click
 * produced. The helpers tap a preference row to get its dialog, press dialog buttons and read
 * dialog text. Each helper calls phone.idle() after acting, so posted work has run before the next
 * assertion.
 */
package com.prineren.splitcamera.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Phone phone;
    private MainActivity main;
    private Intent settingsIntent;
    private SettingsActivity settings;

    /** The user opens the settings screen from the main menu. */
    @Before
    public void openSettings() {
        phone = new Phone();
        main = phone.start();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        // The menu click starts settings for a result; the intent is kept so receiveResult can
        // later answer that same request.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        settingsIntent = request.intent;
        assertEquals(SettingsActivity.class.getName(), settingsIntent.getComponent().getClassName());
        // setup() runs the activity through resume, which the preference list and its adapter need
        // before open() can search them.
        settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();
        phone.idle();
    }

    /** Taps a preference in the settings list and returns the dialog it opens. */
    @SuppressWarnings("deprecation")
    private AlertDialog open(String key) {
        Preference preference = settings.findPreference(key);
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); ++i) {
            // The adapter items are the Preference objects themselves, so an identity match finds
            // the row position that performItemClick needs.
            if (list.getAdapter().getItem(i) == preference) {
                list.performItemClick(null, i, 0);
            }
        }
        phone.idle();
        // These casts hold only for keys backed by a DialogPreference whose dialog is an
        // AlertDialog.
        return (AlertDialog) ((DialogPreference) preference).getDialog();
    }

    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        phone.idle();
    }

    private static String text(AlertDialog dialog, int id) {
        // The id must name a TextView (an EditText qualifies) inside the dialog's content.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsChangeWhatTheAppReadsWhenTheScreenReturns() {
        // Before any settings change, the stored image size already equals the camera's JPEG size.
        assertEquals(Phone.JPEG_WIDTH, phone.prefs.getInt("ImageX", 0));
        assertEquals(Phone.JPEG_HEIGHT, phone.prefs.getInt("ImageY", 0));

        AlertDialog sensitivity = open("sensitivity_key");
        shadowOf(sensitivity).clickOnItem(2);
        phone.idle();
        assertEquals("hi", ((ListPreference) settings.findPreference("sensitivity_key")).getValue());
        AlertDialog height = open("camera_height_key");
        ((EditTextPreference) settings.findPreference("camera_height_key")).getEditText().setText("100");
        // Only the positive button copies the typed text into the shared preferences.
        press(height, DialogInterface.BUTTON_POSITIVE);
        assertEquals("100", phone.prefs.getString("camera_height_key", null));

        settings.finish();
        // Settings returns RESULT_CANCELED, yet the main activity still rereads the changed
        // values.
        shadowOf(main).receiveResult(settingsIntent, Activity.RESULT_CANCELED, null);
        // A spread of 0.01 is only a warning at the default medium sensitivity.
        phone.shake(0.01, 8);
        // A spread of 0.01 that would only warn at medium sensitivity gives "error" here, which
        // shows the "hi" sensitivity took effect.
        assertEquals("error", phone.vibrationIcon());
        phone.enterDebugMode();
        phone.tilt(Phone.G * Math.cos(Math.toRadians(45)), 1);
        // The debug line's value after its three-character "D: " prefix must match the stored
        // height of 100 within 0.05.
        assertEquals(100.0, Double.parseDouble(phone.debugText("D: ").substring(3)), 0.05);

        // A cleared height keeps the one before.
        phone.prefs.edit().putString("camera_height_key", "").commit();
        shadowOf(main).receiveResult(settingsIntent, Activity.RESULT_CANCELED, null);
        phone.tilt(Phone.G * Math.cos(Math.toRadians(45)), 1);
        assertEquals(100.0, Double.parseDouble(phone.debugText("D: ").substring(3)), 0.05);
    }

    @Test
    public void angleOfViewDialogStoresEditedAngles() {
        AlertDialog dialog = open("fov");
        // The stored angles are the camera's system pair, the larger as wide.
        assertEquals("62.0", text(dialog, R.id.wideValue));
        assertEquals("48.0", text(dialog, R.id.narrowValue));
        assertEquals("System value = 62.0", text(dialog, R.id.wideSystemValue));
        assertEquals("System value = 48.0", text(dialog, R.id.narrowSystemValue));

        ((EditText) dialog.findViewById(R.id.wideValue)).setText("70");
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        // Cancelling stores nothing, even though the wide field was edited.
        assertFalse(phone.prefs.contains("AngleOfView_wide_key"));

        dialog = open("fov");
        ((EditText) dialog.findViewById(R.id.wideValue)).setText("70");
        ((EditText) dialog.findViewById(R.id.narrowValue)).setText("50.5");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(70f, phone.prefs.getFloat("AngleOfView_wide_key", 0), 0);
        assertEquals(50.5f, phone.prefs.getFloat("AngleOfView_narrow_key", 0), 0);
        // Saving angles by hand does not set the calibration flag.
        assertFalse(phone.prefs.contains("has_calibration"));

        dialog = open("fov");
        ((EditText) dialog.findViewById(R.id.wideValue)).setText("");
        ((EditText) dialog.findViewById(R.id.narrowValue)).setText("40");
        // With the wide field blank, neither value is saved; the narrow 40 is dropped as well, so
        // both stored angles stay at 70 and 50.5.
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(70f, phone.prefs.getFloat("AngleOfView_wide_key", 0), 0);
        assertEquals(50.5f, phone.prefs.getFloat("AngleOfView_narrow_key", 0), 0);
    }

    @Test
    public void anglesDialogOpensCalibrationWithStoredImageSize() {
        AlertDialog dialog = open("angles");
        assertEquals("62.0", text(dialog, R.id.wideValue));
        assertEquals(settings.getString(R.string.SystemValueIs, 48f), text(dialog, R.id.narrowSystemValue));
        // The angles dialog shows no usable cancel button.
        assertNotEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

        dialog.findViewById(R.id.button6).performClick();
        phone.idle();
        Intent calibrate = shadowOf(settings).getNextStartedActivity();
        assertEquals(AngleCalibrate.class.getName(), calibrate.getComponent().getClassName());
        // The calibration intent carries the stored image size, which is still the camera's JPEG
        // size.
        assertEquals(Phone.JPEG_WIDTH, calibrate.getIntExtra("ImageX", 0));
        assertEquals(Phone.JPEG_HEIGHT, calibrate.getIntExtra("ImageY", 0));
        assertFalse(dialog.isShowing());
    }
}
