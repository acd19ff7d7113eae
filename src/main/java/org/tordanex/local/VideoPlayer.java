/*
 * Shows a fullscreen dialog that downloads a video from a local HTTP service into a cache file,
 * then plays that file in a VideoView. open() builds the views on the calling thread and starts a
 * background thread that streams the response into a temp file. The result comes back through the
 * ui handler, which either shows an error in the label or sets up playback. close() can be reached
 * from the button, from dialog dismissal or from outside. It sets the shared closed flag that the
 * download thread and every posted callback check, so a late download is dropped and its file
 * deleted.
 */
package org.tordanex.local;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

final class VideoPlayer {
    private final Activity activity;
    /**
     * Bound to the looper of the thread that constructs the player, so download results posted
     * here run on that thread, where the views live.
     */
    private final Handler ui = new Handler();
    private Dialog dialog;
    private VideoView video;
    /**
     * Set only once the download result reaches the UI thread; until then close() has nothing to
     * delete, and the posted callback removes the temp file itself.
     */
    private File file;
    /**
     * Volatile because the download thread writes connection and reads closed, while close() on
     * the UI thread does the reverse.
     */
    private volatile HttpURLConnection connection;
    private volatile boolean closed;

    VideoPlayer(Activity activity) {
        this.activity = activity;
    }

    void open(final String path) {
        dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        final LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        final TextView label = new TextView(activity);
        label.setTextColor(0xFFFFFFFF);
        label.setText(L.tr(activity, "Caricamento video..."));
        root.addView(label);
        video = new VideoView(activity);
        root.addView(video, new LinearLayout.LayoutParams(-1, 0, 1));
        Button close = new Button(activity);
        close.setText(L.tr(activity, "Chiudi"));
        close.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { close(); } });
        root.addView(close);
        dialog.setContentView(root);
        // Every way of dismissing the dialog routes through close(); the closed check at its top
        // stops the second call made when close() itself dismisses the dialog.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() { public void onDismiss(DialogInterface d) { close(); } });
        dialog.show();
        // FLAG_SECURE keeps the window content out of screenshots and non-secure displays; it is
        // added after show(), once the window exists.
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        dialog.getWindow().setLayout(-1, -1);
        new Thread(new Runnable() {
            public void run() {
                File temp = null;
                String error = null;
                try {
                    // The temp file is created first, so any later failure still hands it to
                    // failedDownload and a cancelled download can delete it.
                    temp = File.createTempFile("video-play-", ".mp4", activity.getCacheDir());
                    SharedPreferences engine = activity.getSharedPreferences("engine", Context.MODE_PRIVATE);
                    // Port and token come from the engine preferences; path is appended as is, so
                    // it has to start with a slash to form a valid URL.
                    URL url = new URL("http://127.0.0.1:" + engine.getInt("port", 0) + path);
                    HttpURLConnection c = (HttpURLConnection) url.openConnection();
                    // Published before any blocking call, so close() can disconnect it and make a
                    // pending connect or read fail.
                    connection = c;
                    c.setRequestProperty("Authorization", "Bearer " + engine.getString("token", ""));
                    c.setConnectTimeout(5000);
                    c.setReadTimeout(150000);
                    // If close() ran before the connection was published, it found nothing to
                    // disconnect, so this check stops the request from starting.
                    if (closed) throw new IOException("Cancelled");
                    int status = c.getResponseCode();
                    if (status >= 400) {
                        String message = "HTTP " + status;
                        InputStream errorData = c.getErrorStream();
                        if (errorData != null) {
                            ByteArrayOutputStream data = new ByteArrayOutputStream();
                            byte[] buffer = new byte[1024];
                            int n;
                            while ((n = errorData.read(buffer)) > 0 && data.size() < 8192) data.write(buffer, 0, n);
                            errorData.close();
                            // If the error body is JSON with an error field, that text replaces
                            // the HTTP status message; a non-JSON body keeps the HTTP status. Only
                            // about 8 KB of the body is buffered.
                            try { message = new JSONObject(data.toString("UTF-8")).optString("error", message); } catch (Exception ignored) {}
                        }
                        throw new IOException(message);
                    }
                    // getContentLength() returns -1 when the length is unknown, so this check only
                    // rejects declared sizes over 25,165,824 bytes; the loop below enforces the
                    // same cap on the bytes actually read.
                    if (c.getContentLength() > 24 * 1024 * 1024) {
                        throw new IOException(L.tr(activity, "Video troppo grande"));
                    }
                    InputStream in = c.getInputStream();
                    OutputStream out = new FileOutputStream(temp);
                    try {
                        byte[] buffer = new byte[16384];
                        int total = 0, n;
                        while ((n = in.read(buffer)) != -1) {
                            // Checked once per 16 KB chunk, so a close during a long transfer
                            // stops the writing promptly.
                            if (closed) throw new IOException("Cancelled");
                            total += n;
                            if (total > 24 * 1024 * 1024) {
                                throw new IOException(L.tr(activity, "Video troppo grande"));
                            }
                            out.write(buffer, 0, n);
                        }
                    } catch (Throwable t) {
                        // On any failure both streams are closed without hiding the original
                        // exception, which is rethrown to the outer catch.
                        ResourcePolicy.closeQuietly(in, out);
                        throw t;
                    }
                    ResourcePolicy.closeBoth(in, out);
                } catch (Exception e) {
                    // failedDownload gets the temp file, which is null if creating it failed, and
                    // yields the message shown in the label.
                    error = ResourcePolicy.failedDownload(temp, e);
                } finally {
                    // Disconnects on every outcome, whether success, error or cancellation.
                    if (connection != null) connection.disconnect();
                    connection = null;
                }
                final File result = temp;
                final String problem = error;
                ui.post(new Runnable() {
                    public void run() {
                        // A close during the download found no file to delete, so the finished or
                        // partial file is removed here.
                        if (closed) {
                            if (result != null) result.delete();
                            return;
                        }
                        file = result;
                        if (problem != null) {
                            // On error the dialog stays open with the message in place of the
                            // loading text; file is already set, so close() still deletes it.
                            label.setText(L.tr(activity, problem));
                            return;
                        }
                        MediaController controls = new MediaController(activity);
                        controls.setAnchorView(video);
                        video.setMediaController(controls);
                        video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            public void onPrepared(MediaPlayer mp) {
                                // Preparation is asynchronous, so the player may have been closed
                                // before it finishes.
                                if (closed) return;
                                label.setVisibility(View.GONE);
                                video.start();
                            }
                        });
                        video.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                            public boolean onError(MediaPlayer mp, int what, int extra) {
                                label.setVisibility(View.VISIBLE);
                                label.setText(L.tr(activity, "Formato video non supportato dal dispositivo"));
                                // Returning true marks the error as handled by this listener, so
                                // VideoView does not handle it further.
                                return true;
                            }
                        });
                        video.setVideoPath(file.getAbsolutePath());
                    }
                });
            }
        }, "VideoDownload").start();
    }

    void close() {
        if (closed) return;
        closed = true;
        // Disconnecting aborts a blocked read on the download thread, which then fails and reports
        // through its own catch.
        if (connection != null) connection.disconnect();
        if (video != null) video.stopPlayback();
        if (file != null) file.delete();
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }
}
