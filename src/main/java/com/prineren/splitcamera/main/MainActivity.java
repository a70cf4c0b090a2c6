/*
 * Runs a camera screen that releases the shutter only when the phone is level and steady, then
 * stores the photo with tilt and location data. Gravity samples are normalised and pooled in
 * windows of eight. Each window becomes a vibration state and a level state, which drive the
 * warning overlay and a four-window history. A long press or the button sets the acquire state to
 * Waiting, and the gravity listener moves it to Acquiring and starts a focus-lock capture once
 * that history holds no error state. The preview callback capCB steps through focus and exposure
 * states until CaptureStillPicture fires; the image listener then either rejects the frame and
 * leaves the request Waiting, or saves the JPEG with XML metadata in its EXIF user comment.
 */
package com.prineren.splitcamera.main;

import android.Manifest;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaActionSound;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.Size;
import android.util.SparseIntArray;
import android.util.Xml;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Semaphore;

import org.xmlpull.v1.XmlSerializer;

/**
 * Holds the camera session, the sensor accumulators and three overlay views as fields shared
 * between the UI thread, the sensor callbacks and the background camera handler. acquireState is
 * read and written under acquireCS; the other flags are plain fields.
 */
public class MainActivity extends AppCompatActivity {

    // Use the accelerometer to detect when the camera is level and not moving

    private static final String TAG = "Split Camera App";
    /**
     * Maps the display rotation to the JPEG orientation in degrees that CaptureStillPicture puts
     * in the still request; a phone held upright (ROTATION_0) gives 90.
     */
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();

    private TextureView         mTextureView;
    /**
     * mJPEGSize is the largest JPEG output chosen in openCamera. It is also passed to the
     * calibration and settings screens, so those paths expect openCamera to have run.
     */
    private Size                mJPEGSize;
    private Size                mPreviewSize;
    /**
     * ConnectToAccel sets only one of these: the gravity sensor if present, else the
     * accelerometer. DisconnectAccel clears both on pause, so the null check in onResume connects
     * again after every resume.
     */
    private Sensor              mAccel, mGravity;
    /**
     * Set by BackgroundThreadStart and cleared after the thread joins in onPause; the image
     * listener and the preview capture callbacks run on it.
     */
    private Handler             mBackgroundHandler;
    private HandlerThread       mBackgroundThread;

    private LevelVibrationOverlay mLevelVibrationOverlay;
    private StatusOverlay   mStatusOverlay;
    private GuideOverlay    mGuideOverlay;

    GestureDetector mGestureDetect;

    /**
     * Latest raw gravity reading per axis in m/s². The debug text uses it, and SaveTheImage falls
     * back to it when no samples were summed during a capture.
     */
    private float gx;
    private float gy;
    private float gz;
    /**
     * Latest accelerometer reading per axis, filled by mAccelSensorListener.
     */
    private float mx;
    private float my;
    private float mz;

    /**
     * Running sums over one capture: the accelerometer (smx..), the normalised gravity (sgx..) and
     * its squares (sgx2..), with their sample counts below. ResetCaptureDataCollection zeroes
     * them, and the listeners add to them only while mCapture is set and the state is Acquiring.
     */
    private double smx, smy, smz;
    private double sgx, sgy, sgz, sgx2, sgy2, sgz2;
    private long   nSumGravity, nSumAccel;

    /**
     * Wall-clock millis when the gravity listener first saw the current acquisition. 0 means no
     * acquisition is being timed, and the listener sets it back to 0 on every sample outside one.
     */
    private long        mAcquiringSince = 0;

    /**
     * Per-window accumulators of normalised gravity. The x and y sums serve the level test; the z
     * sum and sum of squares serve the vibration test. These and the sample count below are
     * cleared after every eighth sample.
     */
    private double levelDetectSumX = 0;
    private double levelDetectSumY = 0;
    private int  vibrateDetectN = 0;
    private double vibrateDetectSumZ = 0;
    private double vibrateDetectSumZ2 = 0;

    /**
     * Defaults equal to the "med" set in AssignThresholds, which replaces them on each resume. The
     * vibration pair is compared with the standard deviation of the normalised z component (m/s²)
     * over a window; the level pair with the smaller of the mean x and y components, taken as
     * absolute values.
     */
    private double VibrationThresholdWarn = 0.005;
    private double VibrationThresholdError = 0.02;
    private double LevelThresholdWarn = 0.1;
    private double LevelThresholdError = 0.3;

    private enum VibrationState {Steady, WarnVibrate, ErrorVibrate, Failed}
    /**
     * Verdict of the last full window; SetVibrationState redraws the warning overlay only when it
     * changes.
     */
    private VibrationState vibrationState = VibrationState.Steady;
    /**
     * Set when any gravity sample during a capture sees ErrorVibrate; the image listener then
     * rejects the frame.
     */
    private boolean bVibratingDuringCapture = false;
    private enum LevelState {Level, WarnLevel, ErrorLevel, Failed}
    private LevelState levelState = LevelState.Level;
    private boolean bTiltedDuringCapture = false;
    /**
     * Idle means no picture is requested, Waiting means one is queued until the phone settles, and
     * Acquiring means the camera capture sequence is running. It is accessed through
     * GetAcquireState and SetAcquireState.
     */
    private enum AcquireState {Idle, Waiting, Acquiring}
    private AcquireState acquireState = AcquireState.Idle;
    /**
     * Picked on the camera handler thread in the image listener and applied later on the UI
     * thread: Waiting to retry a rejected frame, Idle after a save.
     */
    private AcquireState mStateWhenDone;

    /**
     * Orders sizes by pixel count. openCamera uses it to pick the largest JPEG size, and
     * SelectBestPreviewSize uses it to pick the smallest or largest preview candidate.
     */
    static class AreaCompare implements Comparator<Size> {
        @Override
        public int compare(Size lhs, Size rhs) {
            // Cast to long to avoid overflow
            return Long.signum((long) lhs.getWidth() * lhs.getHeight() -
                    (long) rhs.getWidth() * rhs.getHeight());
        }
    }

    /**
     * Turned on by the swipe sequence in secret and off by a right swipe; while it is set the
     * gravity listener refreshes the numbers that GuideOverlay draws.
     */
    boolean bDebugMode = false;

    private enum SecretSwipe {Right, Left, Down, Up, None}

    /**
     * Standard deviation of the last window, and the largest seen since the last reset. The maxima
     * are cleared by a double tap in debug mode or by any debug toggle.
     */
    private double mVibeStdev = 0, mVibeMax = 0;
    private double mMinLevel = 0, mLevelMax = 0;
    /**
     * Tilt of the phone's z axis from vertical in degrees, and the ground distance computed from
     * it and the camera height. UpdateDebugText updates both, only in debug mode.
     */
    private double mAngle = 0;
    private boolean mbLandscape = false;
    /**
     * Camera height, read from preferences as a string with 57 when unset; a value that fails to
     * parse keeps the previous number.
     */
    private double mCameraHeight = 0;
    private double mDist = 0;
    /**
     * Read from preferences by CheckNeedPerformCalibration; false makes it offer the calibration
     * screen.
     */
    private boolean bHasCalibration = false;

    public final static String EXTRA_MESSAGE = "com.mycompany.myfirstapp.MESSAGE";

    /**
     * Opens the camera once the texture has a surface; onResume installs this listener only when
     * the texture was not yet available.
     */
    private TextureView.SurfaceTextureListener mSurfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            Log.d(TAG, "onSurfaceTextureAvailable, width=" + width + ",height=" + height);
            openCamera(width, height);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            Log.d(TAG, "onSurfaceTextureSizeChanged");
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            Log.d(TAG, "onSurfaceTextureDestroyed");
            // Returning true lets the TextureView release the SurfaceTexture itself.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };
    /**
     * Set in the device state callback and closed in closeCamera. startPreview and onConfigured
     * check it, so they skip their work once the camera is gone.
     */
    private CameraDevice                       mCameraDevice = null;
    /**
     * Built repeating preview request, reused to restart the preview after each still capture. The
     * builder is kept because the focus and exposure triggers are set on it during the capture
     * sequence.
     */
    private CaptureRequest                     mPreviewRequest;
    private CaptureRequest.Builder             mPreviewBuilder;
    private CameraCaptureSession               mPreviewSession;
    /**
     * Receives the full-size JPEG; it holds at most two images and delivers them to
     * mOnImageAvailableListener on the background handler.
     */
    private ImageReader                        mImageReader;
    /**
     * True from the start of a still capture until its image arrives or the five-second timeout.
     * While it is true and the state is Acquiring, the sensor listeners add to the capture sums.
     */
    private boolean                            mCapture;

    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    // Give the user a little feedback that it's busy doing something
    public class StatusOverlay extends View {
        /**
         * pendingBmp is shown while a picture is Waiting and shutterBmp while it is Acquiring;
         * nothing is drawn when Idle.
         */
        private OverlayBitmap       pendingBmp;
        private OverlayBitmap       shutterBmp;

