/*
 * Stand-in of VLC's web interface (its /requests/*.json pages), not VLC itself: a host program that
 * keeps a playlist and a player state and plays nothing. It answers on 127.0.0.1 with basic
 * authentication (empty user name, the given password) and browses one folder of this machine: an
 * empty dir lists the top level, here that folder, and paths take this machine's separator.
 *
 * Start: java vlcstandin.VlcWebInterface PORT PASSWORD FOLDER [FILE ...]  (the files are enqueued)
 */
package vlcstandin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

public class VlcWebInterface {

    private static class Entry {
        int id;
        String name;
        String uri;
        int length;
    }

    private final HttpServer server;
    private final String password;
    private final File folder;
    private final List<Entry> playlist = new ArrayList<>();
    private final Random random = new Random();
    private int nextId = 1;
    private Entry current;
    private String state = "stopped";
    /** Milliseconds played before playStarted; playStarted is the clock when play last began. */
    private long played;
    private long playStarted;
    private int volume = 256;
    private boolean fullscreen, loop, shuffle;

    public VlcWebInterface(int port, String password, File folder) throws IOException {
        this.password = password;
        this.folder = folder.getAbsoluteFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        String expected = "Basic " + Base64.getEncoder().encodeToString((":" + password).getBytes(StandardCharsets.UTF_8));
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        JsonObject listing;
        if (auth == null || !auth.trim().equals(expected)) {
            reply(exchange, 401, "<html>401 Unauthorized</html>");
        } else if (path.equals("/requests/status.json")) {
            if (query.containsKey("command"))
                command(query.get("command"), query);
            reply(exchange, 200, status().toString());
        } else if (path.equals("/requests/playlist.json")) {
            reply(exchange, 200, playlistJson().toString());
        } else if (path.equals("/requests/browse.json") && (listing = browse(query.get("dir"))) != null) {
            reply(exchange, 200, listing.toString());
        } else {
            reply(exchange, 404, "<html>404 Not found</html>");
        }
    }

