/*
 * Last measurement page: it adds the camera height to the width, length and pixel size passed down
 * the wizard and starts the summary page with all of them. Like the earlier pages, it keeps Next
 * disabled while the field is empty and returns RESULT_CANCELED on Back. It turns a RESULT_OK from
 * the summary into its own RESULT_OK, so the chain of pages closes in one step.
 */
package com.prineren.splitcamera.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class AngleCalibratePage4 extends AppCompatActivity
{
    private EditText m_edit;

    Button m_back;
    Button m_next;

    /**
     * The -1 defaults are replaced in onCreate; Bundle.getFloat yields 0 for a missing key.
     */
    private float m_width = -1;
    private float m_length = -1;

    private int m_imageX;
    private int m_imageY;

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_angle_calibrate_page4);

        Bundle extras = getIntent ().getExtras ();
        m_width = extras.getFloat ("Width");
        m_length = extras.getFloat ("Length");
        m_imageX = extras.getInt ("ImageX");
        m_imageY = extras.getInt ("ImageY");

        setTitle ("Camera Height");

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

                Intent intent = new Intent (getApplicationContext (), AngleCalibratePageSummary.class);
                // Width and length are passed as read, so the summary receives the values typed on
                // the two previous pages.
                intent.putExtra ("Width", m_width);
                intent.putExtra ("Length", m_length);
                // The height becomes the divisor in the summary's angle formula.
                // Text that is not a number, such as an emptied field, leaves the page open.
                try {
                    intent.putExtra ("Height", Float.valueOf (m_edit.getText ().toString()));
                } catch (NumberFormatException e) {
                    return;
                }
                intent.putExtra ("ImageX", m_imageX);
                intent.putExtra ("ImageY", m_imageY);

                // The summary answers RESULT_OK whether or not it saved its angles, so that result
                // alone closes this page.
                startActivityForResult (intent, 1);
            }
        });

        m_edit = (EditText) findViewById (R.id.editText);
        m_edit.setOnEditorActionListener (new EditText.OnEditorActionListener ()
        {
            @Override
            public boolean onEditorAction (TextView v, int actionId, KeyEvent event)
            {
                // v is the field this listener is attached to, so this is the same check that
                // onResume makes.
                m_next.setEnabled (v.getText ().length () > 0);
                return false;
            }
        });
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        // RESULT_CANCELED, or any other code, leaves this page showing so the height can be
        // retyped.
        if (resultCode == RESULT_OK)
        {
            setResult (RESULT_OK);
            finish ();
        }
    }

    @Override
    protected void onResume ()
    {
        super.onResume ();
        // Recomputed on every resume, including the return from a summary that was backed out of.
        m_next.setEnabled (m_edit.getText ().length () > 0);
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
