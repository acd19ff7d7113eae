/*
 * Runs the audio side of a call over a local socket. open() takes voice-call audio focus, switches
 * to communication mode, finds a working recorder, builds a 16 kHz playback track and upgrades a
 * loopback HTTP request into a framed media channel. It then starts three threads: one reads
 * frames into a small queue, one drains that queue into the track, and one sends keepalives while
 * the microphone is off. enable() adds a capture thread that sends one resampled frame every 60
 * ms. Every frame is a type byte, a four-byte length and a payload, and writes share writeLock.
 * Failures on any thread, and loss of focus, go through failed(), which closes once and then tells
 * the listener.
 */
package org.tordanex.local;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

final class CallAudio implements AudioManager.OnAudioFocusChangeListener {
    interface Listener { void error(String reason); }

    private static final int RATE = 16000, SAMPLES = 960; // 60 ms at 16 kHz
    private final Context context; private final String id; private final Listener listener;
    private final Object writeLock = new Object();
    /**
     * Holds at most four received PCM payloads; offer() drops the oldest when it is full, so
     * playback delay stays bounded and does not grow.
     */
    private final ArrayBlockingQueue<byte[]> playbackQueue = new ArrayBlockingQueue<>(4);
    private AudioManager manager; private AudioRecord recorder; private AudioTrack track; private Socket socket; private DataOutputStream output;
    /**
     * effects has two slots, echo canceler then noise suppressor, and either may be null; oldMode
     * and oldSpeaker are captured in open() so close() can restore them.
     */
    private Object[] effects; private int oldMode, recordRate, recordSamples; private boolean oldSpeaker, focus;
    /**
     * These flags are volatile because worker threads poll them while control calls such as mute()
     * and close() set them.
     */
    private volatile boolean enabled, muted, closed;
    private Thread micThread, readerThread, keepaliveThread, playbackThread;

    CallAudio(Context c, String id, Listener l) { context = c.getApplicationContext(); this.id = id; listener = l; }

