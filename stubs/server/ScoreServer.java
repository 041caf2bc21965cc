// Stand-in for the game's online score and ghost server (the descriptor's UNITYENTRYPOINT), which can't be had:
// keeps each track's ghosts and the cash score table in memory and answers RemoteClient's requests.
// Run: java stubs/server/ScoreServer.java [port]   (8765 by default, on this machine only)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer implements HttpHandler {
    static final int VERSION = 60005;
    static final int SUBMIT = 1;
    static final int READ = 2;

    // table name ("" for the cash scores, else a track id) -> entries, best first
    private final Map<String, List<Entry>> tables = new HashMap<String, List<Entry>>();
    private HttpServer server;

    static final class Entry {
        final String user;
        final String name;
        final int score;
        final String data;

        Entry(String user, String name, int score, String data) {
            this.user = user;
            this.name = name;
            this.score = score;
            this.data = data;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        new ScoreServer().start(port);
        System.out.println("score server stand-in on http://localhost:" + port + "/");
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int code = 200;
        try {
            DataInputStream in = new DataInputStream(exchange.getRequestBody());
            if (in.readInt() != VERSION) {
                throw new IOException("unknown protocol");
            }
            String user = in.readUTF();
            in.readInt();
            in.readInt();
            in.readUTF();
            int query = in.readInt();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(VERSION);
            out.writeUTF("OK");
            out.writeInt(0);
            if (query == SUBMIT) {
                String table = in.readUTF();
                int score = in.readInt();
                String data = in.readUTF();
                out.writeInt(submit(table, user, score, data));
            } else if (query == READ) {
                read(in.readUTF(), user, in.readInt(), in.readInt(), out);
            } else {
                throw new IOException("unknown query " + query);
            }
        } catch (IOException e) {
            code = 400;
            bytes.reset();
        }
        exchange.sendResponseHeaders(code, code == 200 ? bytes.size() : -1);
        if (code == 200) {
            exchange.getResponseBody().write(bytes.toByteArray());
        }
        exchange.close();
    }

    // Keeps the user's best entry in the table and returns its rank, from 1.
    synchronized int submit(String table, String user, int score, String data) {
        List<Entry> entries = table(table);
        boolean cash = table.length() == 0;
        int own = find(entries, user);
        if (own >= 0) {
            Entry old = entries.get(own);
            if (cash ? old.score >= score : old.score <= score) {
                return own + 1;
            }
            entries.remove(own);
        }
        // a ghost's first three characters are its driver's letters
        String name = cash ? data : data.substring(0, Math.min(3, data.length()));
        int at = 0;
        while (at < entries.size() && (cash ? entries.get(at).score >= score : entries.get(at).score <= score)) {
            at++;
        }
        entries.add(at, new Entry(user, name, score, data));
        return at + 1;
    }

    // Writes count entries from rank first + 1, or around the user's own entry when first is -1: the user's
    // place among them (or -1), the user's rank (or the size of the table), then rank, name and data of each.
    synchronized void read(String table, String user, int first, int count, DataOutputStream out)
            throws IOException {
        List<Entry> entries = table(table);
        int own = find(entries, user);
        int start = first;
        if (first == -1) {
            start = own >= 0 ? Math.max(0, own - 1) : Math.max(0, entries.size() - count);
        }
        int end = Math.min(entries.size(), start + count);
        out.writeInt(own >= start && own < end ? own - start : -1);
        out.writeInt(own >= 0 ? own + 1 : entries.size());
        out.writeInt(Math.max(0, end - start));
        for (int i = start; i < end; i++) {
            Entry entry = entries.get(i);
            out.writeInt(i + 1);
            out.writeUTF(entry.name);
            out.writeUTF(entry.data);
        }
    }

    private List<Entry> table(String name) {
        List<Entry> entries = tables.get(name);
        if (entries == null) {
            entries = new ArrayList<Entry>();
            tables.put(name, entries);
        }
        return entries;
    }

    private static int find(List<Entry> entries, String user) {
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).user.equals(user)) {
                return i;
            }
        }
        return -1;
    }
}
