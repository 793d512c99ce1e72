// A plain stand-in for the game's online server, keeping everything in memory (users, posted
// scores, ad opt-ins); courses and the ad package are read from the data folder.
// Run: java stubs/GolfServer.java <port> [dataDir]   (dataDir defaults to stubs/data)
// The game reaches it as an HTTP proxy, so the request line carries the absolute URL.
// Every reply is HTTP 200 with a 4-byte big-endian status (0 = OK) and then the payload.
// A plain ServerSocket is used because the game sends '|' unencoded (ADSTATS), which
// com.sun.net.httpserver rejects with 400 before any handler runs.

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

public class GolfServer {
    static final int OK = 0, UNKNOWN = 1, NOT_FOUND = 2, BAD = 3;
    static final Map<String, String[]> users = new LinkedHashMap<>(); // id -> {uname, phone}
    static final Map<String, String[]> scores = new LinkedHashMap<>(); // key -> {userId, name, course, score, time, teeTime}
    static final List<String> optIns = new ArrayList<>();
    static final Map<String, String> adStats = new HashMap<>(); // user id -> last ADSTATS
    static int nextUserId = 1001;
    static Path dataDir;

    record Reply(int status, byte[] body) {
        Reply(int status, String body) { this(status, body.getBytes(StandardCharsets.UTF_8)); }
    }

