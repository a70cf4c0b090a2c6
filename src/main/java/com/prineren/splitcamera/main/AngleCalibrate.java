/*
 * First page of the angle calibration wizard. It reads the image size from the ImageX and ImageY
 * extras and, on Next, passes it on to AngleCalibratePage2 for the measured path, or on the third
 * button opens AngleCalibratePageEnter, which receives no size. Both pages are started for a
 * result. Any RESULT_OK that comes back finishes this page with RESULT_OK as well, which carries
 * completion back to whoever started the wizard, while a cancelled child leaves this page open.
 */
package com.prineren.splitcamera.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

/**
 * First calibration step: explains the measurement and hands the image size on to the width
 * page, or opens the page where both angles are typed directly.
 */
public class AngleCalibrate extends AppCompatActivity
{

    Button m_back;
    Button m_next;
    Button m_enter;

    /**
     * Image size taken from the starting intent in onCreate; it is only forwarded to the width
     * page and is not used here otherwise.
     */
    int m_imageX;
    int m_imageY;

    @Override
    protected void onCreate (Bundle savedInstanceState)
    {
        super.onCreate (savedInstanceState);
        setContentView (R.layout.activity_angle_calibrate);

        setTitle ("Calibrate Angles");

        Bundle extras = getIntent ().getExtras ();
        m_imageX = extras.getInt ("ImageX");
        m_imageY = extras.getInt ("ImageY");

        m_back = (Button) findViewById (R.id.button4);
        m_back.setOnClickListener (new View.OnClickListener ()
        {
            @Override
            public void onClick (View v)
            {
                // RESULT_CANCELED lets the starter tell a back press apart from a completed
                // wizard, which returns RESULT_OK.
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
                Intent intent = new Intent (getApplicationContext (), AngleCalibratePage2.class);
                intent.putExtra ("ImageX", m_imageX);
                intent.putExtra ("ImageY", m_imageY);

                // Request code 1 differs from the entry page's 2, but onActivityResult never
                // checks the code, so an OK from either path closes this page the same way.
                startActivityForResult (intent, 1);
            }
        });

        m_enter = (Button) findViewById (R.id.button3);
        m_enter.setOnClickListener (new View.OnClickListener ()
        {
            @Override
            public void onClick (View v)
            {
                startActivityForResult (new Intent (getApplicationContext (), AngleCalibratePageEnter.class), 2);
            }
        });
    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        // The summary or the entry page accepted, so the wizard is done.
        if (resultCode == RESULT_OK)
        {
            setResult (RESULT_OK);
            finish ();
        }
    }
}
