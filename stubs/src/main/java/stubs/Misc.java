/*
 * Stands in for the smaller hosts:
 * - realtime.project.example: the Phoenix-style realtime websocket (/realtime/v1/websocket): join
 *   and leave a topic, heartbeat replies, and broadcasts passed on to the other sockets on the
 *   topic (and to the sender when its join asked broadcast.self);
 * - updates.example: the update feed (app-download/preview.json, from the data file's "update")
 *   and the package it names, a small generated archive;
 * - discordapp.com: the crash and bug webhooks, accepted (204) and logged (plain stand-in);
 * - images.example and ipfs.filebase.io: pictures, either uploaded (pump.fun's /api/ipfs, clan
 *   branding) or, for coins and people, an identicon made from the name.
 */
package stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

import stubs.Main.J;
import stubs.Main.Req;
import stubs.Main.Res;

final class Misc {
    private Misc() {}

    static World w;
    /** topic → sockets joined to it, each with {wants its own broadcasts back, wants acks}. */
    static final Map<String, Map<Main.Sock, boolean[]>> TOPICS = new HashMap<>();
    static final List<JSONObject> HOOKS = new ArrayList<>();

    static void register(World world) {
        w = world;
        System.setProperty("java.awt.headless", "true");
        Main.WS.put("realtime.project.example", Misc::realtime);
        Main.HOSTS.put("updates.example", Misc::updates);
        Main.HOSTS.put("discordapp.com", Misc::webhook);
        Main.HOSTS.put("images.example", Misc::image);
        Main.HOSTS.put("ipfs.filebase.io", Misc::image);
    }

    // ---------------------------------------------------------------- realtime

    static Main.Peer realtime(Main.Sock s) {
        if (!s.path.startsWith("/realtime/v1/websocket")) { s.ctx.closeSession(1008, "unknown path"); return null; }
        Set<String> joined = new HashSet<>();
        return new Main.Peer() {
            public void text(String msg) {
                JSONObject f = new JSONObject(msg);
                String topic = f.optString("topic"), event = f.optString("event");
                Object ref = f.opt("ref");
                JSONObject reply = J.o("status", "ok", "response", new JSONObject());
                synchronized (World.LOCK) {
                    switch (event) {
                        case "heartbeat":
                            break;
                        case "phx_join": {
                            JSONObject bc = f.optJSONObject("payload") == null ? null : f.getJSONObject("payload").optJSONObject("config");
                            JSONObject b = bc == null ? null : bc.optJSONObject("broadcast");
                            TOPICS.computeIfAbsent(topic, k -> new HashMap<>()).put(s, new boolean[]{b != null && b.optBoolean("self"), b != null && b.optBoolean("ack")});
                            joined.add(topic);
                            // Unlike Supabase Realtime, this stub ignores any postgres_changes or
                            // presence asked for in the join config. The reply always lists no
                            // postgres_changes, and no database change is ever pushed to the
                            // socket.
                            reply.put("response", J.o("postgres_changes", new JSONArray()));
                            break;
                        }
                        case "phx_leave":
                            leave(topic);
                            break;
                        case "broadcast": {
                            Map<Main.Sock, boolean[]> on = TOPICS.getOrDefault(topic, Collections.emptyMap());
                            if (!on.containsKey(s)) { reply = J.o("status", "error", "response", J.o("reason", "join the topic first")); break; }
                            JSONObject out = J.o("topic", topic, "event", "broadcast", "payload", f.opt("payload"), "ref", null);
                            for (Map.Entry<Main.Sock, boolean[]> e : on.entrySet()) if (e.getKey() != s || e.getValue()[0]) e.getKey().send(out);
                            if (!on.get(s)[1]) return; // joined without ack: no reply
                            break;
                        }
                        default:
                            reply = J.o("status", "error", "response", J.o("reason", "unknown event " + event));
                    }
                }
                s.send(J.o("topic", topic, "event", "phx_reply", "payload", reply, "ref", ref, "join_ref", f.opt("join_ref")));
            }
            void leave(String topic) {
                Map<Main.Sock, boolean[]> on = TOPICS.get(topic);
                if (on != null) { on.remove(s); if (on.isEmpty()) TOPICS.remove(topic); }
                joined.remove(topic);
            }
            public void closed() { synchronized (World.LOCK) { for (String t : new ArrayList<>(joined)) leave(t); } }
        };
    }

    // ---------------------------------------------------------------- updates

    static Res updates(Req r) throws Exception {
        JSONObject u = w.update;
        String apk = "/app-download/preview-" + u.optString("versionName", "1.0") + ".apk";
        if (r.path.equals("/app-download/preview.json"))
            return Res.json(J.o("versionCode", u.optInt("versionCode", 1), "versionName", u.optString("versionName", "1.0"),
                    "notes", u.optString("notes", ""), "url", "https://updates.example" + apk));
        if (!r.path.equals(apk)) return Res.text(404, "text/plain", "No such file.");
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b)) {
            z.putNextEntry(new ZipEntry("README.txt"));
            z.write(World.utf8("Stand-in package for version " + u.optString("versionName") + " (" + u.optInt("versionCode") + ").\n" + u.optString("notes") + "\n"));
            z.closeEntry();
        }
        return Res.bytes("application/vnd.android.package-archive", b.toByteArray());
    }

    // ---------------------------------------------------------------- webhooks

    static Res webhook(Req r) {
        // Unlike Discord, which posts the message to the channel, this stub only keeps the body in
        // HOOKS and logs its first embed title or its content.
        if (!r.path.startsWith("/api/webhooks/")) return null;
        JSONObject b;
        try { b = r.obj(); } catch (Exception e) { return Res.json(400, J.o("code", 50109, "message", "The request body contains invalid JSON.")); }
        JSONArray embeds = b.optJSONArray("embeds");
        if (b.optString("content").isEmpty() && (embeds == null || embeds.isEmpty())) return Res.json(400, J.o("code", 50006, "message", "Cannot send an empty message"));
        HOOKS.add(b);
        Main.log("webhook: " + (embeds != null && !embeds.isEmpty() ? embeds.getJSONObject(0).optString("title") : b.optString("content")));
        // Every accepted message gets 204 with no body, even with ?wait=true. With that query,
        // Discord returns 200 and the created message object instead.
        return Res.empty(204);
    }

    // ---------------------------------------------------------------- pictures

    static Res image(Req r) throws Exception {
        String key = r.path.replaceFirst("^/(ipfs/)?", "");
        Res b = w.blobs.get(key);
        if (b != null) return b;
        if (!key.matches("(coin|u)/[^/]+\\.png")) return Res.text(404, "text/plain", "Not found");
        return Res.bytes("image/png", identicon(key));
    }

    /** A 5×5 mirrored pattern in a colour from the name, on a dark round tile. */
    static byte[] identicon(String name) throws Exception {
        long h = World.hash(World.key(name), name.length());
        BufferedImage img = new BufferedImage(120, 120, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(24, 24, 24));
        g.fillOval(0, 0, 120, 120);
        g.setColor(Color.getHSBColor((h & 0xffff) / 65535f, 0.55f, 0.9f));
        for (int y = 0; y < 5; y++) for (int x = 0; x < 3; x++) if ((h >>> (16 + y * 3 + x) & 1) == 1) {
            g.fillRect(20 + x * 16, 20 + y * 16, 16, 16);
            g.fillRect(20 + (4 - x) * 16, 20 + y * 16, 16, 16);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
