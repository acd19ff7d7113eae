/*
 * Drives group management through its dialogs. create() links, creates the group "Gita" with two
 * contacts and returns the jid of the first group the engine lists. enter() fills the first text
 * field on top and confirms, the shape of every text dialog here. details() reads one group's
 * settings from the engine. One test runs each admin action: name, description, image, adding,
 * promoting, removing, the four settings and a join request. The other resets the invite link,
 * leaves, and rejoins as a plain member through the new link, which must not work with the old
 * one.
 */
package org.tordanex.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 21: groups through GroupManager's dialogs. */
@RunWith(RobolectricTestRunner.class)
public class GroupsTest {
    final Host host = new Host();

    @After public void close() { host.close(); }

    void enter(String text) {
        // Only the first EditText on the top window is filled, so this suits dialogs with a single
        // field.
        Host.first(host.top(), EditText.class).setText(text);
        host.click("Conferma");
    }

    String create() throws Exception {
        host.link();
        host.menu("Nuovo gruppo");
        // The first call opens the menu entry, the second picks the option of the same name inside
        // it.
        host.click("Nuovo gruppo");
        enter("Gita");
        host.click("Anna Bianchi");
        host.click("Marco Rossi");
        host.click("Conferma");
        // Three participants: this account plus the two picked contacts.
        host.await("Partecipanti · 3", 10);
        return new JSONArray(host.engine("/groups", (Object) null)).getJSONObject(0).getString("jid");
    }

    JSONObject details(String group) throws Exception {
        // The jid is passed through the activity's enc() before going into the query string.
        return new JSONObject(host.engine("/groups?chat=" + host.activity().enc(group), (Object) null));
    }

    @Test public void createsAGroupAndRunsEveryAdminAction() throws Exception {
        String group = create();
        host.click("Cambia nome");
        enter("Gita al lago");
        host.await("Gita al lago", 10);
        host.click("Descrizione");
        enter("Domenica alle 9");
        host.await("Domenica alle 9", 10);
        host.click("Cambia immagine");
        host.answer(host.activity(), host.image("gruppo.jpg"));
        host.await("Aggiungi una didascalia…", 10);
        host.click("Invia foto");
        host.await("Partecipanti · 3", 10);
        // The avatar answer must not contain "error" after the image is set, and must after it is
        // removed.
        assertFalse(host.engine("/avatar?jid=" + host.activity().enc(group), (Object) null).contains("error"));
        host.click("Rimuovi immagine");
        host.click("Conferma");
        host.run(1000);
        assertTrue(host.engine("/avatar?jid=" + host.activity().enc(group), (Object) null).contains("error"));
        host.click("Aggiungi partecipanti");
        host.click("Inserisci numero");
        enter("+39 111 2223333");
        host.run(1000);
        // A number that is not one of the contacts is expected to come back as not added, with a
        // count of 1.
        assertEquals("Partecipanti non aggiunti o aggiornati: 1", host.toast());
        host.click("Aggiungi partecipanti");
        host.click("Giulia Verdi");
        host.click("Conferma");
        host.await("Partecipanti · 4", 10);
        host.click("Partecipanti · 4");
        host.click("Marco Rossi");
        host.click("Nomina amministratore");
        host.click("Conferma");
        host.await("Partecipanti · 4", 10);
        host.click("Partecipanti · 4");
        // After promotion the same row is labeled with the admin mark, so it is found by the
        // longer label.
        host.click("Marco Rossi · Amministratore");
        host.click("Rimuovi partecipante");
        host.click("Conferma");
        host.await("Partecipanti · 3", 10);
        for (String toggle : new String[] {"Solo amministratori possono inviare messaggi", "Solo amministratori possono modificare il gruppo",
                "Approva nuovi partecipanti", "Tutti possono aggiungere partecipanti"}) {
            host.click(toggle);
            // Each toggle gets 800 of host time before the next, and all four flags must then be
            // true in the engine.
            host.run(800);
        }
        JSONObject info = details(group);
        assertTrue(info.getBoolean("announce") && info.getBoolean("locked") && info.getBoolean("approval") && info.getBoolean("allAdd"));
        host.engine("/peer/join-request", "chat", group, "jid", "100000000000002@lid", "name", "Marco Rossi");
        host.click("Richieste di partecipazione");
        host.click("Marco Rossi");
        host.click("Approva");
        host.await("Partecipanti · 4", 10);
        host.click("Chiudi");
        host.engine("/peer/message", "chat", group, "from", "100000000000001@lid", "name", "Anna Bianchi", "text", "ci sono!");
        String screen = host.await("ci sono!", 10);
        // A message sent into the group by another member must show both the sender name and the
        // new group name.
        assertTrue(screen.contains("Anna Bianchi") && screen.contains("Gita al lago"));
    }

    @Test public void invitesResetsLinksLeavesAndJoinsAsAMember() throws Exception {
        String group = create();
        // Editing is limited to admins first, so after rejoining the member is expected to lack
        // the name, link and add options.
        host.click("Solo amministratori possono modificare il gruppo");
        host.run(800);
        host.click("Link di invito");
        // Keeps the text after "invito/" up to the end of its line, the code of the link before it
        // is reset.
        String old = host.screen().split("invito/")[1].split("\n")[0];
        host.click("Chiudi");
        host.click("Reimposta link di invito");
        host.click("Conferma");
        String link = "invito/" + host.screen().split("invito/")[1].split("\n")[0];
        // The reset link must end in a new code.
        assertFalse(link.endsWith(old));
        host.click("Chiudi");
        host.click("Abbandona gruppo");
        host.click("Conferma");
        host.await("CHAT", 10);
        // After leaving, the engine lists no groups.
        assertEquals("[]", host.engine("/groups", (Object) null));
        host.menu("Nuovo gruppo");
        host.click("Entra tramite invito");
        enter("invito/" + old);
        host.run(1000);
        assertEquals("Invito non valido", host.toast());
        host.menu("Nuovo gruppo");
        host.click("Entra tramite invito");
        enter(link);
        host.click("Entra");
        host.await("Gita", 10);
        host.menu("Info contatto");
        String screen = host.await("Partecipanti · 3", 10);
        assertFalse(screen.contains("Cambia nome") || screen.contains("Link di invito") || screen.contains("Aggiungi partecipanti"));
        assertTrue(screen.contains("Abbandona gruppo"));
    }
}