        StatusOverlay(Context c) {
            super(c);
            pendingBmp  = new OverlayBitmap(R.drawable.shutterglass, 0.7f, 0, 255, 0);
            shutterBmp = new OverlayBitmap(R.drawable.shutter, 0.7f, 0, 255, 0);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            Bitmap b;
            // Draws a square centred at mid-width and a quarter of the height, with half-side d
            // equal to a quarter of the smaller side. A 1080x1920 canvas gives dx=270, dy=480,
            // d=270 and destRect (270,210)-(810,750).
            int dx = canvas.getWidth() / 4;
            int dy = canvas.getHeight() / 4;
            int d = Math.min(dx, dy);
            int x0 = canvas.getWidth() / 2;
            int y0 = canvas.getHeight() / 4;
            Rect destRect = new Rect(x0-d, y0-d, x0+d, y0+d);

            OverlayBitmap thisBmp = null;

            // Read through the lock because the gravity listener changes the state, and so does
            // the image listener through a posted runnable.
            AcquireState st = GetAcquireState();

            if (st == AcquireState.Waiting ) {
                thisBmp = pendingBmp;
            } else if (st == AcquireState.Acquiring ) {
                thisBmp = shutterBmp;
            }

            if (thisBmp != null) {
                b = thisBmp.GetBitmap();
                Rect r = new Rect(0, 0, thisBmp.GetBitmap().getWidth(), thisBmp.GetBitmap().getHeight());
                canvas.drawBitmap(b, r, destRect, null);
                // Sets the alpha of the whole view, not of the bitmap, so the icon shows at 70
                // percent opacity. When Idle nothing is drawn and the last alpha stays.
                setAlpha(thisBmp.GetAlpha());
            }
        }
    }

    // Crosshair guide and debug mode info
    public class GuideOverlay extends View {
        /**
         * One paint is shared by the crosshair and the debug text; onDraw changes its size and
         * alignment on every frame.
         */
        Paint paint;

        GuideOverlay(Context c) {
            super(c);
            paint = new Paint();
            paint.setColor(Color.GREEN);

            Typeface cour = Typeface.create("Courier", Typeface.NORMAL);
            paint.setTypeface(cour);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // Crosshair arms reach d from the centre in each direction, with d a fifth of the
            // smaller side. On a 1080x1920 canvas d=216, so the horizontal line runs from x=324 to
            // x=756 at y=960.
            int dx = canvas.getWidth() / 5;
            int dy = canvas.getHeight() / 5;
            int d = Math.min(dx, dy);
            int x0 = canvas.getWidth() / 2;
            int y0 = canvas.getHeight() / 2;
            canvas.drawLine(x0-d, y0, x0+d, y0, paint);
            canvas.drawLine(x0, y0-d, x0, y0+d, paint);
            if (bDebugMode) {
                // Text lines are spaced in units of fh=d/12 and drawn at size d/4; with d=216 that
                // is fh=18 and 54-pixel text. Left-aligned values (axes and level) start just
                // right of centre; right-aligned ones (angle, distance, vibration) end just left
                // of it.
                float fh = d / 12.0f;
                float xp = x0 + fh;
                paint.setTextSize(d/4);
                paint.setTextAlign(Paint.Align.LEFT);
                canvas.drawText(String.format("Z: %.3f", gz), xp, y0-fh, paint);
                canvas.drawText(String.format("Y: %.3f", gy), xp, y0 - 5*fh, paint);
                canvas.drawText(String.format("X: %.3f", gx), xp, y0 - 5*2*fh, paint);
                canvas.drawText(String.format("L: %.3f", mMinLevel), xp, y0+4*fh, paint);
                canvas.drawText(String.format("LM: %.3f", mLevelMax), xp, y0+4*2*fh, paint);

                paint.setTextAlign(Paint.Align.RIGHT);
                xp = x0 - fh;
                canvas.drawText(String.format("A: %.2f", mAngle), xp, y0 - 5*fh, paint);
                canvas.drawText(String.format("D: %.2f", mDist), xp, y0 - 5*2*fh, paint);
                canvas.drawText(String.format("V: %.3f", mVibeStdev), xp, y0+4*fh, paint);
                canvas.drawText(String.format("VM: %.3f", mVibeMax), xp, y0+4*2*fh, paint);

                AcquireState st = GetAcquireState();
                canvas.drawText(String.format("M: %s%s%s",
                        ((st == AcquireState.Acquiring) ? "A" : ((st == AcquireState.Waiting) ? "W" : "I")),
                        ((mbLandscape==true) ? "L" : "P"),
                        ((mCapture==true) ? "C" : "x")), xp, y0 - 3*5*fh, paint);

            }
        }
    }

    /**
     * Shows one warning icon, chosen from the current vibration and level states, in a square
     * centred at three quarters of the screen height.
     */
    public class LevelVibrationOverlay extends View {
        private OverlayBitmap vibrateErrorBmp;
        private OverlayBitmap levelErrorBmp;
        private OverlayBitmap levelVibrateErrorBmp;
        private OverlayBitmap vibrateWarnBmp;
        private OverlayBitmap levelWarnBmp;
        private OverlayBitmap levelVibrateWarnBmp;

        LevelVibrationOverlay(Context c) {
            super(c);
            // Error icons are drawn at 0.7 view alpha and warning icons at 0.4.
            vibrateErrorBmp = new OverlayBitmap(R.drawable.vibrateerror, 0.7f, 0, 255, 0);
            levelErrorBmp = new OverlayBitmap(R.drawable.levelerror1, 0.7f, 0, 255, 0);
            levelVibrateErrorBmp = new OverlayBitmap(R.drawable.levelvibrateerror, 0.7f, 0, 255, 0);
            vibrateWarnBmp = new OverlayBitmap(R.drawable.vibratewarn, 0.4f, 0, 255, 0);
            levelWarnBmp = new OverlayBitmap(R.drawable.levelwarn1, 0.4f, 0, 255, 0);
            levelVibrateWarnBmp = new OverlayBitmap(R.drawable.levelvibratewarn, 0.4f, 0, 255, 0);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int dx = canvas.getWidth() / 5;
            int dy = canvas.getHeight() / 5;
            int x0 = canvas.getWidth() / 2;
            int y0 = canvas.getHeight() * 3 / 4;
            int d = Math.min(dx, dy);
            Rect destRect = new Rect(x0-d, y0-d, x0+d, y0+d);

            // Errors outrank warnings, and a vibration error is checked first. A vibration warning
            // with a level error shows levelErrorBmp, both errors show the combined icon, and
            // Steady with Level draws nothing.
            OverlayBitmap thisBmp = null;
            if(vibrationState == VibrationState.ErrorVibrate ) {
                if(levelState == LevelState.ErrorLevel) {
                    thisBmp = levelVibrateErrorBmp;
                } else {
                    thisBmp = vibrateErrorBmp;
                }
            } else if(levelState == LevelState.ErrorLevel ) {
                thisBmp = levelErrorBmp;
            } else if(vibrationState == VibrationState.WarnVibrate ) {
                if(levelState == LevelState.WarnLevel) {
                    thisBmp = levelVibrateWarnBmp;
                } else {
                    thisBmp = vibrateWarnBmp;
                }
            } else if(levelState == LevelState.WarnLevel ) {
                thisBmp = levelWarnBmp;
            }

            if ( thisBmp != null ) {
                Bitmap b = thisBmp.GetBitmap();
                Rect r = new Rect(0, 0, b.getWidth(), b.getHeight());
                canvas.drawBitmap(b, r, destRect, null);
                setAlpha(thisBmp.GetAlpha());
            }
        }
    }

    /**
     * Loads a drawable once and turns it into a bitmap with a chroma-key transparent background,
     * plus the view alpha to draw it with.
     */
    private class OverlayBitmap {
        private int         bmpId;
        private Bitmap      bmp;
        private float       alpha = 1.0f;

        OverlayBitmap(int id, float alpha_, int red, int green, int blue) {
            Bitmap bmp1;
            bmpId = id;
            alpha = alpha_;

            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inDither = false;
            opts.inPreferQualityOverSpeed = true;
            opts.inSampleSize = 1;

            // Decodes at full size (sample size 1) without dithering.
            bmp1 = BitmapFactory.decodeResource(getResources(), bmpId, opts);

            int w1 = bmp1.getWidth();
            int h1 = bmp1.getHeight();

            // setPixels needs a mutable bitmap, and createBitmap with a config returns one; the
            // decoded resource itself is never edited.
            bmp = Bitmap.createBitmap(w1, h1, Bitmap.Config.ARGB_8888);
            int w = bmp.getWidth();
            int h = bmp.getHeight();
            int pixels[] = new int[h * w];
            bmp1.getPixels(pixels, 0, w, 0, 0, w, h);
            // This first copy is overwritten after the loop, which edits the pixel array read from
            // the decoded image.
            bmp.setPixels(pixels, 0, w1, 0, 0, w1, h1);

            // Green-dominant pixels become transparent
            for(int idx = 0; idx < w*h; ++idx) {
                int p = pixels[idx];

                // The alpha byte is not consulted, so a pixel that is already transparent but has
                // green-dominant colour bits is cleared as well.
                int pixelRed = (p >> 16) & 0xFF;
                int pixelGreen = (p >> 8) & 0xFF;
                int pixelBlue = p & 0xFF;

                // A pixel whose green byte is larger than both others becomes fully transparent.
                // Example: 0xFF20C020 has 0xC0 in the middle and is cleared.
                if(pixelGreen > pixelBlue && pixelGreen > pixelRed) {
                    pixels[idx] = Color.TRANSPARENT;
                }
            }

            bmp.setPixels(pixels, 0, w, 0, 0, w, h);
        }

        public Bitmap GetBitmap() {
            return bmp;
        }
        public float GetAlpha() { return alpha; }
    }

