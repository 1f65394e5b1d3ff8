// ForumStandIn: the stand-in forum server written for this project. It answers the XML-RPC methods that
// app.common.service.ForumService calls (Apache XML-RPC server), over its own in-memory forums, topics, users,
// subscriptions and conversations. Sign-in checks the password and sets a session cookie; posting needs it.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.common.ServerStreamConnection;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.server.XmlRpcStreamServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

public class ForumStandIn implements HttpHandler {
    /** A request's session: the cookie it came with, and the one a sign-in gives. */
    static class Session extends XmlRpcHttpRequestConfigImpl {
        String sid, newSid;
    }

    static class Topic {
        String id, forum, type, title, author, text;
        Date date;
        int replies, views, likes;
        boolean closed, unread;
        Set<String> repliers = new HashSet<>();
    }

    static class Conversation {
        String id, subject, authorId;
        List<String> userIds;
        Date date;
    }

    private static final String AVATAR = "http://localhost:" + StandInServer.port() + "/images/forum.png";
    private final XmlRpcStreamServer server = new XmlRpcStreamServer() { };
    /** id -> {name, password} */
    private final Map<String, String[]> users = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    /** id -> {parent, name, category "1"/"", url} */
    private final Map<String, String[]> forums = new LinkedHashMap<>();
    private final List<Topic> topics = new ArrayList<>();
    private final Map<String, Set<String>> subscribedTopics = new HashMap<>(), subscribedForums = new HashMap<>();
    private final List<Conversation> conversations = new ArrayList<>();

    public ForumStandIn() {
        server.setHandlerMapping(name -> request -> call(name, request));
        users.put("1", new String[]{"alice", "secret"});
        users.put("2", new String[]{"bob", "hunter2"});
        users.put("3", new String[]{"carol", "carol123"});
        forums.put("1", new String[]{"-1", "Football", "1", ""});
        forums.put("2", new String[]{"1", "Premier League", "", ""});
        forums.put("3", new String[]{"1", "Transfers", "", ""});
        forums.put("4", new String[]{"-1", "General chat", "", ""});
        forums.put("5", new String[]{"-1", "Club website", "", "http://localhost:" + StandInServer.port() + "/"});
        long now = System.currentTimeMillis();
        for (int i = 1; i <= 25; i++) {
            topic("2", "", "Match report " + i, users.get(String.valueOf(1 + i % 3))[0], "Goals and highlights of match " + i, now - i * 3_600_000L)
                    .closed = i == 25;
        }
        topic("2", "TOP", "Forum rules", "alice", "Be kind to each other", now - 90 * 86_400_000L);
        topic("2", "TOP", "Posting guidelines", "alice", "One topic per match", now - 80 * 86_400_000L);
        topic("2", "ANN", "Welcome to the new season", "alice", "The season starts on Saturday", now - 10 * 86_400_000L);
        topic("3", "", "Transfer rumours", "bob", "Who is coming in this summer?", now - 30 * 60_000L);
        topic("3", "", "Summer signings", "alice", "A goal keeper at last", now - 2 * 86_400_000L);
        topic("4", "", "Introduce yourself", "carol", "Hello from the north stand", now - 3 * 86_400_000L);
        subscribedTopics.put("1", new HashSet<>(Arrays.asList("t3", "t4")));
        subscribedForums.put("1", new HashSet<>(Arrays.asList("3")));
        for (int i = 21; i >= 1; i--) {
            conversation("Match day chat " + i, "1", now - (i + 48) * 3_600_000L, "1", "2");
        }
        conversation("Tickets for Saturday", "2", now - 3_600_000L, "1", "2");
        conversation("Away trip", "3", now - 86_400_000L, "1", "3");
        conversation("Fantasy league", "2", now - 2 * 86_400_000L, "2", "3");
    }

    private Topic topic(String forum, String type, String title, String author, String text, long date) {
        Topic t = new Topic();
        t.id = "t" + (topics.size() + 1);
        t.forum = forum;
        t.type = type;
        t.title = title;
        t.author = author;
        t.text = text;
        t.date = new Date(date);
        t.replies = topics.size() % 7;
        t.views = 10 + topics.size() * 13;
        t.likes = topics.size() % 4;
        t.unread = topics.size() % 3 == 0;
        if (topics.size() % 2 == 0) {
            t.repliers.add("bob");
        }
        topics.add(0, t);
        return t;
    }

