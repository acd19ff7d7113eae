/*
 * Walks the app's secondary screens through Host by their Italian labels, as a user would. Each
 * test links first, then clicks, types and goes back, and checks the top window, the shared
 * preferences written, the intents sent to other apps and the engine's answers over its local HTTP
 * API. Host finds views by their full text, hint or description, so these labels must match the
 * app's strings exactly.
 */
package org.tordanex.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.Switch;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 15 to 19 and 22: the contact picker, chat menu, settings, profiles and the status tab. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    static final String ANNA = "100000000000001@lid";
    final Host host = new Host();

    @After public void close() { host.close(); }

    /**
     * Links, lets the contact write "ciao dal mare" and opens that chat; the in-chat search below
     * looks for "mare".
     */
    void openChat() { host.link().chatWithAnna("ciao dal mare"); }

    @Test public void contactPickerSearchesMessagesCallsAndAddsContacts() {
        host.link();
        host.click("Nuovo messaggio");
        String screen = host.await("Marco Rossi", 10);
        assertTrue(screen.contains("Anna Bianchi") && screen.contains("Giulia Verdi"));
        // The lowercase "giu" still matches the capitalised name and filters the other contacts
        // out.
        host.type("Cerca", "giu");
        assertFalse(host.screen().contains("Marco Rossi"));
        host.click("Giulia Verdi");
        host.await("Messaggio", 10);
        assertTrue(host.screen().contains("Giulia Verdi"));
        host.back();
        host.click("Nuovo messaggio");
        host.click("Nuovo contatto");
        // Adding a contact goes to another app: Host keeps intents with no component in asked, and
        // the newest of them is an ACTION_INSERT.
        assertEquals(Intent.ACTION_INSERT, host.asked.get(host.asked.size() - 1).getAction());
        host.back();
        host.click("CHIAMATE");
        host.click("Chiamate");
        host.click("Marco Rossi");
        // The call screen is the first screen that Host started in this test.
        assertTrue(host.started.get(0) instanceof CallActivity);
    }

    @Test public void chatMenuShowsInfoSearchesSetsWallpaperReloadsAndDeletes() {
        openChat();
        // menu opens the overflow through its "Altre opzioni" description and fires the item that
        // has this exact title.
        host.menu("Info contatto");
        host.await("+39 333 100 0001", 10);
        host.back();
        host.menu("Cerca");
        // The in-chat search field shares the "Cerca" hint with the picker, and the message that
        // contains "mare" stays shown.
        host.type("Cerca", "mare");
        assertTrue(host.screen().contains("ciao dal mare"));
        host.back();
        host.menu("Sfondo");
        host.click("Scuro");
        // The dark wallpaper is set on the message list as a plain ColorDrawable with this exact
        // ARGB value.
        assertEquals(0xFF202C33, ((ColorDrawable) host.list().getBackground()).getColor());
        host.menu("Ricarica foto della chat");
        host.run(1000);
        // The reload reaches the engine, whose diagnostics text then names the chat.
        assertTrue(host.engine("/diagnostics", (Object) null).contains("richiesta per " + ANNA));
        host.menu("Impostazioni");
        host.await("Impostazioni", 10);
        host.back();
        host.menu("Elimina chat");
        host.click("Elimina");
        host.await("CHAT", 10);
        // After the deletion is confirmed, the chat list is back and the engine returns an empty
        // JSON array.
        assertEquals("[]", host.engine("/chats", (Object) null));
    }

    @Test public void settingsShowProfileAccountChatNotificationsStorageDevicesAndHelp() {
        host.link();
        host.menu("Impostazioni");
        // The settings header shows the number typed at link time, without its spaces.
        host.await("+393331234567", 10);
        host.click("Account");
        host.click("Privacy");
        assertTrue(host.screen().contains("telefono principale"));
        host.click("OK");
        host.click("Chat");
        host.click("Dimensioni carattere");
        host.click("Grandi");
        // "Grandi" is stored as fontIndex 2; the default of 1 makes a missing key fail the test.
        assertEquals(2, host.activity().getSharedPreferences("appearance", 0).getInt("fontIndex", 1));
        host.click("Notifiche");
        host.click("Suono");
        host.click("OK");
        // Reading with a default of true means an unsaved sound change fails the test.
        assertFalse(host.activity().getSharedPreferences("notifications", 0).getBoolean("sound", true));
        host.click("Spazio e dati");
        assertTrue(host.screen().contains("Cache locale"));
        host.click("OK");
        host.click("Dispositivi collegati");
        assertTrue(host.screen().contains("Arresta connessione"));
        host.back();
        host.click("Aiuto");
        assertTrue(host.screen().contains("Dispositivi collegati sul telefono principale"));
    }

    @Test public void ownProfileEditsNameAboutAndPhoto() throws Exception {
        host.link();
        host.menu("Impostazioni");
        host.await("+393331234567", 10);
        // The profile row is labelled with the number, and the name field shows the number as
        // well, so the typing goes into that field.
        host.click("+393331234567");
        host.click("Nome");
        host.type("+393331234567", "Luca");
        host.click("Salva");
        host.run(500);
        assertEquals("Salvato", host.toast());
        host.click("Info");
        host.type("Disponibile", "In viaggio");
        host.click("Salva");
        host.run(500);
        // The engine's /profile must reflect both edits.
        JSONObject profile = new JSONObject(host.engine("/profile", (Object) null));
        assertEquals("Luca", profile.getString("name"));
        assertEquals("In viaggio", profile.getString("about"));
        // The new avatar is picked like a gallery photo and goes through the same editor, whose
        // send button saves it.
        host.click("Foto del profilo");
        host.answer(host.activity(), host.image("io.jpg"));
        host.await("Aggiungi una didascalia…", 10);
        host.click("Invia foto");
        host.run(1500);
        assertEquals("Inviato", host.toast());
        // The avatar is fetched by the jid from /profile, and any "error" in the answer fails the
        // test.
        assertFalse(host.engine("/avatar?jid=" + host.activity().enc(profile.getString("jid")), (Object) null).contains("error"));
    }

    @Test public void contactPageMessagesCallsMutesSetsNotificationsAndBlocks() {
        openChat();
        host.click("Anna Bianchi");
        host.await("+39 333 100 0001", 10);
        // The mute control is the first Switch on the contact page.
        Switch mute = Host.first(host.top(), Switch.class);
        mute.performClick();
        // Per-chat settings sit in the "notifications" preferences under a key made of the
        // setting, @ and the chat id.
        assertTrue(host.activity().getSharedPreferences("notifications", 0).getBoolean("muted@" + ANNA, false));
        host.click("Notifiche personalizzate");
        host.click("Vibrazione");
        host.click("OK");
        assertFalse(host.activity().getSharedPreferences("notifications", 0).getBoolean("vibrate@" + ANNA, true));
        host.click("Crittografia");
        assertTrue(host.screen().contains("protocollo Signal"));
        host.click("OK");
        host.click("Blocca Anna Bianchi");
        host.click("Blocca");
        host.run(500);
        assertEquals("Salvato", host.toast());
        // After blocking, the engine refuses a new message from the contact and says so in its
        // reply.
        assertTrue(host.engine("/peer/message", "chat", ANNA, "text", "ci sei?").contains("Contatto bloccato"));
        host.click("Messaggio");
        assertTrue(host.screen().contains("ciao dal mare"));
        host.click("Anna Bianchi");
        host.await("+39 333 100 0001", 10);
        host.click("Chiama");
        assertTrue(host.started.get(0) instanceof CallActivity);
    }

    @Test public void statusTabListsPostsAndOpensStatuses() {
        host.link();
        // Three stories arrive through the engine, each from a different contact: a text story
        // with its color as a decimal number, a photo and a video.
        host.engine("/peer/story?jid=" + host.activity().enc(ANNA) + "&kind=text&text=" + host.activity().enc("Buongiorno!") + "&color=4286011972", new byte[0]);
        host.engine("/peer/story?jid=100000000000002%40lid&kind=photo", Host.bytes(host.image("storia.jpg")));
        host.engine("/peer/story?jid=100000000000003%40lid&kind=video", new byte[] {1, 2, 3});
        host.click("STATO");
        host.await("Anna Bianchi", 10);
        host.click("Anna Bianchi");
        assertTrue(host.screen().contains("Buongiorno!"));
        host.back();
        host.click("Marco Rossi");
        // The photo story must finish loading within 1.5 seconds; Chiudi then closes the viewer.
        host.run(1500);
        assertFalse(host.screen().contains("Caricamento della foto..."));
        host.click("Chiudi");
        host.click("Giulia Verdi");
        // The video story is checked only for its loading text.
        host.await("Caricamento video...", 10);
        host.back();
        host.click("Stato di testo");
        host.type("Scrivi un aggiornamento", "Al lavoro");
        // The new text status has its color changed once, and the engine stores that color as a
        // decimal number.
        host.click("Cambia colore");
        host.click("Invia stato");
        host.await("Il mio stato", 10);
        assertTrue(host.engine("/stories", (Object) null).contains("\"color\":4286274188"));
    }
}
