package com.prineren.splitcamera.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.media.Image;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/**
 * Stand-in for the phone's camera under Robolectric, for tests only; it is not part of the app.
 * Where Robolectric's camera shadows fall short, these shadows act as the camera hardware would:
 * the lens reports its angles of view, a null handler means the caller's looper, the capture
 * session hands its callbacks to the test, which plays the camera's part, and a still frame
 * holds real JPEG bytes. The shadows are registered in robolectric.properties.
 */
public final class PhoneCamera {
    private static final int HAL_JPEG = 0x21;
    private static final int HAL_PREVIEW = 0x22;

    /** The lens's angles of view, as the legacy camera parameters report them. */
    public static final float HORIZONTAL_VIEW_ANGLE = 62.0f;
    public static final float VERTICAL_VIEW_ANGLE = 48.0f;

    /** Every capture and repeating request handed to a session, oldest first. */
    public static final List<Capture> captures = new ArrayList<>();

    private PhoneCamera() {
    }

    /**
     * Adds a back camera with the given JPEG size and a preview size of the same aspect, with no
     * requests yet.
     */
    public static void addBackCamera(Context context, int jpegWidth, int jpegHeight) {
        captures.clear();
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder()
                        .addOutputSize(HAL_JPEG, new Size(jpegWidth, jpegHeight))
                        .addOutputSize(HAL_PREVIEW, new Size(jpegWidth / 2, jpegHeight / 2))
                        .build());
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(manager).addCamera("0", characteristics);
    }

    /** One request as the session received it. */
    public static final class Capture {
        public final CameraCaptureSession session;
        public final CaptureRequest request;
        public final CameraCaptureSession.CaptureCallback callback;
        public final boolean repeating;
        private final Handler handler;

        Capture(CameraCaptureSession session, CaptureRequest request,
                CameraCaptureSession.CaptureCallback callback, Handler handler, boolean repeating) {
            this.session = session;
            this.request = request;
            this.callback = callback;
            this.repeating = repeating;
            // On a phone a null handler means the calling thread's looper.
            this.handler = handler != null ? handler : new Handler(Looper.myLooper());
        }

        /** The exposure starts: onCaptureStarted runs on the request's handler. */
        public void start() {
            run(() -> callback.onCaptureStarted(session, request, 0, 0));
        }

        /** The result comes back: onCaptureCompleted runs on the request's handler. */
        public void complete(TotalCaptureResult result) {
            run(() -> callback.onCaptureCompleted(session, request, result));
        }

        /** The sensor writes a frame into each target surface, as it does for a still. */
        public void expose() {
            for (Surface surface : request.getTargets()) {
                surface.unlockCanvasAndPost(surface.lockCanvas(null));
            }
            idle(handler);
        }

        private void run(Runnable r) {
            handler.post(r);
            idle(handler);
        }
    }

    /** Runs what is due on the handler's looper and what that posts to the main looper. */
    public static void idle(Handler handler) {
        shadowOf(handler.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The legacy camera's parameters hold the lens's angles of view. */
    @Implements(Camera.class)
    public static class Legacy extends ShadowCamera {
        @Implementation
        @Override
        protected Camera.Parameters getParameters() {
            Camera.Parameters parameters = super.getParameters();
            parameters.set("horizontal-view-angle", Float.toString(HORIZONTAL_VIEW_ANGLE));
            parameters.set("vertical-view-angle", Float.toString(VERTICAL_VIEW_ANGLE));
            return parameters;
        }
    }

    /** A session created with a null handler reports on the caller's looper. */
    @Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
    public static class Device extends ShadowCameraDeviceImpl {
        @Implementation
        @Override
        protected void createCaptureSession(List<Surface> outputs,
                CameraCaptureSession.StateCallback callback, Handler handler)
                throws android.hardware.camera2.CameraAccessException {
            super.createCaptureSession(outputs, callback,
                    handler != null ? handler : new Handler(Looper.myLooper()));
        }
    }

    /** Records each request and its callback, for the test to answer as the camera. */
    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {
        @RealObject
        private CameraCaptureSessionImpl session;

        @Implementation
        @Override
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                Handler handler) {
            captures.add(new Capture(session, request, callback, handler, false));
            return captures.size();
        }

        @Implementation
        @Override
        protected int setRepeatingRequest(CaptureRequest request,
                CameraCaptureSession.CaptureCallback callback, Handler handler) {
            captures.add(new Capture(session, request, callback, handler, true));
            return captures.size();
        }
    }

    /** A still frame has one plane that holds a real JPEG of the frame's size. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class Frame extends ShadowImageReader.ShadowSurfaceImage {
        @Implementation
        protected Image.Plane[] getPlanes() {
            Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.GRAY);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            final ByteBuffer buffer = ByteBuffer.wrap(jpeg.toByteArray());
            return new Image.Plane[] {new Image.Plane() {
                @Override
                public int getRowStride() {
                    return 0;
                }

                @Override
                public int getPixelStride() {
                    return 0;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return buffer;
                }
            }};
        }
    }
}