    private void conversation(String subject, String authorId, long date, String... userIds) {
        Conversation c = new Conversation();
        c.id = "c" + (conversations.size() + 1);
        c.subject = subject;
        c.authorId = authorId;
        c.date = new Date(date);
        c.userIds = Arrays.asList(userIds);
        conversations.add(0, c);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try (ex) {
            Session session = new Session();
            session.setEncoding("UTF-8");
            String cookie = ex.getRequestHeaders().getFirst("Cookie");
            if (cookie != null && cookie.startsWith("sid=")) {
                session.sid = cookie.substring(4);
            }
            final InputStream in = ex.getRequestBody();
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            server.execute(session, new ServerStreamConnection() {
                public InputStream newInputStream() {
                    return in;
                }

                public OutputStream newOutputStream() {
                    return out;
                }

                public void close() {
                }
            });
            if (session.newSid != null) {
                ex.getResponseHeaders().set("Set-Cookie", "sid=" + session.newSid + "; Path=/");
            }
            ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            ex.sendResponseHeaders(200, out.size());
            ex.getResponseBody().write(out.toByteArray());
        } catch (XmlRpcException e) {
            throw new IOException(e);
        }
    }

    private synchronized Object call(String method, XmlRpcRequest r) throws XmlRpcException {
        Session session = (Session) r.getConfig();
        String me = session.sid == null ? null : sessions.get(session.sid);
        switch (method) {
            case "get_config":
                return map("guest_search", true, "unread", true);
            case "get_forum":
                return forumStructs(id -> true);
            case "login": {
                String name = text(r, 0);
                for (Map.Entry<String, String[]> u : users.entrySet()) {
                    if (u.getValue()[0].equals(name)) {
                        if (!u.getValue()[1].equals(text(r, 1))) {
                            return map("result", false, "result_text", "Wrong password for " + name);
                        }
                        session.newSid = UUID.randomUUID().toString();
                        sessions.put(session.newSid, u.getKey());
                        return map("result", true, "result_text", "", "user_id", u.getKey());
                    }
                }
                return map("result", false, "result_text", "No user named " + name);
            }
            case "get_topic": {
                String forum = text(r, 0), type = text(r, 3);
                return page(t -> t.forum.equals(forum) && t.type.equals(type), r, 1, me);
            }
            case "get_latest_topic":
                return page(t -> true, r, 0, me);
            case "search_topic": {
                String q = text(r, 0).toLowerCase(Locale.ROOT);
                return page(t -> (t.title + " " + t.text).toLowerCase(Locale.ROOT).contains(q), r, 1, me);
            }
            case "get_participated_topic": {
                String name = text(r, 0);
                return page(t -> t.author.equals(name) || t.repliers.contains(name), r, 1, me);
            }
            case "get_user_topic":
                return page(t -> t.author.equals(text(r, 0)), null, 0, me);
            case "get_user_reply_post":
                return page(t -> t.repliers.contains(text(r, 0)), null, 0, me);
            default:
                break;
        }
        // The rest is the signed-in user's.
        if (me == null) {
            return map("result", false, "result_text", "Please sign in first");
        }
        Set<String> subscribed = subscribedTopics.computeIfAbsent(me, k -> new HashSet<>());
        switch (method) {
            case "get_subscribed_topic":
                return page(t -> subscribed.contains(t.id), r, 0, me);
            case "get_unread_topic":
                return page(t -> t.unread, r, 0, me);
            case "get_subscribed_forum":
                return map("result", true, "forums", forumStructs(id -> subscribedForums.getOrDefault(me, Set.of()).contains(id)));
            case "subscribe_topic":
                subscribed.add(text(r, 0));
                return map("result", true, "result_text", "");
            case "unsubscribe_topic":
                subscribed.remove(text(r, 0));
                return map("result", true, "result_text", "");
            case "new_topic": {
                String[] forum = forums.get(text(r, 0));
                if (forum == null || forum[2].length() > 0 || text(r, 1).trim().isEmpty()) {
                    return map("result", false, "result_text", forum == null || forum[2].length() > 0 ? "Topics cannot be posted here" : "The subject is empty");
                }
                Topic t = topic(text(r, 0), "", text(r, 1), users.get(me)[0], text(r, 2), System.currentTimeMillis());
                t.unread = true;
                return map("result", true, "result_text", "", "topic_id", t.id);
            }
            case "get_conversations": {
                List<Object> list = new ArrayList<>();
                conversations.sort((x, y) -> y.date.compareTo(x.date));
                for (Conversation c : conversations) {
                    if (c.userIds.contains(me)) {
                        Map<String, Object> participants = new HashMap<>();
                        for (String id : c.userIds) {
                            participants.put(id, map("username", users.get(id)[0].getBytes(StandardCharsets.UTF_8), "icon_url", AVATAR));
                        }
                        list.add(map("conv_id", c.id, "conv_subject", c.subject, "author_id", c.authorId,
                                "last_conv_time", c.date, "participants", participants));
                    }
                }
                return map("result", true, "list", range(list, (Integer) r.getParameter(0), (Integer) r.getParameter(1)).toArray());
            }
            case "new_conversation": {
                List<String> ids = new ArrayList<>(List.of(me));
                for (Object name : (Object[]) r.getParameter(0)) {
                    String id = userId(new String((byte[]) name, StandardCharsets.UTF_8));
                    if (id == null) {
                        return map("result", false, "result_text", "No user named " + new String((byte[]) name, StandardCharsets.UTF_8));
                    }
                    ids.add(id);
                }
                conversation(text(r, 1), me, System.currentTimeMillis(), ids.toArray(new String[0]));
                return map("result", true, "result_text", "");
            }
            default:
                throw new XmlRpcException("No such method: " + method);
        }
    }

