/*
 * Runs the screen for one voice call with one peer, either dialing out when the launch intent has
 * no call id or following an existing call by id. All call state is read from
 * CallService.lastState. The package's CALL_CHANGED broadcast and a half-second tick while resumed
 * both run update(), which redraws the labels and buttons and ends the screen on a terminal state.
 * An outgoing call starts with a background /start-call request once microphone permission is
 * granted. If the activity is recreated mid-dial, the old instance is retained and its result is
 * handed along the next chain to the newest instance.
 */
package org.tordanex.local;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONObject;

public class CallActivity extends Activity {
    /**
     * These flags are added while the call is live and cleared by screen(false) in endCall and
     * onDestroy, so the display stays on and shows over the lock screen.
     */
    private static final int CALL_SCREEN_FLAGS = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;

    private final Handler handler = new Handler();
    /**
     * The fields start as empty strings and are never set to null, because the code below calls
     * length() and equals() on them without null checks.
     */
    private String id = "", jid = "", name = "";
    /**
     * dialing is true while a /start-call request is outstanding. abandoned marks a screen left
     * before that request returned. pendingAnswer keeps an answer request made before the service
     * reported this call.
     */
    private boolean incoming, resumed, dialing, pendingAnswer, abandoned;
    /**
     * ended turns update, prepare and tick into no-ops. finishScheduled keeps more than one
     * delayed finish from being posted.
     */
    private boolean ended, finishScheduled;
    /** The instance that replaced this one while it was dialing, which takes the dial's result. */
    private CallActivity next;
    private TextView title, status, error;
    private Ui.Avatar avatar;
    private FrameLayout picture;
    private LinearLayout incomingActions, normalActions;
    private View muteButton, speakerButton, endButton;

    private void screen(boolean active) {
        if (active) getWindow().addFlags(CALL_SCREEN_FLAGS); else getWindow().clearFlags(CALL_SCREEN_FLAGS);
    }

    /**
     * Freezes the screen on its final status: all action rows are hidden, including the end
     * button's row. The 900 ms delay keeps that status visible before finish. onNewIntent can
     * revive the screen by clearing ended and removing finishCall.
     */
    private void endCall(String message) {
        ended = true;
        pendingAnswer = false;
        handler.removeCallbacks(tick);
        screen(false);
        incomingActions.setVisibility(View.GONE);
        normalActions.setVisibility(View.GONE);
        ((View) endButton.getParent()).setVisibility(View.GONE);
        avatar.setVisibility(View.VISIBLE);
        status.setText(L.tr(this, message));
        if (!finishScheduled) {
            finishScheduled = true;
            handler.postDelayed(finishCall, 900);
        }
    }