    GestureDetector.OnDoubleTapListener mDoubleTap = new GestureDetector.OnDoubleTapListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return false;
        }
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            // A double tap clears the maxima only in debug mode.
            if(bDebugMode) {
                mVibeMax = mLevelMax = 0;
            }
            return false;
        }
        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }
    };

    GestureDetector.OnGestureListener mGestureDetectListener = new GestureDetector.OnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // onTouch passes this value back for ACTION_DOWN. A view listener that returns false
            // there does not get the rest of the gesture, so fling and long press would go unseen.
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // A fling counts as horizontal when its x travel exceeds its y travel. Only the sign
            // of the larger travel sets the direction; the velocities are ignored.
            float difX = e2.getX() - e1.getX();
            float difY = e2.getY() - e1.getY();
            boolean bHorz = Math.abs(difX) > Math.abs(difY);
            SecretSwipe swipe = SecretSwipe.None;
            boolean bLeft = false;
            boolean bUp = false;

            if( bHorz ) {
                bLeft = difX < 0;
                // A left swipe cancels a queued picture but not one already Acquiring. A right
                // swipe always leaves debug mode, even part-way through the secret sequence, whose
                // last step turns it back on.
                if(bLeft) {
                    swipe = SecretSwipe.Left;
                    if(GetAcquireState() == AcquireState.Waiting) {
                        SetAcquireState(AcquireState.Idle, "A");
                    }
                } else {
                    swipe = SecretSwipe.Right;
                    SetDebugState(false);
                }
            } else {
                bUp = difY < 0;
                if(bUp) {
                    swipe = SecretSwipe.Up;
                } else {
                    swipe = SecretSwipe.Down;
                }
            }

            // Each matching swipe advances secretIndex, and reaching the None sentinel turns debug
            // mode on: Right, Right, Left, Left, Right, Down reaches index 6. A mismatch restarts
            // at 0 without testing the current swipe against the first step, so after Right,
            // Right, Right the count is 0 and a fresh Right is needed.
            if(swipe == secret[secretIndex]) {
                if(secret[++secretIndex] == SecretSwipe.None)
                {
                    SetDebugState(true);
                    secretIndex = 0;
                }
            } else {
                secretIndex = 0;
            }

            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // Gives a click sound and queues a picture the same way as the snapshot button.
            mTextureView.playSoundEffect(SoundEffectConstants.CLICK);
            QueueThePicture();
            Log.d(TAG, "Long press");
        }
    };

    private boolean mbHasLocation;
    private Location mLastLocation;

    private LocationListener  mLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Keeps the newest fix. mbHasLocation stays true until ConnectToLocation or
                // DisconnectLocation clears it, and MakeXML writes the fix only while it is set.
                mLastLocation = location;
                mbHasLocation = true;
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
    };

    private SensorEventListener  mAccelSensorListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            assert event.sensor.getType() == Sensor.TYPE_ACCELEROMETER;

            mx = event.values[0];
            my = event.values[1];
            mz = event.values[2];

            // Accumulates only during a capture, over the same span as the gravity sums.
            if (mCapture == true && GetAcquireState() == AcquireState.Acquiring) {
                smx += mx;
                smy += my;
                smz += mz;
                ++nSumAccel;
            }
        }
    };

    private SensorEventListener  mGravitySensorListener = new SensorEventListener() {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        @Override
        public void onSensorChanged(SensorEvent event) {
            double ggx, ggy, ggz;

            gx = event.values[0];
            gy = event.values[1];
            gz = event.values[2];

            // Scales the sample to length mGravityK so tilt does not depend on the reported
            // magnitude: (0, 0, 9.5) gives gr=9.5 and gf≈1.032, so ggz becomes 9.80665 and the
            // other axes stay 0.
            double gr = Math.sqrt((gx * gx) + (gy * gy) + (gz * gz));
            double gf = mGravityK / gr;
            ggx = gx * gf;
            ggy = gy * gf;
            ggz = gz * gf;

            // Window sums take the normalised values on every sample, whether or not a picture is
            // pending.
            vibrateDetectSumZ += ggz;
            vibrateDetectSumZ2 += ggz*ggz;
            ++vibrateDetectN;
            levelDetectSumX += ggx;
            levelDetectSumY += ggy;

            // This is where a queued picture starts: on the first sample in Waiting when none of
            // the last four windows held an error state. The capture sums are cleared and the
            // focus-lock request is sent.
            if (GetAcquireState() == AcquireState.Waiting && GetCanAcquire() == true) {
                SetAcquireState(AcquireState.Acquiring, "B");
                ResetCaptureDataCollection();
                TakeThePicture();
            }

            // Once enough gravity samples are collected do the math to derive vibration and angle.
            if(vibrateDetectN >= 8) {
                double gxc = levelDetectSumX / vibrateDetectN;
                double gyc = levelDetectSumY / vibrateDetectN;

                // Sample standard deviation of the normalised z component over the eight samples;
                // under the med thresholds 0.01 is WarnVibrate and 0.03 is ErrorVibrate.
                mVibeStdev = StDev( vibrateDetectN, vibrateDetectSumZ, vibrateDetectSumZ2);
                mVibeMax = Math.max(mVibeMax, mVibeStdev);

                VibrationState vst;
                if(mVibeStdev  > VibrationThresholdWarn) {
                    if (mVibeStdev > VibrationThresholdError) {
                        vst = VibrationState.ErrorVibrate;
                    } else {
                        vst = VibrationState.WarnVibrate;
                    }
                } else {
                    vst = VibrationState.Steady;
                }
                SetVibrationState(vst);
                lastVibrationStates[lastStateIndex] = vst;

                // Takes the smaller of the mean x and y components, as absolute values, so the
                // phone counts as level when either horizontal axis is near zero. Means of 0.05
                // and 2.0 give 0.05, which is Level under the med warn limit of 0.1.
                mMinLevel = Math.min(Math.abs(gxc), Math.abs(gyc));
                mLevelMax = Math.max(mMinLevel, mLevelMax);

                LevelState thisLevelState;
                if(mMinLevel > LevelThresholdWarn) {
                    if (mMinLevel > LevelThresholdError) {
                        thisLevelState = LevelState.ErrorLevel;
                    } else {
                        thisLevelState = LevelState.WarnLevel;
                    }
                } else {
                    thisLevelState = LevelState.Level;
                }
                SetLevelState(thisLevelState);
                lastLevelStates[lastStateIndex] = thisLevelState;
                // Ring buffer of the last numStateIndex windows, which GetCanAcquire checks; the
                // index wraps from 3 back to 0.
                lastStateIndex++; if(lastStateIndex >= numStateIndex) lastStateIndex = 0;

                // reset for next sample
                vibrateDetectN = 0; vibrateDetectSumZ2 = vibrateDetectSumZ = levelDetectSumX = levelDetectSumY = 0;
            }

            // Debug values are recomputed on every sample, not once per window.
            if (bDebugMode == true) {
                UpdateDebugText();
            }

            if (mCapture == true && GetAcquireState() == AcquireState.Acquiring) {
                if (mAcquiringSince == 0) {
                    mAcquiringSince = System.currentTimeMillis();
                }

                // If for some reason it's taking too long to capture, abort it.
                if(System.currentTimeMillis() - mAcquiringSince > 5000) {
                    Log.d(TAG, "Acquisition has exceeded 5 seconds, aborting it");
                    mCapture = false;
                    SetAcquireState(AcquireState.Idle, "E");
                }

                // An error state on any sample during the capture marks the frame for rejection in
                // the image listener; warnings do not.
                if (vibrationState == VibrationState.ErrorVibrate) {
                    bVibratingDuringCapture = true;
                }
                if (levelState == LevelState.ErrorLevel) {
                    bTiltedDuringCapture = true;
                }

                // These sums and squares give SaveTheImage the mean direction and the per-axis
                // standard deviation over the capture.
                sgx += ggx;
                sgy += ggy;
                sgz += ggz;
                sgx2 += ggx*ggx;
                sgy2 += ggy*ggy;
                sgz2 += ggz*ggz;
                ++nSumGravity;
            } else {
                mAcquiringSince = 0;
            }
        }
    };

    /**
     * Recomputes the debug readings from the latest raw sample and redraws the guide overlay.
     */
    private void UpdateDebugText() {
        double gr = Math.sqrt((gx * gx) + (gy * gy) + (gz * gz));
        double gf = mGravityK / gr;
        double ggx = gx * gf;
        double ggy = gy * gf;
        double ggz = gz * gf;

        double ggxR = ggx / mGravityK;
        double ggyR = ggy / mGravityK;
        double ggzR = ggz / mGravityK;

        // Guesses landscape when gravity lies more along x than y, i.e. the phone is on its side.
        mbLandscape = Math.abs(ggxR) > Math.abs(ggyR);
        // Tilt of z from vertical: a normalised z of 0.5 gives acos(0.5)=60 degrees, and 0 (phone
        // upright) gives 90.
        mAngle = Math.toDegrees(Math.acos(ggzR));

        // The constant converts degrees to radians; with height 57 and an angle of 60 degrees the
        // distance is 57·tan(60°)≈98.7, in the height's units.
        mDist = mCameraHeight * Math.tan(mAngle * 0.01745329);

        mGuideOverlay.invalidate();
    }

    final int mMaxAccelPerQuarterSecond = 100;

    /**
     * Standard gravity, 9.80665 m/s², the length every gravity sample is scaled to.
     */
    private double mGravityK = SensorManager.GRAVITY_EARTH;
    private Semaphore       mCameraLock = new Semaphore(1);
    /**
     * Upper bounds for the preview size; openCamera also clips them by the display size.
     */
    private static final int MAX_PREVIEW_WIDTH = 1920;
    private static final int MAX_PREVIEW_HEIGHT = 1080;

    private static final int STATE_PREVIEW              = 0; //Camera state: Showing camera preview.
    private static final int STATE_WAITING_LOCK         = 1; //Camera state: Waiting for the focus to be locked.
    private static final int STATE_WAITING_PRECAPTURE   = 2; //Camera state: Waiting for the exposure to be precapture state.
    private static final int STATE_WAITING_NON_PRECAPTURE = 3; //Camera state: Waiting for the exposure state to be something other than precapture.
    private static final int STATE_PICTURE_TAKEN        = 4; //Camera state: Picture was taken.

    /**
     * Step of the focus and exposure sequence, read by capCB on the background handler.
     * TakeThePicture, ProcessResult, unlockFocus and the still-capture callback each set it.
     */
    private int mCaptureState = STATE_PREVIEW; //Current Camera State

    // Swipe sequence that turns on debug mode
    private SecretSwipe[] secret = {
            SecretSwipe.Right,
            SecretSwipe.Right,
            SecretSwipe.Left,
            SecretSwipe.Left,
            SecretSwipe.Right,
            SecretSwipe.Down,
            SecretSwipe.None
    };
    /**
     * Position in secret of the next expected swipe.
     */
    private int secretIndex = 0;

    /**
     * Angles of view in degrees from the legacy camera API. -1 means not read yet, so openCamera
     * reads them once per activity instance.
     */
    private float mHorzAngle = -1;
    private float mVertAngle = -1;

    /**
     * Adds three full-screen overlays after the preview layout, in order, so the guide draws above
     * the status icon and the status icon above the level and vibration icon. The gesture detector
     * gets both the gesture and the double-tap listeners.
     */
    protected void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        // Follows the sensor between portrait and reverse portrait only, so width and height keep
        // their roles.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        setContentView(R.layout.camera_layout);
        assert (mSurfaceTextureListener != null);
        mTextureView = (TextureView) findViewById(R.id.texture);
        mLevelVibrationOverlay = new LevelVibrationOverlay(this);
        addContentView(mLevelVibrationOverlay, new ActionBar.LayoutParams ( ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        mStatusOverlay = new StatusOverlay(this);
        addContentView(mStatusOverlay, new ActionBar.LayoutParams ( ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        mGuideOverlay = new GuideOverlay(this);
        addContentView(mGuideOverlay, new ActionBar.LayoutParams ( ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
        mGestureDetect = new GestureDetector(this, mGestureDetectListener);
        mGestureDetect.setOnDoubleTapListener(mDoubleTap);
    }

    /**
     * Forwards touches on the preview to the gesture detector. onResume installs it on the path
     * where the texture was not yet available.
     */
    View.OnTouchListener mViewTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            return mGestureDetect.onTouchEvent(event);
        }
    };

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart()");
        super.onStart();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume()");
        super.onResume();

        // The background thread must exist before openCamera, because the image reader listener
        // and the preview callbacks are posted to its handler.
        BackgroundThreadStart();

        // Thresholds and the camera height are reloaded on every resume, so changes made on the
        // settings screen take effect.
        AssignThresholds();

        CheckNeedPerformCalibration();

        // A texture that survived a pause already has a surface, and no availability callback will
        // come, so the camera is opened directly.
        if (mTextureView.isAvailable()) {
            Log.d(TAG, "onResume() - mTextureView.isAvailable()");
            openCamera(mTextureView.getWidth(), mTextureView.getHeight());
        } else {
            mTextureView.setSurfaceTextureListener(mSurfaceTextureListener);
            mTextureView.setOnTouchListener(mViewTouchListener);
        }

        // onPause clears mGravity, so sensors and location are reconnected after every pause.
        if (mGravity == null) {
            ConnectToAccel();
            ConnectToLocation();
        }
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause()");
        super.onPause();

        // The repeating preview is stopped before the session and device are closed.
        try {
            if (mCameraDevice != null) {
                if (null != mPreviewSession) {
                    mPreviewSession.stopRepeating();
                    mPreviewSession = null;
                }
                closeCamera();
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
        DisconnectAccel();
        DisconnectLocation();
        // The background thread is stopped last: quitSafely lets it finish messages already due,
        // and join waits for it before the handler is dropped.
        BackgroundThreadStop();
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop()");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy()");
        super.onDestroy();
    }

    /**
     * Starts location updates only if fine location was already granted; no permission is
     * requested here. GPS updates have a minimum interval of 2000 ms and a minimum distance of 10
     * m, and the flag is cleared so metadata reports no location until a new fix arrives.
     */
    @SuppressWarnings("MissingPermission")
    private void ConnectToLocation() {
        int permissionCheck = this.getPackageManager().checkPermission(Manifest.permission.ACCESS_FINE_LOCATION,
                this.getPackageName());
        if(permissionCheck == PackageManager.PERMISSION_GRANTED) {
            LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2000, 10, mLocationListener);
        }
        mbHasLocation = false;
    }

    @SuppressWarnings("MissingPermission")
    private void DisconnectLocation() {
        int permissionCheck = this.getPackageManager().checkPermission(Manifest.permission.ACCESS_FINE_LOCATION,
                this.getPackageName());
        if(permissionCheck == PackageManager.PERMISSION_GRANTED) {
            LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
            locationManager.removeUpdates(mLocationListener);
        }
        mbHasLocation = false;
    }

    /**
     * Ring buffer of the last four window states. Entries stay null until four windows have
     * passed; null never counts as an error, so a picture can start before the buffer is full.
     */
    private int lastStateIndex = 0;
    private int numStateIndex = 4;
    private VibrationState[] lastVibrationStates = new VibrationState[numStateIndex];
    private LevelState[] lastLevelStates = new LevelState[numStateIndex];

    /**
     * Prefers the platform gravity sensor. Otherwise raw accelerometer samples go to the same
     * gravity listener, where the phone's own motion also moves the vibration and level readings.
     * Window sums are cleared so a new window starts fresh.
     */
    private void ConnectToAccel() {
        SensorManager mSensorManager = (SensorManager) this.getSystemService(Context.SENSOR_SERVICE);

        vibrateDetectSumZ2 = vibrateDetectSumZ = levelDetectSumX = levelDetectSumY = 0;
        vibrateDetectN = 0;

        if (mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY) != null) {
            mGravity = mSensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
            mSensorManager.registerListener(mGravitySensorListener, mGravity, SensorManager.SENSOR_DELAY_GAME);
        } else if (mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null) {
            mAccel = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            mSensorManager.registerListener(mGravitySensorListener, mAccel, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    /**
     * Both branches unregister the same gravity listener from all its sensors; clearing the fields
     * lets onResume reconnect.
     */
    private void DisconnectAccel() {
        SensorManager mSensorManager = (SensorManager)this.getSystemService(Context.SENSOR_SERVICE);
        if (mAccel != null) {
            mSensorManager.unregisterListener(mGravitySensorListener);
            mAccel = null;
        }
        if (mGravity != null) {
            mSensorManager.unregisterListener(mGravitySensorListener);
            mGravity = null;
        }
    }

    final private Object acquireCS = new Object();

    /**
     * from is a short tag naming the caller in the log. The status overlay is redrawn only on an
     * actual change; since that is a view call, the image listener posts its call to the UI
     * thread.
     */
    private void SetAcquireState(AcquireState nextState, String from) {
        synchronized(acquireCS) {
            Log.d(TAG, String.format("SetAcquireState(%s/%s) at %s", nextState.toString(), acquireState.toString(), from));
            if (nextState != acquireState) {
                acquireState = nextState;
                mStatusOverlay.invalidate();
            }
        }
    }

    /**
     * Locks both the activity and acquireCS. SetAcquireState takes only acquireCS, so that is the
     * lock the two share.
     */
    private synchronized AcquireState GetAcquireState() {
        AcquireState ret;
        synchronized(acquireCS) {
            ret = acquireState;
        }
        return ret;
    }

    /**
     * Toggling either way zeroes the maxima, so debug mode starts with fresh values.
     */
    private void SetDebugState(boolean state) {
        if(bDebugMode != state) {
            bDebugMode = state;
            mVibeMax = 0;
            mLevelMax = 0;
            mGuideOverlay.invalidate();
        }
    }

    /**
     * False when any of the last four windows ended in ErrorVibrate or ErrorLevel; warnings still
     * allow a capture. The loop stops at the first error.
     */
    private boolean GetCanAcquire() {
        boolean canAcquire = true;
        for (int idx = 0; idx < numStateIndex && canAcquire == true; ++idx) {
            if( lastVibrationStates[idx] == VibrationState.ErrorVibrate) {
                canAcquire = false;
            }

            if(lastLevelStates[idx] == LevelState.ErrorLevel) {
                canAcquire = false;
            }
        }

        return canAcquire;
    }

    /**
     * This setter and SetLevelState redraw the warning overlay only when the state actually
     * changes.
     */
    private void SetVibrationState(VibrationState vst) {
        if(vst != vibrationState) {
            vibrationState = vst;
            mLevelVibrationOverlay.invalidate();
        }
    }

    private void SetLevelState(LevelState lst) {
        if(lst != levelState) {
            levelState = lst;
            mLevelVibrationOverlay.invalidate();
        }
    }

    /**
     * Closes the session, the device and then the image reader, nulling each one, so a second call
     * does nothing and openCamera can rebuild them.
     */
    private void closeCamera() {
        if (null != mPreviewSession) {
            mPreviewSession.close();
            mPreviewSession = null;
        }
        if (null != mCameraDevice) {
            mCameraDevice.close();
            mCameraDevice = null;
        }
        if (null != mImageReader) {
            mImageReader.close();
            mImageReader = null;
        }
    }

    /**
     * Without the camera permission this only requests it; on grant the activity resumes and opens
     * the camera from there. With it, the first camera that is not front-facing and has a stream
     * configuration map is used. Its largest JPEG size sets up the image reader, a preview size
     * and transform are chosen, and the device is opened asynchronously through mStateCallback.
     */
    private void openCamera(int width, int height) {
        int permissionCheck = this.getPackageManager().checkPermission(Manifest.permission.CAMERA,
                this.getPackageName());

        if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
            requestCameraPermission();
        } else {
            CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
            try {
                // The legacy camera is opened and released only to read the angles of view once. A
                // positive horizontal angle is stored under the system keys, which MakeXML uses as
                // defaults when the user gave none.
                if (mHorzAngle < 0) {
                    Camera cam = Camera.open();
                    Camera.Parameters p = cam.getParameters();
                    mHorzAngle = p.getHorizontalViewAngle();
                    mVertAngle = p.getVerticalViewAngle();
                    cam.release();

                    if (mHorzAngle > 0) {
                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putFloat(getString(R.string.AngleOfView_horz_system_key), mHorzAngle);
                        editor.putFloat(getString(R.string.AngleOfView_vert_system_key), mVertAngle);
                        editor.commit();
                    }
                }
                // Capture flags are cleared before a new device is set up, so leftovers from
                // before a pause do not reject the next frame.
                mCapture = false;
                bVibratingDuringCapture = false;
                bTiltedDuringCapture = false;
                for (String cameraId : manager.getCameraIdList()) {
                    CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
                    Integer face = characteristics.get(CameraCharacteristics.LENS_FACING);
                    if (face != null && face == CameraCharacteristics.LENS_FACING_FRONT) {
                        continue;
                    }
                    StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                    if (map == null) {
                        continue;
                    }

                    // Picks the largest JPEG output by area, e.g. 4032x3024 over 1920x1080; it is
                    // both the capture size and the aspect the preview must match.
                    Size largest = Collections.max(Arrays.asList(map.getOutputSizes(ImageFormat.JPEG)), new AreaCompare());
                    mJPEGSize = largest;
                    // Room for two images. The listener runs on the background handler, so
                    // BackgroundThreadStart must have run first.
                    mImageReader = ImageReader.newInstance(mJPEGSize.getWidth(), mJPEGSize.getHeight(), ImageFormat.JPEG, 2);
                    mImageReader.setOnImageAvailableListener(mOnImageAvailableListener, mBackgroundHandler);

                    Point displaySize = new Point();
                    getWindowManager().getDefaultDisplay().getSize(displaySize);

                    int rotatedPreviewWidth = width;
                    int rotatedPreviewHeight = height;
                    int maxPreviewWidth = displaySize.x;
                    int maxPreviewHeight = displaySize.y;

                    // Preview bounds are the display size clipped to 1920x1080: an upright
                    // 1080x1920 display gives maxWidth 1080 and maxHeight 1080.
                    maxPreviewWidth = Math.min(maxPreviewWidth, MAX_PREVIEW_WIDTH);
                    maxPreviewHeight = Math.min(maxPreviewHeight, MAX_PREVIEW_HEIGHT);
                    mPreviewSize = SelectBestPreviewSize(
                            map.getOutputSizes(SurfaceTexture.class),
                            rotatedPreviewWidth, rotatedPreviewHeight, maxPreviewWidth, maxPreviewHeight, largest);

                    SetTextureXForm(width, height);

                    // Opens asynchronously; with the null handler, mStateCallback runs on this
                    // thread's looper, and its onOpened starts the preview. The break keeps only
                    // the first suitable camera.
                    manager.openCamera(cameraId, mStateCallback, null);
                    break;
                }
            } catch (CameraAccessException e) {
                e.printStackTrace();
                Log.d(TAG, e.getMessage());
            }
        }
    }

    /**
     * Builds the view transform for the current rotation. Sideways rotations map the view
     * rectangle onto the buffer rectangle centred on it, scale to cover the view and rotate.
     * Upright keeps an identity matrix, and upside-down gets a 180-degree turn.
     */
    private void SetTextureXForm(int width, int height) {
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        Matrix matrix = new Matrix();
        RectF viewRect = new RectF(0, 0, width, height);
        RectF bufferRect = new RectF(0, 0, mPreviewSize.getWidth(), mPreviewSize.getHeight());
        float centerX = viewRect.centerX();
        float centerY = viewRect.centerY();
        if (Surface.ROTATION_90 == rotation || Surface.ROTATION_270 == rotation) {
            bufferRect.offset(centerX - bufferRect.centerX(), centerY - bufferRect.centerY());
            matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL);
            // Cover scale: a 1920x1080 view with a 960x720 preview gives max(1080/720, 1920/960) =
            // max(1.5, 2) = 2.
            float scale = Math.max(
                    (float) height / mPreviewSize.getHeight(),
                    (float) width / mPreviewSize.getWidth());
            matrix.postScale(scale, scale, centerX, centerY);
            // ROTATION_90 has the value 1 and ROTATION_270 the value 3, so the turn is 90·(1−2) =
            // −90 or 90·(3−2) = 90 degrees.
            matrix.postRotate(90 * (rotation - 2), centerX, centerY);
        } else {
            if (Surface.ROTATION_180 == rotation) {
                matrix.postRotate(180, centerX, centerY);
            }
            mTextureView.setTransform(matrix);
        }
    }

    /**
     * Each resume makes a new thread, paired with BackgroundThreadStop in onPause.
     */
    private void BackgroundThreadStart() {
        mBackgroundThread = new HandlerThread("BackgroundCameraProc");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    private void BackgroundThreadStop() {
        mBackgroundThread.quitSafely();
        try {
            mBackgroundThread.join();
            mBackgroundThread = null;
            mBackgroundHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs an opened device, an available texture and a chosen preview size; otherwise it only
     * logs. It sizes the texture buffer, builds a preview request and creates a session holding
     * both the preview surface and the image reader surface.
     */
    protected void startPreview() {
        Log.d(TAG, "startPreview()");

        if ((null == mCameraDevice) || !mTextureView.isAvailable() || (null == mPreviewSize)) {
            Log.d(TAG, "startPreview() failed");
        } else {
            SurfaceTexture texture = mTextureView.getSurfaceTexture();
            if (texture == null) {
                Log.d(TAG, "startPreview() failed 1");
            } else {
                // The buffer takes the chosen preview size, not the view size; SetTextureXForm
                // maps one onto the other.
                texture.setDefaultBufferSize(mPreviewSize.getWidth(), mPreviewSize.getHeight());
                Surface surface = new Surface(texture);
                try {
                    Log.d(TAG, "mCameraDevice.createCaptureRequest()");
                    mPreviewBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                } catch (CameraAccessException e) {
                    Log.d(TAG, "startPreview() failed 2 " + e.getMessage());
                    e.printStackTrace();
                    return;
                }
                Log.d(TAG, "mPreviewBuilder.addTarget()");
                mPreviewBuilder.addTarget(surface);
                mCapture = false;
                bVibratingDuringCapture = false;
                bTiltedDuringCapture = false;

                try {
                    // Both surfaces must be in the session, because a request can target only
                    // surfaces configured in it, and the still capture later targets the image
                    // reader.
                    mCameraDevice.createCaptureSession(Arrays.asList(surface, mImageReader.getSurface()),
                            new CameraCaptureSession.StateCallback() {
                                @Override
                                public void onConfigured(CameraCaptureSession cameraCaptureSession) {
                                    // onPause may have closed the device before configuration
                                    // finished.
                                    if (mCameraDevice == null) {
                                        return;
                                    }
                                    Log.d(TAG, "CameraCaptureSession.OnConfigured()");

                                    MainActivity.this.mPreviewSession = cameraCaptureSession;
                                    // Continuous-picture autofocus and auto-flash exposure are set
                                    // on the shared builder, so capture requests later built from
                                    // it keep these modes.
                                    MainActivity.this.mPreviewBuilder.set(CaptureRequest.CONTROL_AF_MODE,CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                                    MainActivity.this.mPreviewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                                    mPreviewRequest = MainActivity.this.mPreviewBuilder.build();
                                    HandlerThread mPreviewThread = new HandlerThread("CameraPreview");
                                    mPreviewThread.start();
                                    try {
                                        Log.d(TAG, "mPreviewSession.setRepeatingRequest()");
                                        // Preview results go to capCB on the background handler,
                                        // where ProcessResult drives the capture sequence.
                                        mPreviewSession.setRepeatingRequest(mPreviewRequest, capCB, mBackgroundHandler);
                                    } catch (CameraAccessException e) {
                                        Log.d(TAG, "mPreviewSession.setRepeatingRequest() failed: " + e.getReason());
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onConfigureFailed(CameraCaptureSession cameraCaptureSession) {
                                    Log.d(TAG, "CameraCaptureSession.OnConfigured() failed");
                                }
                            }, null);
                } catch (CameraAccessException e) {
                    Log.d(TAG, "CameraCaptureSession() failed" + e.getReason());
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    Boolean bCheckedCalib = false;
    AlertDialog calibAlert = null;

    /**
     * Shows the calibration prompt at most once per activity instance, and only while the stored
     * flag says no calibration was done. Declining just closes the dialog, so the prompt returns
     * with the next activity instance.
     */
    private void CheckNeedPerformCalibration() {
        if(!bCheckedCalib) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            bHasCalibration = sharedPref.getBoolean(getString(R.string.has_calibration), false);
            SharedPreferences.Editor edit = sharedPref.edit();

            if ( !bHasCalibration ) {
                AlertDialog.Builder alert_calib = new AlertDialog.Builder(this);
                alert_calib.setTitle(getString(R.string.CalibNeeded));
                alert_calib.setMessage(getString(R.string.CalibNeeded1));

                // Yes opens the calibration screen, which needs mJPEGSize from openCamera.
                alert_calib.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        PerformCalibrationActivity();
                        dialog.cancel();
                        calibAlert.dismiss();
                    }
                });

                alert_calib.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                calibAlert = alert_calib.create();
                bCheckedCalib = true;
                calibAlert.show();
            }
        }
    }

    final int AngleCalibrateResultRequestCode = 123;
    /**
     * Passes the JPEG dimensions as extras; the result comes back through onActivityResult under
     * request code 123.
     */
    private void PerformCalibrationActivity() {
        Intent getCalibAngleIntent = new Intent(this, AngleCalibrate.class);
        getCalibAngleIntent.putExtra("ImageX", mJPEGSize.getWidth());
        getCalibAngleIntent.putExtra("ImageY", mJPEGSize.getHeight());
        startActivityForResult(getCalibAngleIntent, AngleCalibrateResultRequestCode);
    }

    private void AssignThresholds() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String sens = sharedPref.getString(getString(R.string.sensitivity_key), "med");
        // The height is stored as a string.
        try {
            mCameraHeight = Double.parseDouble(sharedPref.getString(getString(R.string.camera_height_key), "57"));
        } catch (NumberFormatException e) {
            // A cleared or non-numeric height keeps the previous one.
        }

        // "low" gives limits of 0.02/0.1 for vibration and 0.3/0.5 for level, "hi" gives
        // 0.001/0.005 and 0.05/0.1, and "med" or any other value gives the middle set. A higher
        // setting means smaller limits, so smaller shakes or tilts block a capture.
        if(sens.equals("low")) {
            VibrationThresholdWarn  = 0.02;
            VibrationThresholdError = 0.1;
            LevelThresholdWarn      = 0.3;
            LevelThresholdError     = 0.5;
        }
        else if(sens.equals("hi")) {
            VibrationThresholdWarn  = 0.001;
            VibrationThresholdError = 0.005;
            LevelThresholdWarn      = 0.05;
            LevelThresholdError     = 0.1;
        } else  {
            VibrationThresholdWarn  = 0.005;
            VibrationThresholdError = 0.02;
            LevelThresholdWarn      = 0.1;
            LevelThresholdError     = 0.3;
        }
    }

    /**
     * Any returning activity, settings (request 0) or calibration (123), just reloads the
     * thresholds; the result code and data are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AssignThresholds();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bResult = true;
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            SharedPreferences.Editor editor = sharedPref.edit();
            // The settings screen gets the JPEG size through preferences rather than through
            // extras.
            editor.putInt("ImageX", mJPEGSize.getWidth());
            editor.putInt("ImageY", mJPEGSize.getHeight());
            editor.commit();

            Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
            startActivityForResult(intent, 0);
        } else if(id == R.id.action_about) {
            showAbout();
        } else {
            bResult = super.onOptionsItemSelected(item);
        }

        return bResult;
    }

    protected void showAbout() {
        // Inflate the about message contents
        View messageView = getLayoutInflater().inflate(R.layout.aboutvox, null, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.icon2_512x512);
        String version = "0";
        int versioncode = 0;
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pinfo.versionName;
            versioncode = pinfo.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String title = getString(R.string.about_title);
        // The title resource is a format string filled with the version name and then the version
        // code; if the lookup fails they stay "0" and 0.
        builder.setTitle( String.format(title, version, versioncode));
        builder.setView(messageView);
        builder.create();
        builder.show();
    }

    // Obscures a value behind a random offset and a randomly placed decimal point
    private String EncryptVal(double dval, int maxdigits, int maxOffset) {
        Random randv = new Random(System.currentTimeMillis());
        // Seeded from the clock, so two calls within the same millisecond draw the same sequence.
        int offset = (int) (randv.nextDouble() * maxOffset);
        // For maxdigits 5 the format is "%d%05d": the offset, followed by the shifted value padded
        // to five digits.
        String format = String.format("%%d%%0%dd", maxdigits);

        // With dval 1234 and an offset of 500 this gives "500" + "01734" = "50001734".
        String val = String.format(format, offset, (int) Math.round(dval + offset));
        // decpt falls between 1 and length−2; for the 8-character string above, a decpt of 3
        // yields "500.01734".
        int decpt = (int) (randv.nextDouble() * (val.length() - 2)) + 1;
        String dnum = val.substring(0, decpt) + "." + val.substring(decpt);

        return dnum;
    }

    /**
     * Builds the metadata XML string: the capture angle and its statistics, the location, and the
     * user's settings. If serialisation throws, metadata keeps its initial value.
     */
    private String MakeXML(float minAngle, float stdev, boolean bLandscape, int FOVPixels, double gxn, double gyn, double gzn, long nSumGravity_)  {
        String metadata = new String();

        try {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            assert (sharedPref != null);

            XmlSerializer xmlSerializer = Xml.newSerializer();
            StringWriter writer = new StringWriter();

            xmlSerializer.setOutput(writer);
            xmlSerializer.startDocument("UTF-8", true);
            xmlSerializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
            xmlSerializer.startTag("", "Split_Camera");
            final String versionNumber = "2";
            xmlSerializer.attribute("", "version", versionNumber);

            Random randv = new Random(System.currentTimeMillis());
            Double dOffset = randv.nextDouble();
            Double dMult = randv.nextDouble();
            // The Without element records dOffset and dOffset²·dMult. The angle below is shifted
            // by 100·dOffset and divided by dMult, and dMult is replaced by its reciprocal when
            // dOffset exceeds 0.5.
            xmlSerializer.startTag("", "Without");
            xmlSerializer.attribute("", "nettles", Double.toString(dOffset));
            xmlSerializer.attribute("", "price", Double.toString(dOffset*dOffset*dMult));
            xmlSerializer.endTag("", "Without");

            // Pick the other side of 0 and 1 arbitrarily
            if(dOffset > 0.5) dMult = 1/dMult;

            xmlSerializer.startTag("", "OrientationAngle");
            // Example: angle 30, dOffset 0.2 and dMult 0.5 give (30 − 20) / 0.5 = 20.
            xmlSerializer.attribute("","value", Double.toString((minAngle - (dOffset * 100.0))/dMult));
            xmlSerializer.attribute("","stdev", Double.toString(stdev));
            xmlSerializer.attribute("","count", Long.toString(nSumGravity_));
            xmlSerializer.endTag("", "OrientationAngle");

            xmlSerializer.startTag("", "Stability");
            // The angle goes in hundredths of a degree and the normalised gravity components in
            // thousandths, each passed through EncryptVal.
            xmlSerializer.attribute("","intensity", EncryptVal(Math.round(100.0f * minAngle), 5, 81999));
            xmlSerializer.attribute("","rolloffNarrow", EncryptVal(Math.round(1000.0 * gxn), 4, 8999));
            xmlSerializer.attribute("","rolloffWide", EncryptVal(Math.round(1000.0 * gyn), 4, 8999));
            xmlSerializer.attribute("","rolloffDev", EncryptVal(Math.round(1000.0 * gzn), 4, 8999));
            xmlSerializer.endTag("", "Stability");

            xmlSerializer.startTag("", "Location");
            // Uses the last fix from the listener; without one, the element says valid="false"
            // with zero coordinates.
            if(mbHasLocation) {
                assert(mLastLocation != null);
                xmlSerializer.attribute("", "valid", "true");
                xmlSerializer.attribute("", "long", Double.toString(mLastLocation.getLongitude()));
                xmlSerializer.attribute("", "lat", Double.toString(mLastLocation.getLatitude()));
                xmlSerializer.attribute("", "elev", Double.toString(mLastLocation.getAltitude()));
            } else {
                xmlSerializer.attribute("", "valid", "false");
                xmlSerializer.attribute("", "long", "0.0");
                xmlSerializer.attribute("", "lat", "0.0");
                xmlSerializer.attribute("", "elev", "0.0");
            }
            xmlSerializer.endTag("", "Location");

            // The system angle of view is the default; if the user entered different values, use the user's values.
            float horzSystem = sharedPref.getFloat(getString(R.string.AngleOfView_horz_system_key), 30.0f);
            // System angles default to 30 and 45 degrees if openCamera never stored them.
            float vertSystem = sharedPref.getFloat(getString(R.string.AngleOfView_vert_system_key), 45.0f);
            // Whichever system angle is larger becomes the wide default and the smaller the narrow
            // default.
            float wideSystem = (horzSystem > vertSystem) ? horzSystem : vertSystem;
            float narrowSystem = (horzSystem > vertSystem) ? vertSystem : horzSystem;

            xmlSerializer.startTag("", "User_Settings");
            //----- Defaults
            xmlSerializer.startTag("", "Camera_Height");
            xmlSerializer.text(sharedPref.getString(getString(R.string.camera_height_key), "57"));
            xmlSerializer.endTag("", "Camera_Height");

            xmlSerializer.startTag("", "Units");
            xmlSerializer.text(sharedPref.getString("units_key","in"));
            xmlSerializer.endTag("", "Units");

            xmlSerializer.startTag("", "Toe_Position");
            xmlSerializer.text("NotImplemented");
            xmlSerializer.endTag("", "Toe_Position");

            xmlSerializer.startTag("", "Angle_Repose");
            xmlSerializer.text(sharedPref.getString(getString(R.string.angle_repose_key), "42.0"));
            xmlSerializer.endTag("", "Angle_Repose");

            xmlSerializer.startTag("", "Angle_Floor");
            xmlSerializer.text(sharedPref.getString(getString(R.string.angle_floor_key),"0.0"));
            xmlSerializer.endTag("", "Angle_Floor");

            xmlSerializer.startTag("", "CameraAngleWide");
            String aov = getString(R.string.AngleOfView_wide_key);
            // User-entered wide and narrow angles override those defaults.
            float inputAoV = sharedPref.getFloat(aov, wideSystem);
            xmlSerializer.text(Float.toString(inputAoV));
            xmlSerializer.endTag("", "CameraAngleWide");

            xmlSerializer.startTag("", "CameraAngleNarrow");
            float nw = sharedPref.getFloat(getString(R.string.AngleOfView_narrow_key), narrowSystem);
            xmlSerializer.text(Float.toString(nw));
            xmlSerializer.endTag("", "CameraAngleNarrow");

            xmlSerializer.startTag("", "FOVAngle");
            // Landscape reports the narrow angle and portrait the wide one, matching SaveTheImage,
            // where FOVPixels takes the short side in landscape and the long side in portrait.
            if(bLandscape) {
                xmlSerializer.text(Float.toString(sharedPref.getFloat(getString(R.string.AngleOfView_narrow_key), narrowSystem)));
            } else {
                xmlSerializer.text(Float.toString(inputAoV));
            }
            xmlSerializer.endTag("", "FOVAngle");

            xmlSerializer.startTag("", "FOVPixels");
            xmlSerializer.text(Integer.toString(FOVPixels));
            xmlSerializer.endTag("", "FOVPixels");
            xmlSerializer.endTag("", "User_Settings");

            xmlSerializer.endTag("", "Split_Camera");
            xmlSerializer.endDocument();
            metadata = writer.toString();
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(TAG, "ERROR: " + e.getMessage());
        }
        return metadata;
    }

    public void onSnapshotButton(View V) {
        Log.d(TAG, "onSnapshotButton");
        QueueThePicture();
    }

    /**
     * Only marks the request; the gravity listener starts the capture once the phone is steady and
     * level. Called while Acquiring, it sets the state back to Waiting.
     */
    private void QueueThePicture() {
        Log.d(TAG, "QueueThePicture()");
        SetAcquireState(AcquireState.Waiting, "C");
    }

    /**
     * Starts the focus lock on the preview builder and sends one request; capCB then sees
     * STATE_WAITING_LOCK and carries on. The trigger stays set on the builder until unlockFocus or
     * the still-capture callback sets it to cancel.
     */
    private void TakeThePicture() {
        Log.d(TAG, "TakeThePicture()");
        try {
            mPreviewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_START);
            mCaptureState = STATE_WAITING_LOCK;
            mPreviewSession.capture(mPreviewBuilder.build(), capCB, mBackgroundHandler);
        } catch (CameraAccessException e) {
            Log.d(TAG, "TakeThePicture() exception:" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 when there are fewer than two samples, and also when rounding makes the value
     * under the root negative and the result comes out NaN or infinite. Worked example: n=2 with
     * samples 1 and 3 gives sx=4 and sx2=10, then sqrt((2*10 - 16) / (2*1)) ≈ 1.414.
     */
    private double StDev(int n_, double sx_, double sx2_) {
        double stdev = 0;

        if(n_ > 1) {
            // Sample variance from sums, (n·Σx² − (Σx)²) / (n(n−1)), so callers need keep only the
            // count, the sum and the sum of squares.
            stdev = Math.sqrt( ((n_*sx2_) - (sx_*sx_)) / (n_ * (n_ - 1)) );
            if(Double.isNaN(stdev) || Double.isInfinite(stdev)) {
                stdev = 0;
            }
        }

        return stdev;
    }

    /**
     * Called when acquisition begins and again when the still capture starts, so the sums cover
     * the exposure itself.
     */
    private void ResetCaptureDataCollection() {
        // Reset the accumulated accel and gravity numbers
        smz = smy = smx = sgz = sgy = sgx = sgz2 = sgy2 = sgx2 = 0.0;
        nSumGravity = nSumAccel = 0;
        bVibratingDuringCapture = false;
        bTiltedDuringCapture = false;
    }

    /**
     * Sends one still request to the image reader after pausing the repeating preview. Its
     * callback starts sensor collection when exposure begins and restarts the preview when done.
     * unlockFocus, called right after sending, also restarts the repeating preview with the cancel
     * trigger.
     */
    private void CaptureStillPicture() {
        Log.d(TAG, "CaptureStillPicture()");
        try {
            Log.d(TAG, "Buidling capture request");
            // This is the CaptureRequest.Builder that we use to take a picture.
            final CaptureRequest.Builder captureBuilder = mCameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            // The image reader is the only target, so the frame goes to mOnImageAvailableListener
            // and not to the preview.
            captureBuilder.addTarget(mImageReader.getSurface());

            captureBuilder.set(CaptureRequest.CONTROL_AF_MODE,CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            captureBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);

            // Orientation
            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            captureBuilder.set(CaptureRequest.JPEG_ORIENTATION, ORIENTATIONS.get(rotation));
            // 100 is the highest JPEG quality.
            captureBuilder.set(CaptureRequest.JPEG_QUALITY, (byte) 100);

            CameraCaptureSession.CaptureCallback CaptureCallback
                    = new CameraCaptureSession.CaptureCallback() {

                @Override
                public void onCaptureStarted(CameraCaptureSession session,
                                             CaptureRequest request, long time, long frameNumber) {
                    Log.d(TAG, "OnCaptureStarted");
                    // Grab focus and orientation as close as we can to the time the capture starts.
                    ResetCaptureDataCollection();
                    mCapture = true;
                }

                @Override
                public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
                    Log.d(TAG, "OnCaptureCompleted");
                    try {
                        // When the still picture is taken unlock focus for the camera
                        mPreviewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
                        mPreviewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                        mPreviewSession.capture(mPreviewBuilder.build(), capCB, mBackgroundHandler);
                        mCaptureState = STATE_PREVIEW;
                        mPreviewSession.setRepeatingRequest(mPreviewRequest, capCB, mBackgroundHandler);
                    } catch (CameraAccessException e) {
                        Log.d(TAG, "OnCaptureCompleted-Exception:" + e.toString());
                        e.printStackTrace();
                    }
                }
            };
            mPreviewSession.stopRepeating();
            Log.d(TAG, "callimg mPreviewSession.capture()");
            // With a null handler these callbacks run on the calling thread's looper.
            mPreviewSession.capture(captureBuilder.build(), CaptureCallback, null);
            unlockFocus();
        } catch (CameraAccessException e) {
            Log.d(TAG, "exception:" + e.toString());
            e.printStackTrace();
        }
    }

    /**
     * Unlock the focus. This method should be called when still image capture sequence is
     * finished.
     */
    private void unlockFocus() {
        try {
            // Reset the auto-focus trigger
            mPreviewBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CameraMetadata.CONTROL_AF_TRIGGER_CANCEL);
            mPreviewBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
            mCaptureState = STATE_PREVIEW;
            mPreviewSession.setRepeatingRequest(mPreviewRequest, capCB, mBackgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private CameraDevice.StateCallback mStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice cameraDevice) {
            Log.d(TAG, "CameraDevice.StateCallback.onOpened");
            mCameraDevice = cameraDevice;
            startPreview();
        }

        @Override
        public void onDisconnected(CameraDevice cameraDevice) {
            Log.d(TAG, "CameraDevice.StateCallback.onDisconnected");
            // Closes the device passed in.
            cameraDevice.close();
        }

        @Override
        public void onError(CameraDevice cameraDevice, int error) {
            Log.d(TAG, "CameraDevice.StateCallback.onError:" + Integer.toString(error));
            assert (false);
            cameraDevice.close();
        }
    };

    /**
     * Receives results from the repeating preview and from the focus and exposure requests, and
     * runs each one through ProcessResult on the background handler.
     */
    private CameraCaptureSession.CaptureCallback capCB = new CameraCaptureSession.CaptureCallback() {
        // Counts consecutive preview results, so only the first of a run is logged.
        private long mStatePreviewCount = 0;

        private void ProcessResult(CaptureResult result) {
            if(mCaptureState != STATE_PREVIEW && mStatePreviewCount > 0) {
                Log.d(TAG, "ProcessResult() mCaptureState=STATE_PREVIEWx" + Long.toString(mStatePreviewCount));
                mStatePreviewCount = 0;
            }

            switch (mCaptureState) {
                case STATE_PREVIEW: {
                // We have nothing to do when the camera preview is working normally.
                    if(mStatePreviewCount == 0) {
                        Log.d(TAG, "ProcessResult() mCaptureState=STATE_PREVIEW");
                    }
                    ++mStatePreviewCount;
                break;
                }
                case STATE_WAITING_LOCK: {
                    Log.d(TAG, "ProcessResult() mCaptureState=STATE_WAITING_LOCK");

                    // Without an autofocus state there is nothing to lock, so the still capture
                    // goes out at once; unlockFocus then sets the state back to preview.
                    Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                    if (afState == null) {
                        Log.d(TAG, "(afState == null): calling CaptureStillPicture()");
                        CaptureStillPicture();
                    } else {
                        Log.d(TAG, "CameraCaptureSession.CaptureCallback(): STATE_WAITING_LOCK afState=" + afState.toString());
                        // Either locked state ends the wait. If exposure has converged or is not
                        // reported, the picture is taken; otherwise the precapture metering
                        // trigger is sent first.
                        if (CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED == afState || CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == afState) {
                            Log.d(TAG, "(CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED == afState)");
                            Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                            if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                                Log.d(TAG, "(aeState == null) calling CaptureStillPicture();");
                                mCaptureState = STATE_PICTURE_TAKEN;
                                CaptureStillPicture();
                            } else {
                                Log.d(TAG, "aeState=" + aeState.toString());
                                try {
                                    Log.d(TAG, "Calling mPreviewSession.capture();");
                                    mPreviewBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
                                    mCaptureState = STATE_WAITING_PRECAPTURE;
                                    mPreviewSession.capture(mPreviewBuilder.build(), capCB, mBackgroundHandler);
                                } catch (CameraAccessException e) {
                                    Log.d(TAG, "exception:" + e.toString());
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    break;
                }
                case STATE_WAITING_PRECAPTURE: {
                    Log.d(TAG, "ProcessResult() mCaptureState=STATE_WAITING_PRECAPTURE");
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);

                    // Once exposure reaches precapture, or already reports converged or flash
                    // required, the state machine waits for it to leave precapture.
                    if (aeState == null || aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE ||
                            aeState == CaptureResult.CONTROL_AE_STATE_CONVERGED ||
                            aeState == CaptureRequest.CONTROL_AE_STATE_FLASH_REQUIRED)  {
                        mCaptureState = STATE_WAITING_NON_PRECAPTURE;
                    } else {
                        if( aeState != null ) {
                            Log.d(TAG, String.format("STATE_WAITING_PRECAPTURE: aeState=%s", aeState.toString()));
                        }
                    }
                    break;
                }
                case STATE_WAITING_NON_PRECAPTURE: {
                    Log.d(TAG, "ProcessResult() mCaptureState=STATE_WAITING_NON_PRECAPTURE");
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);

                    // The first result not in precapture fires the still capture.
                    if (aeState == null || aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                        mCaptureState = STATE_PICTURE_TAKEN;
                        CaptureStillPicture();
                    }
                    break;
                }
                // Results are ignored here until unlockFocus or the capture callback sets the
                // state back to preview.
                case STATE_PICTURE_TAKEN: {
                    Log.d(TAG, "ProcessResult() mCaptureState=STATE_PICTURE_TAKEN");
                    break;
                }
                default: {
                    Log.d(TAG, "ProcessResult() mCaptureState=unknown="+Integer.toString(mCaptureState));
                }
            }
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult result) {
            ProcessResult(result);
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            ProcessResult(result);
        }
    };

    private final ImageReader.OnImageAvailableListener mOnImageAvailableListener = new ImageReader.OnImageAvailableListener() {
        @Override
        public void onImageAvailable(ImageReader img) {
            // Runs on the background handler; acquireLatestImage drops any older queued frame.
            Image image = img.acquireLatestImage();

            // Stops the sensor sums for this capture.
            mCapture = false;

            // A frame is rejected when no gravity sample was summed or an error state occurred
            // during the capture; the first reason that holds picks the message.
            if(bVibratingDuringCapture || bTiltedDuringCapture || nSumGravity < 1)  {
                if(nSumGravity < 1) {
                    Toast.makeText(getApplicationContext(), R.string.RetakeNoAccel, Toast.LENGTH_SHORT).show();
                } else if (bVibratingDuringCapture) {
                    Toast.makeText(getApplicationContext(), R.string.RetakeSteady, Toast.LENGTH_SHORT).show();
                } else if (bTiltedDuringCapture) {
                    Toast.makeText(getApplicationContext(), R.string.RetakeLevel, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getApplicationContext(), R.string.RetakeUnk, Toast.LENGTH_SHORT).show();
                }

                // Leaving the request Waiting makes the gravity listener try again as soon as
                // conditions allow.
                mStateWhenDone = AcquireState.Waiting; // Set the state till after we have reported the error
            } else {
                MediaActionSound sound = new MediaActionSound();
                mStateWhenDone = AcquireState.Idle;
                sound.play(MediaActionSound.SHUTTER_CLICK);
                SaveTheImage(image);
            }
            image.close();

            // The state change is posted because SetAcquireState redraws a view, which must happen
            // on the UI thread.
            MainActivity.this.runOnUiThread(new Runnable() {
                public void run() {
                    MainActivity.this.SetAcquireState(mStateWhenDone, "D");
                }
            });
        }
    };

    /**
     * Writes the JPEG into a folder under the public Pictures directory. It then derives the
     * capture's gravity direction and statistics, writes them as XML into the EXIF user comment,
     * and asks the media scanner to index the file.
     */
    public void SaveTheImage(Image image) {
        Log.d(TAG, "Buidling destination file name");
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "SplitEngineering");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();

        // Get the file name
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        assert (sharedPref != null);

        // Names are the prefix plus a millisecond timestamp in the pattern
        // yyyyMMdd_HHmmss.SSS.jpg; the prefix defaults to "Split_".
        String fnPrefix = sharedPref.getString(getString(R.string.image_prefix_key), "Split_");
        String dn = new SimpleDateFormat("yyyyMMdd'_'HHmmss'.'SSS'.jpg'").format(new Date());
        String fname = fnPrefix+dn;
        Log.d(TAG, "Name=" + fname);
        File file = new File(dir, fname);

        // Write the jpeg image to it
        ByteBuffer buff = image.getPlanes()[0].getBuffer();

        // A JPEG image has a single plane that holds the compressed bytes.
        byte[] bytes = new byte[buff.capacity()];
        buff.get(bytes);

        try {
            Log.d(TAG, "Writing iamge bytes to jpeg buffer, size=" + Integer.toString(buff.capacity()));
            try (FileOutputStream outputStream = new FileOutputStream(file)) {
                outputStream.write(bytes, 0, buff.capacity());
            }

            Log.d(TAG, "Gathering metadata: " + Float.toString(nSumGravity));
            double gxa;

            // Mean gravity over the capture, or the latest raw reading when nothing was summed.
            gxa = (nSumGravity > 0) ? (sgx / nSumGravity) : gx;

            double gya, gza;
            gya = (nSumGravity > 0) ? (sgy / nSumGravity) : gy;

            gza = (nSumGravity > 0) ? (sgz / nSumGravity) : gz;

            // Renormalised because averaging unit-length vectors gives a shorter vector.
            double gr = Math.sqrt((gxa * gxa) + (gya * gya) + (gza * gza));
            double gf = mGravityK / gr;
            gxa = (gxa * gf);
            gya = (gya * gf);
            gza = (gza * gf);

            double gxn = (gxa / mGravityK);
            double gyn = (gya / mGravityK);
            double gzn = (gza / mGravityK);
            // Landscape when gravity lies mostly along x.
            boolean bLandscape = Math.abs(gxn) > Math.abs(gyn);

            // Pixel count across the field that FOVAngle describes: the shorter side in landscape,
            // the longer in portrait, e.g. 3024 or 4032 for a 4032x3024 frame.
            int FOVPixels = bLandscape ? Math.min(image.getHeight(), image.getWidth()) : Math.max(image.getHeight(), image.getWidth());

            double stdevGX = StDev((int)nSumGravity, sgx, sgx2);
            double stdevGY = StDev((int)nSumGravity, sgy, sgy2);
            double stdevGZ = StDev((int)nSumGravity, sgz, sgz2);
            // Tilt of the z axis from vertical in degrees: gzn 1 gives 0, gzn 0 gives 90.
            double minAngle = Math.toDegrees(Math.acos(gzn));

            Log.d(TAG, "GRAVITY: sum=" + Float.toString(nSumGravity) + ",zn=" + Float.toString((float) gzn) + ",dev=" + Float.toString((float) stdevGZ) );

            String dat = MakeXML((float) minAngle, (float)stdevGZ, bLandscape, FOVPixels, gxn, gyn, gzn, nSumGravity);

            // Save the metadata in the EXIF user comment
            String epi = "Split Engineering metadata:1:"+dat+":Split Engineering metadata end";
            Log.d(TAG, "Writing EXIF:"+epi);

            // The EXIF block of the written file is edited in place; the user comment holds the
            // XML between fixed start and end markers.
            ExifInterface exif = new ExifInterface(file.getPath());

            double angleAsFocalLength = exif.getAttributeDouble("FocalLengthIn35mmFormat", -1.0);
            double focalLength = exif.getAttributeDouble("FocalLengthIn35mmFilm", -1.0);

            exif.setAttribute(ExifInterface.TAG_USER_COMMENT, epi);
            exif.saveAttributes();

            // Scanning makes the new file visible to gallery apps.
            MediaScannerConnection.scanFile(getApplicationContext(),
                    new String[]{file.toString()},
                    null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            Log.d(TAG, "Scanned " + path + ":" + "-> uri=" + uri);
                        }
                    });

            Log.d(TAG, "Notifying of capture");

            // The message depends on whether a location fix was available.
            if(! mbHasLocation) {
                Toast.makeText(getApplicationContext(), getString(R.string.image_saved_no_location), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(), getString(R.string.image_saved), Toast.LENGTH_LONG).show();
            }
        } catch (IOException e) {
            e.printStackTrace();

            Toast.makeText(getApplicationContext(), String.format("Capture failed:" + e.getMessage()), Toast.LENGTH_LONG).show();
            Log.d(TAG, "ERROR: " + e.getMessage());
        }

        image.close();
    }

    /**
     * Keeps sizes within the bounds and with exactly the JPEG aspect, then picks the smallest that
     * covers the view, else the largest that does not, else the first offered size. Example: JPEG
     * 4032x3024, view 1080x1920, bounds 1080x1080; 960x720 and 640x480 pass but neither is 1920
     * tall, so 960x720 is chosen.
     */
    private static Size SelectBestPreviewSize(Size[] choices, int textureViewWidth, int textureViewHeight, int maxWidth, int maxHeight, Size aspectRatio) {
        List<Size> bigEnough = new ArrayList<Size>();
        List<Size> notBigEnough = new ArrayList<Size>();
        int h = aspectRatio.getHeight();
        int w = aspectRatio.getWidth();
        float targetAspect = (float) h / w;

        // The aspect test is exact: the height must equal width·h/w as a float, e.g. 720 ==
        // 960·0.75.
        for (Size option : choices) {
            if (option.getHeight() <= maxHeight &&
                    option.getWidth() <= maxWidth &&
                    option.getHeight() == option.getWidth() * targetAspect) {
                if (option.getWidth() >= textureViewWidth &&
                        option.getHeight() >= textureViewHeight) {
                    bigEnough.add(option);
                } else {
                    notBigEnough.add(option);
                }
            }
        }

        Size retSize;

        if (bigEnough.size() > 0) {
            retSize = Collections.min(bigEnough, new AreaCompare());
        } else if (notBigEnough.size() > 0) {
            retSize = Collections.max(notBigEnough, new AreaCompare());
        } else {
            Log.d(TAG, "SelectBestPreviewSize() revert to default");
            // With no match, the first size the camera offers is used, whatever its aspect.
            retSize = choices[0];
        }

        return retSize;
    }

    /**
     * Asks for the camera at run time. Once it is granted the activity resumes, and onResume
     * opens the camera.
     */
    private void requestCameraPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 0);
    }
}
