/*
 * Keeps one ForumModule per module id, taking its url from the app metadata's JSON, and sends
 * XML-RPC calls to that url through the private call method, which carries the module's session
 * cookie both ways. List methods turn a page and page size into inclusive start and end indexes,
 * run the method, reject an explicit false result through check, and map each struct to TopicInfo
 * or ForumInfo. Action-style calls return an ActionResult instead of throwing on refusal.
 * getForumModule also records the current module, which the id-less signIn and isSignedIn read, so
 * an id-taking call must run first. Text goes out as UTF-8 bytes and comes back through str.
 */
package app.common.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.appyet.context.ApplicationContext;
import com.appyet.metadata.MetadataModule;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcClientException;
import org.apache.xmlrpc.client.XmlRpcSunHttpTransport;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.common.forum.model.ForumInfo;
import app.common.forum.model.ForumModule;
import app.common.forum.model.TopicInfo;
import app.forum.model.ForumConversationItem;
import app.forum.model.ForumConversationPage;

/**
 * The forum client: talks XML-RPC to the server each forum module's metadata names, keeps the
 * signed-in session (its cookie) and caches forums and topics per module.
 */
@SuppressWarnings("unchecked")
public class ForumService {
    /** A list answer: topics (or other data), or the server's refusal. */
    public static class ForumListResult<T> {
        public boolean success;
        public String message;
        public T data;
        /**
         * Filled only by the user topic lists; getConversations uses data instead.
         */
        public List<TopicInfo> topics;
    }

    /** The answer to an action (sign-in, post, subscribe ...). */
    public static class ActionResult {
        public boolean success;
        public String message;
    }

    private final ApplicationContext appContext;
    private final SharedPreferences prefs;
    /**
     * A ForumModule is created on first request and kept for the life of the service, so its
     * cookie, caches and sign-in state persist across calls.
     */
    private final Map<Long, ForumModule> modules = new HashMap<>();
    /** The module last asked for, which the calls without a module id use. */
    private ForumModule current;

