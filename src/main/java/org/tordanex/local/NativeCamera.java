/*
 * Runs a full-screen camera screen that opens a device camera on a preview surface, takes a photo
 * on a tap or records a short video while the shutter is held, and returns the saved file or a
 * gallery pick to the caller. All camera work runs on the main thread through one Handler that
 * sequences deferred runnables: scheduleOpen waits for a sized surface, open starts the preview,
 * and a watchdog checks that preview frames keep arriving. Any failure goes through retry, which
 * releases the camera, puts in a fresh surface and tries again a bounded number of times before
 * reporting the camera unavailable. The cameraEpoch counter is shared by every callback so that
 * events from a released camera are ignored.
 */
package org.tordanex.local;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Locale;

public final class NativeCamera extends Activity implements SurfaceHolder.Callback {
  private SurfaceView surface;
  private FrameLayout previewRoot;
  private Shutter shutter;
  private TextView hint;
  private Camera camera;
  private MediaRecorder recorder;
  private File draft;
  /**
   * rotation is what the preview is turned by on screen; captureRotation is what is written into
   * photos and video. Both start at 90 until open computes them for the chosen camera.
   */
  private int cameraId, cameraEpoch, rotation = 90, captureRotation = 90;
  private volatile int previewFrames;
  /**
   * cameraAttempt counts failed opens and selects the settings CameraConfig and CameraPolicy use
   * for each try; rollbackId holds the camera to go back to after a flip, or -1 when no flip is
   * pending.
   */
  private int cameraAttempt, rollbackId = -1, surfaceGeneration;
  private long recordStart, surfaceDeadline, lastPreview;
  private boolean flash, pressed, holdFired, recording, capturing, resumed, ready;
  private boolean frameReady, switching;
  /**
   * These two strings only label state for CameraDiagnostics events: cameraPhase tracks the
   * overall state, and cameraStep tracks the last step begun inside open, so a logged failure
   * shows where it happened.
   */
  private String cameraPhase = "waiting", cameraStep = "waiting";
  private final Handler timer = new Handler();
  private final Runnable hold = new Runnable() {
    public void run() {
      // The hold fires 450 ms after touch down; if the finger is already up, or a photo is under
      // way, no video is started.
      if (!pressed || capturing) return;
      holdFired = true;
      startVideo();
    }
  };
  private final Runnable reopen = new Runnable() {
    public void run() { open(); }
  };
  private final Runnable watch = new Runnable() {
    public void run() {
      // The watchdog stops re-posting itself once the camera is gone or busy capturing or
      // recording, because the preview callback is cut off in those states and would look like a
      // stall.
      if (!resumed || !ready || camera == null || capturing || recording) return;
      if (SystemClock.elapsedRealtime() - lastPreview >= CameraConfig.FRAME_TIMEOUT) {
        retry(new IllegalStateException("Nessun fotogramma dopo startPreview"));
      } else timer.postDelayed(this, 1000);
    }
  };
  private final Runnable surfaceWait = new Runnable() {
    public void run() {
      // Polls every 250 ms until surfaceChanged reports a usable surface or the deadline set by
      // scheduleOpen or renewSurface passes.
      if (!resumed || isFinishing()) return;
      if (ready) {
        scheduleOpen();
      } else if (SystemClock.elapsedRealtime() >= surfaceDeadline) {
        cameraStep = "surface-wait";
        retry(new IllegalStateException("Superficie anteprima non pronta"));
      } else timer.postDelayed(this, 250);
    }
  };
  private final Runnable tick = new Runnable() {
    public void run() {
      if (!recording) return;
      // Elapsed time is shown as minutes and two-digit seconds, for example 75 s as 1:15. The 500
      // ms re-post keeps the shown second from lagging by up to a whole second.
      int seconds = (int) ((SystemClock.elapsedRealtime() - recordStart) / 1000);
      hint.setText(String.format(Locale.getDefault(), "%d:%02d", seconds / 60, seconds % 60));
      timer.postDelayed(this, 500);
    }
  };

  private int dp(int value) {
    return Ui.dp(this, value);
  }

