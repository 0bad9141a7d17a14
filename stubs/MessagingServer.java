/*
 * Stand-in for the messaging server this client library talks to, which can't be had here.
 * A small working replacement in one plain-JDK file, written from the library's own message
 * classes: it handles only what the client sends and answers in the layouts the client reads.
 * Every answer is computed from the connections it holds, the data file (friends and groups) and
 * the dynamic groups it keeps in memory.
 *
 *   java stubs/MessagingServer.java <port> [maxLengthOfUserId] [relations file]
 *
 * Listens on 127.0.0.1. maxLengthOfUserId is the number the app passes to
 * EsfGlobalUtil.setMaxLengthOfUserId (11 when it sets none); like the engine, the stand-in adds 2
 * for the login ID's "2#" prefix. Prints one line per frame it gets, and the content of
 * information sent to the server itself.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MessagingServer {
    static final String SERVER = "_0";
    static int maxLen;
    static int headerLen;
    static final Object lock = new Object();
    static final Map<String, Conn> logins = new LinkedHashMap<>();
    static final Map<String, List<String>> friends = new HashMap<>();
    static final Map<String, List<String>> groups = new LinkedHashMap<>();
    static final Map<String, DynGroup> dynGroups = new LinkedHashMap<>();
    static final ScheduledExecutorService closer = Executors.newSingleThreadScheduledExecutor();

    static class DynGroup {
        String tag = "";
        final Set<String> members = new LinkedHashSet<>();
    }

    static class Frame {
        int clientType, type, id;
        String from, to;
        byte[] body;
    }

    static class Conn {
        final Socket socket;
        final OutputStream out;
        String loginId, userId;
        int clientType;
        final Map<Integer, ByteArrayOutputStream> blobs = new HashMap<>();

        Conn(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        void send(int type, int id, String from, int clientType, String to, byte[] body) {
            Body h = new Body().b(15).b(clientType).s2(type).i(id).i(body.length).fixed(from).fixed(to);
            synchronized (this) {
                try {
                    out.write(h.bytes());
                    out.write(body);
                    out.flush();
                } catch (IOException e) {
                    // the peer went away; its reader thread cleans up
                }
            }
        }
    }

    /** Little-endian writer for frame bodies. */
    static class Body {
        final ByteArrayOutputStream buf = new ByteArrayOutputStream();

        Body b(int v) { buf.write(v); return this; }
        Body s2(int v) { return b(v).b(v >> 8); }
        Body i(int v) { return s2(v).s2(v >> 16); }
        Body raw(byte[] d) { buf.write(d, 0, d.length); return this; }
        Body s(String v) {
            if (v == null) return i(-1);
            byte[] d = v.getBytes(StandardCharsets.UTF_8);
            return i(d.length).raw(d);
        }
        Body list(List<String> v) {
            i(v.size());
            for (String s : v) s(s);
            return this;
        }
        Body fixed(String v) {
            byte[] d = v.getBytes(StandardCharsets.UTF_8);
            return b(d.length).raw(d).raw(new byte[maxLen - d.length]);
        }
        byte[] bytes() { return buf.toByteArray(); }
        /** The body with its leading int that counts the bytes after it. */
        byte[] sized() { return new Body().i(buf.size()).raw(bytes()).bytes(); }
    }

    /** Little-endian reader for frame bodies. */
    static class In {
        final ByteBuffer b;

        In(byte[] body) { b = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN); }
        int i() { return b.getInt(); }
        int b() { return b.get(); }
        long l() { return b.getLong(); }
        byte[] bytes() {
            int n = i();
            byte[] d = new byte[Math.max(n, 0)];
            b.get(d);
            return n < 0 ? null : d;
        }
        String s() {
            byte[] d = bytes();
            return d == null ? null : new String(d, StandardCharsets.UTF_8);
        }
        List<String> list() {
            List<String> v = new ArrayList<>();
            for (int n = i(); n > 0; n--) v.add(s());
            return v;
        }
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        int appMaxLen = args.length > 1 ? Integer.parseInt(args[1]) : 11;
        int configured = appMaxLen + 2;
        // the client rounds its header up to a multiple of 4 bytes and widens the user-ID fields to fill it
        headerLen = (configured * 2 + 14 + 3) / 4 * 4;
        maxLen = (headerLen - 14) / 2;
        loadRelations(args.length > 2 ? args[2] : "stubs/relations.txt");
        ServerSocket server = new ServerSocket();
        server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
        System.out.println("listening on 127.0.0.1:" + port + " maxLengthOfUserId=" + appMaxLen);
        while (true) {
            Socket socket = server.accept();
            Conn c = new Conn(socket);
            log("connected " + socket.getRemoteSocketAddress());
            new Thread(() -> serve(c)).start();
        }
    }

    static void loadRelations(String file) throws IOException {
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            String[] w = line.trim().split("\\s+");
            if (w.length < 2 || w[0].startsWith("#")) continue;
            List<String> rest = new ArrayList<>(Arrays.asList(w).subList(2, w.length));
            if (w[0].equals("friends")) friends.put(w[1], rest);
            else if (w[0].equals("group")) groups.put(w[1], rest);
        }
    }

    static void log(String line) {
        synchronized (System.out) {
            System.out.println(line);
            System.out.flush();
        }
    }

    static void serve(Conn c) {
        try {
            DataInputStream in = new DataInputStream(c.socket.getInputStream());
            byte[] header = new byte[headerLen];
            while (true) {
                in.readFully(header);
                ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
                Frame f = new Frame();
                h.get();
                f.clientType = h.get();
                f.type = h.getShort() & 0xFFFF;
                f.id = h.getInt();
                f.body = new byte[h.getInt()];
                f.from = fixed(h);
                f.to = fixed(h);
                in.readFully(f.body);
                log("frame type=0x" + Integer.toHexString(f.type) + " from=" + f.from + " to=" + f.to);
                synchronized (lock) {
                    handle(c, f);
                }
            }
        } catch (Exception e) {
            synchronized (lock) {
                log("closed " + c.loginId);
                if (c.loginId != null && logins.get(c.loginId) == c) unbind(c);
            }
            try {
                c.socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    static String fixed(ByteBuffer h) {
        int len = h.get() & 0xFF;
        byte[] d = new byte[maxLen];
        h.get(d);
        return new String(d, 0, len, StandardCharsets.UTF_8);
    }

    // ---- who is who ----

    static boolean online(String user) {
        return !devices(user).isEmpty();
    }

    static List<Conn> devices(String user) {
        List<Conn> v = new ArrayList<>();
        for (Conn c : logins.values()) if (c.userId.equals(user)) v.add(c);
        return v;
    }

    /** A login ID is that device, a plain user ID all of that user's devices. */
    static List<Conn> resolve(String dest) {
        if (dest.contains("#")) {
            Conn c = logins.get(dest);
            return c == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(c));
        }
        return devices(dest);
    }

    static List<String> onlineUsers() {
        Set<String> v = new LinkedHashSet<>();
        for (Conn c : logins.values()) v.add(c.userId);
        return new ArrayList<>(v);
    }

    static List<String> onlineOf(Iterable<String> users, String except) {
        List<String> v = new ArrayList<>();
        for (String u : users) if (!u.equals(except) && online(u) && !v.contains(u)) v.add(u);
        return v;
    }

    static List<String> friendsOf(String user) {
        return friends.getOrDefault(user, new ArrayList<>());
    }

    static List<String> groupMates(String user) {
        Set<String> v = new LinkedHashSet<>();
        for (List<String> members : groups.values()) if (members.contains(user)) v.addAll(members);
        v.remove(user);
        return new ArrayList<>(v);
    }

    static List<String> contactsOf(String user) {
        Set<String> v = new LinkedHashSet<>(friendsOf(user));
        v.addAll(groupMates(user));
        v.remove(user);
        return new ArrayList<>(v);
    }

    static List<String> dynMates(String user) {
        Set<String> v = new LinkedHashSet<>();
        for (DynGroup g : dynGroups.values()) if (g.members.contains(user)) v.addAll(g.members);
        v.remove(user);
        return new ArrayList<>(v);
    }

    /** A dynamic group is made when someone first joins it or is pulled into it. */
    static DynGroup dyn(String id, boolean make) {
        return make ? dynGroups.computeIfAbsent(id, k -> new DynGroup()) : dynGroups.getOrDefault(id, new DynGroup());
    }

    // ---- sending ----

    static void reply(Conn c, Frame f, int type, byte[] body) {
        c.send(type, f.id, SERVER, 0, c.loginId, body);
    }

    static void notifyUser(String user, int type, byte[] body) {
        for (Conn d : devices(user)) d.send(type, 0, SERVER, 0, d.loginId, body);
    }

    static void notifyUsers(List<String> users, int type, byte[] body) {
        for (String u : users) notifyUser(u, type, body);
    }

    /** Relays a frame as it came, from the sender's plain user ID and device type. */
    static void relay(Conn from, Frame f, int type, String to, List<Conn> targets) {
        for (Conn t : targets)
            if (t != from) t.send(type, f.id, from.userId, from.clientType, to, f.body);
    }

    static void relayToGroup(Conn from, Frame f, String group, List<String> members) {
        for (String u : onlineOf(members, from.userId)) relay(from, f, f.type, group, devices(u));
    }

    // ---- logon, presence ----

    static void logon(Conn c, Frame f) {
        String loginId = f.from;
        Conn old = logins.remove(loginId);
        boolean wasOnline = online(userOf(loginId));
        if (old != null) old.send(0x69, 0, SERVER, 0, loginId, new byte[0]);
        c.loginId = loginId;
        c.userId = userOf(loginId);
        c.clientType = f.clientType;
        logins.put(loginId, c);
        reply(c, f, 0x70, new Body().s(null).b(0).i(0).b(0).b(0).sized());
        if (old == null) presence(c, true, !wasOnline);
    }

    static String userOf(String loginId) {
        return loginId.substring(loginId.indexOf('#') + 1);
    }

    static void unbind(Conn c) {
        logins.remove(c.loginId);
        presence(c, false, !online(c.userId));
    }

    /** Tells the others that a device came or went; changed is true when the user itself did. */
    static void presence(Conn c, boolean on, boolean changed) {
        String user = c.userId;
        byte[] device = new Body().i(c.clientType).b(on ? 1 : 0).sized();
        for (Conn d : devices(user)) if (d != c) d.send(0x75, 0, SERVER, 0, d.loginId, device);
        List<String> contacts = new ArrayList<>();
        for (String u : onlineUsers()) if (contactsOf(u).contains(user)) contacts.add(u);
        notifyUsers(contacts, on ? 0x2BE : 0x2BD, new Body().b(!on && changed ? 1 : 0).i(c.clientType).s(user).sized());
        if (!changed) return;
        List<String> friendsOnline = new ArrayList<>();
        for (String u : onlineUsers()) if (friendsOf(u).contains(user)) friendsOnline.add(u);
        notifyUsers(friendsOnline, 0x1F5, new Body().b(on ? 1 : 0).s(user).sized());
        notifyUsers(onlineOf(groupMates(user), user), on ? 0x25A : 0x259, new Body().s(user).sized());
        notifyUsers(onlineOf(dynMates(user), user), on ? 812 : 811, new Body().s(user).sized());
    }

    // ---- frames ----

    static void handle(Conn c, Frame f) {
        if (f.type == 0x70) {
            logon(c, f);
            return;
        }
        if (c.loginId == null || logins.get(c.loginId) != c) return;
        In in = new In(f.body);
        boolean toServer = f.to.equals(SERVER);
        switch (f.type) {
            case 0x68: // heartbeat
                break;
            case 0x65: {
                InetSocketAddress a = (InetSocketAddress) c.socket.getRemoteSocketAddress();
                reply(c, f, 0x65, new Body().s(a.getAddress().getHostAddress()).i(a.getPort()).sized());
                break;
            }
            case 0x74: {
                Body b = new Body().i(devices(c.userId).size());
                for (Conn d : devices(c.userId)) b.i(d.clientType);
                reply(c, f, 0x74, b.sized());
                break;
            }
            case 0x6E:
                reply(c, f, 0x6E, new Body().list(onlineUsers()).sized());
                break;
            case 0x6F:
                in.i();
                reply(c, f, 0x6F, new Body().b(online(in.s()) ? 1 : 0).sized());
                break;
            case 0x66:
                if (toServer) reply(c, f, 0x67, new byte[0]);
                else relay(c, f, f.type, f.to, resolve(f.to));
                break;
            case 0x6C: {
                in.i();
                String target = in.s();
                for (Conn t : devices(target)) {
                    t.send(0x6D, 0, SERVER, 0, t.loginId, new byte[0]);
                    unbind(t);
                    closer.schedule(() -> {
                        try {
                            t.socket.close();
                        } catch (IOException ignored) {
                        }
                    }, 1, TimeUnit.SECONDS);
                }
                break;
            }
            case 0xC9: case 0xCA: case 0xCD: case 0xCB: case 0xCF:
                if (toServer) serverInformation(c, f, in);
                else relay(c, f, f.type, f.to, resolve(f.to));
                break;
            case 0xCE: case 0xCC:
                if (!toServer) relay(c, f, f.type, f.to, resolve(f.to));
                break;
            case 0x67: case 0xD0:
                relay(c, f, f.type, f.to, resolve(f.to));
                break;
            case 0xD3:
                relay(c, f, f.type, f.to, resolve(f.to));
                relay(c, f, 0xD4, f.to, devices(c.userId));
                break;
            case 0xD5:
                relay(c, f, 0xD0, f.to, resolve(f.to));
                break;
            case 0x12E: {
                relay(c, f, f.type, f.to, resolve(f.to));
                in.i();
                int agree = in.b();
                int answerType = in.i();
                in.l();
                in.s();
                in.l();
                String project = in.s();
                for (Conn d : devices(c.userId))
                    if (d != c) d.send(0x134, 0, SERVER, 0, d.loginId, new Body().b(agree).i(answerType).s(project).sized());
                break;
            }
            case 0x12D: case 0x12F: case 0x130: case 0x131:
                relay(c, f, f.type, f.to, resolve(f.to));
                break;
            default:
                groupsAndContacts(c, f, in);
        }
    }

    static void serverInformation(Conn c, Frame f, In in) {
        in.i();
        if (f.type == 0xCF) {
            int blob = in.i();
            byte[] fragment = in.bytes();
            in.i();
            int infoType = in.i();
            ByteArrayOutputStream whole = c.blobs.computeIfAbsent(blob, k -> new ByteArrayOutputStream());
            whole.write(fragment, 0, fragment.length);
            if (in.b() == 1) printInformation(c, infoType, c.blobs.remove(blob).toByteArray());
            return;
        }
        byte[] content = in.bytes();
        int infoType = in.i();
        if (f.type == 0xCB) {
            reply(c, f, 0xCC, new Body().i(content == null ? -1 : content.length)
                    .raw(content == null ? new byte[0] : content).i(infoType).sized());
            return;
        }
        printInformation(c, infoType, content);
        if (f.type == 0xCD) reply(c, f, 0xCE, new byte[0]);
    }

    static void printInformation(Conn c, int type, byte[] content) {
        log("information from=" + c.userId + " type=" + type + " content="
                + (content == null ? "null" : new String(content, StandardCharsets.UTF_8)));
    }

    static void groupsAndContacts(Conn c, Frame f, In in) {
        String user = c.userId;
        switch (f.type) {
            case 0x1F6: {
                in.i();
                boolean onlineOnly = in.b() == 1;
                String tag = in.s();
                List<String> v = onlineOnly ? onlineOf(friendsOf(user), user)
                        : friendsOf(tag == null || tag.trim().isEmpty() ? user : tag);
                reply(c, f, 0x1F6, new Body().list(v).sized());
                break;
            }
            case 0x25B: case 0x2BF: {
                in.i();
                List<String> members = groups.getOrDefault(in.s(), new ArrayList<>());
                List<String> on = onlineOf(members, null);
                List<String> off = new ArrayList<>(members);
                off.removeAll(on);
                reply(c, f, f.type, new Body().list(on).list(off).sized());
                break;
            }
            case 0x25C: case 0x25D:
                relayToGroup(c, f, f.to, groups.getOrDefault(f.to, new ArrayList<>()));
                break;
            case 0x2C2: {
                in.i();
                boolean onlineOnly = in.b() == 1;
                List<String> v = onlineOnly ? onlineOf(contactsOf(user), user) : contactsOf(user);
                reply(c, f, 0x2C2, new Body().list(v).sized());
                break;
            }
            case 0x2C0: case 0x2C1: {
                String group = f.to.substring(1);
                relayToGroup(c, f, group, groups.getOrDefault(group, new ArrayList<>()));
                break;
            }
            default:
                dynamicGroups(c, f, in);
        }
    }

    static byte[] groupInformation(String id) {
        DynGroup g = dyn(id, false);
        return new Body().s(id).list(new ArrayList<>(g.members)).s(g.tag).sized();
    }

    static byte[] groupMembers(String group, List<String> members, String operator) {
        return new Body().s(group).list(members).s(operator).sized();
    }

    static void dynamicGroups(Conn c, Frame f, In in) {
        String user = c.userId;
        switch (f.type) {
            case 814: case 818: {
                List<String> v = new ArrayList<>();
                if (f.type == 818) v = onlineOf(dynMates(user), user);
                else for (Map.Entry<String, DynGroup> e : dynGroups.entrySet())
                    if (e.getValue().members.contains(user)) v.add(e.getKey());
                reply(c, f, f.type, new Body().list(v).bytes());
                return;
            }
            case 800: case 801: case 802: {
                in.i();
                String id = in.s();
                DynGroup g = dyn(id, f.type == 801);
                if (f.type == 801 && g.members.add(user))
                    notifyUsers(onlineOf(g.members, user), 805, new Body().s(id).s(user).sized());
                if (f.type == 802 && g.members.remove(user))
                    notifyUsers(onlineOf(g.members, user), 806, new Body().s(id).s(user).sized());
                if (f.type != 802) reply(c, f, f.type, groupInformation(id));
                return;
            }
            case 803: case 804: case 817: {
                in.i();
                String id = in.s();
                List<String> users = in.list();
                String operator = in.s();
                DynGroup g = dyn(id, f.type == 803);
                List<String> others = new ArrayList<>(g.members);
                others.removeAll(users);
                others.remove(operator);
                if (f.type == 803) {
                    g.members.addAll(users);
                    byte[] member = new Body().raw(groupInformation(id)).s(operator).sized();
                    notifyUsers(onlineOf(users, null), 807, member);
                    notifyUsers(onlineOf(others, null), 809, groupMembers(id, users, operator));
                } else if (f.type == 804) {
                    g.members.removeAll(users);
                    notifyUsers(onlineOf(users, null), 808, new Body().s(id).s(operator).sized());
                    notifyUsers(onlineOf(others, null), 810, groupMembers(id, users, operator));
                } else {
                    notifyUsers(onlineOf(users, null), 813, new Body().raw(groupInformation(id)).s(operator).sized());
                }
                return;
            }
            case 815: {
                in.i();
                String id = in.s();
                DynGroup g = dyn(id, false);
                g.tag = in.s();
                notifyUsers(onlineOf(g.members, user), 816, new Body().s(id).s(user).s(g.tag).sized());
                return;
            }
            case 819: {
                String id = f.to.substring(1);
                relayToGroup(c, f, id, new ArrayList<>(dyn(id, false).members));
                return;
            }
            default:
                log("unhandled type=0x" + Integer.toHexString(f.type));
        }
    }
}