    /** Splits the raw query at '&', then decodes each value; '+' stays '+', as in "val=+30". */
    private static Map<String, String> parseQuery(String query) {
        Map<String, String> map = new HashMap<>();
        if (query != null)
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                map.put(eq < 0 ? pair : pair.substring(0, eq),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1).replace("+", "%2B"), StandardCharsets.UTF_8));
            }
        return map;
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", code == 200 ? "application/json" : "text/html");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void command(String cmd, Map<String, String> args) {
        String val = args.getOrDefault("val", "");
        Entry byId = find(args.get("id"));
        switch (cmd) {
            case "pl_pause":
                if (state.equals("playing"))
                    pause();
                else
                    resume();
                break;
            case "pl_play":
                if (byId != null)
                    play(byId);
                else
                    resume();
                break;
            case "pl_forcepause":
                if (state.equals("playing"))
                    pause();
                break;
            case "pl_stop":
                state = "stopped";
                played = 0;
                break;
            case "pl_next":
            case "pl_previous":
                step(cmd.equals("pl_next") ? 1 : -1);
                break;
            case "pl_delete":
                if (byId != null && byId == current) {
                    current = null;
                    state = "stopped";
                    played = 0;
                }
                playlist.remove(byId);
                break;
            case "in_enqueue":
                enqueue(args.getOrDefault("input", ""));
                break;
            case "volume":
                volume = Math.max(0, Math.min(512, relative(val, volume)));
                break;
            case "seek":
                if (current != null) {
                    int to = Math.max(0, relative(val, time()));
                    played = 1000L * (current.length > 0 ? Math.min(to, current.length) : to);
                    playStarted = System.currentTimeMillis();
                }
                break;
            case "fullscreen":
                fullscreen = !fullscreen;
                break;
            case "pl_loop":
                loop = !loop;
                break;
            case "pl_random":
                shuffle = !shuffle;
                break;
            // Other commands are ignored, though VLC also handles ones such as in_play, pl_empty
            // and rate.
            default:
                break;
        }
    }

    /**
     * Takes only a whole number with an optional sign, while VLC's volume and seek values may also
     * be percentages.
     */
    private static int relative(String val, int now) {
        if (val.startsWith("+") || val.startsWith("-"))
            return now + Integer.parseInt(val.startsWith("+") ? val.substring(1) : val);
        return Integer.parseInt(val);
    }

    private Entry find(String id) {
        for (Entry e : playlist)
            if (String.valueOf(e.id).equals(id))
                return e;
        return null;
    }

    /** Adds a file, given as a path or a file: URI, to the end of the playlist. */
    public synchronized void enqueue(String input) {
        File file = new File(input.startsWith("file:") ? java.net.URI.create(input).getPath() : input);
        Entry e = new Entry();
        e.id = nextId++;
        e.name = file.getName();
        e.uri = file.toURI().toString();
        try {
            // Java Sound reads the length only of formats it knows, such as WAV, and every other
            // file gets 0, whereas VLC reads the length of most media.
            AudioFileFormat format = AudioSystem.getAudioFileFormat(file);
            e.length = (int) (format.getFrameLength() / format.getFormat().getFrameRate());
        } catch (Exception unreadable) {
            e.length = 0;
        }
        playlist.add(e);
    }

    private void play(Entry e) {
        current = e;
        state = "playing";
        played = 0;
        playStarted = System.currentTimeMillis();
    }

    private void pause() {
        played += System.currentTimeMillis() - playStarted;
        state = "paused";
    }

    /** From paused it goes on; from stopped it plays the current entry, or else the first. */
    private void resume() {
        if (state.equals("paused")) {
            state = "playing";
            playStarted = System.currentTimeMillis();
        } else if (state.equals("stopped") && !playlist.isEmpty()) {
            play(current != null ? current : playlist.get(0));
        }
    }

    private void step(int by) {
        if (playlist.isEmpty())
            return;
        int i = shuffle ? random.nextInt(playlist.size()) : playlist.indexOf(current) + by;
        if (loop)
            i = (i + playlist.size()) % playlist.size();
        if (i >= 0 && i < playlist.size())
            play(playlist.get(i));
    }

    /** Seconds into the current entry; at its end the player stops. */
    private int time() {
        if (current == null || state.equals("stopped"))
            return 0;
        long ms = played + (state.equals("playing") ? System.currentTimeMillis() - playStarted : 0);
        // When an entry ends the player stops here, while VLC moves on to the next entry if there
        // is one.
        if (current.length > 0 && ms >= current.length * 1000L) {
            state = "stopped";
            played = 0;
            return 0;
        }
        return (int) (ms / 1000);
    }

    /**
     * Only these fields are given, while VLC's status.json also carries others, such as rate,
     * repeat and apiversion.
     */
    private JsonObject status() {
        JsonObject s = new JsonObject();
        s.addProperty("time", time());
        s.addProperty("state", state);
        s.addProperty("length", current != null ? current.length : 0);
        s.addProperty("volume", volume);
        s.addProperty("fullscreen", fullscreen);
        s.addProperty("loop", loop);
        s.addProperty("random", shuffle);
        s.addProperty("currentplid", current != null ? current.id : -1);
        return s;
    }

    /**
     * Entries carry only id, name and uri, while VLC's playlist leaves also give a type and a
     * duration.
     */
    private JsonObject playlistJson() {
        JsonArray entries = new JsonArray();
        for (Entry e : playlist) {
            JsonObject j = new JsonObject();
            j.addProperty("id", e.id);
            j.addProperty("name", e.name);
            j.addProperty("uri", e.uri);
            entries.add(j);
        }
        JsonObject node = new JsonObject();
        node.add("children", entries);
        JsonArray top = new JsonArray();
        top.add(node);
        JsonObject root = new JsonObject();
        root.add("children", top);
        return root;
    }

    /** The listing of dir, or null when it is not a folder. */
    private JsonObject browse(String dir) {
        JsonArray elements = new JsonArray();
        if (dir == null || dir.isEmpty()) {
            elements.add(element("dir", folder.getPath(), folder));
        } else {
            File d = new File(dir);
            File[] files = d.listFiles();
            if (files == null)
                return null;
            File parent = d.getAbsoluteFile().getParentFile();
            elements.add(element("dir", "..", parent != null ? parent : d));
            for (File f : files)
                elements.add(element(f.isDirectory() ? "dir" : "file", f.getName(), f));
        }
        JsonObject listing = new JsonObject();
        listing.add("element", elements);
        return listing;
    }

    /**
     * Gives only type, name, path and uri, while VLC's browse elements also carry a size and file
     * times.
     */
    private static JsonObject element(String type, String name, File file) {
        JsonObject j = new JsonObject();
        j.addProperty("type", type);
        j.addProperty("name", name);
        j.addProperty("path", file.getAbsolutePath());
        j.addProperty("uri", file.toURI().toString());
        return j;
    }

    public static void main(String[] args) throws IOException {
        VlcWebInterface vlc = new VlcWebInterface(Integer.parseInt(args[0]), args[1], new File(args[2]));
        for (int i = 3; i < args.length; i++)
            vlc.enqueue(args[i]);
        System.out.println("VLC web interface stand-in on 127.0.0.1:" + vlc.getPort() + ", browsing " + args[2]);
    }
}