    void open() throws Exception {
        manager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        oldMode = manager.getMode(); oldSpeaker = manager.isSpeakerphoneOn();
        // focus is kept so that close() abandons focus only when it was actually granted.
        focus = manager.requestAudioFocus(this, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        if (!focus) throw new IOException("Audio occupato da un’altra applicazione");
        manager.setMode(AudioManager.MODE_IN_COMMUNICATION); manager.setSpeakerphoneOn(false);
        // Try each rate and source until a recorder initializes; capture() resamples
        // every recorder frame of 60 ms to 960 samples at 16 kHz.
        int[] rates = {16000, 48000, 44100, 8000};
        outer:
        for (int rate : rates) {
            int min = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            if (min <= 0) continue;
            int[] sources = {MediaRecorder.AudioSource.VOICE_COMMUNICATION, MediaRecorder.AudioSource.MIC};
            for (int source : sources) {
                AudioRecord candidate = null;
                try {
                    // Asks for six 60 ms frames of 16-bit mono. At 48000 Hz that is 2880 samples,
                    // 5760 bytes, times six gives 34560 bytes, unless the platform minimum is
                    // larger.
                    int desired = Math.max(min, rate * 60 / 1000 * 2 * 6);
                    candidate = new AudioRecord(source, rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, desired);
                    // Rates are tried in array order, with VOICE_COMMUNICATION before MIC for each
                    // rate, and the first pair that initializes wins.
                    if (candidate.getState() == AudioRecord.STATE_INITIALIZED) { recorder = candidate; recordRate = rate; break outer; }
                } catch (Exception ignored) { }
                // Releases a recorder that was built but did not initialize; if the constructor
                // threw, candidate is still null and nothing is released.
                if (candidate != null) candidate.release();
            }
        }
        if (recorder == null) throw new IOException("Microfono non disponibile");
        // Recorder frame length for 60 ms, for example 44100 * 60 / 1000 = 2646 samples.
        recordSamples = recordRate * 60 / 1000;
        if (Build.VERSION.SDK_INT >= 16) effects = Effects.attach(recorder.getAudioSessionId());
        int outMin = AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (outMin <= 0) throw new IOException("Altoparlante non disponibile");
        // Five frames of 960 samples at two bytes each comes to 9600 bytes.
        int bytes = Math.max(outMin, SAMPLES * 2 * 5); // at least five frames
        track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bytes, AudioTrack.MODE_STREAM);
        if (track.getState() != AudioTrack.STATE_INITIALIZED) throw new IOException("Altoparlante non disponibile");

        SharedPreferences p = context.getSharedPreferences("engine", Context.MODE_PRIVATE);
        // The port and token come from the "engine" preferences. The connect times out after 3 s,
        // and a read that waits 10 s without data throws, which ends receive().
        socket = new Socket(); socket.connect(new InetSocketAddress("127.0.0.1", p.getInt("port",0)), 3000);
        socket.setTcpNoDelay(true); socket.setSoTimeout(10000);
        output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream(), 8192));
        String request = "GET /call-media?id=" + URLEncoder.encode(id, "UTF-8") + " HTTP/1.1\r\n"
                + "Host: 127.0.0.1\r\nAuthorization: Bearer " + p.getString("token","") + "\r\n"
                + "Connection: Upgrade\r\nUpgrade: legacy-call\r\n\r\n";
        output.write(request.getBytes("US-ASCII")); output.flush();
        final DataInputStream input = new DataInputStream(new BufferedInputStream(socket.getInputStream(), 8192));
        ByteArrayOutputStream head = new ByteArrayOutputStream(); int matched = 0; byte[] end = {13,10,13,10};
        // Reads the response head byte by byte until CR LF CR LF. matched counts how much of that
        // end marker has been seen; a mismatched CR restarts it at 1, any other byte at 0. The
        // head is capped near 8 KB. Bytes after the marker stay in input for receive().
        while (matched < 4) { int c = input.read(); if (c < 0 || head.size() > 8192) throw new IOException("Canale audio non disponibile"); head.write(c); matched = c == end[matched] ? matched + 1 : (c == end[0] ? 1 : 0); }
        String statusLine = new String(head.toByteArray(), "US-ASCII");
        // Only a 101 status line counts as an accepted upgrade.
        if (!statusLine.startsWith("HTTP/1.1 101 ")) throw new IOException("Canale audio rifiutato");

        track.play();
        playbackThread = new Thread(new Runnable() { public void run() { playback(); } }, "CallPCMOutput"); playbackThread.start();
        readerThread = new Thread(new Runnable() { public void run() { receive(input); } }, "CallPlayback"); readerThread.start();
        keepaliveThread = new Thread(new Runnable() { public void run() { keepalive(); } }, "CallKeepalive"); keepaliveThread.start();
    }

    /**
     * Shares the lock with close(), so capture cannot start after close. A second call returns
     * without effect.
     */
    synchronized void enable() throws IOException {
        if (closed) throw new IOException("Chiamata terminata");
        if (enabled) return;
        recorder.startRecording();
        if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) throw new IOException("Microfono non disponibile");
        enabled = true;
        micThread = new Thread(new Runnable() { public void run() { capture(); } }, "CallMicrophone"); micThread.start();
    }

    private void capture() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
        short[] pcm = new short[recordSamples];
        // next is the planned send time. It advances 60 ms per frame, so sleeps absorb jitter
        // instead of adding up.
        long next = SystemClock.elapsedRealtime();
        try {
            while (!closed) {
                int filled = 0;
                // Fills a whole recorder frame even when read() returns fewer samples. A zero or
                // negative count is treated as failure.
                while (filled < recordSamples && !closed) {
                    int read = recorder.read(pcm, filled, recordSamples - filled);
                    if (read <= 0) throw new IOException("Lettura del microfono fallita");
                    filled += read;
                }
                if (closed) return;
                byte[] packet = new byte[SAMPLES * 2];
                if (!muted) {
                    // Linear resampling: output index i maps to input position x = i * recordRate
                    // / 16000. At 48000 Hz, i = 1 gives x = 3. At 44100 Hz it gives 2.75625, which
                    // blends pcm[2] and pcm[3]. right is clamped to the last input sample.
                    for (int i = 0; i < SAMPLES; i++) {
                        double x = i * (double)recordRate / RATE;
                        int left = (int)x, right = Math.min(left + 1, recordSamples - 1);
                        short s = (short)(pcm[left] + (pcm[right] - pcm[left]) * (x - left));
                        // Samples are packed low byte first. When muted, the packet stays all
                        // zeros but is still sent, so the 60 ms cadence holds.
                        packet[i*2] = (byte)s; packet[i*2+1] = (byte)(s >> 8);
                    }
                }
                send(1, packet);
                next += SAMPLES * 1000L / RATE;
                long sleep = next - SystemClock.elapsedRealtime();
                if (sleep > 0) Thread.sleep(sleep);
                else if (sleep < -120) next = SystemClock.elapsedRealtime();
            }
        } catch (Exception e) { failed("Audio interrotto: " + message(e)); }
    }

    private void receive(DataInputStream in) {
        try {
            while (!closed) {
                int type = in.readUnsignedByte(), length = in.readInt();
                // The length is checked before allocating, so a corrupt header cannot request more
                // than 1 MiB.
                if (length < 0 || length > 1048576) throw new IOException("Pacchetto multimediale non valido");
                byte[] data = new byte[length]; in.readFully(data);
                if (type == 1) {
                    // PCM payloads must be non-empty, an even number of bytes and at most 64000
                    // bytes. Type 4 frames are read and dropped, and any other type ends the
                    // connection.
                    if (length == 0 || (length & 1) != 0 || length > 64000) throw new IOException("PCM non valido");
                    offer(playbackQueue, data);
                } else if (type != 4) throw new IOException("Tipo multimediale non valido");
            }
        } catch (Exception e) { failed("Connessione audio interrotta"); }
    }

    private void playback() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_AUDIO);
        try {
            while (!closed) {
                // The one-second timeout lets the loop notice closed even when no audio arrives.
                byte[] data = playbackQueue.poll(1, TimeUnit.SECONDS);
                if (data == null) continue;
                int offset = 0;
                while (offset < data.length && !closed) {
                    // Keeps writing until the whole payload is in the track; a zero or negative
                    // count is a failure.
                    int written = track.write(data, offset, data.length - offset);
                    if (written <= 0) throw new IOException("Riproduzione audio fallita");
                    offset += written;
                }
            }
        } catch (Exception e) { failed("Riproduzione audio interrotta"); }
    }

    private static void offer(ArrayBlockingQueue<byte[]> queue, byte[] data) {
        // When the queue is full, the oldest payload is dropped to make room for the newest.
        if (!queue.offer(data)) { queue.poll(); queue.offer(data); }
    }

    private void keepalive() {
        // Every two seconds, sends an empty type 4 frame, but only while the microphone is off,
        // since capture frames keep the channel busy otherwise. An interrupt from close() ends it
        // quietly.
        try { while (!closed) { Thread.sleep(2000); if (!enabled) send(4, new byte[0]); } }
        catch (InterruptedException ignored) { }
        catch (Exception e) { failed("Connessione audio interrotta"); }
    }

    private void send(int type, byte[] data) throws IOException {
        // The lock keeps capture and keepalive frames from interleaving their header and payload
        // bytes. Checking closed inside it stops writes once close() has begun.
        synchronized (writeLock) {
            if (closed) throw new EOFException();
            output.writeByte(type); output.writeInt(data.length); output.write(data); output.flush();
        }
    }

    void mute(boolean muted) { this.muted = muted; }

    void speaker(boolean speaker) {
        if (manager != null && !closed) manager.setSpeakerphoneOn(speaker);
    }

    @Override public void onAudioFocusChange(int focusChange) {
        // Only permanent and transient loss end the call; a loss that allows ducking is ignored.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
            failed("Audio richiesto da un’altra applicazione");
    }

    /**
     * Shares the lock with close(), so the reason is reported at most once. The listener runs on
     * the failing thread while the lock is held.
     */
    private synchronized void failed(final String reason) {
        if (closed) return;
        close(); listener.error(reason);
    }

    synchronized void close() {
        if (closed) return;
        closed = true;
        // Closing the socket first unblocks a reader waiting in readUnsignedByte(), which then
        // sees closed or fails without reporting again.
        try { if (socket != null) socket.close(); } catch (Exception ignored) { }
        try { if (recorder != null) recorder.stop(); } catch (Exception ignored) { }
        try { if (recorder != null) recorder.release(); } catch (Exception ignored) { }
        try { if (track != null) { track.pause(); track.flush(); track.stop(); } } catch (Exception ignored) { }
        try { if (track != null) track.release(); } catch (Exception ignored) { }
        if (Build.VERSION.SDK_INT >= 16) Effects.release(effects);
        if (manager != null) {
            try {
                if (focus) manager.abandonAudioFocus(this);
                manager.setSpeakerphoneOn(oldSpeaker); manager.setMode(oldMode);
            } catch (Exception ignored) { }
        }
        Thread[] threads = {micThread, readerThread, keepaliveThread, playbackThread};
        // Interrupts sleeping or waiting workers so they recheck closed. The calling thread is
        // skipped because it may be one of them, reaching here through failed().
        for (Thread thread : threads) if (thread != null && thread != Thread.currentThread()) thread.interrupt();
        playbackQueue.clear();
    }

    private static String message(Exception e) { return e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage(); }

    private static final class Effects {
        /**
         * Each effect is created and enabled on its own, so a failure or absence of one still
         * leaves the other attached.
         */
        static Object[] attach(int session) {
            Object[] result = new Object[2];
            try {
                if (AcousticEchoCanceler.isAvailable()) {
                    AcousticEchoCanceler echo = AcousticEchoCanceler.create(session);
                    if (echo != null) { echo.setEnabled(true); result[0] = echo; }
                }
            } catch (Exception ignored) { }
            try {
                if (NoiseSuppressor.isAvailable()) {
                    NoiseSuppressor suppressor = NoiseSuppressor.create(session);
                    if (suppressor != null) { suppressor.setEnabled(true); result[1] = suppressor; }
                }
            } catch (Exception ignored) { }
            return result;
        }
        static void release(Object[] effects) {
            // effects is null when open() failed before attach or ran on API levels below 16.
            if (effects == null) return;
            for (Object effect : effects) if (effect != null) {
                try { ((AudioEffect)effect).release(); } catch (Exception ignored) { }
            }
        }
    }
}
