/*
 * Plays a voice message in a small dialog. A background thread downloads the audio from a local
 * HTTP service into a cache file, and the UI thread then prepares a MediaPlayer driven by a seek
 * bar, a play/pause button and a time label. Playback holds audio focus and pauses on focus loss
 * or when audio becomes noisy, such as when headphones are unplugged. Focus is abandoned on pause
 * and on completion. close() is the one teardown path, and the volatile closed flag it sets is
 * what the download thread, the posted callbacks and the listeners check to stop work afterwards.
 */
package org.tordanex.local;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;

final class VoicePlayer implements AudioManager.OnAudioFocusChangeListener {
    private final Activity activity;
    private final AudioManager audio;
    private final Handler ui = new Handler();
    private MediaPlayer player;
    private Dialog dialog;
    private SeekBar seek;
    private Button play;
    private TextView label;
    private File file;
    private volatile HttpURLConnection connection;
    /**
     * Tracks whether the noisy receiver is registered, so close() unregisters it at most once.
     */
    private boolean registered;
    /**
     * True while the user drags the seek bar, so progress updates don't move the thumb under the
     * finger.
     */
    private boolean seeking;
    private volatile boolean closed;

    VoicePlayer(Activity activity) {
        this.activity = activity;
        audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
    }

    void open(final String path) {
        dialog = new Dialog(activity);
        dialog.setTitle(L.tr(activity, "Messaggio vocale"));
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        // 16 dp of padding converted to pixels; at density 2.0 this gives 32 px.
        int pad = (int)(16 * activity.getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        label = new TextView(activity);
        label.setText(L.tr(activity, "Caricamento audio..."));
        root.addView(label);
        seek = new SeekBar(activity);
        seek.setEnabled(false);
        root.addView(seek);
        play = new Button(activity);
        play.setText("▶");
        play.setEnabled(false);
        root.addView(play);
        dialog.setContentView(root);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() { public void onDismiss(DialogInterface d) { close(); } });
        dialog.show();
        // Full width and content height; FLAG_SECURE keeps the content out of screenshots and
        // non-secure displays.
        dialog.getWindow().setLayout(-1, -2);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        play.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // player is null before preparation and after close(); the button is disabled
                // until preparation anyway.
                if (player == null) return;
                if (player.isPlaying()) pause(); else resume();
            }
        });
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar s, int progress, boolean user) {}
            public void onStartTrackingTouch(SeekBar s) { seeking = true; }
            // Seeks only when the thumb is released; progress is in milliseconds because the max
            // is set to the duration.
            public void onStopTrackingTouch(SeekBar s) { if (player != null) player.seekTo(s.getProgress()); seeking = false; }
        });
        // ACTION_AUDIO_BECOMING_NOISY arrives when output is about to switch to the speaker, and
        // the receiver then pauses; close() unregisters it.
        activity.registerReceiver(noisy, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        registered = true;
        new Thread(new Runnable() {
            public void run() {
                File temp = null;
                String error = null;
                try {
                    temp = File.createTempFile("voice-", ".audio", activity.getCacheDir());
                    SharedPreferences prefs = activity.getSharedPreferences("engine", Context.MODE_PRIVATE);
                    int port = prefs.getInt("port", 0);
                    // An unset port fails early with a readable message instead of producing a
                    // request to port 0.
                    if (port == 0) throw new IOException(L.tr(activity, "Connessione non disponibile"));
                    URL url = new URL("http://127.0.0.1:" + port + path);
                    HttpURLConnection c = (HttpURLConnection) url.openConnection();
                    // Published before any blocking call, so close() can disconnect it and abort a
                    // pending connect or read.
                    connection = c;
                    c.setConnectTimeout(5000);
                    c.setReadTimeout(180000);
                    c.setRequestProperty("Authorization", "Bearer " + prefs.getString("token", ""));
                    // Catches a close() that ran before the connection was published and so had
                    // nothing to disconnect.
                    if (closed) throw new IOException("Cancelled");
                    int status = c.getResponseCode();
                    if (status >= 400) {
                        ByteArrayOutputStream body = new ByteArrayOutputStream();
                        InputStream err = c.getErrorStream();
                        if (err != null) {
                            byte[] buffer = new byte[1024];
                            int n;
                            while ((n = err.read(buffer)) > 0 && body.size() < 8192) body.write(buffer, 0, n);
                            err.close();
                        }
                        // The error body becomes the message, using a JSON body's error field if
                        // present and the raw text otherwise. An empty body falls back to the
                        // status, so a 404 with no body gives "HTTP 404".
                        String message = body.toString("UTF-8");
                        try { message = new JSONObject(message).optString("error", message); } catch (Exception ignored) {}
                        throw new IOException(message.length() == 0 ? "HTTP " + status : message);
                    }
                    // Declared lengths over 67,108,864 bytes fail before reading; an unknown
                    // length (-1) passes, and the loop below enforces the same cap.
                    if (c.getContentLength() > 64 * 1024 * 1024) {
                        throw new IOException(L.tr(activity, "Audio troppo grande"));
                    }
                    InputStream in = c.getInputStream();
                    OutputStream out = new FileOutputStream(temp);
                    try {
                        byte[] buffer = new byte[16384];
                        int n, total = 0;
                        while ((n = in.read(buffer)) != -1) {
                            if (closed) throw new IOException("Cancelled");
                            total += n;
                            if (total > 64 * 1024 * 1024) {
                                throw new IOException(L.tr(activity, "Audio troppo grande"));
                            }
                            out.write(buffer, 0, n);
                        }
                    } catch (Throwable t) {
                        // Closes both streams on failure without hiding the original exception,
                        // then rethrows it to the outer catch.
                        ResourcePolicy.closeQuietly(in, out);
                        throw t;
                    }
                    ResourcePolicy.closeBoth(in, out);
                } catch (Exception e) {
                    // failedDownload gets the temp file, which is null if creating it failed, and
                    // yields the message shown in the label.
                    error = ResourcePolicy.failedDownload(temp, e);
                } finally {
                    // Read once into a local so the null check and the disconnect use the same
                    // value; this runs on every outcome.
                    HttpURLConnection current = connection;
                    if (current != null) current.disconnect();
                    connection = null;
                }
                final File result = temp;
                final String problem = error;
                ui.post(new Runnable() {
                    public void run() {
                        // A close during the download found no file to delete, so the result is
                        // deleted here instead.
                        if (closed) { if (result != null) result.delete(); return; }
                        file = result;
                        if (problem != null) {
                            label.setText(L.tr(activity, problem));
                        } else {
                            prepare();
                        }
                    }
                });
            }
        }, "VoiceDownload").start();
    }

    /**
     * Runs on the UI thread after a successful download. It builds a MediaPlayer over the cached
     * file and prepares it asynchronously, and the prepared listener enables the controls, starts
     * playback and begins progress updates. Setup exceptions show the same message as a playback
     * error.
     */
    private void prepare() {
        try {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setDataSource(file.getAbsolutePath());
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    if (closed) return;
                    seek.setEnabled(true);
                    // The seek bar range is the duration in milliseconds, so progress and seekTo
                    // use the same units.
                    seek.setMax(mp.getDuration());
                    play.setEnabled(true);
                    resume();
                    // Starts the 300 ms refresh loop.
                    ui.post(progress);
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    play.setText("▶");
                    seek.setProgress(mp.getDuration());
                    // Completion releases focus but keeps the player, so pressing play again goes
                    // through resume(), which rewinds to the start.
                    audio.abandonAudioFocus(VoicePlayer.this);
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    label.setText(L.tr(activity, "Audio non riproducibile"));
                    play.setEnabled(false);
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener for it.
                    return true;
                }
            });
            player.prepareAsync();
        } catch (Exception e) {
            label.setText(L.tr(activity, "Audio non riproducibile"));
        }
    }

    /**
     * Self-rescheduling UI update: each run reads position and duration, moves the seek bar unless
     * the user is dragging, shows for example "0:07 / 1:30", and posts itself again 300 ms later.
     * It stops when closed, when player is null, or when the player's getters throw
     * IllegalStateException.
     */
    private final Runnable progress = new Runnable() {
        public void run() {
            if (closed || player == null) return;
            try {
                int current = player.getCurrentPosition();
                int total = player.getDuration();
                if (!seeking) seek.setProgress(current);
                label.setText(time(current) + " / " + time(total));
                ui.postDelayed(this, 300);
            } catch (IllegalStateException ignored) {}
        }
    };

    private void resume() {
        if (player == null || closed) return;
        // Playback starts only if focus is granted; otherwise the button and position stay
        // unchanged.
        if (audio.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) return;
        // Within 100 ms of the end counts as finished, so play restarts from the start; with a
        // duration of 30000 and a position of 29950, it seeks to 0.
        if (player.getCurrentPosition() >= player.getDuration() - 100) player.seekTo(0);
        player.start();
        play.setText("\u2161");
    }

    private void pause() {
        if (player != null && player.isPlaying()) player.pause();
        if (play != null) play.setText("▶");
        // Focus is abandoned on every pause, including pauses caused by focus loss or the noisy
        // broadcast.
        audio.abandonAudioFocus(this);
    }

    private final BroadcastReceiver noisy = new BroadcastReceiver() {
        public void onReceive(Context c, Intent i) { pause(); }
    };

    public void onAudioFocusChange(int change) {
        // Negative values are focus losses (permanent, transient or can-duck), and each one
        // pauses; the pause is posted so it runs on the ui handler's thread.
        if (change < 0) ui.post(new Runnable() { public void run() { pause(); } });
    }

    private String time(int millis) {
        // Negative input clamps to 0; 125000 ms gives 125 s, formatted as "2:05". Minutes are not
        // capped, so one hour shows as "60:00".
        int seconds = Math.max(0, millis / 1000);
        return String.format(Locale.getDefault(), "%d:%02d", seconds / 60, seconds % 60);
    }

    void close() {
        if (closed) return;
        closed = true;
        // Removing the progress callback first stops its next run from touching a released player.
        ui.removeCallbacks(progress);
        HttpURLConnection current = connection;
        if (current != null) current.disconnect();
        // Released and set to null, so later listener or progress calls see null and return.
        if (player != null) { player.release(); player = null; }
        audio.abandonAudioFocus(this);
        if (registered) { activity.unregisterReceiver(noisy); registered = false; }
        // Deletes the cached download; while the download is still running, file is null and the
        // posted callback deletes the file instead.
        if (file != null) file.delete();
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }
}
