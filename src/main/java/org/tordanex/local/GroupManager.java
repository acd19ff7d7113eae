package org.tordanex.local;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

final class GroupManager {
    private final MainActivity activity;
    /**
     * Drives the group screens: it lists groups, shows one group's details dialog built from the
     * server's JSON, and sends most changes through action, whose success callback usually reopens
     * the group so the dialog is rebuilt from fresh data.
     */
    private Dialog details;
    /**
     * Last group JSON loaded by open; render and participant read flags such as admin and canEdit
     * from it, so they depend on a successful open first.
     */
    private JSONObject info;
    /**
     * Jid of the group held in info, set together with info in open and used by the dialog's
     * actions and by requests.
     */
    private String chat = "";
    /**
     * True while an action request is in flight; action drops new calls until the reply arrives,
     * so a double tap sends a single request.
     */
    private boolean pending;

    GroupManager(MainActivity activity) { this.activity = activity; }

    private String tr(String value) { return L.tr(activity, value); }

    /**
     * Size goes to setTextSize, which reads it as scaled points, while the padding is in raw
     * pixels.
     */
    private TextView text(String value, int size) {
        TextView view = new TextView(activity);
        view.setText(value);
        view.setTextSize(size);
        view.setPadding(16, 12, 16, 12);
        return view;
    }

    /**
     * Passes the label through tr itself, so callers hand over the untranslated key.
     */
    private void button(LinearLayout layout, String value, View.OnClickListener action) {
        Button button = new Button(activity);
        button.setText(tr(value));
        button.setOnClickListener(action);
        layout.addView(button);
    }

