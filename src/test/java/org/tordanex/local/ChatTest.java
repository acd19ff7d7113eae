/*
 * Covers linking and the everyday chat screens through Host: the link form's number and code
 * checks, the chat list's order and search, the group hint, deleting a chat, reading with
 * receipts, presence and drafts, sending, replying to quotes, editing, and opening a chat by phone
 * number. Incoming traffic is injected through the engine's /peer/... routes and state is checked
 * both on screen and through the engine's /chats and message lists.
 */
package org.tordanex.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 2 to 7 and 14: linking, the chat list, reading, sending and editing. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    static final String ANNA = "100000000000001@lid";
    /**
     * One harness per test instance, closed after each test; tests that need an account call
     * link() themselves.
     */
    final Host host = new Host();

    @After public void close() { host.close(); }

    @Test public void linksTheAccountWithTheCodeTheMainPhoneEnters() {
        host.link();
        assertTrue(host.screen().contains("Inizia una chat di gruppo"));
    }

    /**
     * Starts without linking: 12345 is refused locally with a toast and no code is shown, then a
     * full number gets a code.
     */
    @Test public void refusesABadNumberAndAWrongCode() {
        host.await("Pronto", 20);
        host.type("Numero con prefisso internazionale", "12345");
        host.click("Collega");
        host.run(1500);
        assertEquals("Inserisci prefisso internazionale e numero", host.toast());
        assertFalse(host.screen().contains("Codice: "));
        host.type("Numero con prefisso internazionale", "393331234567");
        host.click("Collega");
        host.await("Codice: ", 20);
        // A code rejected through the peer route must not complete linking, so the chat tab never
        // appears even 4000 later.
        assertTrue(host.engine("/peer/link", "code", "AAAA-AAAA").contains("Codice errato"));
        host.run(4000);
        assertFalse(host.screen().contains("CHAT"));
    }

    @Test public void chatListShowsRowsSearchesAndOpens() {
        host.link();
        host.engine("/peer/message", "chat", ANNA, "text", "ciao Anna qui");
        host.engine("/peer/message", "chat", "100000000000002@lid", "text", "sono Marco");
        String screen = host.await("sono Marco", 10);
        // The chat that received the later message is listed first.
        assertTrue(screen.indexOf("Marco Rossi") < screen.indexOf("Anna Bianchi"));
        host.click("Cerca");
        host.type("Cerca una chat", "anna");
        screen = host.screen();
        // The search filter is case-insensitive here: "anna" keeps the row of ANNA and drops the
        // other contact.
        assertTrue(screen.contains("Anna Bianchi") && !screen.contains("Marco Rossi"));
        host.click("Anna Bianchi");
        host.await("ciao Anna qui", 10);
        // The open chat must show the "[Chiamata]" label alongside the message.
        assertTrue(host.screen().contains("[Chiamata]"));
    }

    @Test public void groupHintOpensGroupsAndCanBeDismissed() {
        host.link();
        host.click("Inizia una chat di gruppo\ncon amici e familiari");
        host.await("Entra tramite invito", 10);
        host.click("Nuovo gruppo");
        host.click("Annulla");
        host.click("Chiudi");
        assertFalse(host.screen().contains("Inizia una chat di gruppo"));
        // Dismissal survives in the activity's private preferences under "groupHintDismissed".
        assertTrue(host.activity().getPreferences(0).getBoolean("groupHintDismissed", false));
    }

    @Test public void deletesAChatAfterConfirming() throws Exception {
        host.link();
        host.engine("/peer/message", "chat", ANNA, "text", "da eliminare");
        host.await("da eliminare", 10);
        host.longClick("Anna Bianchi");
        // Cancelling the confirmation keeps the chat; only confirming Elimina removes it, both on
        // screen and in the engine.
        host.click("Annulla");
        assertTrue(host.screen().contains("da eliminare"));
        host.longClick("Anna Bianchi");
        host.click("Elimina");
        host.run(3500);
        assertFalse(host.screen().contains("da eliminare"));
        assertEquals("[]", host.engine("/chats", (Object) null));
    }

    @Test public void readsAChatWithHeadersMarksReceiptsPresenceAndDraft() throws Exception {
        host.link();
        host.engine("/peer/message", "chat", ANNA, "text", "prima");
        host.engine("/peer/presence", new JSONObject().put("chat", ANNA).put("online", true));
        host.await("prima", 10);
        host.click("Anna Bianchi");
        host.type("Messaggio", "risposta");
        host.click("Invia");
        host.await("risposta", 10);
        // Index 0 is the peer's "prima", so index 1 is the reply just sent.
        String id = host.messages(ANNA).getJSONObject(1).getString("id");
        host.engine("/edit", "chat", ANNA, "id", id, "text", "risposta corretta");
        // Delivery level 3 is shown as "Letto"; the same screen must show the day header, the
        // encryption notice and the edited mark.
        host.engine("/peer/receipt", new JSONObject().put("chat", ANNA).put("id", id).put("delivery", 3));
        String screen = host.await("Letto", 10);
        assertTrue(screen.contains("Oggi") && screen.contains("crittografati end-to-end") && screen.contains("Modificato"));
        host.await("Online", 10);
        host.type("Messaggio", "bozza");
        // Leaving with back and reopening the chat must bring the unsent text back as a draft.
        host.activity().onBackPressed();
        host.run(500);
        host.click("Anna Bianchi");
        assertTrue(host.screen().contains("bozza"));
    }

    @Test public void sendsTextButNotBlankAndRepliesToAQuote() throws Exception {
        host.link();
        host.engine("/peer/message", "chat", ANNA, "text", "domanda");
        // 1 + 30 peer messages give 31, enough rows that "domanda" scrolls out of view when the
        // chat opens at the bottom.
        for (int i = 0; i < 30; i++) host.engine("/peer/message", "chat", ANNA, "text", "riga " + i);
        host.await("riga 29", 10);
        host.click("Anna Bianchi");
        host.await("riga 29", 10);
        host.type("Messaggio", "   ");
        // With only spaces typed the composer is expected to show the record button instead of
        // send, and the count stays at 31, so blank text is never sent.
        host.click("Registra audio");
        host.run(500);
        assertEquals(31, host.messages(ANNA).length());
        ListView list = host.list();
        // Scrolls to the top so the row "domanda" is on screen to be long-pressed.
        list.setSelection(0);
        host.run(300);
        host.longClick("domanda");
        host.click("Rispondi");
        host.type("Messaggio", "ecco la risposta");
        host.click("Invia");
        while (host.messages(ANNA).length() < 32) host.run(200);
        assertEquals("domanda", host.messages(ANNA).getJSONObject(31).getJSONObject("quote").getString("text"));
        list.setSelection(31);
        host.await("ecco la risposta", 10);
        // From the bottom, tapping the quote must scroll the list back to the quoted message at
        // position 0.
        host.click("domanda");
        host.run(1500);
        assertEquals(0, list.getFirstVisiblePosition());
    }

    @Test public void editsOwnMessagesOnly() throws Exception {
        host.link();
        host.engine("/peer/message", "chat", ANNA, "text", "sua");
        host.await("sua", 10);
        host.click("Anna Bianchi");
        host.type("Messaggio", "mia");
        host.click("Invia");
        host.await("mia", 10);
        host.longClick("sua");
        // A peer's message offers no edit option; the reply bar opened next is closed with ×
        // before the own message is edited.
        assertFalse(host.screen().contains("Modifica messaggio"));
        host.click("Rispondi");
        host.click("×");
        host.longClick("mia");
        host.click("Modifica messaggio");
        host.type("mia", "mia, corretta");
        host.click("Conferma");
        String screen = host.await("mia, corretta", 10);
        assertTrue(screen.contains("Modificato"));
        assertTrue(host.messages(ANNA).getJSONObject(1).getBoolean("edited"));
    }

    @Test public void opensANewChatByNumberAndRefusesAnInvalidOne() {
        host.link();
        host.menu("Nuovo messaggio");
        // Two digits are refused with a toast, while a spaced local number is expected to be
        // stored with 39 in front of it.
        host.type("Numero di telefono", "12");
        host.click("Apri");
        assertEquals("Numero non valido", host.toast());
        host.menu("Nuovo messaggio");
        host.type("Numero di telefono", "333 7654321");
        host.click("Apri");
        host.run(3000);
        assertFalse(host.screen().contains("Caricamento delle chat non riuscito"));
        host.type("Messaggio", "primo messaggio");
        host.click("Invia");
        host.await("primo messaggio", 10);
        assertTrue(host.engine("/chats", (Object) null).contains("393337654321@s.whatsapp.net"));
    }
}
