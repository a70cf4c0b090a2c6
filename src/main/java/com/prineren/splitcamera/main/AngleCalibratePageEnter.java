/*
 * Lets the user type the two view angles directly instead of measuring them. Both fields are
 * prefilled from the stored wide and narrow angles. These fall back to the system horizontal and
 * vertical angles, sorted into wide and narrow. On Next both fields are parsed and stored together
 * with the calibration flag, and the page returns RESULT_OK. Back returns RESULT_CANCELED without
 * touching the stored values.
 */
package com.prineren.splitcamera.main;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.util.Locale;

public class AngleCalibratePageEnter extends AppCompatActivity
{

    EditText m_wideEdit;
    EditText m_narrowEdit;

    private float m_wideAngle;
    private float m_narrowAngle;

    Button m_back;
    Button m_next;

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_angle_calibrate_enter);

        setTitle ("Enter Angles");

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

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences (getApplicationContext ());
        assert sp != null;
        // The defaults 30 and 45 apply only when no system angle has been stored under these keys.
        float system_horz = sp.getFloat (getString (R.string.AngleOfView_horz_system_key), 30.0f);
        float system_vert = sp.getFloat (getString (R.string.AngleOfView_vert_system_key), 45.0f);
        // The larger system angle becomes the wide default and the smaller one the narrow default:
        // with the defaults, horz 30 and vert 45 give wide 45 and narrow 30. On a tie both get the
        // same value.
        float system_wide = (system_horz > system_vert) ? system_horz : system_vert;
        float system_narrow = (system_horz > system_vert) ? system_vert : system_horz;
        // A stored narrow or wide angle takes precedence over the system-derived default.
        float view_narrow = sp.getFloat (getString (R.string.AngleOfView_narrow_key), system_narrow);
        float view_wide = sp.getFloat (getString (R.string.AngleOfView_wide_key), system_wide);

        m_narrowEdit = (EditText) findViewById (R.id.editText2);
        m_wideEdit = (EditText) findViewById (R.id.editText3);

        // Prefilled, so both fields are non-empty when the page first resumes. The decimal point is
        // used in every locale, so that Next can parse the prefilled text.
        m_narrowEdit.setText (String.format (Locale.US, "%.2f", view_narrow));
        m_wideEdit.setText (String.format (Locale.US, "%.2f", view_wide));

        m_next = (Button) findViewById (R.id.button5);
        m_next.setOnClickListener (new View.OnClickListener ()
        {
            @Override
            public void onClick (View v)
            {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences (getApplicationContext ());
                SharedPreferences.Editor editor = sp.edit ();

                // An emptied or non-numeric field stores nothing and leaves the page open.
                try {
                    // Both texts are parsed before commit. If the narrow text fails after the wide
                    // value was put, the editor is dropped uncommitted and neither angle is
                    // stored.
                    editor.putFloat (getApplicationContext ().getString (R.string.AngleOfView_wide_key),
                            Float.parseFloat (m_wideEdit.getText ().toString ()));
                    editor.putFloat (getApplicationContext ().getString (R.string.AngleOfView_narrow_key),
                            Float.parseFloat (m_narrowEdit.getText ().toString ()));
                } catch (NumberFormatException e) {
                    return;
                }
                editor.putBoolean (getString (R.string.has_calibration), true);

                // commit writes synchronously, so the values are in place before the caller
                // receives RESULT_OK.
                editor.commit ();

                setResult (RESULT_OK);
                finish ();
            }
        });

    }

    @Override
    protected void onResume ()
    {
        super.onResume ();
        // This class attaches no text or editor listener to these fields, so the button state is
        // set only here. The click handler's parse still returns early for a field emptied
        // afterwards.
        m_next.setEnabled ((m_narrowEdit.getText ().length () > 0) && (m_wideEdit.getText ().length () > 0));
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