    private final BroadcastReceiver callChanges = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent data) { update(); }
    };

    private final Runnable finishCall = new Runnable() {
        @Override public void run() { finish(); }
    };

    // Refreshes the call state twice a second while the screen is visible.
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // The tick stops once the screen is paused or the call has ended.
            if (resumed && !ended) {
                update();
                // ended is checked again after update(), because update() may call endCall, which
                // removes the tick. Posting again unchecked would undo that removal.
                if (!ended) handler.postDelayed(this, 500);
            }
        }
    };

    /**
     * A null or empty callId makes onCreate treat the screen as an outgoing call to jid. Callers
     * may add a boolean "answer" extra to answer on arrival.
     */
    static Intent intent(Context context, String callId, String jid, String name) {
        Intent intent = new Intent(context, CallActivity.class);
        intent.putExtra("id", callId);
        intent.putExtra("jid", jid);
        intent.putExtra("name", name);
        return intent;
    }

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        screen(true);
        EmojiAssets.load(this);
        Intent intent = getIntent();
        // On restore, the saved id takes precedence, so an id obtained by dial after launch
        // survives recreation. jid and name still come from the intent.
        id = saved != null ? saved.getString("id", "") : intent.getStringExtra("id");
        if (id == null) id = "";
        jid = intent.getStringExtra("jid");
        if (jid == null) jid = "";
        name = intent.getStringExtra("name");
        if (name == null) name = "";
        // This is only a first guess; update() overwrites incoming from the service state.
        incoming = id.length() > 0;
        // A screen recreated while dialing waits for the dial that the previous instance started.
        CallActivity previous = (CallActivity) getLastNonConfigurationInstance();
        // Setting next on the old instance lets newest() called there reach this one. Setting
        // dialing here makes dial() return at once, so no second call starts, and keeps this
        // instance retained if it is recreated again.
        if (previous != null) { previous.next = this; dialing = true; }
        build();
        // The receiver is registered only after build(), because update() touches the views.
        registerReceiver(callChanges, new IntentFilter(getPackageName() + ".CALL_CHANGED"));
        if (id.length() > 0) {
            attach();
            update();
            if (intent.getBooleanExtra("answer", false)) {
                // The answer is posted, so prepare and any permission request run after onCreate
                // has returned.
                handler.post(new Runnable() { @Override public void run() { prepare(true); } });
            }
        } else {
            // Outgoing path: prepare(false) checks the permission and then dials. dial() does
            // nothing if a retained dial is already running.
            handler.post(new Runnable() { @Override public void run() { prepare(false); } });
        }
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        String nextId = intent.getStringExtra("id");
        // A different id resets the screen for a new incoming call: a pending finish is cancelled
        // and the old error is cleared. The same id, or no id, keeps the current state.
        if (nextId != null && !nextId.equals(id)) {
            id = nextId;
            incoming = true;
            ended = false;
            finishScheduled = false;
            handler.removeCallbacks(finishCall);
            screen(true);
            pendingAnswer = false;
            CallService.localError = "";
            error.setVisibility(View.GONE);
            attach();
            update();
        }
        // The answer extra is honoured whether or not the id changed.
        if (intent.getBooleanExtra("answer", false)) prepare(true);
    }

    @Override protected void onSaveInstanceState(Bundle out) {
        out.putString("id", id);
        super.onSaveInstanceState(out);
    }

    /**
     * The instance is retained only while a dial is in flight, so the dial callback can still
     * reach it through newest(). Otherwise recreation relies on the saved id alone.
     */
    @Override public Object onRetainNonConfigurationInstance() { return dialing ? this : null; }

    /**
     * Follows next recursively to the last instance. For example, with A.next = B and B.next = C,
     * A.newest() returns C.
     */
    private CallActivity newest() { return next == null ? this : next.newest(); }

    private int dp(int value) { return Ui.dp(this, value); }

    private TextView label(String value, int size) {
        return Ui.text(this, value, size, 0xffffffff);
    }

    /**
     * Builds the view tree inside a ScrollView. Incoming actions start hidden, and the controls
     * and end row start visible until update() decides which to show.
     */
    private void build() {
        LinearLayout root = Ui.col(this);
        root.setBackgroundColor(0xff1e2a30);
        root.setPadding(dp(16), 0, dp(16), dp(12));

        LinearLayout header = new LinearLayout(this);
        header.setGravity(android.view.Gravity.CENTER_VERTICAL);
        header.addView(Ui.icon(this, "back", Color.WHITE, "Indietro", new View.OnClickListener() {
            @Override public void onClick(View view) { finish(); }
        }), new LinearLayout.LayoutParams(dp(40), dp(48)));
        header.addView(label("WhatsApp", 16));
        root.addView(header, new LinearLayout.LayoutParams(-1, dp(48)));

        title = label(name, 28);
        title.setGravity(android.view.Gravity.CENTER);
        title.setSingleLine(true);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setText(EmojiAssets.render(this, name, dp(28)));
        root.addView(title, new LinearLayout.LayoutParams(-1, -2));
        status = label("Preparazione chiamata...", 16);
        status.setTextColor(0xffc5d0d6);
        status.setGravity(android.view.Gravity.CENTER);
        status.setPadding(0, dp(8), 0, dp(8));
        root.addView(status, new LinearLayout.LayoutParams(-1, -2));

        picture = new FrameLayout(this);
        // Weight 1 with a 120 dp base height lets the picture take the space the other rows leave.
        root.addView(picture, new LinearLayout.LayoutParams(-1, dp(120), 1));
        avatar = new Ui.Avatar(this);
        picture.addView(avatar, new FrameLayout.LayoutParams(dp(176), dp(176), android.view.Gravity.CENTER));
        // Shrinks the avatar to fit the space left for the picture.
        picture.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                                 int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Example at density 1 with a 300×200 px picture: min(188, min(300, 200) − 12) =
                // 188. With 150 px height the result is 138. Params are replaced only when the
                // width changes, which avoids another layout pass each time.
                int diameter = Math.min(dp(188), Math.min(right - left, bottom - top) - dp(12));
                if (diameter > 0 && avatar.getLayoutParams().width != diameter) {
                    avatar.setLayoutParams(new FrameLayout.LayoutParams(diameter, diameter, android.view.Gravity.CENTER));
                }
            }
        });

        error = label("", 13);
        error.setTextColor(0xffffb4a9);
        error.setGravity(android.view.Gravity.CENTER);
        error.setVisibility(View.GONE);
        root.addView(error, new LinearLayout.LayoutParams(-1, -2));

        normalActions = new LinearLayout(this);
        normalActions.setGravity(android.view.Gravity.CENTER);
        // The toggles act on the running service only. The button's selected look is refreshed
        // later in update(), not here.
        muteButton = control(normalActions, "mute", "Muto", new Runnable() {
            @Override public void run() {
                CallService service = CallService.current;
                if (service != null) service.mute(!service.muted());
            }
        });
        speakerButton = control(normalActions, "speaker", "Vivavoce", new Runnable() {
            @Override public void run() {
                CallService service = CallService.current;
                if (service != null) service.speaker(!service.speaker());
            }
        });
        root.addView(normalActions, new LinearLayout.LayoutParams(-1, dp(76)));
        incomingActions = new LinearLayout(this);
        incomingActions.setGravity(android.view.Gravity.CENTER);
        View answer = Ui.fab(this, "ic_full_call", "Rispondi", new View.OnClickListener() {
            @Override public void onClick(View view) { prepare(true); }
        });
        incomingActions.addView(answer, new LinearLayout.LayoutParams(dp(64), dp(64)));
        TextView spacer = label("", 16);
        // The weighted spacer pushes answer and reject to opposite ends of the row.
        incomingActions.addView(spacer, new LinearLayout.LayoutParams(0, 1, 1));
        View reject = Ui.icon(this, "ic_full_call_end", Color.WHITE, "Rifiuta", new View.OnClickListener() {
            @Override public void onClick(View view) { hangup(); }
        });
        reject.setBackgroundDrawable(Ui.feedback(this, 0xffe53935, 40));
        incomingActions.addView(reject, new LinearLayout.LayoutParams(dp(64), dp(64)));
        root.addView(incomingActions, new LinearLayout.LayoutParams(-1, dp(80)));
        // This row is endButton's parent; endCall and update() show or hide it through
        // getParent().
        FrameLayout endRow = new FrameLayout(this);
        endButton = Ui.icon(this, "ic_full_call_end", Color.WHITE, "Riaggancia",
                new View.OnClickListener() {
                    @Override public void onClick(View view) { hangup(); }
                });
        endButton.setBackgroundDrawable(Ui.feedback(this, 0xffe53935, 40));
        endRow.addView(endButton, new FrameLayout.LayoutParams(dp(64), dp(64), android.view.Gravity.CENTER));
        root.addView(endRow, new LinearLayout.LayoutParams(-1, dp(80)));
        incomingActions.setVisibility(View.GONE);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(0xff1e2a30);
        scroll.addView(root, new FrameLayout.LayoutParams(-1, -2));
        setContentView(scroll);
        loadAvatar();
    }

    /**
     * Returns the glyph rather than its wrapper, so update() can call setSelected on it to
     * recolour the icon. Each control gets an equal share of the row's width.
     */
    private View control(LinearLayout row, String kind, String labelText, final Runnable action) {
        LinearLayout button = Ui.col(this);
        button.setGravity(android.view.Gravity.CENTER);
        CallGlyph glyph = new CallGlyph(this, kind);
        glyph.setContentDescription(L.tr(this, labelText));
        glyph.setBackgroundDrawable(Ui.feedback(this, 0, 32));
        glyph.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) { action.run(); }
        });
        button.addView(glyph, new LinearLayout.LayoutParams(dp(48), dp(48)));
        TextView text = label(labelText, 11);
        text.setGravity(android.view.Gravity.CENTER);
        button.addView(text);
        row.addView(button, new LinearLayout.LayoutParams(0, -1, 1));
        return glyph;
    }

    /**
     * Draws the mute or speaker icon in a 24-unit space centred on the view. When selected, the
     * icon takes the accent colour and mute gets a diagonal slash. Any other kind draws nothing.
     */
    private static final class CallGlyph extends View {
        final String kind;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        CallGlyph(Context context, String value) {
            super(context);
            kind = value;
        }

        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.save();
            canvas.translate(getWidth() / 2f, getHeight() / 2f);
            // Maps 24 units to 22 dp. At density 2, 22 dp is 44 px, so scale is 44/24 ≈ 1.83, and
            // the 1.8 stroke width is scaled with it.
            float scale = Ui.dp(getContext(), 22f) / 24f;
            canvas.scale(scale, scale);
            paint.setColor(isSelected() ? 0xff00e5b0 : 0xffffffff);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1.8f);
            paint.setStrokeCap(Paint.Cap.ROUND);
            if (kind.equals("mute")) {
                canvas.drawRoundRect(new RectF(-4, -10, 4, 3), 4, 4, paint);
                canvas.drawArc(new RectF(-7, -7, 7, 7), 0, 180, false, paint);
                canvas.drawLine(0, 7, 0, 11, paint);
                canvas.drawLine(-4, 11, 4, 11, paint);
                if (isSelected()) canvas.drawLine(-10, -10, 10, 10, paint);
            } else if (kind.equals("speaker")) {
                Path speaker = new Path();
                speaker.moveTo(-10, -4); speaker.lineTo(-5, -4); speaker.lineTo(1, -9);
                speaker.lineTo(1, 9); speaker.lineTo(-5, 4); speaker.lineTo(-10, 4); speaker.close();
                canvas.drawPath(speaker, paint);
                canvas.drawArc(new RectF(-3, -6, 10, 6), -55, 110, false, paint);
                canvas.drawArc(new RectF(-4, -10, 16, 10), -55, 110, false, paint);
            }
            canvas.restore();
        }
    }

    /**
     * The fetch runs off the main thread and the bitmap is posted back. It is dropped if the
     * screen is finishing, and errors leave the default avatar. jid is copied first so a later
     * change cannot affect this fetch.
     */
    private void loadAvatar() {
        if (jid.length() == 0) return;
        final String peer = jid;
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    final Bitmap image = CallApi.avatar(CallActivity.this, peer);
                    if (image != null) handler.post(new Runnable() {
                        @Override public void run() {
                            if (!isFinishing()) avatar.setImageBitmap(image);
                        }
                    });
                } catch (Exception ignored) {}
            }
        }, "CallAvatar").start();
    }

    /**
     * Order of checks: stop if ended, then ensure RECORD_AUDIO, then answer or dial. Request code
     * 2 means answer and 1 means dial; onRequestPermissionsResult relies on these codes.
     */
    private void prepare(boolean answer) {
        if (ended) return;
        if (Build.VERSION.SDK_INT >= 23
                && !Api23.granted(this, Manifest.permission.RECORD_AUDIO)) {
            Api23.request(this, answer ? 2 : 1);
            return;
        }
        if (answer) {
            CallService service = CallService.current;
            // Answers at once only when the service exists and its last state is this call.
            // Otherwise pendingAnswer makes update() retry later.
            if (service != null && id.equals(CallService.lastState.optString("id"))) {
                pendingAnswer = false;
                service.answer();
                incomingActions.setVisibility(View.GONE);
            } else {
                pendingAnswer = true;
            }
        } else {
            dial();
        }
    }

    @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] grants) {
        // Results for other request codes are ignored.
        if (request != 1 && request != 2) return;
        boolean granted = Build.VERSION.SDK_INT < 23
                || Api23.granted(this, Manifest.permission.RECORD_AUDIO);
        if (!granted) {
            showError("Consenti l’accesso al microfono per chiamare");
            // Only an outgoing attempt is ended here. A refused incoming call stays on screen, so
            // it can still be rejected.
            if (request == 1) endCall("Chiamata non riuscita");
            return;
        }
        prepare(request == 2);
    }

    /**
     * The dialing and id guards stop repeated prepare(false) calls from starting two calls. The
     * result is applied on the main thread, to the newest instance of a recreated screen.
     */
    private void dial() {
        if (dialing || id.length() > 0) return;
        dialing = true;
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("jid", jid);
                    body.put("video", false);
                    // Blocks this thread for up to the 40 s read timeout that CallApi uses for
                    // /start-call.
                    final JSONObject state = CallApi.request(CallActivity.this, "/start-call", body);
                    // getString throws if the reply has no id, which sends control to the failure
                    // branch below.
                    final String newId = state.getString("id");
                    handler.post(new Runnable() {
                        @Override public void run() {
                            // The target is resolved when the post runs, so a screen recreated
                            // during the request receives the result.
                            CallActivity screen = newest();
                            screen.dialing = false;
                            if (screen.abandoned || screen.isFinishing()) {
                                // The screen was left while dialing: drop the call that was just started.
                                new Thread(new Runnable() {
                                    @Override public void run() {
                                        try {
                                            CallApi.request(CallActivity.this, "/call-action",
                                                    CallApi.action(newId, "hangup"));
                                        } catch (Exception ignored) {}
                                    }
                                }, "CancelCall").start();
                                return;
                            }
                            screen.id = newId;
                            // Seeds lastState with the reply, so update() can match the new id
                            // before the service broadcasts.
                            CallService.lastState = state;
                            screen.attach();
                            screen.update();
                        }
                    });
                } catch (final Exception e) {
                    handler.post(new Runnable() {
                        @Override public void run() {
                            CallActivity screen = newest();
                            screen.dialing = false;
                            screen.showError(e.getMessage());
                            screen.endCall("Chiamata non riuscita");
                        }
                    });
                }
            }
        }, "CallOffer").start();
    }

    /**
     * Skips starting the service when the last known state for this id is already terminal, so a
     * finished call is not reattached.
     */
    private void attach() {
        if (id.equals(CallService.lastState.optString("id")) && CallState.terminal(CallService.lastState)) return;
        startService(CallService.intent(this, id, "attach"));
    }

    /**
     * Three cases: an already-ended screen just closes; a screen without an id abandons the dial;
     * otherwise the call is terminated.
     */
    private void hangup() {
        if (ended) {
            finish();
            return;
        }
        if (id.length() == 0) {
            // abandoned makes a dial result that arrives later hang up the call it started.
            abandoned = true;
            endCall("Chiamata terminata");
            finish();
            return;
        }
        final String callId = id;
        // reject is used only for an incoming call whose last state is still ringing; every other
        // case sends hangup.
        final String action = incoming && CallService.lastState.optString("state").equals("ringing")
                ? "reject" : "hangup";
        CallService service = CallService.current;
        // The action goes through the running service when there is one. Otherwise it is posted
        // straight to the HTTP API on a background thread, and errors are ignored.
        if (service != null) {
            service.action(action);
        } else {
            new Thread(new Runnable() {
                @Override public void run() {
                    try {
                        CallApi.request(CallActivity.this, "/call-action", CallApi.action(callId, action));
                    } catch (Exception ignored) {}
                }
            }, "CallTerminate").start();
        }
        endCall(action.equals("reject") ? "Chiamata rifiutata" : "Chiamata terminata");
    }

    private void showError(String message) {
        // A null message, as from an exception without text, falls back to a generic error label.
        error.setText(L.tr(this, message == null ? "Errore chiamata" : message));
        error.setVisibility(View.VISIBLE);
    }

    private void update() {
        if (ended) return;
        JSONObject state = CallService.lastState;
        // States for other calls, or arriving before this screen has an id, are ignored.
        if (id.length() == 0 || !id.equals(state.optString("id"))) return;
        String nextName = state.optString("name");
        if (nextName.length() > 0 && !nextName.equals(name)) {
            name = nextName;
            title.setText(EmojiAssets.render(this, name, dp(28)));
        }
        String nextJid = state.optString("jid");
        // jid is filled only when it was unknown, such as for an incoming launch without it, and
        // that triggers the avatar fetch.
        if (jid.length() == 0 && nextJid.length() > 0) {
            jid = nextJid;
            loadAvatar();
        }
        incoming = state.optBoolean("incoming");
        if (CallState.terminal(state)) {
            String terminal = state.optString("state");
            // A call answered elsewhere after it had connected is shown as ended.
            if (terminal.equals("answered_elsewhere") && state.optLong("connected") > 0) {
                terminal = "ended";
            }
            if (CallService.localError.length() > 0) showError(CallService.localError);
            endCall(stateLabel(terminal));
            return;
        }
        if (pendingAnswer && !ended) {
            // Retries a deferred answer. prepare may set pendingAnswer again if the service is
            // still missing.
            pendingAnswer = false;
            prepare(true);
        }
        String mode = state.optString("state");
        String label = stateLabel(mode);
        if (mode.equals("active")) {
            // Example: connected 75 s ago gives 75/60 = 1 and 75 % 60 = 15, shown as 01:15. max
            // keeps clock skew from giving a negative time.
            long seconds = Math.max(0, System.currentTimeMillis() / 1000 - state.optLong("connected"));
            label = String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
        }
        status.setText(L.tr(this, label));
        // While ringing, answer and reject replace the end button and the mute and speaker
        // controls.
        boolean ringing = incoming && mode.equals("ringing") && !state.optBoolean("accepted") && !ended;
        incomingActions.setVisibility(ringing ? View.VISIBLE : View.GONE);
        ((View) endButton.getParent()).setVisibility(ringing ? View.GONE : View.VISIBLE);
        normalActions.setVisibility(ringing || ended ? View.GONE : View.VISIBLE);
        CallService service = CallService.current;
        if (service != null) {
            // The selected flags mirror the service, and invalidate() redraws the glyphs in the
            // new colour.
            muteButton.setSelected(service.muted());
            speakerButton.setSelected(service.speaker());
            muteButton.invalidate();
            speakerButton.invalidate();
        }
        if (CallService.localError.length() > 0) showError(CallService.localError);
        avatar.setVisibility(View.VISIBLE);
    }

    @Override protected void onResume() {
        super.onResume();
        resumed = true;
        update();
        // update() may have ended the call, in which case the tick is not started.
        if (!ended) handler.post(tick);
    }

    @Override protected void onPause() {
        resumed = false;
        handler.removeCallbacks(tick);
        super.onPause();
    }

    @Override protected void onDestroy() {
        // Only a real finish marks the screen abandoned; after a configuration change the next
        // instance still takes the dial result.
        if (isFinishing()) abandoned = true;
        handler.removeCallbacks(tick);
        handler.removeCallbacks(finishCall);
        unregisterReceiver(callChanges);
        screen(false);
        super.onDestroy();
    }

    /**
     * Holds the API 23 permission calls and is only invoked behind SDK_INT >= 23 checks.
     */
    private static final class Api23 {
        static boolean granted(Activity activity, String permission) {
            return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        }
        static void request(Activity activity, int id) {
            activity.requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, id);
        }
    }

    /**
     * Maps a state name to a display label. "ended" and any unknown state fall through to the
     * default ended label.
     */
    static String stateLabel(String state) {
        if (state.equals("calling")) return "Chiamata...";
        if (state.equals("ringing")) return "Squilla...";
        if (state.equals("connecting")) return "Connessione...";
        if (state.equals("declined")) return "Chiamata rifiutata";
        if (state.equals("missed")) return "Nessuna risposta";
        if (state.equals("answered_elsewhere")) return "Risposta su un altro dispositivo";
        if (state.equals("failed")) return "Chiamata non riuscita";
        return "Chiamata terminata";
    }
}
