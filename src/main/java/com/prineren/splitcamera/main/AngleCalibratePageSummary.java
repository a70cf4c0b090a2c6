/*
 * Final wizard page: it turns the measured width, length and camera height into narrow and wide
 * full view angles. It then compares the pixel density those angles give along each image axis,
 * and shows the results beside the currently stored angles. Warnings appear when the densities
 * differ by more than 4% or an angle leaves its expected range. Next stores the measured angles
 * with the calibration flag only when the checkbox is ticked. It returns RESULT_OK in either case,
 * and each earlier page passes that back up so the wizard closes.
 */
package com.prineren.splitcamera.main;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

public class AngleCalibratePageSummary extends AppCompatActivity
{

    private EditText m_heightEdit;
    private EditText m_widthEdit;
    private EditText m_lengthEdit;

    Button m_back;
    Button m_next;

    private float m_wideAngle;
    private float m_narrowAngle;
    private float m_error;

    private float m_width = -1;
    private float m_length = -1;
    private float m_height = -1;

    private int m_imageX;
    private int m_imageY;

    /**
     * Must run after the extras are read and before the views are filled, since the texts,
     * checkbox label and warnings all use its results. Each full angle is 2·atan(size /
     * (2·height)), and 57.29578 converts radians to degrees. Width gives the narrow angle and
     * length the wide one. Example: width 1, length 1.2 and height 1 give 2·atan(0.5) = 53.13° and
     * 2·atan(0.6) = 61.93°.
     */
    private void CalculateThings()
    {
        // Full view angles in degrees from the measured size at the given height
        m_narrowAngle = (float) (Math.atan (m_width / (m_height * 2.0)) * 2.0 * 57.29578);
        m_wideAngle = (float) (Math.atan (m_length / (m_height * 2.0)) * 2.0 * 57.29578);

        // Relative mismatch of the pixel density along both image axes
        int pixelsNarrow = Math.min (m_imageX, m_imageY);
        // The smaller pixel side is paired with the narrow angle and the larger with the wide one,
        // whichever of ImageX and ImageY is bigger.
        int pixelsWide = Math.max (m_imageX, m_imageY);
        float pixPerDegNarrow = pixelsNarrow / m_narrowAngle;
        float pixPerDegWide = pixelsWide / m_wideAngle;
        // Divided by the narrow density, so the result is a fraction of it. With a 640×480 image
        // and the angles above, 480/53.13 = 9.03 and 640/61.93 = 10.33 pixels per degree, giving
        // |9.03 − 10.33| / 9.03 ≈ 0.1439.
        m_error = Math.abs ((pixPerDegNarrow - pixPerDegWide) / pixPerDegNarrow);
    }

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_angle_calibrate_summary);

        Bundle extras = getIntent ().getExtras ();
        m_width = extras.getFloat ("Width");
        m_length = extras.getFloat ("Length");
        // A height of 0 makes the ratio infinite for a positive size; atan then returns π/2, and
        // that angle comes out as 180°.
        m_height = extras.getFloat ("Height");

        m_imageX = extras.getInt ("ImageX");
        m_imageY = extras.getInt ("ImageY");

        CalculateThings ();

        setTitle ("Summary");

        m_back = (Button) findViewById (R.id.button4);
        m_back.setOnClickListener (new View.OnClickListener ()
        {
            @Override
            public void onClick (View v)
            {
                setResult (RESULT_CANCELED);
                finish ();
            }
        });

        m_next = (Button) findViewById (R.id.button5);
        m_next.setOnClickListener (new View.OnClickListener ()
        {
            @Override
            public void onClick (View v)
            {
                // The box is looked up again at click time, and its ticked state alone decides
                // whether anything is stored.
                CheckBox cb = (CheckBox) findViewById (R.id.checkBox);
                if (cb.isChecked ())
                {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences (getApplicationContext ());
                    SharedPreferences.Editor editor = sp.edit ();

                    editor.putFloat (getApplicationContext ().getString (R.string.AngleOfView_wide_key),
                            m_wideAngle);
                    editor.putFloat (getApplicationContext ().getString (R.string.AngleOfView_narrow_key),
                            m_narrowAngle);
                    editor.putBoolean (getString (R.string.has_calibration), true);

                    editor.commit ();
                }
                // Sent whether or not the angles were saved, so every earlier page closes as well.
                setResult (RESULT_OK);
                finish ();
            }
        });

        EditText editHeight = (EditText) findViewById (R.id.editText2);
        editHeight.setText (Float.toString (m_height));
        EditText editWidth = (EditText) findViewById (R.id.editText3);
        editWidth.setText (Float.toString (m_width));
        EditText editLength = (EditText) findViewById (R.id.editText4);
        editLength.setText (Float.toString (m_length));

        // Same fallback as on the manual entry page: stored wide and narrow angles if present,
        // otherwise the system angles sorted by size.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences (getApplicationContext ());
        assert sp != null;
        float system_horz = sp.getFloat (getString (R.string.AngleOfView_horz_system_key), 30.0f);
        float system_vert = sp.getFloat (getString (R.string.AngleOfView_vert_system_key), 45.0f);
        float system_wide = (system_horz > system_vert) ? system_horz : system_vert;
        float system_narrow = (system_horz > system_vert) ? system_vert : system_horz;
        float view_narrow = sp.getFloat (getString (R.string.AngleOfView_narrow_key), system_narrow);
        float view_wide = sp.getFloat (getString (R.string.AngleOfView_wide_key), system_wide);

        EditText editNarrowAngle = (EditText) findViewById (R.id.editText5);
        // Formatted in the default locale; nothing in this class reads these fields back.
        editNarrowAngle.setText (String.format ("%.2f", m_narrowAngle));
        EditText editNarrowViewAngle = (EditText) findViewById (R.id.editText6);
        editNarrowViewAngle.setText (String.format ("%.2f", view_narrow));
        EditText editWideAngle = (EditText) findViewById (R.id.editText7);
        editWideAngle.setText (String.format ("%.2f", m_wideAngle));
        EditText editWideViewAngle = (EditText) findViewById (R.id.editText8);
        editWideViewAngle.setText (String.format ("%.2f", view_wide));
        EditText editError = (EditText) findViewById (R.id.editText9);
        // The fraction is shown as a percentage, so 0.1439 becomes "14.39%".
        editError.setText (String.format ("%.2f", m_error * 100.0f) + "%");

        CheckBox cb = (CheckBox) findViewById (R.id.checkBox);
        cb.setText (String.format (getString (R.string.AcceptAngles), m_narrowAngle, m_wideAngle));

        TextView errorWarning = (TextView) findViewById (R.id.textView21);
        // Shown when the mismatch exceeds 0.04, which is 4%; the example's 14.39% would show it.
        errorWarning.setVisibility (m_error > 0.04f ? View.VISIBLE : View.GONE);

        // Warn when the measured angles fall outside the expected range
        TextView angleWarning = (TextView) findViewById (R.id.textView22);
        // The expected ranges are 35–55° for the narrow angle and 45–65° for the wide one, bounds
        // included. The example's 53.13° and 61.93° keep the warning hidden.
        if (m_narrowAngle < 35.0f || m_narrowAngle > 55.0f || m_wideAngle > 65.0f || m_wideAngle < 45.0f)
            angleWarning.setVisibility (View.VISIBLE);
        else
            angleWarning.setVisibility (View.GONE);
    }

    @Override
    protected void onResume ()
    {
        super.onResume ();
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        int id = item.getItemId ();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings)
            return true;

        return super.onOptionsItemSelected (item);
    }
}
