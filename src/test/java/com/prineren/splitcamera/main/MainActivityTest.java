package com.prineren.splitcamera.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithPreviewOverlaysAndMenu() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertNotNull(activity.findViewById(R.id.texture));
        ViewGroup content = activity.findViewById(android.R.id.content);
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
        Phone phone = new Phone(Sensor.TYPE_ACCELEROMETER);
        phone.start();
        assertFalse(shadowOf(phone.sensors).getListeners().isEmpty());
        phone.controller.pause();
        assertTrue(shadowOf(phone.sensors).getListeners().isEmpty());
    }
}