    public static void main(String[] args) throws IOException {
        if (args.length == 0) { System.out.println("usage: java stubs/GolfServer.java <port> [dataDir]"); return; }
        int port = Integer.parseInt(args[0]);
        // Default stubs/data from the project folder; data when started inside stubs/.
        boolean inStubs = !Files.isDirectory(Paths.get("stubs/data")) && Files.isDirectory(Paths.get("data"));
        dataDir = Paths.get(args.length > 1 ? args[1] : inStubs ? "data" : "stubs/data");
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))) {
            System.out.println("GolfServer on 127.0.0.1:" + port + ", data " + dataDir.toAbsolutePath());
            while (true) {
                try (Socket s = server.accept()) {
                    s.setSoTimeout(10000);
                    serve(s);
                } catch (IOException e) {
                    System.out.println("connection failed: " + e);
                }
            }
        }
    }

    static void serve(Socket s) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
        String line = in.readLine();
        if (line == null) return;
        for (String h = in.readLine(); h != null && !h.isEmpty(); h = in.readLine()) { }
        String[] parts = line.split(" ");
        String target = parts.length > 1 ? parts[1] : "";
        int q = target.indexOf('?');
        Reply r;
        try {
            r = handle(parseQuery(q < 0 ? "" : target.substring(q + 1)));
        } catch (RuntimeException e) {
            r = new Reply(BAD, "bad request: " + e);
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        new DataOutputStream(body).writeInt(r.status());
        body.write(r.body());
        System.out.println(target + "\n  -> status " + r.status() + ", " + r.body().length + " bytes");
        OutputStream out = s.getOutputStream();
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: " + body.size()
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        body.writeTo(out);
        out.flush();
    }

    /** Query values stay raw: list fields are split on ',' and '|' before they are decoded. */
    static Map<String, String> parseQuery(String query) {
        Map<String, String> p = new HashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) p.put(pair.substring(0, eq), pair.substring(eq + 1));
        }
        return p;
    }

    static String dec(String s) { return s == null ? null : URLDecoder.decode(s, StandardCharsets.UTF_8); }

    static Map<String, String> misc(Map<String, String> p) {
        Map<String, String> m = new HashMap<>();
        for (String pair : p.getOrDefault("MISCPAYLOAD", "").split(",")) {
            String[] kv = pair.split("\\|", -1);
            if (kv.length == 2) m.put(dec(kv[0]), dec(kv[1]));
        }
        return m;
    }

    /** Commas, bars and colons separate the game's fields, so they may not appear inside one. */
    static String clean(String s) { return s == null ? "" : s.replaceAll("[,|:\r\n]", " ").trim(); }

    static Reply handle(Map<String, String> p) {
        String trans = p.getOrDefault("TRANS", "");
        String muid = p.getOrDefault("MUID", "");
        switch (trans) {
            case "ADDUSR": {
                String id = String.valueOf(nextUserId++);
                users.put(id, new String[] {dec(p.get("UNAME")), dec(p.get("PHONE"))});
                return new Reply(OK, id);
            }
            case "MODUSR": {
                // An id this stand-in has forgotten (it was restarted) is taken over as given.
                if (muid.isEmpty()) return new Reply(NOT_FOUND, "unknown user");
                users.put(muid, new String[] {dec(p.get("UNAME")), dec(p.get("PHONE"))});
                if (muid.matches("\\d{1,9}")) nextUserId = Math.max(nextUserId, Integer.parseInt(muid) + 1);
                return new Reply(OK, muid);
            }
            case "ADUPDATE": {
                adStats.put(muid, p.getOrDefault("ADSTATS", ""));
                Path f = dataDir.resolve("ads-" + p.getOrDefault("ADLOCALE", "US") + ".dat");
                if (!Files.isRegularFile(f)) f = dataDir.resolve("ads-US.dat");
                byte[] data = read(f);
                return data == null ? new Reply(NOT_FOUND, "no ad package") : new Reply(OK, data);
            }
            case "GETREZ": return getRez(p.getOrDefault("REZNAME", ""), muid, misc(p));
            case "POSTHS": return postScores(p);
            case "GETHS": {
                int max = number(p.get("NUMPERLVL"), number(misc(p).get("maxCount"), 0));
                String tee = misc(p).get("teeTime");
                StringBuilder sb = new StringBuilder();
                for (String level : p.getOrDefault("LEVELS", "").split(",")) {
                    String r = rankings(clean(dec(level)), tee, max);
                    if (!r.isEmpty()) sb.append(sb.length() > 0 ? "," : "").append(r);
                }
                // The game reads fields 0, 2 and 4 of every record, so an empty list is an error.
                return sb.length() == 0 ? new Reply(NOT_FOUND, "no scores") : new Reply(OK, sb.toString());
            }
            case "ADGENREQ": {
                Map<String, String> m = misc(p);
                if (m.get("action") == null) return new Reply(BAD, "no action");
                optIns.add(muid + "|" + p.get("ADPKGID") + "|" + m.get("action") + "|" + m.get("clientId") + "|" + m.get("adSpaceId"));
                return new Reply(OK, "");
            }
            default: return new Reply(UNKNOWN, "unknown transaction " + trans);
        }
    }

    static Reply getRez(String name, String muid, Map<String, String> m) {
        if (name.equals("GetCourseList")) {
            StringBuilder sb = new StringBuilder();
            for (Path f : coursePaks()) {
                byte[] pak = read(f);
                String course = courseName(pak);
                String id = f.getFileName().toString().replaceFirst("\\.pak$", "");
                if (course == null || !course.equals(clean(course)) || !id.equals(clean(id))) {
                    System.out.println("skipping " + f + ": no usable course-name or file name");
                    continue;
                }
                // name, size in bytes, size in K (1000 bytes, as the game counts), course id
                sb.append(course).append(',').append(pak.length).append(',')
                  .append((pak.length + 999) / 1000).append(',').append(id).append('\n');
            }
            return new Reply(OK, sb.toString());
        }
        if (name.equals("GetCourse")) {
            String id = m.getOrDefault("CourseId", "");
            for (Path f : coursePaks())
                if (f.getFileName().toString().equals(id + ".pak") && read(f) != null) return new Reply(OK, read(f));
            return new Reply(NOT_FOUND, "unknown course " + id);
        }
        if (name.equals("EnterContest")) {
            // Exactly three names: the game stores three and reads each as "name:score".
            String self = users.containsKey(muid) ? clean(users.get(muid)[0]) : "";
            List<String> others = new ArrayList<>();
            for (Map.Entry<String, String[]> u : users.entrySet()) {
                String n = clean(u.getValue()[0]);
                if (!u.getKey().equals(muid) && !n.isEmpty() && !n.equals(self) && !others.contains(n)) others.add(n);
            }
            Collections.shuffle(others);
            List<String> picked = new ArrayList<>(others.subList(0, Math.min(3, others.size())));
            for (int i = picked.size(); i < 3; i++) picked.add("Player " + (i + 2));
            return new Reply(OK, String.join(",", picked));
        }
        return new Reply(UNKNOWN, "unknown resource " + name);
    }

    /** SCORES: URL-encoded records joined by ',', each userId|userName|course|score|time|teeTime. */
    static Reply postScores(Map<String, String> p) {
        List<String[]> posted = new ArrayList<>();
        for (String raw : p.getOrDefault("SCORES", "").split(",")) {
            String[] f = dec(raw).split("\\|", -1);
            if (f.length != 6) return new Reply(BAD, "bad score record " + dec(raw));
            for (int i = 0; i < 6; i++) f[i] = clean(f[i]);
            number(f[3], 0); // the score must be a number
            posted.add(f);
        }
        // A repeated upload of the same tour replaces the earlier one.
        for (String[] f : posted) scores.put(f[0] + "|" + f[1] + "|" + f[2] + "|" + f[5], f);
        // The game shows this reply as the rankings of the tour just posted.
        String r = rankings(posted.get(0)[2], posted.get(0)[5], number(misc(p).get("maxCount"), 0));
        return r.isEmpty() ? new Reply(BAD, "no scores") : new Reply(OK, r);
    }

    /** rank|userId|name|course|score|teeTime records joined by ',', lowest score first; ties share a rank. */
    static String rankings(String course, String teeTime, int max) {
        List<String[]> list = new ArrayList<>();
        for (String[] s : scores.values())
            if (s[2].equals(course) && (teeTime == null || teeTime.isEmpty() || s[5].equals(teeTime))) list.add(s);
        list.sort(Comparator.comparingInt((String[] s) -> number(s[3], 0)).thenComparing(s -> s[1]));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size() && (max <= 0 || i < max); i++) {
            String[] s = list.get(i);
            int rank = 1;
            while (rank - 1 < i && number(list.get(rank - 1)[3], 0) < number(s[3], 0)) rank++;
            if (i > 0) sb.append(',');
            sb.append(rank).append('|').append(s[0]).append('|').append(s[1]).append('|')
              .append(s[2]).append('|').append(s[3]).append('|').append(s[5]);
        }
        return sb.toString();
    }

    static int number(String s, int dflt) { return s == null || s.isEmpty() ? dflt : Integer.parseInt(s.trim()); }

    static List<Path> coursePaks() {
        List<Path> list = new ArrayList<>();
        try (DirectoryStream<Path> d = Files.newDirectoryStream(dataDir.resolve("courses"), "*.pak")) {
            for (Path f : d) list.add(f);
        } catch (IOException e) {
            System.out.println("no courses: " + e);
        }
        Collections.sort(list);
        return list;
    }

    static byte[] read(Path f) {
        try { return Files.readAllBytes(f); } catch (IOException e) { return null; }
    }

    /** The course-name line of the pak's course-meta.props entry, or null. */
    static String courseName(byte[] pak) {
        byte[] meta = pakEntry(pak, "course-meta.props");
        if (meta == null) return null;
        for (String line : new String(meta, StandardCharsets.UTF_8).split("\n")) {
            String[] kv = line.split("=", -1);
            if (kv.length > 1 && kv[0].trim().equals("course-name")) return kv[1].trim();
        }
        return null;
    }

    /** Pak: int header, int count, per entry int nameLength + UTF-16 chars + int offset;
     *  the data sits at end-of-table + offset as int length + bytes. */
    static byte[] pakEntry(byte[] pak, String name) {
        try {
            ByteBuffer b = ByteBuffer.wrap(pak);
            b.getInt();
            int count = b.getInt(), offset = -1;
            for (int i = 0; i < count; i++) {
                char[] chars = new char[b.getInt()];
                for (int k = 0; k < chars.length; k++) chars[k] = b.getChar();
                int off = b.getInt();
                if (new String(chars).equals(name)) offset = off;
            }
            if (offset < 0) return null;
            b.position(b.position() + offset);
            byte[] data = new byte[b.getInt()];
            b.get(data);
            return data;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