  public void onCreate(Bundle state) {
    super.onCreate(state);
    cameraId = CameraConfig.first(0);
    // FLAG_SECURE keeps the window's contents out of screenshots and non-secure displays while the
    // camera is shown.
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE | WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_SECURE | WindowManager.LayoutParams.FLAG_FULLSCREEN);
    FrameLayout root = new FrameLayout(this);
    previewRoot = root;
    root.setBackgroundColor(0xff000000);
    surface = new SurfaceView(this);
    surface.getHolder().addCallback(this);
    // Push buffers are the surface type older Android versions require before a camera can draw
    // its preview into it.
    surface.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    root.addView(surface, new FrameLayout.LayoutParams(-1, -1));
    root.addView(Ui.icon(this, "close", 0xffffffff, "Chiudi", new View.OnClickListener() {
      public void onClick(View view) { finish(); }
    }), new FrameLayout.LayoutParams(dp(48), dp(48), Gravity.TOP | Gravity.LEFT));
    LinearLayout bottom = Ui.col(this);
    bottom.setBackgroundColor(0x55101010);
    TextView galleryHint = Ui.text(this, "Scorri verso l’alto per la galleria", 12, 0xffffffff);
    galleryHint.setGravity(Gravity.CENTER);
    galleryHint.setPadding(0, dp(8), 0, dp(8));
    galleryHint.setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) { gallery(); }
    });
    // An upward swipe over the preview opens the gallery too, as the hint says. It is caught on the
    // root, which stays when renewSurface puts in a new preview.
    root.setOnTouchListener(new View.OnTouchListener() {
      float downY;
      public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) downY = event.getY();
        else if (event.getAction() == MotionEvent.ACTION_UP && downY - event.getY() > dp(80)) gallery();
        return true;
      }
    });
    bottom.addView(galleryHint);
    LinearLayout controls = new LinearLayout(this);
    controls.setGravity(Gravity.CENTER_VERTICAL);
    controls.setPadding(dp(20), 0, dp(20), 0);
    controls.addView(Ui.icon(this, "flash", 0xffffffff, "Flash", new View.OnClickListener() {
      public void onClick(View view) { toggleFlash(); }
    }), new LinearLayout.LayoutParams(dp(48), dp(48)));
    View spacerLeft = new View(this);
    controls.addView(spacerLeft, new LinearLayout.LayoutParams(0, 1, 1));
    shutter = new Shutter();
    shutter.setContentDescription(L.tr(this, "Tocca per foto, tieni premuto per video"));
    controls.addView(shutter, new LinearLayout.LayoutParams(dp(76), dp(76)));
    View spacerRight = new View(this);
    controls.addView(spacerRight, new LinearLayout.LayoutParams(0, 1, 1));
    controls.addView(Ui.icon(this, "ic_camera_flip", 0xffffffff, "Cambia fotocamera", new View.OnClickListener() {
      public void onClick(View view) { flip(); }
    }), new LinearLayout.LayoutParams(dp(48), dp(48)));
    bottom.addView(controls);
    hint = Ui.text(this, "Tieni premuto per video, tocca per foto", 12, 0xffffffff);
    hint.setGravity(Gravity.CENTER);
    hint.setPadding(0, dp(4), 0, dp(12));
    bottom.addView(hint);
    root.addView(bottom, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
    setContentView(root);
    shutter.setOnTouchListener(new View.OnTouchListener() {
      public boolean onTouch(View view, MotionEvent event) {
        // A tap shorter than the hold delay takes a photo on ACTION_UP. A longer press starts a
        // video, and lifting the finger ends it. ACTION_CANCEL ends a recording but never takes a
        // photo.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
          pressed = true;
          holdFired = false;
          timer.postDelayed(hold, 450);
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
          pressed = false;
          timer.removeCallbacks(hold);
          if (recording) finishVideo();
          else if (!holdFired && event.getAction() == MotionEvent.ACTION_UP) photo();
        }
        return true;
      }
    });
  }

  /**
   * Both pending runnables are cleared first so that repeated calls leave only one path to open.
   * With a ready surface, the open is delayed according to the attempt count. Otherwise a 5 s
   * deadline is started, unless one is already running, and the surface is polled.
   */
  private void scheduleOpen() {
    timer.removeCallbacks(reopen);
    timer.removeCallbacks(surfaceWait);
    if (!resumed || isFinishing()) return;
    if (ready) {
      surfaceDeadline = 0;
      timer.postDelayed(reopen, CameraPolicy.reopenDelay(cameraAttempt));
    } else {
      if (surfaceDeadline == 0) surfaceDeadline = SystemClock.elapsedRealtime() + 5000;
      timer.postDelayed(surfaceWait, 250);
    }
  }

  private void flip() {
    // Flipping is refused while busy or mid-switch. When no camera faces the other way, opposite
    // returns the same id and nothing changes.
    if (recording || capturing || switching || Camera.getNumberOfCameras() < 2) return;
    int opposite = CameraConfig.opposite(cameraId);
    if (opposite == cameraId) return;
    int previousId = cameraId;
    release();
    cameraId = opposite;
    // Keeping the previous id lets retry go back to it if the new camera never produces a frame.
    // cameraAttempt restarts so the new camera gets the full retry budget.
    rollbackId = previousId;
    cameraAttempt = 0;
    switching = true;
    renewSurface();
    scheduleOpen();
  }

  /**
   * A new SurfaceView replaces the old one, because a surface used by a failed camera may not be
   * reusable. The old view's callback is removed so its late events cannot touch the new state.
   * Index 0 keeps the preview under the controls, and the 5 s deadline is set here because release
   * has just cleared it.
   */
  private void renewSurface() {
    ready = false;
    surfaceDeadline = SystemClock.elapsedRealtime() + 5000;
    SurfaceView stale = surface;
    stale.getHolder().removeCallback(this);
    previewRoot.removeView(stale);
    surface = new SurfaceView(this);
    surfaceGeneration++;
    surface.getHolder().addCallback(this);
    surface.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    previewRoot.addView(surface, 0, new FrameLayout.LayoutParams(-1, -1));
  }

  private void open() {
    // Opening only proceeds when nothing is open, the surface is usable and the activity is in the
    // foreground; scheduleOpen re-runs it whenever these conditions change.
    if (camera != null || !ready || !resumed || isFinishing()) return;
    cameraPhase = "opening";
    hint.setText(L.tr(this, "Avvio fotocamera…"));
    try {
      cameraStep = "open";
      CameraDiagnostics.event(this, "Stati", cameraId, cameraAttempt, cameraStep,
          CameraPolicy.buffered(cameraAttempt) ? "buffer" : "automatico");
      camera = Camera.open(cameraId);
      Camera.CameraInfo info = new Camera.CameraInfo();
      Camera.getCameraInfo(cameraId, info);
      // Example: a back camera with sensor orientation 90 and display rotation 1 (90 degrees)
      // gives (90 - 90 + 360) % 360 = 0. A front camera with orientation 270 on an unrotated
      // display gives captureRotation 270, and the preview is mirrored to (360 - 270) % 360 = 90.
      int display = getWindowManager().getDefaultDisplay().getRotation() * 90;
      captureRotation = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
          ? (info.orientation + display) % 360 : (info.orientation - display + 360) % 360;
      rotation = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
          ? (360 - captureRotation) % 360 : captureRotation;
      cameraStep = "orientation";
      camera.setDisplayOrientation(rotation);
      cameraStep = "parameters";
      final Camera.Size size = CameraConfig.preview(camera, cameraAttempt);
      if (!CameraPolicy.nativeDefaults(cameraAttempt)) CameraConfig.photo(camera, captureRotation, cameraAttempt);
      cameraStep = "surface";
      camera.setPreviewDisplay(surface.getHolder());
      // Each open takes a new epoch value, and release bumps it again. The callbacks below compare
      // against their captured value and drop events from any camera that has since been released
      // or replaced.
      final int expected = ++cameraEpoch;
      // A frame is counted only if it holds width times height times 3/2 bytes; for 640x480 that
      // is 460800. Shorter buffers are ignored, so they do not count as live preview.
      final int minimum = size.width * size.height * 3 / 2;
      final boolean buffered = CameraPolicy.buffered(cameraAttempt);
      camera.setErrorCallback(new Camera.ErrorCallback() {
        public void onError(int code, Camera source) {
          // Errors during recording or a photo are left to those paths, which call failure
          // themselves.
          if (source != camera || expected != cameraEpoch || recording || capturing) return;
          retry(new IllegalStateException("Errore fotocamera " + code));
        }
      });
      cameraStep = "callbacks";
      CameraConfig.frames(camera, size, cameraAttempt, new Camera.PreviewCallback() {
        public void onPreviewFrame(byte[] data, Camera source) {
          if (source != camera || expected != cameraEpoch || !resumed || capturing || recording) return;
          if (data != null && data.length >= minimum) {
            previewFrames++;
            lastPreview = SystemClock.elapsedRealtime();
            // The first valid frame marks the camera usable: it ends a flip, drops the rollback
            // target and enables the shutter, since photo and startVideo require frameReady.
            if (!frameReady) {
              frameReady = true;
              switching = false;
              rollbackId = -1;
              cameraPhase = "active";
              cameraStep = "frames";
              CameraDiagnostics.event(NativeCamera.this, "Stati", cameraId, cameraAttempt,
                  cameraStep, size.width + "x" + size.height + (buffered ? " buffer" : " automatico"));
              hint.setText(L.tr(NativeCamera.this, "Tieni premuto per video, tocca per foto"));
              shutter.invalidate();
            }
          }
          try {
            // In buffered mode each frame buffer must be handed back to the camera, or it runs out
            // of buffers and the preview stops. A throw from a camera being released is ignored.
            if (buffered && source == camera && expected == cameraEpoch && data != null) {
              source.addCallbackBuffer(data);
            }
          } catch (RuntimeException ignored) {
          }
        }
      });
      cameraStep = "startPreview";
      // lastPreview is set just before startPreview so the watchdog measures its timeout from the
      // start of the preview, not from an earlier run.
      lastPreview = SystemClock.elapsedRealtime();
      camera.startPreview();
      timer.postDelayed(watch, 1000);
    } catch (Exception e) {
      retry(e);
    }
  }

  /**
   * Every failure releases the camera first, whatever happens next. Retries stop when the activity
   * is no longer in the foreground; onResume starts them again with a fresh count.
   */
  private void retry(Exception failure) {
    CameraDiagnostics.event(this, "Stati", cameraId, cameraAttempt, cameraStep,
        CameraDiagnostics.error(failure));
    release();
    if (!resumed || isFinishing()) return;
    cameraPhase = "retrying";
    cameraAttempt++;
    if (cameraAttempt < CameraPolicy.ATTEMPTS) {
      renewSurface();
      scheduleOpen();
      return;
    }
    // Once the attempts run out after a flip, the previous camera is restored with a fresh count.
    // rollbackId is cleared so this fallback happens only once.
    if (rollbackId >= 0) {
      cameraId = rollbackId;
      rollbackId = -1;
      cameraAttempt = 0;
      Toast.makeText(this, L.tr(this, "Cambio fotocamera non riuscito: ripristinata quella precedente"), Toast.LENGTH_LONG).show();
      renewSurface();
      scheduleOpen();
      return;
    }
    switching = false;
    cameraPhase = "unavailable";
    hint.setText(L.tr(this, "Fotocamera non disponibile"));
    Toast.makeText(this, L.tr(this, "Fotocamera non disponibile"), Toast.LENGTH_LONG).show();
  }

  private void toggleFlash() {
    if (camera == null || recording) return;
    try {
      Camera.Parameters parameters = camera.getParameters();
      List<String> modes = parameters.getSupportedFlashModes();
      // A null mode list means the camera reports no flash control; the flag and parameters are
      // left unchanged.
      if (modes == null) return;
      flash = !flash;
      String mode = flash ? Camera.Parameters.FLASH_MODE_ON : Camera.Parameters.FLASH_MODE_OFF;
      if (modes.contains(mode)) {
        parameters.setFlashMode(mode);
        camera.setParameters(parameters);
      }
    } catch (Exception ignored) {
    }
  }

  private void photo() {
    if (camera == null || !frameReady || capturing || recording) return;
    // capturing blocks new captures and silences the watchdog, since the preview pauses while a
    // picture is taken.
    capturing = true;
    timer.removeCallbacks(watch);
    try {
      CameraConfig.photo(camera, captureRotation, 1);
      camera.takePicture(null, null, new Camera.PictureCallback() {
        public void onPictureTaken(byte[] data, Camera source) {
          if (source != camera || !resumed || isFinishing()) return;
          try {
            // The JPEG goes to a temp file in the cache directory. A write error lands in failure,
            // which deletes the partial file.
            draft = File.createTempFile("camera-", ".jpg", getCacheDir());
            FileOutputStream output = new FileOutputStream(draft);
            try { output.write(data); } finally { output.close(); }
            complete("photo");
          } catch (Exception e) {
            failure();
          }
        }
      });
    } catch (Exception e) {
      failure();
    }
  }

  private void gallery() {
    if (recording) return;
    try {
      // Request code 10 identifies this pick in onActivityResult.
      Intent request = new Intent(Intent.ACTION_GET_CONTENT);
      request.setType("image/*");
      request.addCategory(Intent.CATEGORY_OPENABLE);
      startActivityForResult(request, 10);
    } catch (Exception unavailable) {
      Toast.makeText(this, L.tr(this, "Galleria non disponibile"), Toast.LENGTH_LONG).show();
    }
  }

  protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // A picked image is passed back as the intent returned by the picker, with no "kind" extra.
    // Cancelling the picker leaves the camera screen open.
    if (request == 10 && result == RESULT_OK && data != null && data.getData() != null) {
      setResult(RESULT_OK, data);
      finish();
    }
  }

  private void startVideo() {
    if (camera == null || !frameReady || capturing || recording) return;
    // Without microphone permission, the permission is requested and no recording starts; the user
    // has to press and hold again.
    if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, 11);
      return;
    }
    try {
      CameraConfig.Recording media = CameraConfig.recording(camera, cameraId);
      media.sampleRate = CameraConfig.audioRate(media);
      timer.removeCallbacks(watch);
      CameraConfig.recordingPreview(camera, media);
      timer.removeCallbacks(watch);
      // Removing the preview callback stops frame counting, and the flag checks in the frame
      // callback also drop frames while recording.
      camera.setPreviewCallbackWithBuffer(null);
      draft = File.createTempFile("camera-", ".mp4", getCacheDir());
      // The camera must be unlocked before MediaRecorder can take it over through setCamera.
      camera.unlock();
      recorder = new MediaRecorder();
      recorder.setCamera(camera);
      recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
      recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
      recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
      recorder.setVideoEncoder(media.videoCodec);
      recorder.setAudioEncoder(media.audioCodec);
      recorder.setVideoSize(media.width, media.height);
      recorder.setVideoFrameRate(media.fps);
      recorder.setVideoEncodingBitRate(media.videoRate);
      recorder.setAudioEncodingBitRate(media.audioRate);
      recorder.setAudioSamplingRate(media.sampleRate);
      recorder.setAudioChannels(media.channels);
      recorder.setOrientationHint(captureRotation);
      recorder.setOutputFile(draft.getAbsolutePath());
      recorder.setPreviewDisplay(surface.getHolder().getSurface());
      // Recording is capped at 60 s or 15 MiB (15728640 bytes). Reaching either cap ends the video
      // through the info listener, just like lifting the finger.
      recorder.setMaxDuration(60000);
      recorder.setMaxFileSize(15 * 1024 * 1024);
      recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
        public void onInfo(MediaRecorder source, int event, int extra) {
          if (event == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
              || event == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) finishVideo();
        }
      });
      recorder.prepare();
      recorder.start();
      recording = true;
      recordStart = SystemClock.elapsedRealtime();
      shutter.invalidate();
      timer.post(tick);
    } catch (Exception e) {
      failure();
    }
  }

  private void finishVideo() {
    if (!recording) return;
    // recording is cleared before stop so that a second call, from the touch handler and from the
    // info listener, does nothing.
    recording = false;
    timer.removeCallbacks(tick);
    try {
      recorder.stop();
      recorder.release();
      recorder = null;
      complete("video");
    } catch (Exception e) {
      failure();
    }
  }

  /**
   * The result carries a file URI to the cached draft plus a "kind" of photo or video. draft is
   * cleared before finish so that onPause does not delete the file being returned.
   */
  private void complete(String kind) {
    Intent result = new Intent();
    result.setData(Uri.fromFile(draft));
    result.putExtra("kind", kind);
    setResult(RESULT_OK, result);
    draft = null;
    finish();
  }

  /**
   * Any failed capture discards the partial recorder and file, reopens the camera from a fresh
   * attempt count, and redraws the shutter out of its recording colour.
   */
  private void failure() {
    recording = false;
    capturing = false;
    timer.removeCallbacks(tick);
    if (recorder != null) {
      try { recorder.reset(); } catch (Exception ignored) {}
      try { recorder.release(); } catch (Exception ignored) {}
      recorder = null;
    }
    if (draft != null) {
      draft.delete();
      draft = null;
    }
    Toast.makeText(this, L.tr(this, "Acquisizione non riuscita"), Toast.LENGTH_LONG).show();
    release();
    cameraAttempt = 0;
    scheduleOpen();
    shutter.invalidate();
  }

  private void release() {
    timer.removeCallbacks(reopen);
    timer.removeCallbacks(watch);
    timer.removeCallbacks(surfaceWait);
    surfaceDeadline = 0;
    // Bumping the epoch here invalidates every callback registered by the camera being closed.
    // Clearing frameReady disables the shutter until a new frame arrives.
    cameraEpoch++;
    frameReady = false;
    if (recorder != null) {
      try { recorder.stop(); } catch (Exception ignored) {}
      try { recorder.release(); } catch (Exception ignored) {}
      recorder = null;
    }
    recording = false;
    Camera old = camera;
    camera = null;
    if (old != null) CameraDiagnostics.event(this, "Stati", cameraId, cameraAttempt, "close-start", "");
    CameraConfig.release(old);
    if (old != null) CameraDiagnostics.event(this, "Stati", cameraId, cameraAttempt, "close-done", "");
  }

  public void surfaceCreated(SurfaceHolder holder) {
    // Events from a surface replaced by renewSurface are ignored. A created surface is not yet
    // usable; only surfaceChanged with a real size marks it ready.
    if (holder != surface.getHolder()) return;
    ready = false;
  }

  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    if (holder != surface.getHolder()) return;
    ready = width > 0 && height > 0 && holder.getSurface().isValid();
    if (ready) scheduleOpen();
  }

  public void surfaceDestroyed(SurfaceHolder holder) {
    if (holder != surface.getHolder()) return;
    ready = false;
    // The camera is closed because its preview display is gone. A later surfaceChanged reopens it
    // through scheduleOpen.
    release();
  }

  protected void onPause() {
    // resumed is cleared first so that any runnable or camera callback still running bails out.
    // Then every pending message on the handler is dropped.
    resumed = false;
    super.onPause();
    timer.removeCallbacksAndMessages(null);
    release();
    pressed = false;
    capturing = false;
    switching = false;
    rollbackId = -1;
    cameraPhase = "paused";
    // An unreturned photo or video draft is deleted when the screen goes to the background.
    if (draft != null) {
      draft.delete();
      draft = null;
    }
  }

  protected void onResume() {
    super.onResume();
    resumed = true;
    // Each return to the foreground starts with a full retry budget.
    cameraAttempt = 0;
    scheduleOpen();
  }

  private final class Shutter extends View {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    Shutter() {
      super(NativeCamera.this);
    }

    /**
     * The ring sits 6 dp inside the smaller half-dimension, and the fill is 5 dp smaller again.
     * For the 76 dp shutter that gives radii of 32 dp and 27 dp. The fill turns red while
     * recording.
     */
    protected void onDraw(Canvas canvas) {
      float x = getWidth() / 2f, y = getHeight() / 2f;
      float radius = Math.min(x, y) - dp(6);
      paint.setColor(0xffffffff);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(dp(3));
      canvas.drawCircle(x, y, radius, paint);
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(recording ? 0xffe53935 : 0x33ffffff);
      canvas.drawCircle(x, y, radius - dp(5), paint);
    }
  }
}