    public ForumService(ApplicationContext appContext) {
        this.appContext = appContext;
        prefs = appContext.getSharedPreferences("forum", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that two threads asking for a new id share one ForumModule; every call,
     * including the id-taking service methods, also makes the returned module current.
     */
    public synchronized ForumModule getForumModule(long moduleId) {
        ForumModule m = modules.get(moduleId);
        if (m == null) {
            m = new ForumModule();
            m.moduleId = moduleId;
            // Every metadata module is scanned; when several share the id, the last one with
            // JsonData sets url, and when none matches, url stays null and prepareModule throws.
            for (MetadataModule mm : appContext.metadata.MetadataModules) {
                if (mm.Id == moduleId && mm.JsonData != null) {
                    m.url = new Gson().fromJson(mm.JsonData, JsonObject.class).get("url").getAsString();
                }
            }
            modules.put(moduleId, m);
        }
        current = m;
        return m;
    }

    /**
     * Linear search of the loaded list; null when forums have not been loaded yet or no id
     * matches.
     */
    public ForumInfo getForum(long moduleId, String forumId) {
        List<ForumInfo> forums = getForumModule(moduleId).forums;
        if (forums != null) {
            for (ForumInfo f : forums) {
                if (f.id.equals(forumId)) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * Call this before talking to the server: with a null url, call would fail building the URL
     * instead.
     */
    public void prepareModule(long moduleId) {
        if (getForumModule(moduleId).url == null) {
            throw new IllegalStateException("module " + moduleId + " names no forum server");
        }
    }

    public boolean hasChecksums() {
        // Only the list checksum key is tested; saveChecksums writes both keys together.
        return prefs.contains("ForumListChecksum");
    }

    public void saveChecksums(String listChecksum, String groupsChecksum) {
        prefs.edit().putString("ForumListChecksum", listChecksum).putString("ForumGroupsChecksum", groupsChecksum).apply();
    }

    /** A checksum of the forums a module holds (ids and names). */
    public String getForumListChecksum(ForumModule m) {
        StringBuilder sb = new StringBuilder();
        if (m.forums != null) {
            for (ForumInfo f : m.forums) {
                // Joins id:name; for each forum in list order, so forums 1 News and 2 Help give
                // 1:News;2:Help; before hashing, and renaming, adding, removing or reordering
                // forums changes the checksum.
                sb.append(f.id).append(':').append(f.name).append(';');
            }
        }
        // String.hashCode as hex, at most eight digits; an empty list and an unloaded list give
        // the same checksum.
        return Integer.toHexString(sb.toString().hashCode());
    }

    /** A checksum of the module's categories. */
    public String getForumGroupsChecksum(ForumModule m) {
        StringBuilder sb = new StringBuilder();
        if (m.forums != null) {
            for (ForumInfo f : m.forums) {
                // Only categories count, so changes to ordinary forums or to names leave this
                // checksum unchanged.
                if (f.subOnly) {
                    sb.append(f.id).append(';');
                }
            }
        }
        return Integer.toHexString(sb.toString().hashCode());
    }

    public void loadConfig(long moduleId) throws Exception {
        ForumModule m = getForumModule(moduleId);
        // The whole settings struct is kept; canSearch and isPublic read its guest_search and
        // unread flags.
        m.config = (Map<String, Object>) call(m, "get_config");
    }

    public void loadForums(long moduleId) throws Exception {
        ForumModule m = getForumModule(moduleId);
        // get_forum must answer with an array of forum structs, which forums() casts; the raw
        // answer is kept in forumsData as well.
        Object answer = call(m, "get_forum");
        m.forums = forums(answer);
        m.forumsData = answer;
    }

    public void clearForumCache(long moduleId) {
        // Only the raw answer is dropped; the parsed forums list stays until the next loadForums.
        getForumModule(moduleId).forumsData = null;
    }

    public void clearTopicCache(long moduleId) {
        ForumModule m = getForumModule(moduleId);
        // With topicsData null, topics() stops caching until loadTopicsData runs again.
        m.topicsData = null;
        m.subscriptionForums = null;
    }

    public void clearCache(long moduleId) {
        clearForumCache(moduleId);
        clearTopicCache(moduleId);
    }

    /** Whether the current module is signed in. */
    public boolean isSignedIn() {
        return current != null && current.signedIn;
    }

    /** Signs the current module in; empty credentials (a guest) ask nothing of the server. */
    public ActionResult signIn(String login, String password) throws Exception {
        return signIn(current.moduleId, login, password);
    }

    public ActionResult signIn(long moduleId, String login, String password) throws Exception {
        ForumModule m = getForumModule(moduleId);
        ActionResult result = new ActionResult();
        // An empty or null login counts as a guest: no call is made, success stays false, message
        // null, and the module's signed-in state is untouched.
        if (TextUtils.isEmpty(login)) {
            return result;
        }
        // Name and password go as byte arrays, which XML-RPC sends as base64, so non-ASCII text
        // arrives as UTF-8; a null password is sent empty.
        Map<String, Object> r = (Map<String, Object>) call(m, "login", bytes(login), bytes(password));
        result.success = Boolean.TRUE.equals(r.get("result"));
        result.message = str(r.get("result_text"));
        if (result.success) {
            // Only success sets the session fields; a failed sign-in leaves any earlier signedIn,
            // userName and userId in place. The cookie the server set is already stored by call.
            m.signedIn = true;
            m.userName = login;
            m.userId = str(r.get("user_id"));
        }
        return result;
    }

    public void loadTopicsData(long moduleId) {
        ForumModule m = getForumModule(moduleId);
        // Creating the map is what turns caching on: topics() stores into topicsData only when it
        // is non-null.
        if (m.topicsData == null) {
            m.topicsData = new HashMap<>();
        }
    }

    /** type: "TOP" stickies, "ANN" announcements, "" the other topics. */
    public List<TopicInfo> getForumTopics(long moduleId, String forumId, int page, int pageSize, String type) throws Exception {
        // Pages start at 0 and both indexes are inclusive: page 2 with 20 per page asks for topics
        // 40 to 59.
        return topics(moduleId, "get_topic", forumId, page * pageSize, page * pageSize + pageSize - 1, type);
    }

    public List<TopicInfo> getSubscribedTopics(long moduleId, int page, int pageSize) throws Exception {
        return topics(moduleId, "get_subscribed_topic", page * pageSize, page * pageSize + pageSize - 1);
    }

    public void loadSubscriptions(long moduleId) throws Exception {
        ForumModule m = getForumModule(moduleId);
        // check throws on refusal; otherwise the forums key must hold an array of forum structs.
        m.subscriptionForums = forums(check(call(m, "get_subscribed_forum")).get("forums"));
    }

    public List<ForumInfo> getSubscriptionForums(long moduleId) {
        return getForumModule(moduleId).subscriptionForums;
    }

    public List<TopicInfo> getParticipatedTopics(long moduleId, int page, int pageSize, String userName, String userId) throws Exception {
        // userName goes as bytes, userId as text, with null sent as an empty string.
        return topics(moduleId, "get_participated_topic", bytes(userName), page * pageSize, page * pageSize + pageSize - 1, orEmpty(userId));
    }

    public List<TopicInfo> getUnreadTopics(long moduleId, int page, int pageSize) throws Exception {
        return topics(moduleId, "get_unread_topic", page * pageSize, page * pageSize + pageSize - 1);
    }

    public List<TopicInfo> getTimelineTopics(long moduleId, int page, int pageSize) throws Exception {
        return topics(moduleId, "get_latest_topic", page * pageSize, page * pageSize + pageSize - 1);
    }

    public List<TopicInfo> searchTopics(long moduleId, int page, int pageSize, String query) throws Exception {
        return topics(moduleId, "search_topic", bytes(query), page * pageSize, page * pageSize + pageSize - 1);
    }

    public ForumListResult getStartedByTopics(long moduleId, String userName, String userId) throws Exception {
        return userTopics(moduleId, "get_user_topic", userName, userId);
    }

    public ForumListResult getRepliedByTopics(long moduleId, String userName, String userId) throws Exception {
        return userTopics(moduleId, "get_user_reply_post", userName, userId);
    }

    public ActionResult subscribeTopic(long moduleId, String topicId) throws Exception {
        return action(moduleId, "subscribe_topic", topicId);
    }

    public ActionResult unsubscribeTopic(long moduleId, String topicId) throws Exception {
        return action(moduleId, "unsubscribe_topic", topicId);
    }

    public ActionResult newTopic(long moduleId, String forumId, String subject, String text) throws Exception {
        return action(moduleId, "new_topic", orEmpty(forumId), bytes(subject), bytes(text));
    }

    public ActionResult newConversation(long moduleId, String recipient, String subject, String text) throws Exception {
        // Recipients go as an array, here holding one name as bytes.
        return action(moduleId, "new_conversation", new Object[]{bytes(recipient)}, bytes(subject), bytes(text));
    }

    public ForumListResult<ForumConversationPage> getConversations(long moduleId, int page, int pageSize) throws Exception {
        // Same inclusive index scheme as the topic lists, but a refusal does not throw: success
        // false and the server's text come back with data null.
        Map<String, Object> r = (Map<String, Object>) call(getForumModule(moduleId), "get_conversations", page * pageSize, page * pageSize + pageSize - 1);
        ForumListResult<ForumConversationPage> result = new ForumListResult<>();
        result.success = Boolean.TRUE.equals(r.get("result"));
        result.message = str(r.get("result_text"));
        if (result.success) {
            result.data = new ForumConversationPage();
            // When result is true, list must be an array; each struct becomes one
            // ForumConversationItem in server order.
            for (Object o : (Object[]) r.get("list")) {
                Map<String, Object> c = (Map<String, Object>) o;
                ForumConversationItem item = new ForumConversationItem();
                item.id = str(c.get("conv_id"));
                item.title = str(c.get("conv_subject"));
                item.authorId = str(c.get("author_id"));
                item.date = (Date) c.get("last_conv_time");
                item.participants = (Map<String, Object>) c.get("participants");
                result.data.conversations.add(item);
            }
        }
        return result;
    }

    /** The address of a topic's page on the forum's site (the folder of its XML-RPC address). */
    public static String buildTopicUrl(ForumModule m, String topicId, String title, String forumId, boolean announcement) {
        // Keeps the address up to and including its last slash, so an XML-RPC path of
        // /board/rpc.php gives the /board/ folder; announcement chooses between the announcement
        // and topic pages.
        String site = m.url.substring(0, m.url.lastIndexOf('/') + 1);
        return site + (announcement ? "announcement" : "topic") + "?f=" + forumId + "&t=" + topicId;
    }

    private Object call(final ForumModule m, String method, Object... params) throws Exception {
        // A new client and transport per call, so only the module's cookie carries over from one
        // call to the next.
        final XmlRpcClient client = new XmlRpcClient();
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        config.setServerURL(new URL(m.url));
        client.setConfig(config);
        // The session rides on a cookie: sent with each call, replaced when the server sets one.
        client.setTransportFactory(() -> new XmlRpcSunHttpTransport(client) {
            @Override
            protected void initHttpHeaders(XmlRpcRequest request) throws XmlRpcClientException {
                super.initHttpHeaders(request);
                // A cookie is sent only once the server has set one; earlier calls go without.
                if (m.cookie != null) {
                    setRequestHeader("Cookie", m.cookie);
                }
            }

            @Override
            protected InputStream getInputStream() throws XmlRpcException {
                InputStream in = super.getInputStream();
                // Read after the response stream opens, when the headers are in; only the
                // name=value part before the first semicolon is kept, so sid=abc; path=/ stores
                // sid=abc.
                String cookie = getURLConnection().getHeaderField("Set-Cookie");
                if (cookie != null) {
                    m.cookie = cookie.split(";", 2)[0];
                }
                return in;
            }
        });
        // Returns the decoded answer (struct as Map, array as Object[], base64 as byte[]); a
        // server fault or transport error throws.
        return client.execute(method, params);
    }

    /** The answer's struct; a refusal throws with the server's message. */
    private static Map<String, Object> check(Object answer) {
        Map<String, Object> r = (Map<String, Object>) answer;
        // Only an explicit false throws; an answer without a result field passes as accepted.
        if (Boolean.FALSE.equals(r.get("result"))) {
            throw new IllegalStateException(str(r.get("result_text")));
        }
        return r;
    }

    private List<TopicInfo> topics(long moduleId, String method, Object... params) throws Exception {
        ForumModule m = getForumModule(moduleId);
        List<TopicInfo> list = new ArrayList<>();
        // A refusal throws IllegalStateException with the server's text; otherwise topics must
        // hold an array of structs.
        for (Object o : (Object[]) check(call(m, method, params)).get("topics")) {
            Map<String, Object> s = (Map<String, Object>) o;
            TopicInfo t = new TopicInfo();
            t.forumId = str(s.get("forum_id"));
            t.forumName = str(s.get("forum_name"));
            t.topicId = str(s.get("topic_id"));
            t.title = str(s.get("topic_title"));
            t.authorName = str(s.get("topic_author_name"));
            t.avatarUrl = str(s.get("icon_url"));
            t.summary = str(s.get("short_content"));
            // The counts are unboxed from Integer, so the struct must carry reply_number,
            // view_number and like_count as ints.
            t.replyCount = (Integer) s.get("reply_number");
            t.viewCount = (Integer) s.get("view_number");
            t.likeCount = (Integer) s.get("like_count");
            t.lastPostDate = (Date) s.get("last_reply_time");
            t.unread = Boolean.TRUE.equals(s.get("new_post"));
            t.subscribed = Boolean.TRUE.equals(s.get("is_subscribed"));
            t.closed = Boolean.TRUE.equals(s.get("is_closed"));
            list.add(t);
            // A later list overwrites an earlier entry with the same topic id, so the cache holds
            // the newest copy.
            if (m.topicsData != null) {
                m.topicsData.put(t.topicId, t);
            }
        }
        return list;
    }

    private ForumListResult userTopics(long moduleId, String method, String userName, String userId) throws Exception {
        ForumListResult result = new ForumListResult();
        // Only a refusal, which check raises as IllegalStateException, becomes success false with
        // the message; network and XML-RPC failures still throw.
        try {
            result.topics = topics(moduleId, method, bytes(userName), orEmpty(userId));
            result.success = true;
        } catch (IllegalStateException ex) {
            result.message = ex.getMessage();
        }
        return result;
    }

    private ActionResult action(long moduleId, String method, Object... params) throws Exception {
        Map<String, Object> r = (Map<String, Object>) call(getForumModule(moduleId), method, params);
        ActionResult result = new ActionResult();
        // A missing result reads as failure here, whereas check lets it pass.
        result.success = Boolean.TRUE.equals(r.get("result"));
        result.message = str(r.get("result_text"));
        return result;
    }

    private static List<ForumInfo> forums(Object answer) {
        List<ForumInfo> list = new ArrayList<>();
        for (Object o : (Object[]) answer) {
            Map<String, Object> s = (Map<String, Object>) o;
            ForumInfo f = new ForumInfo();
            f.id = str(s.get("forum_id"));
            f.parentId = str(s.get("parent_id"));
            f.name = str(s.get("forum_name"));
            f.subOnly = Boolean.TRUE.equals(s.get("sub_only"));
            f.hasNewPosts = Boolean.TRUE.equals(s.get("new_post"));
            // str keeps null when the server sends no url, so only link forums get one.
            f.url = str(s.get("url"));
            list.add(f);
        }
        return list;
    }

    /** Text as it travels: base64 bytes (UTF-8) or a plain string. */
    private static String str(Object o) {
        // XML-RPC base64 values arrive as byte[] and are decoded as UTF-8; strings and numbers go
        // through toString, so an int id 42 becomes 42; null stays null.
        return o instanceof byte[] ? new String((byte[]) o, StandardCharsets.UTF_8) : o == null ? null : o.toString();
    }

    private static String orEmpty(String text) {
        return text == null ? "" : text;
    }

    private static byte[] bytes(String text) {
        // Null becomes an empty array, so the call still sends a base64 value.
        return orEmpty(text).getBytes(StandardCharsets.UTF_8);
    }
}
