package com.prineren.splitcamera.main;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

import com.prineren.splitcamera.stubs.PhoneCamera;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.TotalCaptureResultBuilder;

/** The phone that Robolectric simulates: a back camera, one gravity-type sensor and GPS. */
final class Phone {
    static final int JPEG_WIDTH = 640;
    static final int JPEG_HEIGHT = 480;
    static final float G = SensorManager.GRAVITY_EARTH;

    final Application app = RuntimeEnvironment.getApplication();
    final SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    final Sensor sensor;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    Phone() {
        this(Sensor.TYPE_GRAVITY);
    }

    Phone(int sensorType) {
        PhoneCamera.addBackCamera(app, JPEG_WIDTH, JPEG_HEIGHT);
        sensor = ShadowSensor.newInstance(sensorType);
        shadowOf(sensors).addSensor(sensor);
    }

    /** Launches MainActivity, then hands it the preview surface as the phone would. */
    MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        TextureView texture = activity.findViewById(R.id.texture);
        SurfaceTexture surface = new SurfaceTexture(0);
        texture.setSurfaceTexture(surface);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 480, 640);
        idle();
        return activity;
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** n gravity samples with the phone upright and its normalized z component at z. */
    void tilt(double z, int n) {
        lean(0, z, n);
    }

    /** n gravity samples with the x and z components given and the rest of g along y. */
    void lean(double x, double z, int n) {
        for (int i = 0; i < n; ++i) {
            float y = (float) Math.sqrt(G * G - x * x - z * z);
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sensor).setTimestamp(SystemClock.elapsedRealtimeNanos())
                    .setValues(new float[] {(float) x, y, (float) z}).build());
        }
    }

    void steady(int n) {
        tilt(1.0, n);
    }

    /** n samples whose z alternates around 1.0 so that StDev over a window of 8 is spread. */
    void shake(double spread, int n) {
        // StDev is the sample deviation: ±d over 8 samples gives d·sqrt(8/7).
        double d = spread * Math.sqrt(7.0 / 8);
        for (int i = 0; i < n; ++i) {
            tilt(1.0 + ((i % 2 == 0) ? d : -d), 1);
        }
    }

    void gps(double lat, double lon, double elev) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAltitude(elev);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    /** Sends a gesture through the preview's touch listener: a press, a move, a release. */
    void gesture(float x0, float y0, float x1, float y1, long ms) {
        TextureView texture = activity.findViewById(R.id.texture);
        long t = SystemClock.uptimeMillis();
        texture.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        if (ms > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        }
        texture.dispatchTouchEvent(MotionEvent.obtain(t, t + ms + 10, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
        texture.dispatchTouchEvent(MotionEvent.obtain(t, t + ms + 20, MotionEvent.ACTION_UP, x1, y1, 0));
        idle();
    }

    void doubleTap() {
        TextureView texture = activity.findViewById(R.id.texture);
        long t = SystemClock.uptimeMillis();
        for (long down : new long[] {t, t + 100}) {
            texture.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 300, 500, 0));
            texture.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_UP, 300, 500, 0));
        }
        idle();
    }

    void swipe(float dx, float dy) {
        gesture(300, 500, 300 + dx, 500 + dy, 0);
    }

    /** The preview's overlays, in the order MainActivity adds them. */
    private View overlay(int index) {
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(index);
    }

    private static ShadowCanvas draw(View view) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return shadowOf(canvas);
    }

    /** What the level/vibration overlay draws: none, or the warning or error icon by its alpha. */
    String vibrationIcon() {
        View levelVibration = overlay(1);
        if (!draw(levelVibration).getDescription().contains("\n")) {
            return "none";
        }
        return levelVibration.getAlpha() < 0.5f ? "warn" : "error";
    }

    /** The guide overlay's line of text that starts with the prefix, or null. */
    String debugText(String prefix) {
        ShadowCanvas canvas = draw(overlay(3));
        for (int i = 0; i < canvas.getTextHistoryCount(); ++i) {
            if (canvas.getDrawnTextEvent(i).text.startsWith(prefix)) {
                return canvas.getDrawnTextEvent(i).text;
            }
        }
        return null;
    }

    void enterDebugMode() {
        swipe(200, 0);
        swipe(200, 0);
        swipe(-200, 0);
        swipe(-200, 0);
        swipe(200, 0);
        swipe(0, 200);
    }

    /** The newest single request that is not a still: the focus trigger. */
    PhoneCamera.Capture trigger() {
        return newestSingle(false);
    }

    /** The newest still request. */
    PhoneCamera.Capture still() {
        return newestSingle(true);
    }

    /** A still is the only request that sets a JPEG orientation. */
    private static PhoneCamera.Capture newestSingle(boolean still) {
        for (int i = PhoneCamera.captures.size() - 1; i >= 0; --i) {
            PhoneCamera.Capture c = PhoneCamera.captures.get(i);
            if (!c.repeating && (c.request.get(CaptureRequest.JPEG_ORIENTATION) != null) == still) {
                return c;
            }
        }
        return null;
    }

    static TotalCaptureResult focusLocked() {
        return TotalCaptureResultBuilder.newBuilder()
                .set(CaptureResult.CONTROL_AF_STATE, CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED)
                .set(CaptureResult.CONTROL_AE_STATE, CaptureResult.CONTROL_AE_STATE_CONVERGED)
                .build();
    }
}
