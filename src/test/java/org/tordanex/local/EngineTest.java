/*
 * Tests the engine service and what it feeds back to the app: the linked-devices menu that stops
 * and restarts the connection and opens diagnostics, message notifications, and the service's
 * foreground run and end. notifications() keeps only message notifications by dropping those
 * flagged ongoing; service() reads the status line the engine writes to the "engine" preferences
 * under "service", giving "" if none was written. Incoming messages come from the engine's
 * /peer/message route.
 */
package org.tordanex.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 20, 26 and 27: the connection menu, message notifications and the engine's lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    static final String ANNA = "100000000000001@lid", MARCO = "100000000000002@lid";
    final Host host = new Host();

    @After public void close() { host.close(); }

    /** The message notifications posted, leaving out the engine's ongoing one. */
    List<Notification> notifications() {
        List<Notification> posted = shadowOf((NotificationManager) host.activity().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Drops every notification with FLAG_ONGOING_EVENT set, which removes the engine's running
        // notification from the count.
        posted.removeIf(notification -> (notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        return posted;
    }

    String service() { return host.activity().getSharedPreferences("engine", 0).getString("service", ""); }

    void connectionMenu(String choice) {
        host.menu("Impostazioni");
        host.click("Dispositivi collegati");
        host.click(choice);
    }

    @Test public void connectionMenuStopsStartsAndShowsDiagnostics() {
        host.link();
        host.engine("/peer/message", "chat", ANNA, "text", "resta salvato");
        host.await("resta salvato", 10);
        connectionMenu("Arresta connessione");
        // Stopping must remove the service from host.services and record the stopped status.
        assertFalse(host.services.containsKey(EngineService.class));
        assertEquals("Motore arrestato", service());
        host.click("Indietro");
        host.await("Disconnesso", 10);
        connectionMenu("Avvia connessione");
        host.click("Indietro");
        // Waits 4000 after restarting; the earlier message must still be shown, so it survived the
        // stop.
        host.run(4000);
        assertFalse(host.screen().contains("Disconnesso"));
        assertTrue(host.screen().contains("resta salvato"));
        // Writes a camera diagnostics event first so "Copia fotocamera" has known text to put on
        // the clipboard.
        host.activity().getSharedPreferences("camera-diagnostics", 0).edit().putString("events", "apertura fotocamera").commit();
        connectionMenu("Diagnosi");
        String screen = host.await("Motore 1.8", 10);
        assertTrue(screen, screen.contains("ENGINE_READY") && screen.contains("Stato connessione: connected"));
        host.click("Copia fotocamera");
        ClipboardManager clipboard = (ClipboardManager) host.activity().getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().contains("apertura fotocamera"));
    }

    @Test public void diagnosticsReportAWrongToken() {
        host.link();
        // Overwrites the stored token with a different one, so diagnostics reach the engine with a
        // token it rejects.
        host.activity().getSharedPreferences("engine", 0).edit().putString("token", "0".repeat(64)).commit();
        connectionMenu("Diagnosi");
        host.await("Motore precedente o non raggiungibile: Token non valido", 10);
    }

    @Test public void notificationsArePacedSkipMutedAndOpenChatsAndOpenTheChat() throws Exception {
        host.link();
        // Mutes one chat through the "notifications" preferences with the key "muted@" plus the
        // chat jid.
        host.activity().getSharedPreferences("notifications", 0).edit().putBoolean("muted@" + MARCO, true).commit();
        host.engine("/peer/message", "chat", MARCO, "text", "silenzioso");
        host.engine("/peer/message", "chat", ANNA, "text", "primo");
        host.engine("/peer/message", "chat", "100000000000003@lid", "text", "secondo");
        host.run(300);
        // Three messages arrive, one of them muted: after 300 only one notification is out, after
        // 1500 more both unmuted chats are, so posts are spaced in time.
        assertEquals(1, notifications().size());
        host.run(1500);
        assertEquals(2, notifications().size());
        Notification anna = notifications().get(0);
        assertEquals("primo", anna.extras.getString(Notification.EXTRA_TEXT));
        host.open(shadowOf(anna.contentIntent).getSavedIntent());
        host.run(300);
        host.await("primo", 10);
        // Opening the chat from its notification removes that notification, and a message arriving
        // while the chat is open adds none.
        assertEquals(1, notifications().size());
        host.engine("/peer/message", "chat", ANNA, "text", "mentre leggo");
        host.await("mentre leggo", 10);
        assertEquals(1, notifications().size());
    }

    @Test public void engineRunsInTheForegroundLogsAndReportsItsEnd() throws Exception {
        host.await("Pronto", 20);
        // The service must be in the foreground with the running notification and the started
        // status.
        EngineService service = (EngineService) host.services.get(EngineService.class).get();
        Notification running = shadowOf(service).getLastForegroundNotification();
        assertNotNull(running);
        assertEquals("In esecuzione", running.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(service().equals("Motore locale avviato"));
        // Destroys every descendant process of the test JVM; the app must then report the engine
        // lost, record an end status and drop the service.
        ProcessHandle.current().descendants().forEach(ProcessHandle::destroy);
        host.await("Connessione non disponibile", 10);
        assertTrue(service(), service().startsWith("Motore terminato"));
        assertFalse(host.services.containsKey(EngineService.class));
        // The engine's log file under local-engine in the app's files directory must still hold
        // its ready line.
        String log = new String(java.nio.file.Files.readAllBytes(new java.io.File(host.activity().getFilesDir(), "local-engine/engine.log").toPath()));
        assertTrue(log, log.contains("ENGINE_READY"));
    }
}
