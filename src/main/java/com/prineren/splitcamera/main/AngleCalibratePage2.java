/*
 * Second page of a calibration wizard: it takes the image pixel size from its launching intent,
 * asks for a measured width, and passes the width and pixel size on to the next page. Next is
 * enabled only while the field has text, checked on resume and on each editor action. Each page is
 * started for a result, so a RESULT_OK from the end of the chain finishes this page with RESULT_OK
 * too. Back reports RESULT_CANCELED to the page that started this one.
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

public class AngleCalibratePage2 extends AppCompatActivity
{

    private EditText m_edit;

    Button m_back;
    Button m_next;

    int m_imageX;
    int m_imageY;

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_angle_calibrate_page2);

        setTitle ("Image Width");

        Bundle extras = getIntent ().getExtras ();
        m_imageX = extras.getInt ("ImageX");
        m_imageY = extras.getInt ("ImageY");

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

                // The handler reads m_edit at click time, which is why m_edit can be assigned
                // further down in onCreate.
                Intent intent = new Intent (getApplicationContext(), AngleCalibratePage3.class);
                // The text is parsed only when Next is tapped.
                // Text that is not a number, such as an emptied field, leaves the page open.
                try {
                    intent.putExtra ("Width", Float.valueOf (m_edit.getText ().toString ()));
                } catch (NumberFormatException e) {
                    return;
                }
                intent.putExtra ("ImageX", m_imageX);
                intent.putExtra ("ImageY", m_imageY);

                // onActivityResult ignores the request code, so any RESULT_OK from the started
                // page ends this one.
                startActivityForResult (intent, 1);
            }
        });

        m_edit = (EditText) findViewById (R.id.editText);
        m_edit.setOnEditorActionListener (new EditText.OnEditorActionListener ()
        {
            @Override
            public boolean onEditorAction (TextView v, int actionId, KeyEvent event)
            {
                // Returning false keeps the key's default handling, so this listener only
                // refreshes the button.
                m_next.setEnabled (v.getText ().length () > 0);
                return false;
            }
        });
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        // A cancel from the next page keeps this page open with its text, so the width can be
        // corrected.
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
        // Covers the first display and the return from the next page, where no editor action may
        // have fired.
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
