/*
 * Checks the emoji panel and the images the chat screen switches between. openChat() links and
 * opens the chat with ANNA; image() reads which drawable resource an ImageView found by label was
 * created from. The tests insert, recall, delete and tone emoji into the message field, confirm a
 * sent emoji is drawn through EmojiAssets.Span, and follow the composer and receipt icons as state
 * changes.
 */
package org.tordanex.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 8 and the placeholder art the screens switch between. */
@RunWith(RobolectricTestRunner.class)
public class EmojiTest {
    /**
     * Emoji written as UTF-16 surrogate pairs; TONE is appended to THUMB to form its toned
     * variant.
     */
    static final String ANNA = "100000000000001@lid", SMILE = "\uD83D\uDE00", THUMB = "\uD83D\uDC4D", TONE = "\uD83C\uDFFD";
    final Host host = new Host();

    @After public void close() { host.close(); }

    void openChat() { host.link().chatWithAnna("ciao"); }

    /**
     * Robolectric's ShadowDrawable reports the resource id the drawable was inflated from, so the
     * assertions compare resource ids rather than pixels.
     */
    int image(String label) { return shadowOf(((ImageView) host.find(host.top(), label)).getDrawable()).getCreatedFromResId(); }

    @Test public void panelInsertsRemembersDeletesAndOffersTones() {
        openChat();
        EditText field = (EditText) host.find(host.top(), "Messaggio");
        host.click("Emoji");
        host.click("Emoji " + SMILE);
        assertEquals(SMILE, field.getText().toString());
        host.click("Recenti");
        // Recents lists only what was inserted: SMILE was used, THUMB not yet.
        assertTrue(host.screen().contains("Emoji " + SMILE) && !host.screen().contains("Emoji " + THUMB));
        host.click("Elimina emoji");
        assertEquals("", field.getText().toString());
        host.click("Faccine e persone");
        host.longClick("Emoji " + THUMB);
        // A long press on THUMB offers its toned form, and picking it inserts both code points
        // together.
        host.click(THUMB + TONE);
        assertEquals(THUMB + TONE, field.getText().toString());
        host.click("Emoji");
        host.type("Messaggio", "ciao " + SMILE);
        host.click("Invia");
        host.await("ciao " + SMILE + "\n", 10);
        TextView sent = (TextView) host.find(host.list(), "ciao " + SMILE);
        Spanned text = (Spanned) sent.getText();
        // The sent bubble must carry one EmojiAssets.Span, for the one SMILE in its text.
        assertEquals(1, text.getSpans(0, text.length(), EmojiAssets.Span.class).length);
    }

    @Test public void composerSwitchesFromMicToSend() {
        openChat();
        assertEquals(R.drawable.wa_input_mic_white, image("Registra audio"));
        host.type("Messaggio", "testo");
        // The composer shows the mic image while empty and the send image once text is typed.
        assertEquals(R.drawable.wa_input_send, image("Invia"));
    }

    @Test public void receiptImageFollowsTheDeliveryState() throws Exception {
        openChat();
        host.type("Messaggio", "consegna");
        host.click("Invia");
        host.await("Inviato", 10);
        String id = host.messages(ANNA).getJSONObject(1).getString("id");
        assertEquals(R.drawable.receipt_sent, image("Inviato"));
        // Delivery level 2 maps to the delivered image and 3 to the read image.
        host.engine("/peer/receipt", new JSONObject().put("chat", ANNA).put("id", id).put("delivery", 2));
        host.await("Consegnato", 10);
        assertEquals(R.drawable.receipt_delivered, image("Consegnato"));
        host.engine("/peer/receipt", new JSONObject().put("chat", ANNA).put("id", id).put("delivery", 3));
        host.await("Letto", 10);
        assertEquals(R.drawable.receipt_read, image("Letto"));
    }
}
