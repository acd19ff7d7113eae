/*
 * Drives voice calls end to end through a shared Host harness: outgoing calls that ring, connect,
 * mute, switch to speaker and hang up; a dial that survives the call screen being recreated; a
 * call the other side declines; incoming calls answered or rejected from the screen or the
 * notification; and the calls tab. Each test starts from device(), which grants the microphone
 * permission, feeds the emulated microphone a constant tone, records every speaker frame into
 * heard, then links the account. Call state is read back from the engine's /call-status and /calls
 * answers.
 */
package org.tordanex.local;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/** Jobs 23 to 25: the calls tab, outgoing and incoming voice calls. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
    static final String ANNA = "100000000000001@lid";
    final Host host = new Host();
    /**
     * Every frame written to the emulated speaker, in arrival order; synchronized, so adds from
     * the audio callback and the test's reads and clear go through one lock.
     */
    final List<byte[]> heard = Collections.synchronizedList(new ArrayList<>());

    @Before public void device() {
        // Calls need the microphone, so the permission is granted before the account is linked and
        // any call starts.
        shadowOf(host.activity().getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The microphone hears a steady tone; the speaker's output is kept.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // Fills every requested sample with 1000 and reports all of them read, so any frame
            // the call plays back from the microphone has non-zero bytes, while a muted microphone
            // shows up as silence.
            @Override public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                Arrays.fill(data, offset, offset + size, (short) 1000);
                return size;
            }
        });
        // Cloned, so each stored frame keeps the bytes as they were when heard.
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> heard.add(data.clone()));
        host.link();
    }

    @After public void close() { host.close(); }

    /**
     * Parses the engine's current call as JSON; the tests read its "state", "id" and "accepted"
     * fields.
     */
    JSONObject call() throws Exception { return new JSONObject(host.engine("/call-status", (Object) null)); }

    /**
     * True when every byte is zero, and also for an empty frame, since the loop then finds nothing
     * non-zero.
     */
    boolean silent(byte[] frame) { for (byte b : frame) if (b != 0) return false; return true; }

    /**
     * Opens the chat with ANNA, presses the call button and waits up to 10 for the dialing label,
     * so the tests start from a call that is being placed.
     */
    void dial() {
        host.chatWithAnna("ti chiamo");
        host.click("Chiamata");
        host.await("Chiamata...", 10);
    }

    /**
     * Makes ANNA call in, gives the app a second to post the ringing notification, then looks it
     * up under the tag "calls" with the hashCode of the current call's id as the notification id;
     * the result is null if nothing was posted that way.
     */
    Notification ringing() throws Exception {
        host.engine("/peer/call", "jid", ANNA);
        host.run(1000);
        return shadowOf((NotificationManager) host.activity().getSystemService(Context.NOTIFICATION_SERVICE))
            .getNotification("calls", call().getString("id").hashCode());
    }

    @Test public void outgoingCallRingsConnectsCarriesAudioMutesAndHangsUp() throws Exception {
        dial();
        // The peer side signals ringing, then answering; the screen is expected to move from
        // "Squilla..." to a running timer starting "00:0".
        host.engine("/peer/call-ring", (Object) "");
        host.await("Squilla...", 10);
        host.engine("/peer/call-answer", (Object) "");
        host.await("00:0", 10);
        // Polls at most 50 times in 100 steps, 5000 of host time, until the first speaker frame
        // arrives.
        for (int i = 0; i < 50 && heard.isEmpty(); i++) host.run(100);
        // The first frame must carry the tone of 1000, proving microphone audio reaches the
        // speaker path.
        assertTrue(heard.size() > 0 && !silent(heard.get(0)));
        host.click("Muto");
        // Frames queued before mute took effect may still arrive, so the test waits, clears, and
        // judges only frames produced afterwards.
        host.run(500);
        heard.clear();
        host.run(500);
        assertTrue(heard.size() > 0 && silent(heard.get(heard.size() - 1)));
        host.click("Vivavoce");
        // Read straight from AudioManager, so the speaker button must really switch the device
        // route, not only its label.
        assertTrue(((AudioManager) host.activity().getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
        host.click("Riaggancia");
        host.await("Chiamata terminata", 10);
        assertEquals("ended", call().getString("state"));
    }

    @Test public void outgoingCallIsDialedOnceWhenTheScreenTurnsWhileDialing() throws Exception {
        // Builds the call screen directly for ANNA and brings it to resumed before anything is
        // dialed.
        ActivityController<CallActivity> screen = Robolectric.buildActivity(CallActivity.class, CallActivity.intent(host.activity(), "", ANNA, "Anna Bianchi")).create().start().resume();
        // dial() starts here, and its answer arrives only after the screen has turned.
        shadowOf(Looper.getMainLooper()).idle();
        // Recreating the controller stands for a screen rotation; the new instance is added to
        // host.started so later clicks reach it.
        host.started.add(screen.recreate().get());
        host.await("Chiamata...", 10);
        host.run(1000);
        // Exactly one entry in /calls: the recreated screen must not place the call a second time.
        assertEquals(1, new JSONArray(host.engine("/calls", (Object) null)).length());
        host.click("Riaggancia");
        host.await("Chiamata terminata", 10);
        assertEquals("ended", call().getString("state"));
    }

    @Test public void outgoingCallThatTheOtherSideDeclines() throws Exception {
        dial();
        host.engine("/peer/call-decline", (Object) "");
        host.await("Chiamata rifiutata", 10);
        // A declined call never connected, so nothing may have been played through the speaker.
        assertTrue(heard.isEmpty());
    }

    @Test public void incomingCallAnsweredOnScreenAndRejectedFromTheNotification() throws Exception {
        Notification first = ringing();
        // Tapping the notification body opens the call screen, which must offer the answer button
        // before it is pressed.
        host.open(shadowOf(first.contentIntent).getSavedIntent());
        host.await("Rispondi", 10);
        host.click("Rispondi");
        host.await("00:0", 10);
        assertTrue(call().getBoolean("accepted"));
        host.engine("/peer/call-hangup", (Object) "");
        host.await("Chiamata terminata", 10);
        // Lets 3000 of host time pass after the first call ends before the second one rings.
        host.run(3000);
        Notification second = ringing();
        // The second notification action is sent to a service, not an activity, and must decline
        // the call without opening a screen.
        host.startService(shadowOf(second.actions[1].actionIntent).getSavedIntent());
        host.run(1000);
        assertEquals("declined", call().getString("state"));
    }

    @Test public void incomingCallAnsweredFromTheNotificationAndRejectedOnScreen() throws Exception {
        Notification first = ringing();
        // Here the first action is opened as an activity; it answers straight away, so the timer
        // appears without pressing the answer button.
        host.open(shadowOf(first.actions[0].actionIntent).getSavedIntent());
        host.await("00:0", 10);
        host.engine("/peer/call-hangup", (Object) "");
        host.await("Chiamata terminata", 10);
        host.run(3000);
        Notification second = ringing();
        host.open(shadowOf(second.contentIntent).getSavedIntent());
        host.click("Rifiuta");
        host.await("Chiamata rifiutata", 10);
        assertEquals("declined", call().getString("state"));
    }

    @Test public void callsTabShowsStatesAndOpensCalls() throws Exception {
        host.engine("/peer/call", "jid", ANNA);
        // The first call is hung up by the peer before anyone answers, so the tab is expected to
        // list it as missed; the second call is still ringing and shows as incoming.
        host.engine("/peer/call-hangup", (Object) "");
        host.run(2000);
        host.engine("/peer/call", "jid", "100000000000002@lid");
        host.click("CHIAMATE");
        String screen = host.await("In arrivo", 10);
        assertTrue(screen.contains("Chiamata persa"));
        host.click("Marco Rossi");
        // The last started activity must be the call screen, proving that a row of a ringing call
        // opens that call.
        assertTrue(host.started.get(host.started.size() - 1) instanceof CallActivity);
        host.await("Squilla...", 10);
        host.click("Rifiuta");
        host.await("Chiamata rifiutata", 10);
        host.back();
        // Waits 5500 of host time after going back so the list can settle before the next row is
        // tapped.
        host.run(5500);
        host.click("Anna Bianchi");
        host.click("Messaggio");
        host.await("Anna Bianchi", 10);
        // Both calls from this test, the missed and the declined one, must remain in the engine's
        // call list.
        assertTrue(new JSONArray(host.engine("/calls", (Object) null)).length() == 2);
    }
}
