/*
 * Robolectric tests of the calibration wizard, from MainActivity's first-start offer through the
 * measured pages (AngleCalibratePage2, 3 and 4, then the summary) and the direct entry page,
 * checking what each page shows and what it writes to the default shared preferences. next() takes
 * the intent a page started for a result, checks its target class, records it in started and
 * builds the following page from that same intent, so extras pass along as in a real launch.
 * returnResult() later delivers each finished page's result code back to its starter through the
 * recorded intent, so results have to be returned from the innermost page outward.
 */
package com.prineren.splitcamera.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CalibrationTest {
    /**
     * The same default preferences the activities read and write; untickedSummaryStoresNothing
     * asserts that this store is empty, so each test relies on starting with no stored keys.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    /** The intent each page started its next page with, to hand the result back through. */
    private final Map<Activity, Intent> started = new HashMap<>();

    /**
     * The intent MainActivity sends to start the wizard, with an arbitrary image size; pages that
     * don't use the size ignore it.
     */
    private static Intent calibrate(int imageX, int imageY) {
        return new Intent(RuntimeEnvironment.getApplication(), AngleCalibrate.class)
                .putExtra("ImageX", imageX).putExtra("ImageY", imageY);
    }

    /** Builds the page that the given one started for a result, from the intent it handed on. */
    private <T extends Activity> T next(Activity from, Class<T> type) {
        // Fails if the page started nothing for a result, since request would then be null.
        ShadowActivity.IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(type.getName(), request.intent.getComponent().getClassName());
        // Keyed by the starting page, so returnResult can later find the intent it has to answer.
        started.put(from, request.intent);
        // setup() drives the page through create, start and resume, so its listeners are wired
        // before any click.
        return Robolectric.buildActivity(type, request.intent).setup().get();
    }

    /**
     * performClick runs the listener synchronously, so a page has already finished or started its
     * next page when this returns.
     */
    private static void click(Activity page, int id) {
        page.findViewById(id).performClick();
    }

    /** Types a value and presses the keyboard's Done, which enables Next. */
    private static void type(Activity page, String value) {
        EditText edit = page.findViewById(R.id.editText);
        // Next must start disabled, so this helper only works on a freshly built measured page
        // before anything has been typed into it.
        assertFalse(page.findViewById(R.id.button5).isEnabled());
        edit.setText(value);
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(page.findViewById(R.id.button5).isEnabled());
    }

    /** The result that a finished page set comes back to the page that started it. */
    private void returnResult(Activity from, Activity page) {
        assertTrue(page.isFinishing());
        // receiveResult is given the intent the starter originally launched, which is how
        // Robolectric matches the result to its request; the result data is null because only the
        // code is checked.
        shadowOf(from).receiveResult(started.get(from), shadowOf(page).getResultCode(), null);
    }

    private static String text(Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /**
     * Builds the summary directly from the measured width, length and height plus the image size,
     * skipping the earlier pages.
     */
    private AngleCalibratePageSummary summary(float width, float length, float height, int imageX, int imageY) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AngleCalibratePageSummary.class)
                .putExtra("Width", width).putExtra("Length", length).putExtra("Height", height)
                .putExtra("ImageX", imageX).putExtra("ImageY", imageY);
        return Robolectric.buildActivity(AngleCalibratePageSummary.class, intent).setup().get();
    }

    @Test
    public void firstStartOffersCalibrationWithJpegSize() {
        Phone phone = new Phone();
        MainActivity main = phone.start();
        // With no has_calibration flag stored, starting MainActivity raises the calibration offer
        // dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.CalibNeeded), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button's effect is posted to the main looper, so the looper has to idle
        // before the started activity can be seen.
        phone.idle();

        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AngleCalibrate.class.getName(), request.intent.getComponent().getClassName());
        // The wizard gets the JPEG size that Phone's stub camera reports, 640 by 480.
        assertEquals(Phone.JPEG_WIDTH, request.intent.getIntExtra("ImageX", 0));
        assertEquals(Phone.JPEG_HEIGHT, request.intent.getIntExtra("ImageY", 0));
        assertFalse(dialog.isShowing());

        // Once per activity: a second resume asks no more.
        phone.controller.pause().resume();
        // A second offer would have created a new dialog, so the latest one still being the first
        // proves there was no second prompt.
        assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void noClosesCalibrationOffer() {
        Phone phone = new Phone();
        phone.start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button only dismisses the offer and starts nothing.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        phone.idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void storedCalibrationOffersNothing() {
        Phone phone = new Phone();
        // Storing the flag before start suppresses the offer entirely.
        phone.prefs.edit().putBoolean("has_calibration", true).commit();
        phone.start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void measuredAnglesAreStoredAndCloseTheWizard() {
        Phone phone = new Phone();
        MainActivity main = phone.start();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        phone.idle();
        AngleCalibrate first = next(main, AngleCalibrate.class);
        click(first, R.id.button5);
        AngleCalibratePage2 width = next(first, AngleCalibratePage2.class);
        // Width 0.8, length 1.1 and height 1.0 give 2·atan(0.4) = 43.60° narrow and 2·atan(0.55) =
        // 57.62° wide, matching editText5 and editText7 below.
        type(width, "0.8");
        click(width, R.id.button5);
        AngleCalibratePage3 length = next(width, AngleCalibratePage3.class);
        type(length, "1.1");
        click(length, R.id.button5);
        AngleCalibratePage4 height = next(length, AngleCalibratePage4.class);
        type(height, "1.0");
        click(height, R.id.button5);
        AngleCalibratePageSummary summary = next(height, AngleCalibratePageSummary.class);

        // The summary echoes the inputs in the order height, width, length.
        assertEquals("1.0", text(summary, R.id.editText2));
        assertEquals("0.8", text(summary, R.id.editText3));
        assertEquals("1.1", text(summary, R.id.editText4));
        assertEquals("43.60", text(summary, R.id.editText5));
        assertEquals("57.62", text(summary, R.id.editText7));
        // The stored pair is the system one that the camera reported, the larger as wide.
        assertEquals("48.00", text(summary, R.id.editText6));
        assertEquals("62.00", text(summary, R.id.editText8));
        // Both warnings stay hidden here: textView21 is the aspect mismatch warning and textView22
        // the range warning, as the later tests pin.
        assertEquals(View.GONE, summary.findViewById(R.id.textView21).getVisibility());
        assertEquals(View.GONE, summary.findViewById(R.id.textView22).getVisibility());

        ((CheckBox) summary.findViewById(R.id.checkBox)).setChecked(true);
        // With the box ticked, Next writes both computed angles and sets has_calibration; the 0.01
        // tolerance absorbs the float rounding of the computed values.
        click(summary, R.id.button5);
        assertEquals(43.60f, prefs.getFloat("AngleOfView_narrow_key", 0), 0.01f);
        assertEquals(57.62f, prefs.getFloat("AngleOfView_wide_key", 0), 0.01f);
        assertTrue(prefs.getBoolean("has_calibration", false));

        // Each page forwards the OK it receives, so the results must come back summary first, then
        // height, length and width pages, before the first page finishes with RESULT_OK.
        returnResult(height, summary);
        returnResult(length, height);
        returnResult(width, length);
        returnResult(first, width);
        assertTrue(first.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(first).getResultCode());
        // MainActivity takes the wizard's OK and stays open.
        shadowOf(main).receiveResult(new Intent(main, AngleCalibrate.class), Activity.RESULT_OK, null);
        assertFalse(main.isFinishing());
    }

    @Test
    public void backClosesOnlyItsPage() {
        AngleCalibrate first = Robolectric.buildActivity(AngleCalibrate.class, calibrate(300, 400)).setup().get();
        click(first, R.id.button5);
        AngleCalibratePage2 width = next(first, AngleCalibratePage2.class);
        // Back on a measured page cancels only that page; its starter stays open until its own
        // back button is pressed.
        click(width, R.id.button4);
        returnResult(first, width);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(width).getResultCode());
        assertFalse(first.isFinishing());
        click(first, R.id.button4);
        assertTrue(first.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(first).getResultCode());
    }

    @Test
    public void enteredAnglesAreStoredAndCloseTheWizard() {
        // Stored angles should prefill the entry page with two decimals, as the assertions below
        // check.
        prefs.edit().putFloat("AngleOfView_narrow_key", 41.5f).putFloat("AngleOfView_wide_key", 55.25f).commit();
        AngleCalibrate first = Robolectric.buildActivity(AngleCalibrate.class, calibrate(300, 400)).setup().get();
        click(first, R.id.button3);
        AngleCalibratePageEnter enter = next(first, AngleCalibratePageEnter.class);
        assertEquals("41.50", text(enter, R.id.editText2));
        assertEquals("55.25", text(enter, R.id.editText3));
        // Unlike the measured pages, Next starts enabled because both fields already hold values.
        assertTrue(enter.findViewById(R.id.button5).isEnabled());

        ((EditText) enter.findViewById(R.id.editText2)).setText("44");
        ((EditText) enter.findViewById(R.id.editText3)).setText("58.5");
        // Typed values are stored exactly, hence the zero tolerance, and has_calibration is set as
        // on the summary path.
        click(enter, R.id.button5);
        assertEquals(44f, prefs.getFloat("AngleOfView_narrow_key", 0), 0);
        assertEquals(58.5f, prefs.getFloat("AngleOfView_wide_key", 0), 0);
        assertTrue(prefs.getBoolean("has_calibration", false));
        returnResult(first, enter);
        assertTrue(first.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(first).getResultCode());
    }

    /**
     * Under a German locale, whose decimal separator is a comma, pressing Next on the unchanged
     * prefilled fields must still store the original numbers.
     */
    @Test
    @Config(qualifiers = "de-rDE")
    public void prefilledAnglesAreStoredInACommaLocale() {
        prefs.edit().putFloat("AngleOfView_narrow_key", 41.5f).putFloat("AngleOfView_wide_key", 55.25f).commit();
        AngleCalibratePageEnter enter = Robolectric.buildActivity(AngleCalibratePageEnter.class).setup().get();
        click(enter, R.id.button5);
        assertTrue(enter.isFinishing());
        assertEquals(41.5f, prefs.getFloat("AngleOfView_narrow_key", 0), 0);
        assertEquals(55.25f, prefs.getFloat("AngleOfView_wide_key", 0), 0);
    }

    @Test
    public void textThatIsNoNumberKeepsEachPageOpen() {
        // One intent serves all three measured pages; it already carries the width and length that
        // the later pages would receive from the earlier ones.
        Intent intent = calibrate(300, 400).putExtra("Width", 0.8f).putExtra("Length", 1.1f);
        for (Class<? extends Activity> type : Arrays.asList(AngleCalibratePage2.class, AngleCalibratePage3.class, AngleCalibratePage4.class)) {
            Activity page = Robolectric.buildActivity(type, new Intent(intent).setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
            // Typing first enables Next, so the click below tests the number check rather than the
            // disabled button.
            type(page, "1.5");
            ((EditText) page.findViewById(R.id.editText)).setText(".");
            // A lone "." is not a number, so the page neither finishes nor starts the next page.
            click(page, R.id.button5);
            assertFalse(type.getName(), page.isFinishing());
            assertNull(type.getName(), shadowOf(page).getNextStartedActivityForResult());
        }

        AngleCalibratePageEnter enter = Robolectric.buildActivity(AngleCalibratePageEnter.class).setup().get();
        ((EditText) enter.findViewById(R.id.editText2)).setText("");
        // With the narrow field empty, nothing is stored, not even the wide angle, which was still
        // valid.
        click(enter, R.id.button5);
        assertFalse(enter.isFinishing());
        assertFalse(prefs.contains("AngleOfView_wide_key"));
    }

    @Test
    public void enterPageBackStoresNothingAndFallsBackToSortedSystemAngles() {
        // With no calibrated angles stored, the entry page falls back to the system angles, the
        // smaller shown as narrow and the larger as wide.
        prefs.edit().putFloat("AngleOfView_horz_system_key", 40f).putFloat("AngleOfView_vert_system_key", 60f).commit();
        AngleCalibratePageEnter enter = Robolectric.buildActivity(AngleCalibratePageEnter.class).setup().get();
        assertEquals("40.00", text(enter, R.id.editText2));
        assertEquals("60.00", text(enter, R.id.editText3));
        // Back finishes the entry page without writing any angle or the has_calibration flag.
        click(enter, R.id.button4);
        assertTrue(enter.isFinishing());
        assertFalse(prefs.contains("AngleOfView_wide_key"));
        assertFalse(prefs.contains("has_calibration"));
    }

    @Test
    public void summaryComputesAnglesAndMismatch() {
        // Width 1.0, length 1.5 and height 1.0 give 2·atan(0.5) = 53.13° and 2·atan(0.75) =
        // 73.74°; the same two values appear in the checkbox label.
        AngleCalibratePageSummary summary = summary(1.0f, 1.5f, 1.0f, 3000, 4000);
        assertEquals("53.13", text(summary, R.id.editText5));
        assertEquals("73.74", text(summary, R.id.editText7));
        assertEquals("3.93%", text(summary, R.id.editText9));
        assertEquals(summary.getString(R.string.AcceptAngles, 53.13f, 73.74f), text(summary, R.id.checkBox));
    }

    @Test
    public void mismatchWarningShowsOnlyAboveFourPercent() {
        // Same angle both ways, 312/300 pixels: 0.5013 gives exactly 4%, 0.5009 just over.
        assertEquals(View.GONE, summary(0.5013f, 0.5013f, 1f, 300, 312).findViewById(R.id.textView21).getVisibility());
        assertEquals(View.VISIBLE, summary(0.5009f, 0.5009f, 1f, 300, 312).findViewById(R.id.textView21).getVisibility());
    }

    @Test
    public void rangeWarningShowsOutsideExpectedAngles() {
        // Each pair is narrow and wide in degrees; the cases put narrow just outside 35 and 55 and
        // wide just outside 45 and 65, and the last case falls just inside both ranges.
        float[][] narrowWide = {{45, 55}, {34.9f, 55}, {55.1f, 55}, {45, 44.9f}, {45, 65.1f}, {35.01f, 64.99f}};
        int[] expected = {View.GONE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.VISIBLE, View.GONE};
        for (int i = 0; i < expected.length; ++i) {
            // Inverts the summary's angle formula at height 1: a 45° narrow angle becomes a width
            // of 2·tan(22.5°) ≈ 0.828.
            float width = (float) (2 * Math.tan(Math.toRadians(narrowWide[i][0] / 2)));
            float length = (float) (2 * Math.tan(Math.toRadians(narrowWide[i][1] / 2)));
            assertEquals("case " + i, expected[i],
                    summary(width, length, 1f, 3000, 4000).findViewById(R.id.textView22).getVisibility());
        }
    }

    @Test
    public void untickedSummaryStoresNothing() {
        // Leaving the box unticked still finishes the summary with RESULT_OK, so the wizard closes
        // without storing anything.
        AngleCalibratePageSummary summary = summary(0.8f, 1.1f, 1.0f, 3000, 4000);
        click(summary, R.id.button5);
        assertTrue(summary.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(summary).getResultCode());
        assertTrue(prefs.getAll().isEmpty());
    }
}
