/*
 * Drives the app end to end through Host for pictures and sound. Each test links the account and
 * gets media into a chat, either from the user's side (a gallery pick, the microphone) or from the
 * peer's side through the engine's /peer endpoints. It then checks both what the top window shows
 * and what the engine stored. A new Host is built for each test and closed after it, so screens,
 * services and the engine do not carry over.
 */
package org.tordanex.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;

/** Jobs 9, 10, 12 and 13: photos and voice messages sent, photos, voice and video received. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    /**
     * The chat id that the /peer calls and the messages query use for the test contact.
     */
    static final String ANNA = "100000000000001@lid";
    final Host host = new Host();

    @After public void close() { host.close(); }

    /**
     * Returns the newest message of that chat, since the engine lists messages oldest first; on an
     * empty chat, getJSONObject(-1) throws JSONException.
     */
    JSONObject last() throws Exception {
        JSONArray messages = host.messages(ANNA);
        return messages.getJSONObject(messages.length() - 1);
    }

    /**
     * Links, lets the contact write "ciao" and opens that chat, which leaves the chat screen on
     * top.
     */
    void openChat() { host.link().chatWithAnna("ciao"); }

    /**
     * Sends one single-pointer event straight to the view, with down time and event time both set
     * to now and no meta state.
     */
    void touch(View view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
    }

    @Test public void sendsAGalleryPhotoThroughTheEditor() throws Exception {
        openChat();
        host.click("Allega");
        host.click("Invia foto");
        // The test plays the gallery: it answers the screen's pick intent with a 60 by 40 JPEG
        // made in the cache dir.
        host.answer(host.activity(), host.image("galleria.jpg"));
        host.await("Aggiungi una didascalia…", 10);
        // Applies each editing tool in turn (rotate, square crop, text, emoji, drawing), so the
        // photo is sent with every edit layered on.
        host.click("Ritaglia e ruota");
        host.click("Ruota di 90°");
        host.click("Ritaglia e ruota");
        host.click("Ritaglio quadrato");
        host.click("Testo");
        host.type("Scrivi sulla foto", "saluti");
        host.click("OK");
        host.click("Emoji");
        host.click("Emoji \uD83D\uDE00");
        host.click("OK");
        host.click("Disegna");
        // Finds the drawing surface by layout position, as the first child of the grandparent of
        // the "Annulla" button, so moving that button in the layout breaks this lookup.
        View drawing = ((ViewGroup) host.find(host.top(), "Annulla").getParent().getParent()).getChildAt(0);
        // Draws the surface once, at its own size, before the stroke is sent.
        drawing.draw(new Canvas(Bitmap.createBitmap(drawing.getWidth(), drawing.getHeight(), Bitmap.Config.ARGB_8888)));
        // A stroke from (50, 200) to (120, 260); no ACTION_UP follows.
        touch(drawing, MotionEvent.ACTION_DOWN, 50, 200);
        touch(drawing, MotionEvent.ACTION_MOVE, 120, 260);
        host.type("Aggiungi una didascalia…", "al mare");
        host.click("Invia foto");
        host.await("Tocca per aprire la foto", 10);
        // The sent photo is now the engine's newest message, with the caption as its text.
        JSONObject sent = last();
        assertTrue(sent.getBoolean("photo"));
        assertEquals("al mare", sent.getString("text"));
    }

    @Test public void recordsAndSendsAVoiceMessage() throws Exception {
        openChat();
        // The permission is granted only here, after linking and before the record button is
        // pressed.
        shadowOf(host.activity().getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        host.click("Registra audio");
        // About two seconds of real time pass while recording, with the looper clock following.
        host.run(2000);
        host.click("Arresta registrazione");
        // The microphone: Robolectric's recorder writes no file, so the test writes what it heard.
        for (File file : host.activity().getCacheDir().listFiles())
            if (file.getName().startsWith("record-")) Files.write(file.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        // Sends the recording file that the loop above just filled.
        host.click("Invia");
        host.await("Messaggio vocale", 10);
        assertTrue(last().getBoolean("audio"));
    }

    @Test public void showsPhotosFullScreenAndAsksTheMainPhoneForPlaceholders() throws Exception {
        host.link();
        // The peer sends raw JPEG bytes with the caption "tramonto"; the activity's enc encodes
        // the chat id for the query.
        host.engine("/peer/media?chat=" + host.activity().enc(ANNA) + "&kind=photo&caption=tramonto", Host.bytes(host.image("foto.jpg")));
        // A second message arrives as a placeholder, which is shown with a tap-to-fetch label
        // instead of its photo.
        host.engine("/peer/placeholder?chat=" + host.activity().enc(ANNA), Host.bytes(host.image("vecchia.jpg")));
        host.await("Anna Bianchi", 10);
        host.click("Anna Bianchi");
        host.await("tramonto", 10);
        // The thumbnail is the second child of the label's parent, which ties this line to the row
        // layout.
        ImageView thumbnail = (ImageView) ((ViewGroup) host.find(host.top(), "Tocca per aprire la foto").getParent()).getChildAt(1);
        // One second lets the thumbnail load before it is checked.
        host.run(1000);
        assertNotNull(thumbnail.getDrawable());
        host.click("Tocca per aprire la foto");
        host.run(1500);
        // After 1.5 seconds, the full-screen viewer must have dropped its loading text and must
        // hold a drawable.
        assertFalse(host.screen().contains("Caricamento della foto..."));
        assertNotNull(Host.first(host.top(), ImageView.class).getDrawable());
        host.click("Chiudi");
        host.click("Tocca per recuperare la foto");
        // Tapping the placeholder only sends the request, and the toast asks the user to retry
        // later.
        assertEquals("Richiesta inviata. Attendi qualche secondo e riprova.", host.toast());
        // Four seconds let the photo come back and replace the placeholder, which makes a photo
        // the newest message.
        host.run(4000);
        assertFalse(host.screen().contains("Tocca per recuperare la foto"));
        assertTrue(last().getBoolean("photo"));
    }

    @Test public void playsVoiceMessagesAndVideos() throws Exception {
        // The device's decoders: Robolectric's player knows a file once the test describes it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The provider set above reports every source as 3000 ms long with no preparation delay,
        // so the arbitrary bytes sent below are accepted.
        host.link();
        host.engine("/peer/media?chat=" + host.activity().enc(ANNA) + "&kind=audio", new byte[] {1, 2, 3});
        host.engine("/peer/media?chat=" + host.activity().enc(ANNA) + "&kind=video", new byte[] {4, 5, 6});
        host.await("Anna Bianchi", 10);
        host.click("Anna Bianchi");
        host.await("Messaggio vocale", 10);
        // Playable rows carry a leading ▶ in their label.
        host.click("▶ Messaggio vocale");
        host.await("\u2161", 10);
        // back acts on the newest open dialog, or else on the newest screen that was started.
        host.back();
        host.click("▶ Video");
        host.run(1500);
        // The 1.5 seconds cover the download; the first VideoView on the top window is the player.
        VideoView video = Host.first(host.top(), VideoView.class);
        // The device's decoder reports the downloaded file ready.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        // Calling the prepared listener by hand must start playback and hide the loading text.
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        assertFalse(host.screen().contains("Caricamento video..."));
    }
}
