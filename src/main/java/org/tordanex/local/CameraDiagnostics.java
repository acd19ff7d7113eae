/*
 * Appends camera open events as single lines to a private preferences log capped at 6000
 * characters, and renders that log under a header of device details. The reader splits each line
 * back into its fields and translates the action, attempt label and status through L.tr.
 */
package org.tordanex.local;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Locale;

final class CameraDiagnostics {
  /**
   * Synchronized because the log is rewritten as read, append and store, so concurrent calls could
   * otherwise drop lines; attempt is zero-based and written plus one.
   */
  static synchronized void event(Context context, String action, int cameraId, int attempt, String status, String error) {
    // Line breaks are flattened because read splits the log on '\n', so each event must stay one
    // line.
    String clean = error == null ? "" : error.replace('\n', ' ').replace('\r', ' ');
    if (clean.length() > 180) clean = clean.substring(0, 180);
    String line = String.format(Locale.US, "%tT %s id=%d tentativo=%d %s %s\n",
        System.currentTimeMillis(), action, cameraId, attempt + 1, status, clean);
    SharedPreferences p = context.getApplicationContext().getSharedPreferences("camera-diagnostics", Context.MODE_PRIVATE);
    String log = p.getString("events", "") + line;
    // Keeps the last 6000 characters, then drops the cut first line so every stored line is
    // complete.
    if (log.length() > 6000) {
      log = log.substring(log.length() - 6000);
      int first = log.indexOf('\n');
      if (first >= 0) log = log.substring(first + 1);
    }
    p.edit().putString("events", log).apply();
  }

  static String error(Exception error) {
    return error.getClass().getSimpleName() + ": " + error.getMessage();
  }

  static String read(Context context) {
    String log = context.getSharedPreferences("camera-diagnostics", Context.MODE_PRIVATE).getString("events", "");
    // An empty log shows a translated placeholder instead of an empty body.
    if (log.length() == 0) log = L.tr(context, "Nessun tentativo registrato");
    else {
      StringBuilder translated = new StringBuilder();
      for (String line : log.split("\\n")) {
        // At most six parts: time, action, id, tentativo, status, and the rest, which keeps the
        // error text whole with its spaces; other lines are copied unchanged.
        String[] parts = line.split(" ", 6);
        if (parts.length == 6 && parts[3].startsWith("tentativo=")) {
          translated.append(parts[0]).append(' ').append(L.tr(context, parts[1])).append(' ')
              .append(parts[2]).append(' ').append(L.tr(context, "Tentativo"))
              .append('=').append(parts[3].substring(10)).append(' ')
              .append(parts[4]).append(' ')
              .append(L.tr(context, parts[5]).replace("automatico", L.tr(context, "Automatico")));
        } else translated.append(line);
        translated.append('\n');
      }
      log = translated.toString();
    }
    return L.tr(context, "Fotocamera · ") + Build.MANUFACTURER + " " + Build.MODEL +
        "\nAndroid " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ") · " + Build.HARDWARE + "\n" + log;
  }

  private CameraDiagnostics() {}
}