    /**
     * Fetches the group list and shows it under two fixed entries, create and join, so a tapped
     * index n maps to group n-2.
     */
    void browse() {
        activity.request("/groups", null, new MainActivity.Result() {
            public void done(String response, String error) {
                if (error != null) { activity.toast(error); return; }
                try {
                    final JSONArray groups = new JSONArray(response);
                    // The array is two longer than the group list; with three groups there are
                    // five labels, and tapping index 4 opens group 2.
                    final String[] labels = new String[groups.length() + 2];
                    labels[0] = tr("Nuovo gruppo"); labels[1] = tr("Entra tramite invito");
                    for (int i = 0; i < groups.length(); ++i) labels[i + 2] = groups.getJSONObject(i).optString("name");
                    new AlertDialog.Builder(activity).setTitle(tr("Gruppi")).setItems(labels, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) create();
                            else if (which == 1) join();
                            else {
                                // optJSONObject gives null for a missing entry, so the guard keeps
                                // a bad index from opening anything.
                                JSONObject group = groups.optJSONObject(which - 2);
                                if (group != null) activity.showMessages(group.optString("jid"), group.optString("name"));
                            }
                        }
                    }).show();
                } catch (Exception e) { activity.toast(e.toString()); }
            }
        });
    }

    /**
     * Loads one group's details by jid; only a successful, parseable reply replaces info and chat,
     * so a failed reload leaves the previous state and dialog as they were.
     */
    void open(final String chat) {
        activity.request("/groups?chat=" + activity.enc(chat), null, new MainActivity.Result() {
            public void done(String response, String error) {
                if (error != null) { activity.toast(error); return; }
                try {
                    // The parameter shadows the field, hence the qualified assignment.
                    info = new JSONObject(response); GroupManager.this.chat = chat;
                    // The activity is told the current name before the dialog is redrawn.
                    activity.groupInfoUpdated(chat, info.optString("name"));
                    render();
                } catch (Exception e) { activity.toast(e.toString()); }
            }
        });
    }

    /**
     * Rebuilds the whole details dialog from info, adding buttons only where the server's flags
     * allow: canEdit for name, description and photo, canAdd for adding people, admin for invite
     * links, requests and the four toggles, and member for leaving.
     */
    private void render() {
        // A reply can arrive after the activity has begun to finish, and no dialog is shown then.
        if (activity.isFinishing()) return;
        // Every reload ends in render, so dismissing here keeps a single details dialog on screen.
        if (details != null) details.dismiss();
        details = new Dialog(activity); details.setTitle(info.optString("name"));
        ScrollView scroll = new ScrollView(activity); LinearLayout layout = new LinearLayout(activity); layout.setOrientation(LinearLayout.VERTICAL); scroll.addView(layout);
        layout.addView(text(info.optString("description"), 15));
        final JSONArray participants = info.optJSONArray("participants");
        boolean member = info.optBoolean("member"), admin = info.optBoolean("admin");
        if (info.optBoolean("canEdit")) {
            // The name input is capped at 25 characters and the description at 2048; both go
            // through change, which reloads the group on success.
            button(layout, "Cambia nome", new View.OnClickListener() { public void onClick(View v) { input("Cambia nome", info.optString("name"), 25, new Value() { public void submit(String value) { change("name", value, false); } }); } });
            button(layout, "Descrizione", new View.OnClickListener() { public void onClick(View v) { input("Descrizione", info.optString("description"), 2048, new Value() { public void submit(String value) { change("description", value, false); } }); } });
            // The details dialog is dismissed before handing over to the photo picker; what
            // happens after the pick is left to the activity.
            button(layout, "Cambia immagine", new View.OnClickListener() { public void onClick(View v) { details.dismiss(); activity.pickGroupPhoto(chat); } });
            // removePhoto is sent with an empty value, and action asks the activity to refresh the
            // group photo once it succeeds.
            button(layout, "Rimuovi immagine", new View.OnClickListener() { public void onClick(View v) { confirm("Rimuovi immagine", new Runnable() { public void run() { change("removePhoto", "", false); } }); } });
        }
        // The jids chosen in selectPeople are sent as the people list of an add action.
        if (info.optBoolean("canAdd")) button(layout, "Aggiungi partecipanti", new View.OnClickListener() { public void onClick(View v) { selectPeople(new People() { public void selected(JSONArray people) { action(chat, "add", "", false, people, reload()); } }); } });
        if (admin) {
            button(layout, "Link di invito", new View.OnClickListener() { public void onClick(View v) { invite(false); } });
            button(layout, "Reimposta link di invito", new View.OnClickListener() { public void onClick(View v) { confirm("Reimposta link di invito", new Runnable() { public void run() { invite(true); } }); } });
            button(layout, "Richieste di partecipazione", new View.OnClickListener() { public void onClick(View v) { requests(); } });
            // Each toggle sends its name as the action and the requested new state as enabled.
            toggle(layout, "Solo amministratori possono inviare messaggi", "announce", info.optBoolean("announce"));
            toggle(layout, "Solo amministratori possono modificare il gruppo", "locked", info.optBoolean("locked"));
            toggle(layout, "Approva nuovi partecipanti", "approval", info.optBoolean("approval"));
            toggle(layout, "Tutti possono aggiungere partecipanti", "allAdd", info.optBoolean("allAdd"));
        }
        // The count shows 0 when the participants list is missing, and tapping then does nothing.
        button(layout, tr("Partecipanti") + " · " + (participants == null ? 0 : participants.length()), new View.OnClickListener() {
            public void onClick(View v) {
                if (participants == null) return;
                final String[] labels = new String[participants.length()];
                // Tags are appended to the name: the viewer's own entry gets Tu, and owner takes
                // precedence over admin, so an owner who is also admin shows only Creatore.
                for (int i = 0; i < participants.length(); ++i) { JSONObject item = participants.optJSONObject(i); labels[i] = item.optString("name") + (item.optBoolean("self") ? " · " + tr("Tu") : "") + (item.optBoolean("owner") ? " · " + tr("Creatore") : item.optBoolean("admin") ? " · " + tr("Amministratore") : ""); }
                // Labels were built in array order, so the tapped index picks the matching
                // participant.
                new AlertDialog.Builder(activity).setTitle(tr("Partecipanti")).setItems(labels, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { participant(participants.optJSONObject(which)); } }).show();
            }
        });
        // Leaving closes the details and returns to the chat list rather than reloading the group.
        if (member) button(layout, "Abbandona gruppo", new View.OnClickListener() { public void onClick(View v) { confirm("Abbandona gruppo", new Runnable() { public void run() { action(chat, "leave", "", false, null, new Done() { public void done(JSONObject response) { details.dismiss(); activity.showChats(); } }); } }); } });
        button(layout, "Chiudi", new View.OnClickListener() { public void onClick(View v) { details.dismiss(); } });
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays; the flags and
        // full-screen layout are set after show, once the window is in use.
        details.setContentView(scroll); details.show(); details.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); details.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    /**
     * Success callback that re-fetches the current group, which in turn re-renders the dialog with
     * the server's new state.
     */
    private Done reload() { return new Done() { public void done(JSONObject response) { open(chat); } }; }

    /**
     * Shorthand for a change to the current group with no people list.
     */
    private void change(String name, String value, boolean enabled) { action(chat, name, value, enabled, null, reload()); }

    /**
     * The click handler reverts the box and sends the requested state: an unchecked box tapped to
     * checked is set back to unchecked and enabled=true is sent.
     */
    private void toggle(LinearLayout layout, String label, final String name, boolean checked) {
        CheckBox box = new CheckBox(activity); box.setText(tr(label)); box.setChecked(checked);
        // The old state stays until the server answers; the reload then redraws the box.
        box.setOnClickListener(new View.OnClickListener() { public void onClick(View v) { CheckBox box = (CheckBox) v; boolean next = box.isChecked(); box.setChecked(!next); change(name, "", next); } });
        layout.addView(box);
    }

    /**
     * Builds the per-person menu as two parallel lists so one tapped index picks both the label
     * and the action code; for example, an admin looking at a plain member gets chat, promote and
     * remove, while the viewer's own entry gets nothing from either branch.
     */
    private void participant(final JSONObject person) {
        final ArrayList<String> labels = new ArrayList<String>(), actions = new ArrayList<String>();
        if (!person.optBoolean("self")) { labels.add(tr("Apri chat")); actions.add("chat"); }
        if (info.optBoolean("admin") && !person.optBoolean("owner") && !person.optBoolean("self")) {
            labels.add(tr(person.optBoolean("admin") ? "Revoca amministratore" : "Nomina amministratore")); actions.add(person.optBoolean("admin") ? "demote" : "promote");
            labels.add(tr("Rimuovi partecipante")); actions.add("remove");
        }
        // With an empty menu, such as a non-admin tapping their own entry, no dialog is shown.
        if (labels.isEmpty()) return;
        new AlertDialog.Builder(activity).setTitle(person.optString("name")).setItems(labels.toArray(new String[labels.size()]), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                final String item = actions.get(which);
                // Opening a chat leaves the details dialog; every other item needs confirmation
                // and sends the person's jid as a one-item people list.
                if (item.equals("chat")) { details.dismiss(); activity.showMessages(person.optString("jid"), person.optString("name")); }
                else confirm(labels.get(which), new Runnable() { public void run() { action(chat, item, "", false, new JSONArray().put(person.optString("jid")), reload()); } });
            }
        }).show();
    }

    /**
     * Both the plain and the reset request read the link from the reply's link field; render puts
     * a confirmation in front of the reset.
     */
    private void invite(boolean reset) {
        action(chat, reset ? "resetInvite" : "invite", "", false, null, new Done() {
            public void done(JSONObject response) {
                final String link = response.optString("link");
                new AlertDialog.Builder(activity).setTitle(tr("Link di invito")).setMessage(link).setPositiveButton(tr("Copia"), new DialogInterface.OnClickListener() {
                    // The translated title doubles as the clip's description.
                    public void onClick(DialogInterface dialog, int which) { ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(tr("Link di invito"), link)); }
                }).setNegativeButton(tr("Chiudi"), null).show();
            }
        });
    }

    /**
     * Posts one JSON body to /group-action with chat, action, value, enabled and, when given,
     * people; done runs only after a parseable reply, and errors become toasts instead. Create,
     * previewInvite and join pass an empty chat because they target no existing group yet.
     */
    private void action(String chat, final String action, String value, boolean enabled, JSONArray participants, final Done done) {
        // A call made while another is pending is dropped without any message.
        if (pending) return;
        try {
            // pending is set only after the body is built, so a failure in put leaves it false.
            JSONObject body = new JSONObject(); body.put("chat", chat); body.put("action", action); body.put("value", value); body.put("enabled", enabled); if (participants != null) body.put("people", participants); pending = true;
            activity.request("/group-action", body, new MainActivity.Result() {
                public void done(String response, String error) {
                    // Cleared before the error check so that both failed and successful replies
                    // allow the next action.
                    pending = false;
                    if (error != null) { activity.toast(error); return; }
                    // Counts participant results with a nonzero error or invitationRequired;
                    // adding three people where one needs an invitation and one fails toasts a
                    // count of 2, and done still runs. An exception thrown inside done is caught
                    // here too and reported as an invalid reply.
                    try { JSONObject result = new JSONObject(response); JSONArray results = result.optJSONArray("participants"); int failed = 0; if (results != null) for (int i = 0; i < results.length(); ++i) { JSONObject item = results.optJSONObject(i); if (item != null && (item.optInt("error") != 0 || item.optBoolean("invitationRequired"))) failed++; } if (failed > 0) activity.toast(tr("Partecipanti non aggiunti o aggiornati") + ": " + failed); if (action.equals("removePhoto")) activity.refreshGroupPhoto(); if (done != null) done.done(result); }
                    catch (Exception e) { activity.toast(tr("Risposta non valida")); }
                }
            });
        } catch (Exception e) { activity.toast(e.toString()); }
    }

    /**
     * Single-line text prompt whose LengthFilter stops typing past maxLength; Conferma submits
     * whatever text is there, empty or unchanged, so callers do their own checks.
     */
    private void input(String title, String current, int maxLength, final Value value) {
        final EditText edit = new EditText(activity); edit.setText(current); edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        new AlertDialog.Builder(activity).setTitle(tr(title)).setView(edit).setPositiveButton(tr("Conferma"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { value.submit(edit.getText().toString()); }
        }).setNegativeButton(tr("Annulla"), null).show();
    }

    /**
     * The action runs only on Conferma; Annulla just closes the dialog.
     */
    private void confirm(String title, final Runnable action) {
        new AlertDialog.Builder(activity).setTitle(tr(title)).setMessage(tr("Confermare questa operazione sul gruppo?")).setPositiveButton(tr("Conferma"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) { action.run(); }
        }).setNegativeButton(tr("Annulla"), null).show();
    }

    interface Value { void submit(String value); }
    interface People { void selected(JSONArray people); }
    interface Done { void done(JSONObject result); }

    /**
     * Fetches contacts and offers a multi-choice list; confirming collects the jids of the checked
     * contacts in list order, and with none checked still calls selected with an empty array.
     */
    private void selectPeople(final People selected) {
        activity.request("/contacts", null, new MainActivity.Result() {
            public void done(String response, String error) {
                if (error != null) { activity.toast(error); return; }
                try {
                    // chosen and labels share the contacts' indexes, so position i in each refers
                    // to contact i.
                    final JSONArray contacts = new JSONArray(response); final boolean[] chosen = new boolean[contacts.length()]; final String[] labels = new String[contacts.length()];
                    for (int i = 0; i < contacts.length(); ++i) labels[i] = contacts.getJSONObject(i).optString("name");
                    // The neutral button lets a number be typed instead: it strips plus signs,
                    // spaces and hyphens, needs 7 to 15 digits, and turns it into a jid with a
                    // fixed suffix; "+1 555-0100" becomes "15550100", eight digits, and passes.
                    new AlertDialog.Builder(activity).setTitle(tr("Seleziona partecipanti")).setMultiChoiceItems(labels, chosen, new DialogInterface.OnMultiChoiceClickListener() { public void onClick(DialogInterface dialog, int index, boolean value) { chosen[index] = value; } })
                        .setPositiveButton(tr("Conferma"), new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { JSONArray people = new JSONArray(); for (int i = 0; i < chosen.length; ++i) if (chosen[i]) people.put(contacts.optJSONObject(i).optString("jid")); selected.selected(people); } })
                        .setNeutralButton(tr("Inserisci numero"), new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { input("Numero con prefisso internazionale", "", 20, new Value() { public void submit(String value) { String number = value.replace("+", "").replace(" ", "").replace("-", ""); if (number.matches("[0-9]{7,15}")) selected.selected(new JSONArray().put(number + "@s.whatsapp.net")); else activity.toast(tr("Numero non valido")); } }); } })
                        .setNegativeButton(tr("Annulla"), null).show();
                } catch (Exception e) { activity.toast(e.toString()); }
            }
        });
    }

    /**
     * Asks for a name, stops if it is blank after trimming, then asks for people and sends create;
     * on success it opens the new chat by its returned jid and loads its details.
     */
    private void create() {
        input("Nuovo gruppo", "", 25, new Value() {
            public void submit(final String name) { if (name.trim().length() == 0) return; selectPeople(new People() { public void selected(JSONArray people) { action("", "create", name, false, people, new Done() { public void done(JSONObject result) { activity.showMessages(result.optString("jid"), result.optString("name")); open(result.optString("jid")); } }); } }); }
        });
    }

    /**
     * Two-step join: previewInvite with the entered code shows the group's name, and only after
     * Entra is join sent with the same code, opening the chat from the reply.
     */
    private void join() {
        input("Entra tramite invito", "", 256, new Value() {
            public void submit(final String code) { action("", "previewInvite", code, false, null, new Done() { public void done(JSONObject group) { new AlertDialog.Builder(activity).setTitle(group.optString("name")).setMessage(tr("Vuoi entrare in questo gruppo?")).setPositiveButton(tr("Entra"), new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { action("", "join", code, false, null, new Done() { public void done(JSONObject response) { activity.showMessages(response.optString("jid"), response.optString("name")); } }); } }).setNegativeButton(tr("Annulla"), null).show(); } }); }
        });
    }

    /**
     * Fetches join requests with its own request instead of through action, so it neither checks
     * nor sets pending, and it expects a JSON array reply.
     */
    private void requests() {
        try {
            JSONObject body = new JSONObject(); body.put("chat", chat); body.put("action", "requests");
            activity.request("/group-action", body, new MainActivity.Result() {
                public void done(String response, String error) {
                    if (error != null) { activity.toast(error); return; }
                    try {
                        final JSONArray items = new JSONArray(response);
                        // An empty array only shows a toast and opens no list.
                        if (items.length() == 0) { activity.toast(tr("Nessuna richiesta")); return; }
                        String[] names = new String[items.length()];
                        for (int i = 0; i < items.length(); ++i) names[i] = items.getJSONObject(i).optString("name");
                        new AlertDialog.Builder(activity).setTitle(tr("Richieste di partecipazione")).setItems(names, new DialogInterface.OnClickListener() {
                            // Choice 0 approves and any other choice rejects, each sending the
                            // requester's jid and then reloading the group.
                            public void onClick(DialogInterface dialog, int index) { final JSONObject item = items.optJSONObject(index); new AlertDialog.Builder(activity).setTitle(item.optString("name")).setItems(L.list(activity, new String[]{"Approva", "Rifiuta"}), new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int choice) { action(chat, choice == 0 ? "approve" : "reject", "", false, new JSONArray().put(item.optString("jid")), reload()); } }).show(); }
                        }).show();
                    } catch (Exception e) { activity.toast(e.toString()); }
                }
            });
        } catch (Exception e) { activity.toast(e.toString()); }
    }

    /**
     * Lets the activity dismiss the details dialog; it does nothing before the first render.
     */
    void close() { if (details != null) details.dismiss(); }
}
