/*
 * Exercises the in-app camera against Robolectric with three replacement shadows: SurfaceView and
 * VideoView get a holder with a real Surface, and Camera hands a prepared JPEG to the picture
 * callback. device() registers a back lens with id 0 and a front lens with id 1, grants camera and
 * audio permissions, loads the picture, then links. preview() must run after each camera screen
 * opens or the lens flips: it reports the surface as changed, waits for a new preview and installs
 * a hook that feeds preview frames. The tests then photograph, record, flip, set the flash and
 * pick from the gallery, and check the result in the chat or in /stories.
 */
package org.tordanex.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.VideoView;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

/** Job 11: the camera's photo, video, flip, flash and gallery, to a chat or to the status. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraTest.Preview.class, CameraTest.Player.class, CameraTest.Lens.class})
public class CameraTest {
    static final String ANNA = "100000000000001@lid";

    /** The device's preview: Robolectric's holder has no surface, this one has a valid one. */
    @Implements(SurfaceView.class)
    public static class Preview extends ShadowSurfaceView {
        /**
         * Replaces the harness holder so getSurface() answers one Surface made on an unattached
         * SurfaceTexture, the same for every call.
         */
        final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            final Surface surface = new Surface(new SurfaceTexture(false));
            @Override public Surface getSurface() { return surface; }
        };
        /**
         * Both the public holder and the shadow's fake-holder accessor return this same instance,
         * so emitSurfaceChanged in preview() reaches the listeners the app registered through
         * getHolder().
         */
        @Override @Implementation protected SurfaceHolder getHolder() { return holder; }
        @Override public FakeSurfaceHolder getFakeSurfaceHolder() { return holder; }
    }

    /** The video preview is a surface too. */
    @Implements(VideoView.class)
    public static class Player extends Preview { }

    /** The device's lens: it hands over a real picture where Robolectric's gives no bytes. */
    @Implements(Camera.class)
    public static class Lens extends ShadowCamera {
        /**
         * The lens whose preview started last; preview() clears it so its wait loop only ends on a
         * preview started after that point.
         */
        static Lens live;
        /**
         * JPEG bytes every takePicture delivers; static because the shadow instance is created by
         * Robolectric, so device() sets it through the class.
         */
        static byte[] picture;
        @RealObject Camera camera;
        @Override @Implementation protected void startPreview() { super.startPreview(); live = this; }
        /**
         * Only the jpeg callback is called, synchronously and with the bytes in picture; the
         * shutter and raw callbacks are never invoked.
         */
        @Override @Implementation protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            jpeg.onPictureTaken(picture, camera);
        }
    }

    final Host host = new Host();

    @Before public void device() {
        // Id 0 faces back and id 1 faces front, both with orientation 90, so flipping is expected
        // to open id 1.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            info.orientation = 90;
            ShadowCamera.addCameraInfo(id, info);
        }
        shadowOf(host.activity().getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Lens.picture = Host.bytes(host.image("scatto.jpg"));
        host.link();
    }

    @After public void close() { host.close(); }

    NativeCamera camera() { return (NativeCamera) host.started.get(host.started.size() - 1); }

    /** The surface becomes ready and the lens sends a first frame. */
    void preview() {
        Lens.live = null;
        ((ShadowSurfaceView) shadowOf(Host.first(host.top(), SurfaceView.class))).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBX_8888, 720, 1280);
        // At most 30 steps of 100, 3000 of host time, for the camera to start previewing on the
        // new surface.
        for (int i = 0; i < 30 && (Lens.live == null || !Lens.live.isPreviewing()); i++) host.run(100);
        // 1920 × 1080 × 3 / 2 = 3,110,400 bytes, the size of one YUV 4:2:0 frame at that
        // resolution; all zero.
        byte[] frame = new byte[1920 * 1080 * 3 / 2];
        // Installs on host a hook that, whenever run, delivers the frame to the preview callback
        // while the last lens is previewing and does nothing otherwise.
        host.device = () -> { if (Lens.live != null && Lens.live.isPreviewing()) Lens.live.invokePreviewCallback(frame); };
        host.await("Tieni premuto per video, tocca per foto", 5);
    }

    void press(int action) {
        View shutter = host.find(host.top(), "Tocca per foto, tieni premuto per video");
        // Touches the shutter at 10,10 with down and event time both now; a DOWN and an UP back to
        // back count as a tap, a DOWN held while host time runs counts as a long press.
        shutter.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, 10, 0));
    }

    JSONObject last() throws Exception {
        JSONArray messages = host.messages(ANNA);
        return messages.getJSONObject(messages.length() - 1);
    }

    void openChatCamera() {
        host.chatWithAnna("fammi vedere");
        host.click("Fotocamera");
        preview();
    }

    @Test public void takesAPhotoWithFlashAfterFlippingAndSendsItToTheChat() throws Exception {
        openChatCamera();
        host.click("Cambia fotocamera");
        preview();
        // After the flip the front lens, id 1 from device(), must be the one opened last.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        // Robolectric's parameters report no flash modes by default, so ON and OFF are declared
        // before the flash button is pressed.
        shadowOf(Lens.live.camera.getParameters()).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_ON, Camera.Parameters.FLASH_MODE_OFF);
        host.click("Flash");
        assertEquals(Camera.Parameters.FLASH_MODE_ON, Lens.live.camera.getParameters().getFlashMode());
        press(MotionEvent.ACTION_DOWN);
        press(MotionEvent.ACTION_UP);
        host.await("Aggiungi una didascalia…", 10);
        host.click("Invia foto");
        host.await("Tocca per aprire la foto", 10);
        assertTrue(last().getBoolean("photo"));
    }

    @Test public void recordsAVideoWhileHeldAndSendsItToTheChat() throws Exception {
        openChatCamera();
        press(MotionEvent.ACTION_DOWN);
        // Holds the shutter for 1500 of host time so the press becomes a recording.
        host.run(1500);
        // The recorder: Robolectric's writes no file, so the test writes what it filmed.
        for (File file : host.activity().getCacheDir().listFiles())
            if (file.getName().startsWith("camera-")) Files.write(file.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        press(MotionEvent.ACTION_UP);
        host.await("Aggiungi una didascalia…", 10);
        host.type("Aggiungi una didascalia…", "il video");
        host.click("Invia");
        host.await("▶ Video", 10);
        assertTrue(last().getBoolean("video"));
        assertEquals("il video", last().getString("text"));
    }

    @Test public void postsAStatusPhotoFromTheCameraAndFromItsGallery() throws Exception {
        // Opened from the main screen with no chat open, the camera result goes to the status
        // rather than to a chat.
        host.click("Fotocamera");
        preview();
        press(MotionEvent.ACTION_DOWN);
        press(MotionEvent.ACTION_UP);
        host.await("Aggiungi una didascalia…", 10);
        host.click("Invia foto");
        host.run(1500);
        host.click("STATO");
        host.click("Stato con foto");
        preview();
        host.click("Scorri verso l’alto per la galleria");
        // Answers the camera activity's pending pick with a second image, as if chosen in the
        // gallery.
        host.answer(camera(), host.image("dalla-galleria.jpg"));
        host.await("Aggiungi una didascalia…", 10);
        host.type("Aggiungi una didascalia…", "dalla galleria");
        host.click("Invia foto");
        host.run(1500);
        JSONArray stories = new JSONArray(host.engine("/stories", (Object) null));
        assertEquals(2, stories.length());
        // Index 0 holds the gallery photo, the one posted second, so the list is expected newest
        // first.
        assertEquals("photo", stories.getJSONObject(0).getString("kind"));
        assertEquals("dalla galleria", stories.getJSONObject(0).getString("text"));
    }
}
