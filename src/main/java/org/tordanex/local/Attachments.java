/*
 * Runs three attachment flows for a chat: recording a voice note, preparing a picked photo, and
 * preparing a picked video. Each finished file goes to activity.sendAttachment. All flows share
 * one dialog, one draft temp file and the recorder and player fields. Each entry point first calls
 * dismiss(), which tears down any earlier flow and deletes its unsent draft. Photo and video bytes
 * are processed on a worker thread and posted back through ui, which drops the result once close()
 * has run. A sender takes a draft by nulling the field before calling dismiss().
 */
package org.tordanex.local;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

final class Attachments {
    private final MainActivity activity;
    /**
     * Handler() binds to the looper of the constructing thread. It drives the recording timer and
     * receives results from the worker threads.
     */
    private final Handler ui = new Handler();
    private MediaRecorder recorder;
    private MediaPlayer preview;
    /**
     * Temp file of the attachment not yet sent. dismiss() deletes it, so every sender nulls this
     * field before dismissing.
     */
    private File draft;
    private Dialog dialog;
    private TextView label;
    private Button stop;
    private Button play;
    private Button send;
    /**
     * Kept so that close() can dismiss an open photo editor.
     */
    private PhotoEditor editor;
    /**
     * elapsedRealtime() when recording began. It is unaffected by wall-clock changes.
     */
    private long start;
    private int seconds;
    /**
     * True only after the recorder stopped cleanly, and false again after dismiss(). Send checks
     * it.
     */
    private boolean ready;
    /**
     * Set by close(). Worker results that arrive later are discarded and their files deleted.
     */
    private boolean destroyed;
    /**
     * Repaints the label every 500 ms while recording, so 75 s elapsed shows 1:15 / 5:00. It stops
     * rescheduling itself once recorder is null.
     */
    private final Runnable tick = new Runnable() { public void run() {
        if (recorder == null) return;
        int elapsed = (int)((SystemClock.elapsedRealtime()-start)/1000);
        if (label != null) label.setText(String.format(Locale.getDefault(),
                "%d:%02d / 5:00", elapsed/60, elapsed%60));
        ui.postDelayed(this, 500);
    }};
    Attachments(MainActivity activity) { this.activity = activity; }
    private String tr(String text) { return L.tr(activity, text); }
    private LinearLayout box() {
        LinearLayout root = new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels, so a density of 2.0 gives 32 px on every side.
        int padding = (int)(16*activity.getResources().getDisplayMetrics().density);
        root.setPadding(padding, padding, padding, padding); return root;
    }
    /**
     * Returns the button so callers can enable or disable it later.
     */
    private Button add(LinearLayout root, String text, View.OnClickListener listener) {
        Button button = new Button(activity); button.setText(tr(text)); button.setOnClickListener(listener);
        root.addView(button); return button;
    }
    void record(final String chat) {
        // Releases any previous recorder, dialog or draft before the fields are reused.
        dismiss(); ready = false; seconds = 0;
        try {
            draft = File.createTempFile("record-", ".m4a", activity.getCacheDir());
            recorder = new MediaRecorder(); recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC); recorder.setAudioSamplingRate(44100);
            recorder.setAudioChannels(1); recorder.setAudioEncodingBitRate(64000);
            // The limits are 300000 ms (five minutes) and 16 MiB. Reaching either one fires the
            // info listener below, which ends the recording normally.
            recorder.setOutputFile(draft.getAbsolutePath()); recorder.setMaxDuration(300000);
            recorder.setMaxFileSize(16*1024*1024); recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() { public void onInfo(MediaRecorder r, int what, int extra) {
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
                        || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) finishRecord();
            }});
            recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() { public void onError(MediaRecorder r, int what, int extra) {
                // An error during recording tears everything down, including the partial file.
                dismiss(); Toast.makeText(activity, tr("Registrazione non riuscita"), Toast.LENGTH_LONG).show();
            }});
            // start is read right after start() so the timer and finishRecord measure from the
            // same instant.
            recorder.prepare(); recorder.start(); start = SystemClock.elapsedRealtime();
            dialog = new Dialog(activity); dialog.setTitle(tr("Registra audio")); LinearLayout root = box();
            label = new TextView(activity); root.addView(label);
            stop = add(root, "Arresta registrazione", new View.OnClickListener() { public void onClick(View view) {
                finishRecord(); }});
            play = add(root, "Ascolta", new View.OnClickListener() { public void onClick(View view) { listen(); }});
            // Listen and Send stay disabled until finishRecord succeeds.
            play.setEnabled(false);
            send = add(root, "Invia", new View.OnClickListener() { public void onClick(View view) {
                // The file is taken and the field nulled so dismiss() keeps the file. ready blocks
                // sends before the recorder has stopped.
                if (ready && draft != null) { File file = draft; draft = null; int duration = seconds;
                    dismiss(); activity.sendAttachment(chat, file, "audio", duration); }}});
            send.setEnabled(false);
            add(root, "Annulla", new View.OnClickListener() { public void onClick(View view) { dismiss(); }});
            dialog.setContentView(root);
            // Closing the dialog by any route runs dismiss(). The nested call is harmless because
            // dismiss() clears dialog before dismissing it.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() { public void onDismiss(DialogInterface dialog) { dismiss(); }});
            dialog.show();
            // FLAG_SECURE keeps the dialog window out of screenshots. The timer starts only once
            // everything is set up.
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); ui.post(tick);
        } catch (Exception ignored) { dismiss();
            Toast.makeText(activity, tr("Registrazione non riuscita"), Toast.LENGTH_LONG).show(); }
    }
    /**
     * Reached from the Stop button or from a recording limit. The null check turns a second call
     * into a no-op.
     */
    private void finishRecord() {
        if (recorder == null) return;
        // Rounds up to whole seconds and clamps to 1..300. For example, 2001 ms gives
        // (2001+999)/1000 = 3.
        seconds = Math.max(1, Math.min(300,
                (int)((SystemClock.elapsedRealtime()-start+999)/1000)));
        ui.removeCallbacks(tick);
        // MediaRecorder.stop() throws when no valid data was captured, for example after an
        // immediate stop. That path discards the whole recording.
        try { recorder.stop(); recorder.release(); recorder = null; ready = true; stop.setEnabled(false);
            play.setEnabled(true); send.setEnabled(true);
        } catch (Exception ignored) { dismiss(); Toast.makeText(activity, tr("Registrazione troppo breve"), Toast.LENGTH_LONG).show(); }
    }
    /**
     * Releases an earlier player first, so repeated taps restart playback instead of overlapping.
     */
    private void listen() { try { if (preview != null) { preview.release(); preview = null; }
            preview = new MediaPlayer(); preview.setDataSource(draft.getAbsolutePath());
            preview.setAudioStreamType(AudioManager.STREAM_MUSIC); preview.prepare(); preview.start();
        } catch (Exception ignored) { Toast.makeText(activity, tr("Audio non riproducibile"), Toast.LENGTH_LONG).show(); }}
    void photo(final String chat, final Uri uri) {
        dismiss();
        // The one-element array lets the posted runnable reach the dialog. The progress dialog is
        // indeterminate and cannot be cancelled.
        final ProgressDialog[] loading = new ProgressDialog[1];
        loading[0] = ProgressDialog.show(activity, "",
                tr("Preparazione foto..."), true, false);
        dialog = loading[0];
        new Thread(new Runnable() { public void run() {
            final File[] ready = new File[1]; final String[] problem = new String[1];
            // Those two chat prefixes ask for a square 640×640 photo.
            try { ready[0] = preparePhoto(uri, chat.startsWith("groupPhoto:")
                    || chat.startsWith("selfPhoto:")); }
            catch (Exception ignored) { problem[0] = tr("Foto non disponibile"); }
            catch (OutOfMemoryError ignored) { problem[0] = tr("Memoria insufficiente per aprire la foto"); }
            ui.post(new Runnable() { public void run() {
                // If close() ran, or another flow replaced the progress dialog in the meantime,
                // the prepared file is deleted and nothing is shown.
                if (destroyed || !loading[0].isShowing()) { if (ready[0] != null) ready[0].delete(); return; }
                dismiss();
                // draft is set first because showPhoto takes it from there.
                if (problem[0] == null) { draft = ready[0]; showPhoto(chat); }
                else Toast.makeText(activity, problem[0], Toast.LENGTH_LONG).show();
            }});
        }}, "PreparePhoto").start();
    }
    private File preparePhoto(Uri uri, boolean selfPhoto) throws Exception {
        // The stream is copied to a local file so it can be decoded twice and read for EXIF data.
        File source = File.createTempFile("photo-input-", ".tmp", activity.getCacheDir());
        File target = null; Bitmap bitmap = null; Bitmap original = null;
        try {
            InputStream input = activity.getContentResolver().openInputStream(uri);
            if (input == null) throw new IOException();
            OutputStream output = new FileOutputStream(source);
            try {
                byte[] buffer = new byte[16 * 1024]; int read; int total = 0;
                while ((read = input.read(buffer)) != -1) {
                    total += read;
                    // Input above 24 MiB (25165824 bytes) aborts the copy.
                    if (total > 24 * 1024 * 1024) throw new IOException();
                    output.write(buffer, 0, read);
                }
            } finally { input.close(); output.close(); }
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            // A bounds-only decode reads the dimensions without allocating pixels. Non-positive
            // sizes mean the data cannot be decoded.
            BitmapFactory.decodeFile(source.getAbsolutePath(), bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1; int largest = Math.max(bounds.outWidth, bounds.outHeight);
            while (largest / options.inSampleSize > 1600) options.inSampleSize *= 2;
            original = BitmapFactory.decodeFile(source.getAbsolutePath(), options); if (original == null) throw new IOException();
            int orientation = ExifInterface.ORIENTATION_NORMAL;
            // If EXIF cannot be read, the photo is treated as upright.
            try { orientation = new ExifInterface(source.getAbsolutePath()).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL); } catch (Exception ignored) {}
            android.graphics.Matrix matrix = new android.graphics.Matrix();
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90: matrix.setRotate(90); break;
                case ExifInterface.ORIENTATION_ROTATE_180: matrix.setRotate(180); break;
                case ExifInterface.ORIENTATION_ROTATE_270: matrix.setRotate(-90); break;
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: matrix.setScale(-1, 1); break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL: matrix.setScale(1, -1); break;
                // Transpose and transverse combine a quarter turn with a horizontal mirror.
                case ExifInterface.ORIENTATION_TRANSPOSE: matrix.setRotate(90); matrix.postScale(-1, 1); break;
                case ExifInterface.ORIENTATION_TRANSVERSE: matrix.setRotate(-90); matrix.postScale(-1, 1); break;
            }
            // A normal orientation leaves the matrix as identity, and createBitmap may then return
            // original itself.
            bitmap = Bitmap.createBitmap(original, 0, 0, original.getWidth(), original.getHeight(), matrix, true);
            if (selfPhoto) {
                // Takes a centred square crop. A 1000×750 image gives side 750 at offset (125, 0),
                // which is then scaled to 640×640.
                int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
                Bitmap squared = Bitmap.createBitmap(bitmap, (bitmap.getWidth()-side)/2,
                        (bitmap.getHeight()-side)/2, side, side);
                Bitmap resized = Bitmap.createScaledBitmap(squared, 640, 640, true);
                // createBitmap and createScaledBitmap may return their input unchanged, so
                // identity checks avoid recycling a bitmap that is still in use.
                if (squared != resized && squared != bitmap && squared != original) squared.recycle();
                if (bitmap != resized && bitmap != original) bitmap.recycle();
                bitmap = resized;
            }
            target = File.createTempFile("photo-send-", ".jpg", activity.getCacheDir());
            OutputStream out = new FileOutputStream(target);
            // JPEG at quality 85. A false return from compress() counts as failure.
            try { if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)) throw new IOException(); }
            finally { out.close(); }
            return target;
        } catch (Exception e) { if (target != null) target.delete(); throw e; }
        finally {
            // The source copy and the bitmaps are always freed. Only the returned target file
            // survives.
            source.delete();
            if (bitmap != null && bitmap != original) bitmap.recycle();
            if (original != null) original.recycle();
        }
    }
    private void showPhoto(String chat) {
        // Takes ownership of the draft so a later dismiss() does not delete the file handed to the
        // editor.
        final File photo = draft; draft = null;
        editor = new PhotoEditor(activity, photo, new PhotoEditor.Listener() { public void send(File file, String caption) {
            editor = null; activity.sendAttachment(chat, file, "photo", 0, caption, ""); }});
        editor.show();
    }
    /**
     * Copies the picked video off the main thread, then shows a preview dialog with a caption
     * field.
     */
    void video(final String chat, final Uri uri) {
        dismiss();
        dialog = ProgressDialog.show(activity, "", tr("Preparazione video..."), true, false);
        new Thread(new Runnable() { public void run() {
            File prepared = null; String problem = null;
            try {
                prepared = File.createTempFile("video-send-", ".mp4", activity.getCacheDir());
                InputStream input = activity.getContentResolver().openInputStream(uri);
                if (input == null) throw new IOException();
                FileOutputStream output = new FileOutputStream(prepared);
                try {
                    byte[] buffer = new byte[16*1024]; int read; int total = 0;
                    while ((read=input.read(buffer)) != -1) {
                        // Videos above 16 MiB abort the copy.
                        total += read; if (total > 16*1024*1024) throw new IOException();
                        output.write(buffer, 0, read); }
                } finally { input.close(); output.close(); }
            } catch (Exception ignored) { problem = tr("Video non disponibile o superiore a 16 MB"); }
            final File result = prepared; final String error = problem;
            // dismiss() here closes the progress dialog.
            ui.post(new Runnable() { public void run() { dismiss();
                if (destroyed || error != null) { if (result != null) result.delete();
                    if (error != null) activity.toast(error); return; }
                // Storing the copy in draft means Cancel or any other dismissal deletes it.
                draft = result; Dialog video = new Dialog(activity,
                        android.R.style.Theme_Holo_Light_NoActionBar); dialog = video;
                LinearLayout root = box();
                final VideoView playback = new VideoView(activity); playback.setVideoPath(result.getAbsolutePath());
                // Seeking to 1 ms once the video is prepared makes the view show a frame before
                // playback.
                playback.setOnPreparedListener(new MediaPlayer.OnPreparedListener() { public void onPrepared(MediaPlayer player) { player.seekTo(1); }});
                playback.setMediaController(new MediaController(activity));
                root.addView(playback, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        (int)(300*activity.getResources().getDisplayMetrics().density)));
                final EditText caption = new EditText(activity); caption.setHint(tr("Aggiungi una didascalia…")); root.addView(caption);
                add(root, "Invia", new View.OnClickListener() { public void onClick(View view) {
                    // The file is taken before dismiss() so it is not deleted, and playback stops
                    // first.
                    File file = draft; draft = null; playback.stopPlayback(); dismiss();
                    activity.sendAttachment(chat, file, "video", 0, caption.getText().toString(), ""); }});
                add(root, "Annulla", new View.OnClickListener() { public void onClick(View view) { playback.stopPlayback(); dismiss(); }});
                video.setContentView(root);
                video.setOnDismissListener(new DialogInterface.OnDismissListener() { public void onDismiss(DialogInterface dialog) { playback.stopPlayback(); dismiss(); }});
                // -1 is MATCH_PARENT, so the dialog fills the screen.
                video.show(); video.getWindow().setLayout(-1, -1);
            }});
        }}, "PrepareVideo").start();
    }
    /**
     * An active recording is abandoned entirely, including its file. Otherwise only the preview
     * player is released.
     */
    void pause() { if (recorder != null) dismiss(); if (preview != null) { preview.release(); preview = null; } }
    /**
     * Setting destroyed first makes worker results that are still pending discard themselves.
     */
    void close() { destroyed = true; if (editor != null) editor.dismiss(); dismiss(); }
    /**
     * Common teardown shared by every flow, and safe to call repeatedly.
     */
    private void dismiss() {
        ui.removeCallbacks(tick);
        // stop() may throw when nothing was recorded. release() runs either way.
        if (recorder != null) { try { recorder.stop(); } catch (Exception ignored) {} recorder.release(); recorder = null; }
        if (preview != null) { preview.release(); preview = null; }
        // The field is cleared before dismissing, so the onDismiss listener's nested call finds no
        // dialog.
        Dialog current = dialog; dialog = null;
        if (current != null && current.isShowing()) current.dismiss();
        // Deletes any draft still owned here, meaning one not yet handed to a sender.
        if (draft != null) { draft.delete(); draft = null; } ready = false;
    }
}
