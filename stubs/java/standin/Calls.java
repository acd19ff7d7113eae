/*
 * Stand-in for the engine's voice calls (/start-call, /call-status, /call-action, /calls and the
 * /call-media channel), part of the engine stand-in in Engine.java. The other person is played by
 * /peer/call... requests, and on the audio channel by sending back the sound the app sends.
 */
package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

final class Calls {
    static Object handle(Engine.Request r) {
        JSONObject body = r.method.equals("POST") ? r.json() : new JSONObject();
        switch (r.method + " " + r.path) {
            case "GET /calls": {
                JSONArray out = new JSONArray(), calls = calls();
                for (int i = calls.length() - 1; i >= 0; i--) {
                    JSONObject call = calls.getJSONObject(i);
                    out.put(new JSONObject().put("id", call.getString("id")).put("jid", call.getString("jid")).put("name", Engine.name(call.getString("jid")))
                        .put("state", call.getString("state")).put("direction", call.optBoolean("incoming") ? "incoming" : "outgoing").put("ts", call.getLong("ts")));
                }
                return out;
            }
            case "GET /call-status": return state(last());
            case "POST /start-call": case "POST /peer/call": {
                JSONObject current = last();
                if (current != null && !over(current)) throw new Engine.Refused(409, "C'è già una chiamata in corso");
                String jid = body.optString("jid");
                if (!jid.matches("[0-9]+@(s\\.whatsapp\\.net|lid)")) throw new Engine.Refused(400, "Si possono chiamare solo i contatti");
                if (body.optBoolean("video")) throw new Engine.Refused(400, "Videochiamate non disponibili");
                boolean incoming = r.path.equals("/peer/call");
                if (!body.optString("name").isEmpty()) Engine.table("names").put(jid, body.getString("name"));
                JSONObject call = new JSONObject().put("id", Engine.id("C", Engine.next())).put("jid", jid).put("ts", Engine.now())
                    .put("state", incoming ? "ringing" : "calling").put("incoming", incoming).put("accepted", false).put("connected", 0).put("ended", 0).put("reason", "");
                calls().put(call);
                if (incoming) Engine.line("CALL_EVENT " + new JSONObject().put("id", call.getString("id")).put("chat", jid).put("name", Engine.name(jid))
                    .put("answerable", true).put("video", false).put("ts", call.getLong("ts")));
                return changed(call);
            }
            case "POST /call-action": {
                JSONObject call = null;
                for (Object item : calls()) if (((JSONObject) item).getString("id").equals(body.optString("id"))) call = (JSONObject) item;
                if (call == null) throw new Engine.Refused(404, "Chiamata non trovata");
                if (over(call)) return state(call);
                String action = body.optString("action");
                boolean ringing = call.optBoolean("incoming") && call.getString("state").equals("ringing");
                if (action.equals("answer") && ringing) return changed(call.put("state", "active").put("accepted", true).put("connected", Engine.now()));
                if (action.equals("reject") && ringing) return end(call, "declined", "rejected");
                if (action.equals("hangup")) return end(call, "ended", "hangup");
                if (action.equals("media-error")) return end(call, "failed", body.optString("value", "media-error"));
                throw new Engine.Refused(400, "Azione non valida ora");
            }
        }
        // The other side of an outgoing call: the phone rings, then the person answers or declines;
        // either side may hang up.
        JSONObject call = last();
        if (call == null || over(call)) throw new Engine.Refused(404, "Nessuna chiamata in corso");
        boolean outgoing = !call.optBoolean("incoming");
        switch (r.path) {
            case "/peer/call-ring": if (outgoing && call.getString("state").equals("calling")) return changed(call.put("state", "ringing")); break;
            case "/peer/call-answer": if (outgoing) return changed(call.put("state", "active").put("accepted", true).put("connected", Engine.now())); break;
            case "/peer/call-decline": if (outgoing) return end(call, "declined", "declined"); break;
            case "/peer/call-hangup": return end(call, call.optBoolean("accepted") ? "ended" : "missed", "remote_hangup");
        }
        throw new Engine.Refused(400, "Azione non valida ora");
    }

    static JSONArray calls() {
        if (!Engine.db.has("calls")) Engine.db.put("calls", new JSONArray());
        return Engine.db.getJSONArray("calls");
    }

    static JSONObject last() { JSONArray calls = calls(); return calls.isEmpty() ? null : calls.getJSONObject(calls.length() - 1); }

    static boolean over(JSONObject call) { return call.getLong("ended") > 0; }

    static JSONObject state(JSONObject call) {
        if (call == null) throw new Engine.Refused(404, "Nessuna chiamata");
        return new JSONObject(call.toString()).put("name", Engine.name(call.getString("jid")));
    }

    static JSONObject end(JSONObject call, String state, String reason) {
        return changed(call.put("state", state).put("ended", Engine.now()).put("reason", reason));
    }

    static JSONObject changed(JSONObject call) {
        JSONObject state = state(call);
        Engine.line("CALL_UPDATE " + state);
        return state;
    }

    /** The audio channel of a live call: each sound frame the app sends comes back as the other person's. */
    static void media(Engine.Request r, InputStream in, OutputStream out) throws IOException {
        String id = r.q("id");
        synchronized (Engine.class) {
            JSONObject call = last();
            if (call == null || !call.getString("id").equals(id) || over(call)) throw new Engine.Refused(404, "Chiamata non attiva");
        }
        out.write("HTTP/1.1 101 Switching Protocols\r\nConnection: Upgrade\r\nUpgrade: legacy-call\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        out.flush();
        DataOutputStream back = new DataOutputStream(out);
        // Ends the channel with the call, and keeps it alive meanwhile as the app does its side.
        Thread watch = new Thread(() -> {
            try {
                for (int tick = 1;; tick++) {
                    Thread.sleep(100);
                    synchronized (Engine.class) {
                        JSONObject call = last();
                        if (call == null || !call.getString("id").equals(id) || over(call)) break;
                    }
                    if (tick % 20 == 0) synchronized (back) { back.writeByte(4); back.writeInt(0); back.flush(); }
                }
                out.close();
            } catch (Exception ignored) { }
        });
        watch.setDaemon(true);
        watch.start();
        DataInputStream frames = new DataInputStream(in);
        for (;;) {
            int type = frames.read();
            if (type < 0) return;
            byte[] payload = new byte[frames.readInt()];
            frames.readFully(payload);
            if (type != 1) continue;
            synchronized (back) { back.writeByte(1); back.writeInt(payload.length); back.write(payload); back.flush(); }
        }
    }
}
