/*
 * Sends authenticated HTTP requests to a server on the loopback address, using the port and bearer
 * token stored in the "engine" shared preferences. request() POSTs a JSON body, or sends a GET
 * when the body is null. It parses the JSON reply and turns any status of 400 or above into an
 * IOException carrying the server's error text. read() caps every response size, and avatar()
 * fetches and decodes a downscaled profile image.
 */
package org.tordanex.local;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/** Authenticated calls to the local engine's HTTP API. */
final class CallApi {
    static JSONObject request(Context context, String path, JSONObject body) throws Exception {
        SharedPreferences prefs =
                context.getSharedPreferences("engine", Context.MODE_PRIVATE);
        int port = prefs.getInt("port", 0);
        String token = prefs.getString("token", "");
        // Fails before connecting when no port is stored or the token is shorter than 32
        // characters.
        if (port <= 0 || token.length() < 32) throw new IOException("Account non connesso");
        HttpURLConnection connection = (HttpURLConnection)
                new URL("http://127.0.0.1:" + port + path).openConnection();
        try {
            connection.setConnectTimeout(3000);
            // /start-call gets a 40 s read timeout; every other path gets 20 s.
            connection.setReadTimeout(path.equals("/start-call") ? 40000 : 20000);
            connection.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                byte[] bytes = body.toString().getBytes("UTF-8");
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                // Fixed-length streaming sends the exact byte count, so the body is not buffered
                // twice.
                connection.setFixedLengthStreamingMode(bytes.length);
                OutputStream output = connection.getOutputStream();
                output.write(bytes);
                output.close();
            }
            int status = connection.getResponseCode();
            // For error statuses the body is read from the error stream; read() throws if that
            // stream is null.
            InputStream input = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            // Even error replies must be JSON, capped at 64 KiB.
            JSONObject response = new JSONObject(new String(read(input, 65536), "UTF-8"));
            if (status >= 400) throw new IOException(response.optString("error", "Errore chiamata"));
            return response;
        } finally {
            connection.disconnect();
        }
    }

    static JSONObject action(String id, String name) throws Exception {
        JSONObject body = new JSONObject();
        body.put("id", id);
        body.put("action", name);
        return body;
    }

    /**
     * Reads the stream to the end in 4 KiB chunks and always closes it. Example with max 65536:
     * after 16 full chunks of 4096 bytes the size is exactly 65536, and one more byte throws.
     */
    static byte[] read(InputStream input, int max) throws IOException {
        if (input == null) throw new IOException("Risposta vuota");
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (;;) {
                int read = input.read(buffer);
                if (read == -1) return output.toByteArray();
                if (output.size() + read > max) throw new IOException("Risposta troppo grande");
                output.write(buffer, 0, read);
            }
        } finally {
            input.close();
        }
    }

    /**
     * Unlike request(), this does not check the stored port or token. Any status other than 200
     * returns null.
     */
    static Bitmap avatar(Context context, String jid) throws Exception {
        SharedPreferences prefs =
                context.getSharedPreferences("engine", Context.MODE_PRIVATE);
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:"
                + prefs.getInt("port", 0) + "/avatar?jid="
                + URLEncoder.encode(jid, "UTF-8")).openConnection();
        try {
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(5000);
            connection.setRequestProperty("Authorization", "Bearer "
                    + prefs.getString("token", ""));
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
            byte[] data = read(connection.getInputStream(), 2 * 1024 * 1024);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            // Halves each dimension and uses 2 bytes per pixel. decodeByteArray returns null when
            // the data is not an image.
            options.inSampleSize = 2;
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Only static helpers, so the class is never instantiated.
     */
    private CallApi() {}
}