    private String userId(String name) {
        for (Map.Entry<String, String[]> u : users.entrySet()) {
            if (u.getValue()[0].equals(name)) {
                return u.getKey();
            }
        }
        return null;
    }

    private Object[] forumStructs(Predicate<String> which) {
        List<Object> list = new ArrayList<>();
        for (Map.Entry<String, String[]> f : forums.entrySet()) {
            if (which.test(f.getKey())) {
                String[] v = f.getValue();
                boolean newPosts = false;
                for (Topic t : topics) {
                    newPosts |= t.forum.equals(f.getKey()) && t.unread;
                }
                list.add(map("forum_id", f.getKey(), "parent_id", v[0], "forum_name", v[1], "sub_only", v[2].length() > 0, "url", v[3], "new_post", newPosts));
            }
        }
        return list.toArray();
    }

    /** The topics that match, newest first; the page runs from parameter `from` to `from + 1` (inclusive), or all when r is null. */
    private Map<String, Object> page(Predicate<Topic> which, XmlRpcRequest r, int from, String me) {
        List<Object> list = new ArrayList<>();
        List<Topic> newestFirst = new ArrayList<>(topics);
        newestFirst.sort((a, b) -> b.date.compareTo(a.date));
        for (Topic t : newestFirst) {
            if (which.test(t)) {
                list.add(map("forum_id", t.forum, "forum_name", forums.get(t.forum)[1], "topic_id", t.id,
                        "topic_title", bytes(t.title), "topic_author_name", bytes(t.author), "icon_url", AVATAR,
                        "short_content", bytes(t.text), "reply_number", t.replies, "view_number", t.views, "like_count", t.likes,
                        "last_reply_time", t.date, "new_post", t.unread, "is_closed", t.closed,
                        "is_subscribed", me != null && subscribedTopics.getOrDefault(me, Set.of()).contains(t.id)));
            }
        }
        if (r != null) {
            list = range(list, (Integer) r.getParameter(from), (Integer) r.getParameter(from + 1));
        }
        return map("result", true, "total_topic_num", list.size(), "topics", list.toArray());
    }

    private static List<Object> range(List<Object> list, int start, int end) {
        return list.subList(Math.min(start, list.size()), Math.min(end + 1, list.size()));
    }

    private static String text(XmlRpcRequest r, int i) {
        Object o = r.getParameter(i);
        return o instanceof byte[] ? new String((byte[]) o, StandardCharsets.UTF_8) : String.valueOf(o);
    }

    private static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    private static HashMap<String, Object> map(Object... kv) {
        HashMap<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }
}
