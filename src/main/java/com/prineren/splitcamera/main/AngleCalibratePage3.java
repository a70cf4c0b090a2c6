/*
 * Third wizard page: it carries the width and pixel size received from the previous page, asks for
 * a measured length, and starts the next page with all four values. As on the previous page, Next
 * is enabled only while the field has text. A RESULT_OK coming back finishes this page with
 * RESULT_OK, so the whole chain closes, and Back returns RESULT_CANCELED.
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

public class AngleCalibratePage3 extends AppCompatActivity
{
    private EditText m_edit;

    Button m_back;
    Button m_next;

    /**
     * The -1 is overwritten in onCreate from the "Width" extra before any handler can read it.
     */
    private float m_width = -1;

    int m_imageX;
    int m_imageY;

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_angle_calibrate_page3);

        Bundle extras = getIntent ().getExtras ();
        // The width is never changed on this page and is forwarded unchanged; Bundle.getFloat
        // yields 0 for a missing key.
        m_width = extras.getFloat ("Width");
        m_imageX = extras.getInt ("ImageX");
        m_imageY = extras.getInt ("ImageY");

        setTitle ("Image Length");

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

                Intent intent = new Intent (getApplicationContext (), AngleCalibratePage4.class);
                intent.putExtra ("Width", m_width);
                // Parsed only on tap, from whatever text the field holds then.
                // Text that is not a number, such as an emptied field, leaves the page open.
                try {
                    intent.putExtra ("Length", Float.valueOf (m_edit.getText ().toString()));
                } catch (NumberFormatException e) {
                    return;
                }
                intent.putExtra ("ImageX", m_imageX);
                intent.putExtra ("ImageY", m_imageY);

                // Every page uses request code 1, and onActivityResult never checks it.
                startActivityForResult (intent, 1);
            }
        });

        m_edit = (EditText) findViewById (R.id.editText);
        m_edit.setOnEditorActionListener (new EditText.OnEditorActionListener ()
        {
            @Override
            public boolean onEditorAction (TextView v, int actionId, KeyEvent event)
            {
                // Only keys that produce an editor action refresh the button here; returning false
                // keeps their default behaviour.
                m_next.setEnabled (v.getText ().length () > 0);
                return false;
            }
        });
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        // Only success propagates; a cancel returns here with the length text still in place.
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
        // Needed because the text can change without an editor action, for example while the next
        // page was showing.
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
