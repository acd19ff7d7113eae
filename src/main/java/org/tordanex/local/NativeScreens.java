/*
 * Builds the app's native full-screen screens and home tabs from JSON returned by
 * activity.request: settings, own and contact profiles, the contact picker, viewing and posting
 * status updates, call details, wallpaper and font choices, and in-chat search. Each full-screen
 * view is a Page made by page(). Its dialog is kept in dialogs until dismissed, so close() can
 * take all of them down. The status tab (index 1) and calls tab (index 2) keep their root, list,
 * last rendered items, last raw response and refresh throttle in parallel three-slot arrays.
 * homePage must create an index's root before refreshHome or renderHome do anything for it. Own
 * profile values are cached in fields that profile responses, edits and selfProfile update, and
 * async callbacks check closed or whether their dialog is still showing before touching views.
 */
package org.tordanex.local;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class NativeScreens {
    private final MainActivity activity;
    /**
     * Every Page dialog is added on creation and removed by its dismiss listener, so this holds
     * the screens currently open; close() walks a copy because dismissing mutates this list.
     */
    private final ArrayList<Dialog> dialogs = new ArrayList<>();
    /**
     * Root view per home tab index, filled only by homePage; refreshHome and retryAvatars accept
     * only 1 and 2, so slot 0 is never refreshed.
     */
    private final FrameLayout[] home = new FrameLayout[3];
    /**
     * Last raw response rendered per tab; a new response equal to it is dropped without rebuilding
     * the list, which keeps rows and scroll position untouched.
     */
    private final String[] previous = {"", "", ""};
    /**
     * True while a request for that tab is in flight, so refreshHome never starts a second
     * overlapping request for the same index.
     */
    private final boolean[] pending = new boolean[3];
    /**
     * elapsedRealtime at which the tab's last request started; 0 disables the 5000 ms throttle for
     * the next refreshHome call.
     */
    private final long[] last = new long[3];
    /**
     * Set once by close() and never cleared, so after close this instance ignores late responses,
     * refreshHome and selfProfile.
     */
    private boolean closed;
    /**
     * Avatar of the "own status" row, replaced each time the status tab is rendered and nulled by
     * close(); null means there is no row to update.
     */
    private Ui.StatusAvatar selfAvatar;
    /**
     * Own account values start empty and are filled from /profile responses, successful edits and
     * selfProfile; screens built before that show fallbacks.
     */
    private String ownJid = "";
    private String ownName = "";
    private String ownAbout = "";

    NativeScreens(MainActivity activity) {
        this.activity = activity;
    }

    private int dp(int value) { return Ui.dp(activity, value); }
    private String tr(String key) { return L.tr(activity, key); }
    private TextView label(String text, int size, int color) { return Ui.text(activity, text, size, color); }
    private LinearLayout col() { return Ui.col(activity); }
    /**
     * Applies h to left and right and v to top and bottom, both passed through dp().
     */
    private void pad(View view, int h, int v) { view.setPadding(dp(h), dp(v), dp(h), dp(v)); }
    /**
     * Builds the view through label with an empty string and then sets the text directly, so the
     * given text never goes through whatever label does with its text argument; used for user or
     * server content.
     */
    private TextView rawLabel(String text, int size, int color) {
        TextView view = label("", size, color);
        view.setText(text);
        return view;
    }

    /**
     * A screen: dialog owns the window, root stacks the title bar over body, and body takes all
     * height left below the bar.
     */
    private final class Page {
        Dialog dialog;
        LinearLayout root;
        LinearLayout body;
    }

    private Page page(String title) {
        return page(title, false);
    }

    /**
     * Builds, registers and shows a full-screen page; callers add content to body after it
     * returns, since the dialog is already showing.
     */
    private Page page(final String title, boolean titleAlreadyLocalized) {
        final Page p = new Page();
        p.dialog = new Dialog(activity, android.R.style.Theme_Holo_Light_NoActionBar);
        p.root = col();
        p.root.setBackgroundColor(Color.WHITE);
        LinearLayout bar = new LinearLayout(activity);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setBackgroundColor(Ui.ACCENT);
        // The back icon dismisses the dialog, which fires the dismiss listener below and
        // unregisters it from dialogs.
        bar.addView(Ui.icon(activity, "back", Color.WHITE, "Indietro", new View.OnClickListener() {
            public void onClick(View view) { p.dialog.dismiss(); }
        }), new LinearLayout.LayoutParams(dp(56), dp(56)));
        // Zero width with weight 1 lets the title take all bar width left after the fixed 56 dp
        // back button.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        bar.addView(titleAlreadyLocalized ? rawLabel(title, 20, Color.WHITE) : label(title, 20, Color.WHITE), titleParams);
        p.root.addView(bar, new LinearLayout.LayoutParams(MATCH_PARENT, dp(56)));
        p.body = col();
        // Height 0 with weight 1 makes body fill the root below the 56 dp bar.
        p.root.addView(p.body, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        p.dialog.setContentView(p.root);
        // FLAG_SECURE keeps this window's content out of screenshots and non-secure displays.
        p.dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        // The style is looked up by name at runtime; getIdentifier returns 0 when no such resource
        // exists, and then the default animation is kept.
        int animation = activity.getResources().getIdentifier("LegacyDialogAnimation", "style", activity.getPackageName());
        if (animation != 0) p.dialog.getWindow().setWindowAnimations(animation);
        dialogs.add(p.dialog);
        p.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) { dialogs.remove(p.dialog); }
        });
        p.dialog.show();
        // Forces the window to full width and height once the dialog is shown.
        p.dialog.getWindow().setLayout(MATCH_PARENT, MATCH_PARENT);
        return p;
    }

    /**
     * Wraps a new column in a ScrollView that fills the page body and returns that column for
     * callers to add rows; fillViewport stretches short content to the visible height.
     */
    private LinearLayout scrolling(Page p) {
        ScrollView scroll = new ScrollView(activity);
        LinearLayout body = col();
        scroll.setFillViewport(true);
        scroll.addView(body);
        p.body.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        return body;
    }

    private ImageView avatar(String jid, int dp) {
        ImageView view = new Ui.Avatar(activity);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setLayoutParams(new LinearLayout.LayoutParams(dp(dp), dp(dp)));
        // An empty jid skips fillAvatar, so recycled list rows can create a blank avatar and bind
        // the real one later.
        if (jid.length() > 0) activity.fillAvatar(view, jid);
        return view;
    }

    private View row(String icon, String title, String subtitle, final Runnable action) {
        return row(icon, title, subtitle, action, false);
    }

    /**
     * The title always goes through label, while the subtitle goes through rawLabel when
     * rawSubtitle is true, for values such as the user's own name. An empty subtitle adds no
     * second line. A null action leaves the row without click feedback or listener, as in the mute
     * row, which appends a Switch instead.
     */
    private View row(String icon, String title, String subtitle, final Runnable action,
                     boolean rawSubtitle) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(68));
        row.setPadding(dp(12), dp(6), dp(12), dp(6));
        View image = Ui.icon(activity, icon, Ui.MUTED, title, null);
        row.addView(image, new LinearLayout.LayoutParams(dp(48), dp(48)));
        LinearLayout texts = col();
        texts.addView(label(title, 16, Ui.INK));
        if (subtitle.length() > 0) {
            TextView second = rawSubtitle ? rawLabel(subtitle, 13, Ui.MUTED)
                    : label(subtitle, 13, Ui.MUTED);
            second.setPadding(0, dp(4), 0, 0);
            texts.addView(second);
        }
        row.addView(texts, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        if (action != null) {
            row.setBackgroundDrawable(Ui.feedback(activity, 0, 0));
            row.setOnClickListener(new View.OnClickListener() { public void onClick(View view) { action.run(); } });
        }
        return row;
    }

    /**
     * Both title and body are passed through tr, so callers pass keys or base strings, not
     * preformatted text.
     */
    private void info(String title, String body) {
        new AlertDialog.Builder(activity).setTitle(tr(title)).setMessage(tr(body))
                .setPositiveButton(L.tr(activity, "OK"), null).show();
    }

    /**
     * Draws at once from the cached own fields, then refreshes name, about and photo from /profile
     * if the page is still open when the reply arrives.
     */
    void settings() {
        final Page p = page("Impostazioni");
        LinearLayout root = scrolling(p);
        LinearLayout profile = new LinearLayout(activity);
        profile.setGravity(Gravity.CENTER_VERTICAL);
        pad(profile, 16, 16);
        ImageView photo = avatar(ownJid, 64);
        profile.addView(photo);
        LinearLayout texts = col();
        // With no cached name yet, the header shows the "Profilo" label until the response fills
        // it in.
        final TextView name = ownName.length() > 0 ? rawLabel(ownName, 19, Ui.INK)
                : label("Profilo", 19, Ui.INK);
        final TextView about = rawLabel(ownAbout, 13, Ui.MUTED);
        texts.setPadding(dp(16), 0, 0, 0);
        texts.addView(name);
        about.setMaxLines(1);
        about.setEllipsize(TextUtils.TruncateAt.END);
        texts.addView(about);
        profile.addView(texts, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        profile.addView(Ui.icon(activity, "qr", Ui.ACCENT, "Profilo", null),
                new LinearLayout.LayoutParams(dp(44), dp(44)));
        // The header opens the self profile with an empty jid; contact() then requests /profile
        // without a jid parameter.
        profile.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) { contact("", ownName, true); }
        });
        root.addView(profile);
        root.addView(Ui.divider(activity));
        root.addView(row("ic_settings_account", "Account", "Privacy, sicurezza, numero",
                new Runnable() { public void run() {
                    // Item order sets the action: 0 opens the own profile, 1 shows the privacy
                    // note, any other index opens the connection menu.
                    new AlertDialog.Builder(activity).setTitle(tr("Account"))
                            .setItems(L.list(activity, new String[]{"Profilo", "Privacy", "Dispositivi collegati"}), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface d, int which) {
                                    if (which == 0) contact("", ownName, true);
                                    else if (which == 1) info("Privacy", "Le impostazioni di privacy dell’account sono quelle del telefono principale. Online e ultimo accesso vengono mostrati solo quando il servizio li rende disponibili.");
                                    else activity.connectionMenu();
                                }
                            }).show();
                }}));
        root.addView(row("ic_settings_chats", "Chat", "Sfondo, dimensioni carattere",
                new Runnable() { public void run() {
                    new AlertDialog.Builder(activity).setTitle(tr("Chat"))
                            .setItems(L.list(activity, new String[]{"Sfondo", "Dimensioni carattere"}), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface d, int which) {
                                    if (which == 0) wallpaper();
                                    else new AlertDialog.Builder(activity).setTitle(tr("Dimensioni carattere"))
                                            .setSingleChoiceItems(L.list(activity, new String[]{"Piccole", "Medie", "Grandi"}), activity.getSharedPreferences("appearance", Context.MODE_PRIVATE).getInt("fontIndex", 1), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dd, int size) {
                                                    // The new index is saved before the dialog closes
                                                    // and refreshAppearance runs, so that call already
                                                    // sees the new size.
                                                    activity.getSharedPreferences("appearance", Context.MODE_PRIVATE).edit().putInt("fontIndex", size).apply();
                                                    dd.dismiss(); activity.refreshAppearance();
                                                }
                                            }).show();
                                }
                            }).show();
                }}));
        root.addView(row("ic_settings_notification", "Notifiche", "Toni messaggi, gruppi e chiamate",
                new Runnable() { public void run() { notifications(""); }}));
        root.addView(row("ic_contacts_storage_usage", "Spazio e dati", "Utilizzo dati, download automatico",
                new Runnable() { public void run() { storage(); }}));
        root.addView(row("ic_action_message", "Dispositivi collegati", "Collega e gestisci la connessione",
                new Runnable() { public void run() { activity.connectionMenu(); }}));
        root.addView(row("ic_settings_help", "Aiuto", "Informazioni sull’app", new Runnable() {
            public void run() { info("WhatsApp 2.0", "Collega il tuo account tramite Dispositivi collegati sul telefono principale. Un motore integrato nel telefono comunica con i server WhatsApp per gestire messaggi, allegati, stati e chiamate vocali."); }
        }));
        activity.request("/profile", null, new MainActivity.Result() {
            public void done(String raw, String err) {
                // Errors are dropped silently here, and a reply after the page is dismissed is
                // ignored; a parse failure leaves the cached fields as they were.
                if (err != null || !p.dialog.isShowing()) return;
                try {
                    JSONObject details = new JSONObject(raw);
                    ownJid = details.optString("jid"); ownName = details.optString("name"); ownAbout = details.optString("about");
                    name.setText(ownName); about.setText(EmojiAssets.render(activity, ownAbout, dp(16))); activity.fillAvatar(photo, ownJid);
                } catch (Exception ignored) { }
            }
        });
    }

    /**
     * An empty jid edits the global keys "sound", "vibrate" and "preview"; a jid adds "@" plus the
     * jid, so jid "x" edits "sound@x" and so on. Every key defaults to true.
     */
    private void notifications(final String jid) {
        final SharedPreferences prefs = activity.getSharedPreferences("notifications", Context.MODE_PRIVATE);
        final String suffix = jid.length() == 0 ? "" : "@" + jid;
        final String[] names = {"sound", "vibrate", "preview"};
        String[] labels = L.list(activity, new String[]{"Suono", "Vibrazione", "Anteprima messaggi"});
        boolean[] checked = {prefs.getBoolean("sound" + suffix, true),
                prefs.getBoolean("vibrate" + suffix, true), prefs.getBoolean("preview" + suffix, true)};
        new AlertDialog.Builder(activity)
                .setTitle(tr(jid.length() > 0 ? "Notifiche personalizzate" : "Notifiche"))
                .setMultiChoiceItems(labels, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    public void onClick(DialogInterface dialog, int which, boolean value) {
                        // Each tick is saved as soon as it changes, with names[which] matching the
                        // order of the labels; OK only closes the dialog.
                        prefs.edit().putBoolean(names[which] + suffix, value).apply();
                    }
                }).setPositiveButton(L.tr(activity, "OK"), null).show();
    }

    /**
     * Sums the app cache directory recursively and shows the total in a human-readable size with
     * an explanatory note.
     */
    private void storage() {
        long bytes = folderSize(activity.getCacheDir());
        info("Spazio e dati", tr("Cache locale") + ": " + Formatter.formatFileSize(activity, bytes)
                + "\n\n" + tr("Foto e audio restano nella memoria privata dell’app. Il download avviene quando apri un allegato. I dati dell’account vengono conservati separatamente."));
    }

    /**
     * A file contributes its length; a directory contributes the sum of its children, recursively.
     */
    private long folderSize(File root) {
        if (root.isFile()) return root.length();
        long total = 0;
        // listFiles returns null for a non-directory or on an I/O error, so a missing or
        // unreadable path adds 0 instead of failing.
        File[] children = root.listFiles();
        if (children != null) for (File child : children) total += folderSize(child);
        return total;
    }

    /**
     * With self true, shows the own profile with editable name, about and photo and hides name,
     * phone and action buttons. Otherwise shows the contact with message and call buttons,
     * notification options, info rows and a block action. Details are refreshed from /profile once
     * the layout is built.
     */
    void contact(final String jid, final String fallback, final boolean self) {
        // Other contacts get an empty title; only the self view is titled.
        final Page p = page(self ? "Profilo" : "");
        LinearLayout body = scrolling(p);
        ImageView photo = avatar(jid, 112);
        LinearLayout heroRow = new LinearLayout(activity);
        heroRow.setGravity(Gravity.CENTER);
        heroRow.setPadding(0, dp(20), 0, dp(12));
        heroRow.addView(photo);
        body.addView(heroRow);
        final TextView name = fallback.length() > 0 ? rawLabel(fallback, 22, Ui.INK)
                : label("Profilo", 22, Ui.INK);
        name.setGravity(Gravity.CENTER);
        // For self, name and phone are still created but never attached, so the response callback
        // can set their text in either mode.
        if (!self) body.addView(name);
        final TextView phone = label("", 14, Ui.MUTED);
        phone.setGravity(Gravity.CENTER);
        phone.setPadding(0, dp(6), 0, dp(12));
        if (!self) body.addView(phone);
        if (!self) {
            LinearLayout actions = new LinearLayout(activity);
            actions.setGravity(Gravity.CENTER);
            String[] icons = new String[]{"ic_full_message", "ic_full_call"};
            String[] labels = new String[]{"Messaggio", "Chiama"};
            // Button 0 opens the chat and button 1 starts a call; both dismiss this page first so
            // it does not stay behind the new screen.
            for (int i = 0; i < 2; i++) {
                final int which = i;
                LinearLayout button = col();
                button.setGravity(Gravity.CENTER);
                button.addView(Ui.icon(activity, icons[i], Ui.ACCENT, labels[i], null), new LinearLayout.LayoutParams(dp(48), dp(42)));
                button.addView(label(labels[i], 12, Ui.ACCENT));
                button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (which == 0) { p.dialog.dismiss(); activity.showMessages(jid, fallback); }
                        else { p.dialog.dismiss(); activity.startCall(jid, fallback); }
                    }
                });
                actions.addView(button, new LinearLayout.LayoutParams(dp(88), dp(64)));
            }
            body.addView(actions);
            body.addView(Ui.divider(activity));
            SharedPreferences prefs = activity.getSharedPreferences("notifications", Context.MODE_PRIVATE);
            // The key "muted@" plus jid defaults to false and is separate from the sound, vibrate
            // and preview keys of notifications(); the Switch appended after the weighted text
            // column sits at the row's right edge.
            View muted = row("ic_mute", "Disattiva notifiche", "Su questo dispositivo", null);
            Switch toggle = new Switch(activity);
            toggle.setChecked(prefs.getBoolean("muted@" + jid, false));
            toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton button, boolean checked) {
                    prefs.edit().putBoolean("muted@" + jid, checked).apply();
                }
            });
            ((LinearLayout)muted).addView(toggle);
            body.addView(muted);
            body.addView(row("ic_settings", "Notifiche personalizzate", "", new Runnable() { public void run() { notifications(jid); }}));
            body.addView(row("ic_attachment_gallery", "Visibilità dei media", "", new Runnable() { public void run() { info("Visibilità dei media", "Gli allegati vengono conservati nella memoria privata. Questa versione non copia automaticamente le foto nella galleria del telefono."); }}));
            body.addView(Ui.divider(activity));
            body.addView(row("lock", "Crittografia", "I messaggi sono crittografati end-to-end. Tocca per saperne di più.", new Runnable() { public void run() { info("Crittografia", "Il motore usa il protocollo Signal per i messaggi WhatsApp. Il confronto del codice di sicurezza non è disponibile in questo client; effettualo dal telefono principale."); }}));
            body.addView(row("emoji_recent", "Messaggi effimeri", "Gestisci dal telefono principale", new Runnable() { public void run() { info("Messaggi effimeri", "Imposta i messaggi effimeri dal telefono principale. La gestione automatica delle scadenze non è disponibile in questa build."); }}));
        }
        // Filled only by the response, so it stays empty when the request fails.
        final TextView about = label("", 15, Ui.MUTED);
        pad(about, 20, 12);
        body.addView(about);
        if (self) {
            // Name is capped at 25 characters and about at 139 by editProfile. The subtitles show
            // the values cached when this page was built, while the editor reads the fields when
            // tapped, so it starts from any newer value.
            body.addView(row("ic_settings_profile", "Nome", ownName, new Runnable() { public void run() { editProfile("name", "Nome", ownName, 25); }}, true));
            body.addView(row("info", "Info", ownAbout, new Runnable() { public void run() { editProfile("about", "Info", ownAbout, 139); }}, true));
            body.addView(row("ic_camera", "Foto del profilo", "", new Runnable() { public void run() { activity.choosePhoto("selfPhoto:"); }}));
        } else {
            body.addView(row("ic_settings_account", "Blocca " + fallback, "", new Runnable() { public void run() {
                new AlertDialog.Builder(activity).setTitle(tr("Blocca contatto"))
                        .setMessage(tr("Bloccare questo contatto anche sul tuo account WhatsApp?"))
                        .setNegativeButton(tr("Annulla"), null)
                        .setPositiveButton(tr("Blocca"), new DialogInterface.OnClickListener() { public void onClick(DialogInterface d, int w) {
                            // Sends {"action":"block","chat":jid,"flag":true} through perform with
                            // no follow-up; a JSON exception skips the request silently.
                            try { JSONObject body = new JSONObject(); body.put("action", "block"); body.put("chat", jid); body.put("flag", true); perform(body, null); } catch (Exception ignored) { }
                        }}).show();
            }}));
        }
        // The self view requests plain /profile; others add ?jid= with the jid passed through
        // activity.enc.
        activity.request("/profile" + (self ? "" : "?jid=" + activity.enc(jid)), null, new MainActivity.Result() {
            public void done(String raw, String err) {
                // An error is toasted even if the page has already closed; a successful reply
                // after dismissal is ignored.
                if (err != null || !p.dialog.isShowing()) { if (err != null) activity.toast(err); return; }
                try {
                    JSONObject details = new JSONObject(raw);
                    // The two-argument optString falls back to the caller's name only when "name"
                    // is absent from the reply; a missing phone shows as empty.
                    name.setText(details.optString("name", fallback)); phone.setText(details.optString("phone"));
                    about.setText(EmojiAssets.render(activity, details.optString("about"), dp(18))); activity.fillAvatar(photo, details.optString("jid", jid));
                    // The self view also refreshes the cached own values that settings and the
                    // status row use later.
                    if (self) { ownJid = details.optString("jid"); ownName = details.optString("name"); ownAbout = details.optString("about"); }
                } catch (Exception ignored) { }
            }
        });
    }

    /**
     * action is both the JSON action sent ("name" or "about") and the choice of which cached field
     * to update on success; max caps input with a LengthFilter.
     */
    private void editProfile(final String action, String title, String value, int max) {
        final EditText input = new EditText(activity);
        input.setText(value); input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
        new AlertDialog.Builder(activity).setTitle(tr(title)).setView(input)
                .setNegativeButton(tr("Annulla"), null).setPositiveButton(tr("Salva"), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int w) {
                        try { JSONObject body = new JSONObject(); body.put("action", action); body.put("value", input.getText().toString());
                            perform(body, new Runnable() { public void run() {
                                // Runs only after a successful reply and reads the field text
                                // again at that point; any action other than "name" updates
                                // ownAbout.
                                if (action.equals("name")) ownName = input.getText().toString(); else ownAbout = input.getText().toString();
                            }}); } catch (Exception ignored) { }
                    }}).show();
    }

    /**
     * Sends body to /profile-action, toasts the error or a saved notice, and runs done only on
     * success; done may be null.
     */
    private void perform(JSONObject body, final Runnable done) {
        activity.request("/profile-action", body, new MainActivity.Result() {
            public void done(String raw, String err) { if (err != null) activity.toast(err); else { activity.toast("Salvato"); if (done != null) done.run(); } }
        });
    }

    /**
     * Contact picker: call true starts a call on tap, otherwise it opens the chat. The list stays
     * empty until /contacts answers.
     */
    void contacts(final boolean call) {
        final Page p = page("Seleziona contatto");
        final EditText query = new EditText(activity);
        query.setSingleLine(); query.setTextSize(16); query.setHint(tr("Cerca")); pad(query, 16, 8);
        p.body.addView(query, new LinearLayout.LayoutParams(MATCH_PARENT, dp(48)));
        p.body.addView(row("avatar_group", "Nuovo gruppo", "", new Runnable() { public void run() { activity.openNewGroup(); }}));
        p.body.addView(row("plus", "Nuovo contatto", "", new Runnable() { public void run() {
            try { activity.startActivity(new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI)); }
            catch (Exception e) { activity.toast("Rubrica non disponibile"); }
        }}));
        final ListView list = new ListView(activity); list.setDivider(null);
        p.body.addView(list, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        // A one-slot array lets the response callback swap in the loaded array while filter reads
        // it.
        final JSONArray[] all = {new JSONArray()};
        final ArrayList<JSONObject> filtered = new ArrayList<>();
        final BaseAdapter adapter = new BaseAdapter() {
            public int getCount() { return filtered.size(); }
            public Object getItem(int i) { return filtered.get(i); }
            public long getItemId(int i) { return i; }
            // Reuses old only when it is a row built here, found by its ContactRow tag; otherwise
            // builds a new row, tags it and returns it in place of old.
            public View getView(int i, View old, ViewGroup parent) {
                final JSONObject item = filtered.get(i);
                final ContactRow row;
                if (old instanceof LinearLayout && old.getTag() instanceof ContactRow) row = (ContactRow)old.getTag();
                else {
                    LinearLayout layout = new LinearLayout(activity); old = layout; layout.setGravity(Gravity.CENTER_VERTICAL);
                    pad(layout, 16, 12); row = new ContactRow(); row.photo = avatar("", 44); layout.addView(row.photo);
                    row.name = label("", 17, Ui.INK); row.name.setSingleLine(true); row.name.setEllipsize(TextUtils.TruncateAt.END);
                    row.name.setPadding(dp(16), 0, 0, 0); layout.addView(row.name, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1)); layout.setTag(row);
                }
                row.name.setText(item.optString("name")); activity.fillAvatar(row.photo, item.optString("jid")); return old;
            }
        };
        list.setAdapter(adapter);
        // Rebuilds filtered from all[0] on each query change and after loading. A blank query
        // matches every entry, and entries whose jid ChatVisibility.isNewsChannel reports are
        // always left out.
        final Runnable filter = new Runnable() { public void run() {
            filtered.clear(); String needle = query.getText().toString().toLowerCase(Locale.getDefault());
            // Matches against name and jid joined with no separator, case-insensitively; with name
            // "Ada" and jid "123@s" the text is "ada123@s", so the query "a1" matches across the
            // join.
            for (int i = 0; i < all[0].length(); i++) { JSONObject item = all[0].optJSONObject(i);
                if (item != null && !ChatVisibility.isNewsChannel(item.optString("jid"))
                        && (item.optString("name") + item.optString("jid")).toLowerCase(Locale.getDefault()).contains(needle)) filtered.add(item); }
            adapter.notifyDataSetChanged();
        }};
        query.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { filter.run(); }
            public void afterTextChanged(Editable s) { }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JSONObject item = filtered.get(position);
                if (call) { p.dialog.dismiss(); activity.startCall(item.optString("jid"), item.optString("name")); }
                else { p.dialog.dismiss(); activity.showMessages(item.optString("jid"), item.optString("name")); }
            }
        });
        activity.request("/contacts", null, new MainActivity.Result() {
            public void done(String raw, String err) {
                // The showing check comes first, so a reply after the page closes is ignored even
                // when it is an error.
                if (!p.dialog.isShowing()) return;
                if (err != null) { activity.toast(err); return; }
                try { all[0] = new JSONArray(raw); filter.run(); } catch (Exception ignored) { }
            }
        });
    }

    /**
     * Updates only the cached jid and, if the status row exists, its avatar; an empty jid or a
     * closed instance changes nothing.
     */
    void selfProfile(String jid) {
        if (closed || jid.length() == 0) return;
        ownJid = jid;
        if (selfAvatar != null) activity.fillAvatar(selfAvatar.photo, ownJid);
    }

    /**
     * item keeps the JSON currently bound to a recycled row, so the call button and retryAvatars
     * act on what the row shows now.
     */
    private static final class HomeRow { ImageView photo; TextView name; TextView time; JSONObject item; }
    private static final class ContactRow { ImageView photo; TextView name; }
    /**
     * Last items rendered per tab, redrawn immediately by homePage; close() resets them to empty
     * arrays.
     */
    private final JSONArray[] homeItems = {new JSONArray(), new JSONArray(), new JSONArray()};
    /**
     * Current list per tab, null when the calls tab shows its empty-state hint or before first
     * render.
     */
    private final ListView[] homeLists = new ListView[3];

    /**
     * Rebinds avatars on the given tab: the own status avatar for index 1 when a jid is known,
     * then each row currently attached to the list.
     */
    void retryAvatars(int index) {
        if (index < 1 || index > 2) return;
        if (index == 1 && selfAvatar != null && ownJid.length() > 0)
            activity.fillAvatar(selfAvatar.photo, ownJid);
        ListView list = homeLists[index];
        if (list == null) return;
        // getChildCount covers only rows laid out on screen; rows scrolled off are bound again
        // through getView when they return.
        for (int i = 0; i < list.getChildCount(); i++) {
            Object tag = list.getChildAt(i).getTag();
            if (tag instanceof HomeRow) {
                HomeRow row = (HomeRow) tag;
                if (row.item != null) activity.fillAvatar(row.photo, row.item.optString("jid"));
            }
        }
    }

    /**
     * Expects index 0 to 2; creates a fresh root, redraws the cached items at once, then clears
     * the throttle so the refresh request is not skipped.
     */
    View homePage(int index) {
        home[index] = new FrameLayout(activity); home[index].setBackgroundColor(Color.WHITE);
        renderHome(index, homeItems[index]);
        last[index] = 0; refreshHome(index);
        return home[index];
    }

    /**
     * Skips when closed, the index is not 1 or 2, homePage has not run, a request is pending, or
     * the last one started under 5000 ms ago: with last at 10000 ms, a call at 13000 ms is skipped
     * and one at 15000 ms proceeds.
     */
    void refreshHome(final int index) {
        if (closed || index < 1 || index > 2 || home[index] == null || pending[index]
                || (last[index] != 0 && SystemClock.elapsedRealtime() - last[index] < 5000)) return;
        // The timestamp is taken at request start, so the window counts from sending, not from the
        // reply.
        last[index] = SystemClock.elapsedRealtime(); pending[index] = true;
        activity.request(index == 1 ? "/stories" : "/calls", null, new MainActivity.Result() {
            public void done(String raw, String err) {
                // Cleared before the other checks, so errors, duplicates and closed instances all
                // release the tab for the next refresh.
                pending[index] = false;
                // previous is updated only after a successful parse, so a bad body does not block
                // the next identical good reply.
                if (closed || err != null || raw.equals(previous[index])) return;
                try {
                    JSONArray items = new JSONArray(raw);
                    previous[index] = raw; renderHome(index, items);
                } catch (Exception ignored) { }
            }
        });
    }

    /**
     * Builds the tappable own-status row that opens composeStatus and keeps its avatar in
     * selfAvatar for later updates.
     */
    private View myStatus() {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(76));
        row.setPadding(dp(12), dp(10), dp(16), dp(10));
        row.setBackgroundDrawable(Ui.feedback(activity, 0, 0));
        row.setContentDescription(tr("Il mio stato"));
        selfAvatar = new Ui.StatusAvatar(activity);
        row.addView(selfAvatar, new LinearLayout.LayoutParams(dp(52), dp(52)));
        if (ownJid.length() > 0) activity.fillAvatar(selfAvatar.photo, ownJid);
        LinearLayout texts = col();
        TextView name = label("Il mio stato", 17, Ui.INK);
        TextView hint = label("Tocca per aggiungere un aggiornamento", 14, Ui.MUTED);
        name.setSingleLine(true); hint.setSingleLine(true);
        hint.setEllipsize(TextUtils.TruncateAt.END); hint.setPadding(0, dp(4), 0, 0);
        texts.addView(name); texts.addView(hint);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        params.leftMargin = dp(12); row.addView(texts, params);
        row.setOnClickListener(new View.OnClickListener() { public void onClick(View view) { composeStatus(); } });
        return row;
    }

    /**
     * Rebuilds the tab's content from array and stores it as the tab's items; it returns at once
     * when the tab has no root.
     */
    private void renderHome(final int index, final JSONArray array) {
        final FrameLayout root = home[index];
        if (root == null) return;
        homeItems[index] = array;
        ListView prior = homeLists[index];
        // Scroll position is read from the old list before its views are removed and restored with
        // setSelectionFromTop at the end, so a refresh keeps the user's place.
        final int priorPosition = prior == null ? 0 : prior.getFirstVisiblePosition();
        final int priorTop = prior == null || prior.getChildAt(0) == null ? 0 : prior.getChildAt(0).getTop();
        // Cleared before the rebuild, so the calls empty state below leaves no stale list for
        // retryAvatars.
        homeLists[index] = null;
        root.removeAllViews();
        LinearLayout content = col();
        root.addView(content, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        // The status tab always shows the own-status row and a list, adding the heading only when
        // there are items; the calls tab with no items shows two hints and returns without a list.
        if (index == 1) {
            content.addView(myStatus());
            if (array.length() > 0) {
                TextView heading = label("Aggiornamenti recenti", 13, Ui.MUTED);
                heading.setBackgroundColor(0xFFF4F5F5); pad(heading, 16, 8);
                content.addView(heading);
            }
        } else if (array.length() == 0) {
            TextView hint = label("Per iniziare a chiamare i contatti che hanno WhatsApp, tocca l’icona in basso sullo schermo.", 15, Ui.MUTED);
            hint.setGravity(Gravity.CENTER); hint.setPadding(dp(48), 0, dp(48), 0);
            content.addView(hint, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
            TextView note = label("Per chiamare è necessaria una connessione WhatsApp attiva.", 12, Ui.MUTED);
            note.setGravity(Gravity.CENTER); note.setPadding(dp(36), 0, dp(36), dp(100));
            content.addView(note);
            return;
        }
        ListView list = new ListView(activity);
        homeLists[index] = list;
        // Bottom padding of 80 dp with clipToPadding off leaves room under the last row while rows
        // still draw in the padded area.
        list.setDivider(null); list.setScrollingCacheEnabled(false);
        list.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS); list.setPadding(0, 0, 0, dp(80));
        list.setClipToPadding(false);
        // Date and time formats follow the device settings and are created once per render, not
        // per row.
        final DateFormat day = android.text.format.DateFormat.getMediumDateFormat(activity);
        final DateFormat clock = android.text.format.DateFormat.getTimeFormat(activity);
        list.setAdapter(new BaseAdapter() {
            public int getCount() { return array.length(); }
            public Object getItem(int i) { return array.optJSONObject(i); }
            public long getItemId(int i) { return i; }
            public View getView(int i, View old, ViewGroup parent) {
                JSONObject item = array.optJSONObject(i);
                final HomeRow holder;
                if (old instanceof LinearLayout && old.getTag() instanceof HomeRow) holder = (HomeRow)old.getTag();
                else {
                    LinearLayout row = new LinearLayout(activity); old = row;
                    row.setGravity(Gravity.CENTER_VERTICAL); pad(row, 16, 12);
                    holder = new HomeRow(); holder.photo = avatar("", 48); row.addView(holder.photo);
                    LinearLayout texts = col(); texts.setPadding(dp(14), 0, 0, 0);
                    holder.name = label("", 17, Ui.INK); holder.name.setSingleLine(true);
                    holder.name.setEllipsize(TextUtils.TruncateAt.END); texts.addView(holder.name);
                    holder.time = label("", 13, Ui.MUTED); holder.time.setPadding(0, dp(4), 0, 0);
                    holder.time.setMaxLines(2); holder.time.setEllipsize(TextUtils.TruncateAt.END); texts.addView(holder.time);
                    row.addView(texts, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
                    // Only the calls tab gets a call icon; it reads holder.item when tapped, so a
                    // recycled row calls the contact it now shows.
                    if (index == 2) {
                        View button = Ui.icon(activity, "ic_action_call", Ui.ACCENT, "Chiama", new View.OnClickListener() { public void onClick(View view) {
                            JSONObject call = holder.item; if (call != null) activity.startCall(call.optString("jid"), call.optString("name"));
                        }});
                        row.addView(button, new LinearLayout.LayoutParams(dp(48), dp(48)));
                    }
                    row.setTag(holder);
                }
                holder.item = item; activity.fillAvatar(holder.photo, item.optString("jid"));
                // Entries marked "mine" show the own-status label instead of their name.
                holder.name.setText(item.optBoolean("mine") ? tr("Il mio stato") : item.optString("name"));
                // "ts" is in seconds and becomes milliseconds, so 60 becomes 60000; a missing ts
                // gives 0, the epoch.
                String state = item.optString("state"); long stamp = item.optLong("ts") * 1000L;
                Date date = new Date(stamp); String meta = day.format(date) + ", " + clock.format(date);
                if (index == 2) {
                    // Checked in this order: ringing, answered elsewhere, outgoing direction,
                    // missed, declined, else received. A missed call with direction "outgoing" is
                    // labelled as made, because direction is checked before missed.
                    String kind = state.equals("ringing") ? tr("In arrivo")
                            : state.equals("answered_elsewhere") ? tr("Risposta sul telefono principale")
                            : tr(item.optString("direction").equals("outgoing") ? "Chiamata effettuata"
                            : state.equals("missed") ? "Chiamata persa" : state.equals("declined") ? "Chiamata rifiutata" : "Chiamata ricevuta");
                    meta = kind + " · " + meta;
                }
                holder.time.setText(meta);
                return old;
            }
        });
        // Status rows open the story viewer and call rows open callDetail, using the same array
        // the adapter shows.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                JSONObject item = array.optJSONObject(position);
                if (index == 1) story(item); else callDetail(item);
            }
        });
        content.addView(list, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1)); list.setSelectionFromTop(priorPosition, priorTop);
    }

    /**
     * Live calls (ringing, connecting or active) reopen CallActivity with the call id; any other
     * call shows a message or call menu.
     */
    private void callDetail(final JSONObject item) {
        String state = item.optString("state");
        if (state.equals("ringing") || state.equals("connecting") || state.equals("active")) {
            activity.startActivity(CallActivity.intent(activity, item.optString("id"), item.optString("jid"), item.optString("name"))); return;
        }
        new AlertDialog.Builder(activity).setTitle(item.optString("name"))
                .setItems(L.list(activity, new String[]{"Messaggio", "Chiama"}), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface d, int which) {
                        if (which == 0) activity.showMessages(item.optString("jid"), item.optString("name"));
                        else activity.startCall(item.optString("jid"), item.optString("name"));
                    }
                }).show();
    }

    /**
     * Photos open in the image viewer and videos in VideoPlayer under the status chat. Any other
     * kind is shown as text in a page whose title is used as given.
     */
    private void story(JSONObject item) {
        if (item.optString("kind").equals("photo")) {
            activity.openImage("status@broadcast", item.optString("id"));
            return;
        }
        if (item.optString("kind").equals("video")) {
            // The chat is already percent-encoded in the literal ("%40" is "@"); only the id goes
            // through activity.enc.
            new VideoPlayer(activity).open("/video?chat=status%40broadcast&id=" + activity.enc(item.optString("id")));
            return;
        }
        Page p = page(item.optString("name"), true);
        // The cast keeps the low 32 bits, so the unsigned value sent by composeStatus turns back
        // into the same color int; without "color" the first palette color is used.
        p.body.setBackgroundColor((int)item.optLong("color", 0xFF386A60));
        TextView text = label("", 28, Color.WHITE);
        text.setText(EmojiAssets.render(activity, item.optString("text"), dp(32)));
        text.setGravity(Gravity.CENTER); pad(text, 24, 20);
        p.body.addView(text, new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    /**
     * Composer for a text status. A one-slot index array lets click listeners cycle and read the
     * chosen background color.
     */
    void composeStatus() {
        final Page p = page("Il mio stato");
        final int[] colors = {0xFF386A60, 0xFF7B5A8C, 0xFFB65845, 0xFF546E7A, 0xFF6C52A5, 0xFFBA7F31};
        final int[] index = new int[1]; p.body.setBackgroundColor(colors[0]);
        final EditText text = new EditText(activity); text.setHint(tr("Scrivi un aggiornamento"));
        text.setHintTextColor(0xFFDDDDDD); text.setTextColor(Color.WHITE); text.setTextSize(28);
        text.setGravity(Gravity.CENTER); text.setBackgroundColor(Color.TRANSPARENT);
        text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(700)}); pad(text, 24, 24);
        p.body.addView(text, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        LinearLayout bottom = new LinearLayout(activity); bottom.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        bottom.addView(Ui.icon(activity, "edit", Color.WHITE, "Cambia colore", new View.OnClickListener() {
            // Cycles through the six colors: from index 5, (5 + 1) % 6 wraps back to 0.
            public void onClick(View v) { index[0] = (index[0] + 1) % colors.length; p.body.setBackgroundColor(colors[index[0]]); }
        }), new LinearLayout.LayoutParams(dp(48), dp(48)));
        bottom.addView(Ui.fab(activity, "input_send", "Invia stato", new View.OnClickListener() { public void onClick(final View v) {
            // Text that is blank after trimming is not sent.
            if (text.getText().toString().trim().length() == 0) return;
            // Disabled until the reply arrives, so repeated taps cannot post the same status
            // twice; a JSON failure re-enables it at once.
            v.setEnabled(false);
            try { JSONObject body = new JSONObject(); body.put("text", text.getText().toString()); body.put("color", colors[index[0]] & 0xFFFFFFFFL);
                activity.request("/post-story", body, new MainActivity.Result() { public void done(String raw, String err) {
                    // On success, clears last[1] before refreshHome(1) so the new status loads
                    // without waiting out the 5000 ms window; a pending request can still defer
                    // it.
                    v.setEnabled(true); if (err != null) activity.toast(err); else { p.dialog.dismiss(); last[1] = 0; refreshHome(1); }
                }}); } catch (Exception e) { v.setEnabled(true); }
        }}), new LinearLayout.LayoutParams(dp(56), dp(56)));
        bottom.setPadding(dp(12), dp(8), dp(16), dp(16)); p.body.addView(bottom);
    }

    /**
     * Stores the chosen value under "wallpaper" in "appearance" preferences, with values matched
     * to names by index, then calls refreshAppearance; the first choice stores 0.
     */
    void wallpaper() {
        final int[] values = {0, 0xFFEFEAE2, 0xFFD9E4E8, 0xFFDFE6D9, 0xFFF4E2CF, 0xFF202C33};
        new AlertDialog.Builder(activity).setTitle(tr("Sfondo"))
                .setItems(L.list(activity, new String[]{"Classico", "Beige", "Azzurro", "Verde", "Pesca", "Scuro"}), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        activity.getSharedPreferences("appearance", Context.MODE_PRIVATE).edit().putInt("wallpaper", values[which]).apply();
                        activity.refreshAppearance();
                    }
                }).show();
    }

    /**
     * Searches only the given messages in memory and lists matching texts; results have no click
     * action.
     */
    void searchMessages(final String chat, final JSONArray messages) {
        Page p = page("Cerca nella chat");
        final EditText query = new EditText(activity); query.setHint(tr("Cerca")); p.body.addView(query);
        final ListView list = new ListView(activity); p.body.addView(list, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        final ArrayList<String> found = new ArrayList<>();
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, found);
        list.setAdapter(adapter);
        query.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Case-insensitive substring search run on each edit; an empty query clears the
                // results instead of listing everything.
                found.clear(); String needle = s.toString().toLowerCase(Locale.getDefault());
                if (needle.length() > 0) for (int i = 0; i < messages.length(); i++) { JSONObject m = messages.optJSONObject(i);
                    if (m != null && m.optString("text").toLowerCase(Locale.getDefault()).contains(needle)) found.add(m.optString("text")); }
                adapter.notifyDataSetChanged();
            }
            public void afterTextChanged(Editable s) { }
        });
    }

    /**
     * Sets closed first so in-flight callbacks give up, dismisses every open page, and drops tab
     * views and cached items; pending and last keep their values.
     */
    void close() {
        closed = true;
        // Iterates a copy because each dismiss runs a listener that removes that dialog from
        // dialogs.
        ArrayList<Dialog> open = new ArrayList<>(dialogs);
        for (Dialog dialog : open) if (dialog.isShowing()) dialog.dismiss();
        dialogs.clear(); selfAvatar = null;
        for (int i = 0; i < home.length; i++) { home[i] = null; homeLists[i] = null; homeItems[i] = new JSONArray(); }
    }
}
