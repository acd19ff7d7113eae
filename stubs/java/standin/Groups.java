/*
 * Stand-in for the engine's groups (/groups, /group-action), part of the engine stand-in in
 * Engine.java: groups live in the stand-in's own store.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

final class Groups {
    static Object handle(Engine.Request r) {
        if (r.method.equals("GET")) return r.query.containsKey("chat") ? details(r.q("chat")) : list();
        if (r.path.equals("/group-photo")) {
            JSONObject group = group(r.q("chat"));
            if (!canEdit(group)) throw new Engine.Refused(403, "Solo gli amministratori possono modificare il gruppo");
            Engine.table("avatars").put(r.q("chat"), Engine.store(r.body));
            return new JSONObject();
        }
        JSONObject body = r.json();
        String action = body.optString("action"), value = body.optString("value");
        JSONArray people = body.optJSONArray("people", new JSONArray());
        switch (action) {
            case "create": {
                if (value.isBlank()) throw new Engine.Refused(400, "Nome del gruppo vuoto");
                String jid = "120363" + Engine.code(12, "0123456789") + "@g.us";
                JSONObject group = new JSONObject().put("name", value).put("description", "").put("participants", new JSONObject())
                    .put("requests", new JSONObject()).put("messages", new JSONArray()).put("_seq", Engine.next()).put("ts", Engine.now());
                members(group).put(Engine.own(), new JSONObject().put("owner", true).put("admin", true));
                Engine.table("chats").put(jid, group);
                return new JSONObject().put("jid", jid).put("name", value).put("participants", add(group, people));
            }
            case "previewInvite": case "join": {
                String code = value.substring(value.lastIndexOf('/') + 1);
                JSONObject chats = Engine.table("chats");
                for (String jid : chats.keySet()) {
                    JSONObject group = chats.getJSONObject(jid);
                    if (!code.isEmpty() && code.equals(group.optString("invite"))) {
                        if (action.equals("join")) members(group).put(Engine.own(), new JSONObject());
                        return new JSONObject().put("jid", jid).put("name", group.getString("name")).put("size", members(group).length());
                    }
                }
                throw new Engine.Refused(404, "Invito non valido");
            }
        }
        String jid = body.optString("chat");
        JSONObject group = group(jid);
        if (!member(group)) throw new Engine.Refused(403, "Non fai parte del gruppo");
        if (action.equals("leave")) { members(group).remove(Engine.own()); return new JSONObject(); }
        if (action.equals("name") || action.equals("description") || action.equals("removePhoto")) {
            if (!canEdit(group)) throw new Engine.Refused(403, "Solo gli amministratori possono modificare il gruppo");
            if (action.equals("removePhoto")) Engine.table("avatars").remove(jid);
            else if (action.equals("name") && value.isBlank()) throw new Engine.Refused(400, "Nome del gruppo vuoto");
            else group.put(action, value);
            return new JSONObject();
        }
        if (action.equals("add")) {
            if (!canAdd(group)) throw new Engine.Refused(403, "Solo gli amministratori possono aggiungere partecipanti");
            return new JSONObject().put("participants", add(group, people));
        }
        if (!admin(group)) throw new Engine.Refused(403, "Solo gli amministratori possono farlo");
        switch (action) {
            case "remove": case "promote": case "demote": case "approve": case "reject": {
                JSONArray results = new JSONArray();
                JSONObject table = action.equals("approve") || action.equals("reject") ? group.getJSONObject("requests") : members(group);
                for (int i = 0; i < people.length(); i++) {
                    String person = people.getString(i);
                    JSONObject entry = table.optJSONObject(person);
                    int error = entry == null || entry.optBoolean("owner") ? 404 : 0;
                    if (error == 0) {
                        if (action.equals("promote") || action.equals("demote")) entry.put("admin", action.equals("promote"));
                        else table.remove(person);
                        if (action.equals("approve")) members(group).put(person, new JSONObject());
                    }
                    results.put(new JSONObject().put("jid", person).put("error", error));
                }
                return new JSONObject().put("participants", results);
            }
            case "invite": case "resetInvite": {
                if (action.equals("resetInvite") || !group.has("invite"))
                    group.put("invite", Engine.code(10, "ABCDEFGHJKLMNPQRSTVWXYZabcdefghijkmnpqrstuvwxyz23456789"));
                return new JSONObject().put("link", "invito/" + group.getString("invite"));
            }
            case "requests": {
                JSONArray out = new JSONArray();
                for (String person : group.getJSONObject("requests").keySet())
                    out.put(new JSONObject().put("jid", person).put("name", Engine.name(person)));
                return out;
            }
            case "announce": case "locked": case "approval": case "allAdd":
                group.put(action, body.optBoolean("enabled"));
                return new JSONObject();
        }
        throw new Engine.Refused(400, "Azione sconosciuta");
    }

    /** The other side: a person asks to join a group that needs approval. */
    static Object request(JSONObject body) {
        JSONObject group = group(body.optString("chat"));
        if (!group.optBoolean("approval")) throw new Engine.Refused(400, "Il gruppo non richiede approvazione");
        if (!body.optString("name").isEmpty()) Engine.table("names").put(body.getString("jid"), body.getString("name"));
        group.getJSONObject("requests").put(body.getString("jid"), new JSONObject());
        return new JSONObject();
    }

    /** Sending into a group needs membership, and an admin's role while only admins may write. */
    static void maySend(String jid) {
        if (!jid.endsWith("@g.us")) return;
        JSONObject group = group(jid);
        if (!member(group)) throw new Engine.Refused(403, "Non fai parte del gruppo");
        if (group.optBoolean("announce") && !admin(group)) throw new Engine.Refused(403, "Solo gli amministratori possono inviare messaggi");
    }

    static JSONArray add(JSONObject group, JSONArray people) {
        JSONArray results = new JSONArray();
        for (int i = 0; i < people.length(); i++) {
            String person = people.getString(i);
            boolean known = Engine.known(person);
            if (known) members(group).put(person, members(group).optJSONObject(person, new JSONObject()));
            results.put(new JSONObject().put("jid", person).put("error", known ? 0 : 404).put("invitationRequired", false));
        }
        return results;
    }

    static JSONArray list() {
        JSONArray out = new JSONArray();
        JSONObject chats = Engine.table("chats");
        for (String jid : chats.keySet())
            if (jid.endsWith("@g.us") && member(chats.getJSONObject(jid))) out.put(new JSONObject().put("jid", jid).put("name", chats.getJSONObject(jid).getString("name")));
        return out;
    }

    static JSONObject details(String jid) {
        JSONObject group = group(jid);
        JSONArray participants = new JSONArray();
        for (String person : members(group).keySet()) {
            JSONObject role = members(group).getJSONObject(person);
            participants.put(new JSONObject().put("jid", person).put("name", Engine.name(person)).put("self", person.equals(Engine.own()))
                .put("owner", role.optBoolean("owner")).put("admin", role.optBoolean("admin")));
        }
        return new JSONObject().put("name", group.getString("name")).put("description", group.optString("description"))
            .put("participants", participants).put("member", member(group)).put("admin", admin(group))
            .put("canEdit", canEdit(group)).put("canAdd", canAdd(group)).put("announce", group.optBoolean("announce"))
            .put("locked", group.optBoolean("locked")).put("approval", group.optBoolean("approval")).put("allAdd", group.optBoolean("allAdd"));
    }

    static JSONObject group(String jid) {
        JSONObject group = jid.endsWith("@g.us") ? Engine.table("chats").optJSONObject(jid) : null;
        if (group == null) throw new Engine.Refused(404, "Gruppo non trovato");
        return group;
    }

    static JSONObject members(JSONObject group) { return group.getJSONObject("participants"); }

    static boolean member(JSONObject group) { return members(group).has(Engine.own()); }

    static boolean admin(JSONObject group) { return member(group) && members(group).getJSONObject(Engine.own()).optBoolean("admin"); }

    static boolean canEdit(JSONObject group) { return admin(group) || member(group) && !group.optBoolean("locked"); }

    static boolean canAdd(JSONObject group) { return admin(group) || member(group) && group.optBoolean("allAdd"); }
}
