/*
 * Stand-in for the local engine binary (asset engine-armv7): the real engine talks to the messaging
 * service's servers and cannot be had. This one serves the HTTP API that the app's code asks of the
 * engine from its own store under -data, prints the engine's output lines, and exits when its
 * standard input closes. It contacts no other host: the other side of the network (the main phone,
 * the other people) is played through the /peer/... requests that only tests, the start and tries
 * make.
 */
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Engine {
    static final String STATUS = "status@broadcast";
    static final SecureRandom random = new SecureRandom();
    static File data;
    static String token;
    static JSONObject db;
    static final Map<String, String> book = new HashMap<>();

    /** A refused request: its status and text go back as {"error": text}. */
    static final class Refused extends RuntimeException {
        final int code;
        Refused(int code, String text) { super(text); this.code = code; }
    }

    static final class Request {
        String method, path;
        final Map<String, String> query = new HashMap<>();
        byte[] body;
        JSONObject json() { return body.length == 0 ? new JSONObject() : new JSONObject(new String(body, StandardCharsets.UTF_8)); }
        String q(String name) { return query.getOrDefault(name, ""); }
    }

    public static void main(String[] args) throws Exception {
        String listen = "127.0.0.1:0";
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("-data")) data = new File(args[++i]);
            else if (args[i].equals("-listen")) listen = args[++i];
        }
        token = System.getenv("TORDANEX_TOKEN");
        new File(data, "media").mkdirs();
        File store = new File(data, "standin.json");
        db = store.exists() ? new JSONObject(Files.readString(store.toPath())) : new JSONObject();
        for (String line : new String(Engine.class.getResourceAsStream("/contacts.tsv").readAllBytes(), StandardCharsets.UTF_8).split("\n"))
            if (!line.isBlank() && !line.startsWith("#")) book.put(line.split("\t")[0], line);
        int colon = listen.lastIndexOf(':');
        ServerSocket server = new ServerSocket(Integer.parseInt(listen.substring(colon + 1)), 50, InetAddress.getByName(listen.substring(0, colon)));
        Thread stdin = new Thread(() -> {
            try { while (System.in.read() != -1) { } } catch (IOException ignored) { }
            System.exit(0);
        });
        stdin.setDaemon(true);
        stdin.start();
        line("ENGINE_READY");
        for (;;) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    static synchronized void line(String text) { System.out.println(text); System.out.flush(); }

    static void serve(Socket socket) {
        try (socket) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            String first = header(in);
            if (first == null || first.isEmpty()) return;
            Request request = new Request();
            String[] parts = first.split(" ");
            request.method = parts[0];
            String target = parts[1];
            int mark = target.indexOf('?');
            request.path = mark < 0 ? target : target.substring(0, mark);
            if (mark >= 0) for (String pair : target.substring(mark + 1).split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) request.query.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
            Map<String, String> headers = new HashMap<>();
            for (String h; (h = header(in)) != null && !h.isEmpty();) {
                int c = h.indexOf(':');
                headers.put(h.substring(0, c).trim().toLowerCase(), h.substring(c + 1).trim());
            }
            request.body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
            Object answer;
            int code = 200;
            try {
                if (!("Bearer " + token).equals(headers.get("authorization"))) throw new Refused(401, "Token non valido");
                if (request.path.equals("/call-media")) { Calls.media(request, in, out); return; }
                synchronized (Engine.class) {
                    answer = handle(request);
                    if (!request.method.equals("GET")) save();
                }
            } catch (Refused refused) {
                code = refused.code;
                answer = new JSONObject().put("error", refused.getMessage());
            } catch (RuntimeException failure) {
                code = 400;
                answer = new JSONObject().put("error", String.valueOf(failure.getMessage()));
            }
            byte[] bytes = answer instanceof byte[] ? (byte[]) answer : answer.toString().getBytes(StandardCharsets.UTF_8);
            out.write(("HTTP/1.1 " + code + (code < 400 ? " OK" : " Error") + "\r\nContent-Type: "
                + (answer instanceof byte[] ? "application/octet-stream" : "application/json")
                + "\r\nContent-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(bytes);
            out.flush();
        } catch (IOException ignored) { }
    }

    static String header(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n';) {
            if (c < 0) return line.size() == 0 ? null : line.toString(StandardCharsets.US_ASCII);
            if (c != '\r') line.write(c);
        }
        return line.toString(StandardCharsets.US_ASCII);
    }

    static void save() {
        try { Files.writeString(new File(data, "standin.json").toPath(), db.toString()); }
        catch (IOException e) { throw new Refused(500, "Archivio non scrivibile"); }
    }

    static Object handle(Request r) {
        String route = r.method + " " + r.path;
        switch (route) {
            case "GET /status": {
                boolean paired = db.optBoolean("paired");
                return new JSONObject().put("connected", paired).put("phase", paired ? "connected" : "awaiting_pair")
                    .put("build", "1.8").put("jid", db.optString("jid")).put("paired", paired).put("pairReady", !paired);
            }
            case "POST /pair": {
                String phone = r.json().optString("phone");
                if (!phone.matches("[0-9]{7,15}")) throw new Refused(400, "Numero non valido");
                String code = code(4, "ABCDEFGHJKLMNPQRSTVWXYZ23456789") + "-" + code(4, "ABCDEFGHJKLMNPQRSTVWXYZ23456789");
                db.put("phone", phone).put("code", code);
                return new JSONObject().put("code", code);
            }
            case "POST /peer/link": {
                if (db.optString("code").isEmpty() || !db.optString("code").equals(r.json().optString("code"))) throw new Refused(400, "Codice errato");
                db.put("paired", true).put("jid", db.optString("phone") + "@s.whatsapp.net").put("name", "+" + db.optString("phone")).remove("code");
                return new JSONObject().put("jid", db.optString("jid"));
            }
            case "POST /activity": db.put("active", r.json().optBoolean("active")); return new JSONObject();
            case "GET /diagnostics": {
                JSONObject subscribed = table("subscribed"), presence = table("presence");
                boolean pending = false;
                for (String jid : subscribed.keySet()) pending |= !presence.has(jid);
                return new JSONObject().put("build", "1.8").put("pictures", table("avatars").length())
                    .put("profile", db.optString("profile", "nessuna modifica")).put("presence", subscribed.length() + " iscrizioni")
                    .put("receipt", db.optString("receipt", "nessuna")).put("phase", db.optBoolean("paired") ? "connected" : "awaiting_pair")
                    .put("connectionError", "").put("accountReady", db.optBoolean("paired")).put("accountSync", db.optBoolean("paired") ? "ok" : "in attesa")
                    .put("history", db.optString("history", "nessuna richiesta")).put("presencePending", pending);
            }
        }
        if (!db.optBoolean("paired")) throw new Refused(409, "Account non collegato");
        if (r.path.startsWith("/group")) return Groups.handle(r);
        if (r.path.contains("call")) return Calls.handle(r);
        switch (route) {
            case "GET /chats": {
                List<JSONObject> rows = new ArrayList<>();
                JSONObject chats = table("chats");
                for (String jid : chats.keySet()) {
                    JSONArray messages = chats.getJSONObject(jid).getJSONArray("messages");
                    if (messages.isEmpty() && !jid.endsWith("@g.us")) continue;
                    JSONObject last = messages.isEmpty() ? new JSONObject() : messages.getJSONObject(messages.length() - 1);
                    rows.add(new JSONObject().put("jid", jid).put("name", name(jid)).put("ts", last.optLong("ts", chats.getJSONObject(jid).optLong("ts")))
                        .put("last", preview(last)).put("mine", last.optBoolean("mine")).put("delivery", last.optInt("delivery"))
                        .put("_seq", last.optLong("_seq", chats.getJSONObject(jid).optLong("_seq"))));
                }
                rows.sort((a, b) -> Long.compare(b.getLong("_seq"), a.getLong("_seq")));
                JSONArray out = new JSONArray();
                for (JSONObject row : rows) out.put(shown(row));
                return out;
            }
            case "GET /contacts": {
                JSONObject people = new JSONObject();
                for (String jid : book.keySet()) people.put(jid, name(jid));
                for (String jid : table("chats").keySet()) if (!jid.endsWith("@g.us")) people.put(jid, name(jid));
                List<String> jids = new ArrayList<>(people.keySet());
                jids.sort((a, b) -> people.getString(a).compareToIgnoreCase(people.getString(b)));
                JSONArray out = new JSONArray();
                for (String jid : jids) out.put(new JSONObject().put("jid", jid).put("name", people.getString(jid)));
                return out;
            }
            case "GET /messages": {
                JSONArray out = new JSONArray();
                // A chat with no messages yet has none; reading it creates nothing.
                if (!table("chats").has(r.q("chat"))) { address(r.q("chat")); return out; }
                for (Object item : chat(r.q("chat"), false).getJSONArray("messages")) {
                    out.put(shown((JSONObject) item));
                }
                return out;
            }
            case "POST /send": {
                JSONObject body = r.json();
                String text = body.optString("text");
                if (text.isBlank()) throw new Refused(400, "Messaggio vuoto");
                Groups.maySend(body.optString("chat"));
                JSONObject message = add(body.optString("chat"), own(), text, "");
                quote(body.optString("chat"), message, body.optString("replyTo"));
                return new JSONObject().put("id", message.getString("id"));
            }
            case "POST /edit": {
                JSONObject body = r.json();
                JSONObject message = message(body.optString("chat"), body.optString("id"));
                if (!message.optBoolean("mine")) throw new Refused(403, "Puoi modificare solo i tuoi messaggi");
                if (body.optString("text").isBlank()) throw new Refused(400, "Messaggio vuoto");
                message.put("text", body.optString("text")).put("edited", true);
                return new JSONObject();
            }
            case "POST /delete-chat":
                if (table("chats").remove(r.json().optString("chat")) == null) throw new Refused(404, "Chat non trovata");
                return new JSONObject();
            case "POST /history": {
                JSONObject body = r.json();
                String chat = body.optString("chat"), id = body.optString("id");
                chat(chat, false);
                db.put("history", "richiesta per " + chat + (id.isEmpty() ? "" : " messaggio " + id));
                if (!id.isEmpty()) {
                    JSONObject message = message(chat, id);
                    // The main phone answers a request for a photo known only as a placeholder.
                    if (message.has("_held")) message.put("photo", true).put("_media", message.remove("_held")).put("text", "");
                }
                return new JSONObject();
            }
            case "POST /refresh": db.put("refreshed", r.json().optString("chat")); return new JSONObject();
            case "POST /presence": table("subscribed").put(r.q("chat"), true); return new JSONObject();
            case "GET /presence": return table("presence").optJSONObject(r.q("chat"), new JSONObject().put("online", false).put("lastSeen", 0));
            case "GET /profile": {
                String jid = r.query.containsKey("jid") ? r.q("jid") : own();
                JSONObject profile = new JSONObject().put("jid", jid).put("name", name(jid)).put("about", about(jid));
                if (!jid.equals(own())) profile.put("phone", phone(jid));
                return profile;
            }
            case "POST /profile-action": {
                JSONObject body = r.json();
                String action = body.optString("action"), value = body.optString("value");
                if (action.equals("block")) {
                    table("blocked").put(body.optString("chat"), body.optBoolean("flag"));
                    return new JSONObject();
                }
                if (!action.equals("name") && !action.equals("about")) throw new Refused(400, "Azione sconosciuta");
                if (action.equals("name") && (value.isBlank() || value.length() > 25) || value.length() > 139) throw new Refused(400, "Valore non valido");
                db.put(action, value).put("profile", action + " salvato");
                return new JSONObject();
            }
            case "POST /profile-photo": table("avatars").put(own(), store(r.body)); return new JSONObject();
            case "GET /avatar": {
                String file = table("avatars").optString(r.q("jid"));
                if (file.isEmpty()) throw new Refused(404, "Nessuna foto del profilo");
                return read(file);
            }
            case "GET /thumb": case "GET /photo": case "GET /audio": case "GET /video": {
                JSONObject item = r.q("chat").equals(STATUS) ? story(r.q("id")) : message(r.q("chat"), r.q("id"));
                if (!item.has("_media")) throw new Refused(404, "Media non disponibile");
                return read(item.getString("_media"));
            }
            case "POST /send-media": {
                String kind = r.q("kind"), chat = r.q("chat");
                if (!kind.equals("photo") && !kind.equals("video") && !kind.equals("audio")) throw new Refused(400, "Tipo non valido");
                if (r.body.length == 0) throw new Refused(400, "File vuoto");
                if (chat.equals(STATUS)) return post(own(), kind, r.q("caption"), 0, store(r.body));
                Groups.maySend(chat);
                JSONObject message = add(chat, own(), r.q("caption"), "").put(kind, true).put("_media", store(r.body));
                quote(chat, message, r.q("replyTo"));
                return new JSONObject().put("id", message.getString("id"));
            }
            case "GET /stories": {
                JSONArray out = new JSONArray(), stories = db.optJSONArray("stories", new JSONArray());
                for (int i = stories.length() - 1; i >= 0; i--) {
                    JSONObject story = shown(stories.getJSONObject(i));
                    out.put(story.put("name", name(story.getString("jid"))));
                }
                return out;
            }
            case "POST /post-story": {
                JSONObject body = r.json();
                if (body.optString("text").isBlank()) throw new Refused(400, "Stato vuoto");
                return post(own(), "text", body.optString("text"), body.optLong("color"), null);
            }
            case "POST /peer/message": {
                JSONObject body = r.json();
                String chat = body.getString("chat"), from = body.optString("from", chat);
                if (table("blocked").optBoolean(from)) throw new Refused(403, "Contatto bloccato");
                if (!body.optString("name").isEmpty() && !chat.endsWith("@g.us")) table("names").put(chat, body.optString("name"));
                return arrived(chat, add(chat, from, body.optString("text"), body.optString("name")));
            }
            case "POST /peer/media": case "POST /peer/placeholder": {
                String chat = r.q("chat"), kind = r.q("kind");
                if (!r.q("name").isEmpty()) table("names").put(chat, r.q("name"));
                boolean held = r.path.endsWith("placeholder");
                JSONObject message = add(chat, chat, held ? "[Foto]" : r.q("caption"), "");
                if (held) message.put("_held", store(r.body)); else message.put(kind, true).put("_media", store(r.body));
                return arrived(chat, message);
            }
            case "POST /peer/receipt": {
                JSONObject body = r.json();
                JSONObject message = message(body.optString("chat"), body.optString("id"));
                int delivery = body.optInt("delivery");
                if (!message.optBoolean("mine") || delivery < 2 || delivery > 3) throw new Refused(400, "Conferma non valida");
                message.put("delivery", Math.max(delivery, message.optInt("delivery")));
                db.put("receipt", body.optString("id") + " " + (delivery == 3 ? "letto" : "consegnato"));
                return new JSONObject();
            }
            case "POST /peer/presence": {
                JSONObject body = r.json();
                table("presence").put(body.getString("chat"), new JSONObject().put("online", body.optBoolean("online")).put("lastSeen", body.optLong("lastSeen")));
                return new JSONObject();
            }
            case "POST /peer/join-request": return Groups.request(r.json());
            case "POST /peer/avatar": table("avatars").put(r.q("jid"), store(r.body)); return new JSONObject();
            case "POST /peer/story": {
                if (!r.q("name").isEmpty()) table("names").put(r.q("jid"), r.q("name"));
                return post(r.q("jid"), r.q("kind"), r.q("text"), Long.parseLong(r.query.getOrDefault("color", "0")), r.body.length == 0 ? null : store(r.body));
            }
        }
        throw new Refused(404, "Percorso sconosciuto: " + route);
    }

    /** A message from the other side: the engine announces it on its output. */
    static JSONObject arrived(String chat, JSONObject message) {
        line("NEW_MESSAGE " + new JSONObject().put("chat", chat).put("name", name(chat)).put("text", preview(message)).put("ts", message.getLong("ts")));
        return new JSONObject().put("id", message.getString("id"));
    }

    static String code(int length, String alphabet) {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < length; i++) code.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return code.toString();
    }

    /** A copy without the store's own fields, whose names start with "_". */
    static JSONObject shown(JSONObject item) {
        JSONObject copy = new JSONObject(item.toString());
        for (String key : item.keySet()) if (key.startsWith("_")) copy.remove(key);
        return copy;
    }

    static JSONObject table(String name) {
        if (!db.has(name)) db.put(name, new JSONObject());
        return db.getJSONObject(name);
    }

    static long next() { long seq = db.optLong("seq") + 1; db.put("seq", seq); return seq; }

    /** An id no other store gives out: the kind, this store's own mark and a number. */
    static String id(String kind, long seq) {
        if (!db.has("mark")) db.put("mark", code(6, "0123456789ABCDEF"));
        return kind + db.getString("mark") + "-" + seq;
    }

    static long now() { return System.currentTimeMillis() / 1000L; }

    static String own() { return db.optString("jid"); }

    static String name(String jid) {
        if (jid.equals(own())) return db.optString("name");
        JSONObject chat = table("chats").optJSONObject(jid);
        if (chat != null && chat.has("name")) return chat.getString("name");
        if (table("names").has(jid)) return table("names").getString(jid);
        if (book.containsKey(jid)) return book.get(jid).split("\t")[1];
        return jid.endsWith("@s.whatsapp.net") ? "+" + jid.substring(0, jid.indexOf('@')) : jid;
    }

    static String about(String jid) {
        if (jid.equals(own())) return db.optString("about", "Disponibile");
        String[] fields = book.getOrDefault(jid, "").split("\t");
        return fields.length > 3 ? fields[3] : "";
    }

    static String phone(String jid) {
        String[] fields = book.getOrDefault(jid, "").split("\t");
        if (fields.length > 2) return fields[2];
        return jid.endsWith("@s.whatsapp.net") ? "+" + jid.substring(0, jid.indexOf('@')) : "";
    }

    /** A person the stand-in knows: in the address book, a chat, or someone who wrote. */
    static boolean known(String jid) {
        return book.containsKey(jid) || table("names").has(jid) || table("chats").has(jid) && !jid.endsWith("@g.us");
    }

    static JSONObject chat(String jid, boolean create) {
        JSONObject chats = table("chats");
        if (!chats.has(jid)) {
            if (!create) throw new Refused(404, "Chat non trovata");
            address(jid);
            chats.put(jid, new JSONObject().put("messages", new JSONArray()));
        }
        return chats.getJSONObject(jid);
    }

    /** Refuses an address that no new chat can have. */
    static void address(String jid) {
        if (!jid.matches("[0-9]+@(s\\.whatsapp\\.net|lid|g\\.us)")) throw new Refused(400, "Indirizzo non valido");
        if (jid.endsWith("@g.us")) throw new Refused(404, "Gruppo non trovato");
    }

    static JSONObject message(String chat, String id) {
        for (Object item : chat(chat, false).getJSONArray("messages"))
            if (((JSONObject) item).getString("id").equals(id)) return (JSONObject) item;
        throw new Refused(404, "Messaggio non trovato");
    }

    static JSONObject add(String chat, String sender, String text, String senderName) {
        long seq = next();
        JSONObject message = new JSONObject().put("id", id("M", seq)).put("ts", now()).put("text", text)
            .put("mine", sender.equals(own())).put("delivery", sender.equals(own()) ? 1 : 0).put("edited", false)
            .put("sender", sender).put("senderName", senderName.isEmpty() ? name(sender) : senderName)
            .put("photo", false).put("audio", false).put("video", false).put("_seq", seq);
        chat(chat, true).getJSONArray("messages").put(message);
        return message;
    }

    static void quote(String chat, JSONObject message, String replyTo) {
        if (replyTo.isEmpty()) return;
        JSONObject quoted = message(chat, replyTo);
        message.put("quote", new JSONObject().put("id", replyTo).put("text", preview(quoted)).put("mine", quoted.optBoolean("mine"))
            .put("name", quoted.optString("senderName")).put("sender", quoted.optString("sender")));
    }

    static String preview(JSONObject message) {
        String text = message.optString("text");
        for (String kind : new String[] {"photo", "video", "audio"})
            if (message.optBoolean(kind)) {
                String label = kind.equals("photo") ? "[Foto]" : kind.equals("video") ? "[Video]" : "[Audio]";
                return text.isEmpty() ? label : label + " " + text;
            }
        return text;
    }

    static JSONObject story(String id) {
        for (Object item : db.optJSONArray("stories", new JSONArray()))
            if (((JSONObject) item).getString("id").equals(id)) return (JSONObject) item;
        throw new Refused(404, "Stato non trovato");
    }

    static JSONObject post(String jid, String kind, String text, long color, String media) {
        if (!db.has("stories")) db.put("stories", new JSONArray());
        JSONObject story = new JSONObject().put("id", id("S", next())).put("jid", jid).put("mine", jid.equals(own()))
            .put("ts", now()).put("kind", kind).put("text", text).put("color", color);
        if (media != null) story.put("_media", media);
        db.getJSONArray("stories").put(story);
        return new JSONObject().put("id", story.getString("id"));
    }

    static String store(byte[] bytes) {
        String name = "media/F" + next();
        try { Files.write(new File(data, name).toPath(), bytes); } catch (IOException e) { throw new Refused(500, "Archivio non scrivibile"); }
        return name;
    }

    static byte[] read(String name) {
        try { return Files.readAllBytes(new File(data, name).toPath()); } catch (IOException e) { throw new Refused(404, "Media non disponibile"); }
    }
}
