/*
 * Replacement for the Knips API and OAuth server, which can't be had here: written from the app's
 * calls (RestClient.SSBService and Session), on the JDK's HttpServer with Gson. It listens on
 * 127.0.0.1 at the port it is given, keeps its state in memory, seeded from seed.json beside this
 * file, and serves the placeholder images in images/ and the photos uploaded to it.
 */
package apiserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class ApiServer {
    private static final int PAGE_SIZE = 10;
    private static final long TOKEN_SECONDS = 3600;
    private static final long DAY = 24L * 3600 * 1000;
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    private final Gson gson = new Gson();
    private final HttpServer server;
    private final String host;
    private final Seed data;
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final Map<String, Integer> accessTokens = new HashMap<>();
    private final Map<String, Long> accessExpiry = new HashMap<>();
    private final Map<String, Integer> refreshTokens = new HashMap<>();
    private final List<String> ideas = new ArrayList<>();
    private final List<String> resets = new ArrayList<>();

    static class Seed {
        List<UserRec> users;
        List<TopicRec> topics;
        Banner banner;
        List<PostRec> posts;
        List<CommentRec> comments;
    }

    static class UserRec {
        int id;
        String email, password, screenname, firstname, lastname, gender, birthday, image;
        String phonenumber, city, postal, address, external, pushDevice, pushKey;
        boolean verified, notify_like, notify_comment, suspended;
    }

    static class TopicRec {
        int id, ends_in_days;
        String title, teaser, awards, description, terms, cover;
        long end;
    }

    static class Banner {
        String image, link;
    }

    static class PostRec {
        int id, topic, user, votes, days_ago;
        String image, description;
        double ration = 1;
        long created;
        Set<Integer> likers = new HashSet<>();
        List<String> reports = new ArrayList<>();
    }

    static class CommentRec {
        int id, post, user;
        String comment;
        long created;
    }

    /**
     * Starts a server on 127.0.0.1 at the port, or at a free one for 0.
     */
    public static ApiServer start(int port) throws IOException {
        return new ApiServer(port);
    }

    private ApiServer(int port) throws IOException {
        try (InputStream in = ApiServer.class.getResourceAsStream("seed.json")) {
            data = gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Seed.class);
        }
        long now = System.currentTimeMillis();
        for (TopicRec t : data.topics) t.end = now + t.ends_in_days * DAY;
        for (PostRec p : data.posts) {
            p.created = now - p.days_ago * DAY;
            if (p.likers == null) p.likers = new HashSet<>();
            if (p.reports == null) p.reports = new ArrayList<>();
            if (p.ration == 0) p.ration = 1;
        }
        for (int i = 0; i < data.comments.size(); i++) {
            data.comments.get(i).id = i + 1;
            data.comments.get(i).created = now - (data.comments.size() - i) * 3600 * 1000L;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        host = "127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
    }

    /**
     * The base address the app's API calls go to.
     */
    public String url() {
        return "http://" + host + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<String> reports(int postId) {
        return new ArrayList<>(post(postId).reports);
    }

    public synchronized List<String> ideas() {
        return new ArrayList<>(ideas);
    }

    /**
     * The account as users/me gives it, with its push registration.
     */
    public synchronized JsonObject account(String email) {
        UserRec u = userByEmail(email);
        JsonObject o = userJson(u);
        o.addProperty("push_device", u.pushDevice);
        o.addProperty("push_key", u.pushKey);
        return o;
    }

    // ---- routing ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            List<String> path = new ArrayList<>();
            for (String s : ex.getRequestURI().getPath().split("/")) if (!s.isEmpty()) path.add(s);
            Map<String, String> params = parseForm(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            Map<String, byte[]> parts = new HashMap<>();
            if (type != null && type.startsWith("multipart/")) {
                parts = parseMultipart(body, type);
            } else if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                params.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
            }
            if (!path.isEmpty() && path.get(0).equals("images") && path.size() == 2) {
                byte[] image = image(path.get(1));
                send(ex, image == null ? 404 : 200, image == null ? new byte[0] : image, "image/png");
                return;
            }
            Object answer;
            int status = 200;
            synchronized (this) {
                answer = route(ex.getRequestMethod(), path, params, parts);
            }
            if (answer instanceof Status) {
                status = ((Status) answer).code;
                answer = ((Status) answer).body;
            }
            send(ex, status, gson.toJson(answer).getBytes(StandardCharsets.UTF_8), "application/json");
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "{\"error\":\"server_error\"}".getBytes(StandardCharsets.UTF_8), "application/json");
        }
    }

    private static class Status {
        final int code;
        final Object body;

        Status(int code, Object body) {
            this.code = code;
            this.body = body;
        }
    }

    private Object route(String method, List<String> p, Map<String, String> q, Map<String, byte[]> parts) {
        String first = p.isEmpty() ? "" : p.get(0);
        boolean post = method.equals("POST");
        if (post && first.equals("oauth") && p.size() == 2) {
            switch (p.get(1)) {
                case "token":
                    return token(q);
                case "register":
                    return register(q);
                case "registerByExternalOAuth":
                    return registerExternal(q);
            }
        }
        UserRec me = userForToken(q.get("access_token"));
        if (first.equals("missions") && p.size() == 2) {
            return p.get(1).equals("winners") ? winnersList(me) : latestList();
        }
        if (first.equals("mission") && p.size() >= 3) {
            TopicRec t = topic(Integer.parseInt(p.get(1)));
            if (t == null) return error("not_found", "No such topic");
            int page = p.size() > 3 ? parsePage(p.get(3)) : 1;
            switch (p.get(2)) {
                case "latest":
                    return topicJson(t, page(postsOf(t, Comparator.comparingLong((PostRec x) -> -x.created)), page), me);
                case "best":
                    return topicJson(t, page(postsOf(t, Comparator.comparingInt((PostRec x) -> -votes(x))), page), me);
                case "winners":
                    return topicJson(t, winners(t), me);
            }
        }
        if (first.equals("post") && p.size() == 1 && post) {
            return upload(me, parts);
        }
        if (first.equals("post") && p.size() >= 2) {
            PostRec target = post(Integer.parseInt(p.get(1)));
            if (target == null) return error("not_found", "No such post");
            String action = p.size() > 2 ? p.get(2) : "";
            if (post && action.equals("like")) {
                if (me == null) return tokenError();
                if ("1".equals(q.get("direction"))) target.likers.add(me.id);
                else target.likers.remove(me.id);
                return postJson(target, me);
            }
            if (post && action.equals("flag")) {
                if (me == null) return tokenError();
                target.reports.add(text(parts, "description"));
                return postJson(target, me);
            }
            if (action.equals("comments")) {
                return comments(target);
            }
            if (post && action.equals("comment")) {
                if (me == null) return new Status(401, tokenError());
                String comment = text(parts, "comment");
                if (comment == null || comment.trim().isEmpty() || comment.length() > 200) {
                    return new Status(400, error("invalid_request", "A comment has 1 to 200 characters"));
                }
                CommentRec c = new CommentRec();
                c.id = data.comments.size() + 1;
                c.post = target.id;
                c.user = me.id;
                c.comment = comment;
                c.created = System.currentTimeMillis();
                data.comments.add(c);
                return comments(target);
            }
            return postJson(target, action.equals("me") ? me : null);
        }
        if (first.equals("users") && p.size() == 2 && p.get(1).equals("me")) {
            return me == null ? tokenError() : userJson(me);
        }
        if (first.equals("user") && post) {
            return updateUser(me, parts);
        }
        if (first.equals("password") && p.size() == 2 && p.get(1).equals("reset")) {
            String email = q.get("email");
            if (email == null || !EMAIL.matcher(email).matches()) {
                return new Status(400, error("invalid_request", "Invalid email address"));
            }
            resets.add(email);
            return list("ok");
        }
        if (first.equals("ping") && p.size() == 2 && p.get(1).equals("resend")) {
            return me == null ? tokenError() : list("ok");
        }
        if (first.equals("idea") && post) {
            if (me == null) return tokenError();
            String idea = text(parts, "description");
            if (idea == null || idea.trim().isEmpty()) return error("invalid_request", "No idea given");
            ideas.add(idea);
            JsonObject ok = new JsonObject();
            ok.addProperty("status", "ok");
            return ok;
        }
        return new Status(404, error("not_found", "No such call"));
    }

    // ---- OAuth ----

    private Object token(Map<String, String> q) {
        UserRec u;
        if ("refresh_token".equals(q.get("grant_type"))) {
            Integer id = refreshTokens.remove(q.get("refresh_token"));
            if (id == null) return new Status(400, error("invalid_grant", "Invalid refresh token"));
            u = user(id);
        } else if ("password".equals(q.get("grant_type"))) {
            if (isBlank(q.get("username")) || isBlank(q.get("password"))) {
                return new Status(400, error("invalid_request", "Username and password are required"));
            }
            u = userByEmail(q.get("username"));
            if (u == null || u.password == null || !u.password.equals(q.get("password"))) {
                return new Status(400, error("invalid_grant", "Invalid username and password combination"));
            }
        } else {
            return new Status(400, error("unsupported_grant_type", "Unknown grant type"));
        }
        if (u.suspended) return new Status(400, error("account_suspended", "This account is suspended"));
        return issueToken(u);
    }

    private JsonObject issueToken(UserRec u) {
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        accessTokens.put(access, u.id);
        accessExpiry.put(access, System.currentTimeMillis() + TOKEN_SECONDS * 1000);
        refreshTokens.put(refresh, u.id);
        JsonObject t = new JsonObject();
        t.addProperty("access_token", access);
        t.addProperty("expires_in", TOKEN_SECONDS);
        t.addProperty("token_type", "bearer");
        t.addProperty("refresh_token", refresh);
        t.add("scope", null);
        return t;
    }

    private Object register(Map<String, String> q) {
        Map<String, String> errors = new HashMap<>();
        String screenname = q.getOrDefault("screenname", "");
        if (screenname.isEmpty()) errors.put("screenname", "No screenname given");
        else if (screenname.length() < 5) errors.put("screenname", "Screenname should be at least 5 chars long");
        else if (data.users.stream().anyMatch(u -> screenname.equalsIgnoreCase(u.screenname))) {
            errors.put("screenname", "Screenname allready exists");
        }
        String email = q.getOrDefault("username", "");
        if (!EMAIL.matcher(email).matches()) errors.put("username", "Invalid email address");
        else if (userByEmail(email) != null) errors.put("username", "The email " + email + " allready exists");
        if (isBlank(q.get("phonenumber"))) errors.put("phonenumber", "No phonenumber given");
        String password = q.getOrDefault("password", "");
        if (password.isEmpty()) errors.put("password", "A password is required");
        else if (password.length() < 5) errors.put("password", "Password should be at least 5 chars long");
        if (isBlank(q.get("firstname"))) errors.put("firstname", "A firstname is required");
        if (isBlank(q.get("lastname"))) errors.put("lastname", "A lastname is required");
        if (!errors.isEmpty()) {
            JsonObject answer = error("invalid_request", "The registration has errors");
            JsonObject fields = new JsonObject();
            errors.forEach((field, message) -> fields.add(field, list(message)));
            answer.add("errors", fields);
            return new Status(400, answer);
        }
        UserRec u = newUser(screenname, email);
        u.password = password;
        u.firstname = q.get("firstname");
        u.lastname = q.get("lastname");
        u.gender = "f".equals(q.get("gender")) ? "f" : "m";
        u.birthday = birthday(q.get("birthday"));
        u.phonenumber = q.get("phonenumber");
        u.city = q.get("city");
        u.postal = q.get("postal");
        u.address = q.get("address");
        return issueToken(u);
    }

    private Object registerExternal(Map<String, String> q) {
        String service = q.get("service");
        String token = q.get("access_token");
        if (isBlank(service) || isBlank(token)) {
            return new Status(400, error("invalid_request", "Service and access token are required"));
        }
        String key = service + ":" + token;
        UserRec u = data.users.stream().filter(x -> key.equals(x.external)).findFirst().orElse(null);
        if (u == null) {
            u = newUser(service + "user" + (data.users.size() + 1), "");
            u.external = key;
            u.verified = true;
        }
        return issueToken(u);
    }

    private UserRec newUser(String screenname, String email) {
        UserRec u = new UserRec();
        u.id = data.users.stream().mapToInt(x -> x.id).max().orElse(0) + 1;
        u.screenname = screenname;
        u.email = email;
        u.gender = "m";
        u.birthday = "0000-00-00";
        u.image = "user-" + (1 + u.id % 3) + ".png";
        data.users.add(u);
        return u;
    }

    /**
     * The form's dd.MM.yyyy as yyyy-MM-dd; 0000-00-00 when none is given.
     */
    private static String birthday(String value) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new SimpleDateFormat("dd.MM.yyyy", Locale.US).parse(value));
        } catch (ParseException | NullPointerException e) {
            return "0000-00-00";
        }
    }

    // ---- objects ----

    private JsonArray latestList() {
        JsonArray list = new JsonArray();
        data.topics.stream().sorted(Comparator.comparingLong((TopicRec t) -> -t.end)).forEach(t -> list.add(topicJson(t, null, null)));
        JsonObject banner = new JsonObject();
        banner.addProperty("id", 0);
        banner.addProperty("type", "banner");
        banner.addProperty("banner_url", "http://" + host + "/images/" + data.banner.image);
        banner.addProperty("banner_link", data.banner.link);
        JsonArray withBanner = new JsonArray();
        for (int i = 0; i < list.size(); i++) {
            if (i == 1) withBanner.add(banner);
            withBanner.add(list.get(i));
        }
        return withBanner;
    }

    private JsonArray winnersList(UserRec me) {
        JsonArray list = new JsonArray();
        for (TopicRec t : data.topics) {
            if (!running(t)) list.add(topicJson(t, winners(t), me));
        }
        return list;
    }

    private List<PostRec> winners(TopicRec t) {
        List<PostRec> best = postsOf(t, Comparator.comparingInt((PostRec x) -> -votes(x)));
        return running(t) ? new ArrayList<>() : best.subList(0, Math.min(3, best.size()));
    }

    private JsonObject topicJson(TopicRec t, List<PostRec> posts, UserRec me) {
        JsonObject o = new JsonObject();
        String cover = host + "/images/" + t.cover;
        o.addProperty("id", t.id);
        o.addProperty("type", "mission");
        o.addProperty("title", t.title);
        o.addProperty("status", running(t) ? "running" : "finished");
        o.addProperty("enddate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(t.end));
        o.addProperty("description", t.description);
        o.addProperty("teaser", t.teaser);
        o.addProperty("awards", t.awards);
        o.addProperty("terms", t.terms);
        o.addProperty("num_posts", postsOf(t, Comparator.comparingInt(x -> x.id)).size());
        o.addProperty("cover", cover);
        o.addProperty("cover_dirty", cover);
        o.addProperty("cover_dirty_small", cover);
        o.addProperty("partner_logo", "");
        o.addProperty("partner_url", "");
        if (posts != null) {
            JsonArray list = new JsonArray();
            for (PostRec p : posts) list.add(postJson(p, me));
            o.add("posts", list);
        }
        return o;
    }

    private JsonObject postJson(PostRec p, UserRec viewer) {
        UserRec author = user(p.user);
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id);
        o.addProperty("mission_id", p.topic);
        o.addProperty("content", host + "/images/" + p.image);
        o.addProperty("description", p.description == null ? "" : p.description);
        o.addProperty("ration", p.ration);
        o.addProperty("votes", votes(p));
        o.addProperty("liked", viewer != null && p.likers.contains(viewer.id) ? 1 : 0);
        o.addProperty("off_topic", false);
        o.addProperty("user_screenname", author.screenname);
        o.add("user", userSummary(author));
        return o;
    }

    private JsonObject userSummary(UserRec u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("screenname", u.screenname);
        o.addProperty("user_image", "http://" + host + "/images/" + u.image);
        return o;
    }

    private JsonObject userJson(UserRec u) {
        JsonObject o = userSummary(u);
        o.addProperty("email", u.email);
        o.addProperty("gender", u.gender);
        o.addProperty("birthday", u.birthday);
        o.addProperty("verification_verified", String.valueOf(u.verified));
        o.addProperty("notify_like", u.notify_like);
        o.addProperty("notify_comment", u.notify_comment);
        JsonArray posts = new JsonArray();
        data.posts.stream().filter(p -> p.user == u.id).sorted(Comparator.comparingLong((PostRec x) -> -x.created))
                .forEach(p -> posts.add(postJson(p, u)));
        o.add("posts", posts);
        return o;
    }

    private JsonArray comments(PostRec p) {
        JsonArray list = new JsonArray();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        for (CommentRec c : data.comments) {
            if (c.post != p.id) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", c.id);
            o.addProperty("comment", c.comment);
            o.addProperty("created", format.format(c.created));
            o.add("user", userSummary(user(c.user)));
            list.add(o);
        }
        return list;
    }

    private Object upload(UserRec me, Map<String, byte[]> parts) {
        if (me == null) return tokenError();
        TopicRec t;
        try {
            t = topic(Integer.parseInt(text(parts, "mission_id")));
        } catch (NumberFormatException e) {
            t = null;
        }
        if (t == null || !running(t)) return error("mission_closed", "Photos can only be posted to a running topic");
        byte[] file = parts.get("file");
        if (file == null || file.length == 0) return error("invalid_request", "No file given");
        PostRec p = new PostRec();
        p.id = data.posts.stream().mapToInt(x -> x.id).max().orElse(0) + 1;
        p.topic = t.id;
        p.user = me.id;
        p.description = text(parts, "description");
        p.image = "upload-" + p.id + ".jpg";
        p.created = System.currentTimeMillis();
        p.ration = ratio(file);
        uploads.put(p.image, file);
        data.posts.add(p);
        return postJson(p, me);
    }

    private Object updateUser(UserRec me, Map<String, byte[]> parts) {
        if (me == null) return tokenError();
        if (parts.containsKey("notify_like")) me.notify_like = "1".equals(text(parts, "notify_like"));
        if (parts.containsKey("notify_comment")) me.notify_comment = "1".equals(text(parts, "notify_comment"));
        if (parts.containsKey("push_device")) me.pushDevice = text(parts, "push_device");
        if (parts.containsKey("push_key")) me.pushKey = text(parts, "push_key");
        if (parts.containsKey("file")) {
            me.image = "user-upload-" + me.id + "-" + UUID.randomUUID() + ".jpg";
            uploads.put(me.image, parts.get("file"));
        }
        return userJson(me);
    }

    // ---- helpers ----

    private synchronized byte[] image(String name) throws IOException {
        if (uploads.containsKey(name)) return uploads.get(name);
        try (InputStream in = ApiServer.class.getResourceAsStream("images/" + name)) {
            return in == null ? null : in.readAllBytes();
        }
    }

    private static double ratio(byte[] image) {
        try {
            BufferedImage b = ImageIO.read(new ByteArrayInputStream(image));
            return b == null ? 1 : (double) b.getHeight() / b.getWidth();
        } catch (IOException e) {
            return 1;
        }
    }

    private boolean running(TopicRec t) {
        return t.end > System.currentTimeMillis();
    }

    private int votes(PostRec p) {
        return p.votes + p.likers.size();
    }

    private List<PostRec> postsOf(TopicRec t, Comparator<PostRec> order) {
        List<PostRec> list = new ArrayList<>();
        for (PostRec p : data.posts) if (p.topic == t.id) list.add(p);
        list.sort(order);
        return list;
    }

    private static List<PostRec> page(List<PostRec> posts, int page) {
        int from = Math.min(posts.size(), (page - 1) * PAGE_SIZE);
        return posts.subList(from, Math.min(posts.size(), from + PAGE_SIZE));
    }

    private static int parsePage(String page) {
        try {
            return Math.max(1, Integer.parseInt(page));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    private UserRec userForToken(String token) {
        Integer id = token == null ? null : accessTokens.get(token);
        if (id == null || accessExpiry.get(token) < System.currentTimeMillis()) return null;
        return user(id);
    }

    private UserRec user(int id) {
        return data.users.stream().filter(u -> u.id == id).findFirst().orElse(null);
    }

    private UserRec userByEmail(String email) {
        return data.users.stream().filter(u -> u.email != null && !u.email.isEmpty() && u.email.equalsIgnoreCase(email)).findFirst().orElse(null);
    }

    private TopicRec topic(int id) {
        return data.topics.stream().filter(t -> t.id == id).findFirst().orElse(null);
    }

    private PostRec post(int id) {
        return data.posts.stream().filter(p -> p.id == id).findFirst().orElse(null);
    }

    private static JsonObject error(String code, String description) {
        JsonObject o = new JsonObject();
        o.addProperty("error", code);
        o.addProperty("error_description", description);
        return o;
    }

    private static JsonObject tokenError() {
        return error("invalid_token", "The access token is missing or not valid");
    }

    private static JsonArray list(String value) {
        JsonArray a = new JsonArray();
        a.add(value);
        return a;
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String text(Map<String, byte[]> parts, String name) {
        byte[] value = parts.get(name);
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> map = new HashMap<>();
        if (form == null || form.isEmpty()) return map;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            map.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    /**
     * The parts of a multipart/form-data body by name. Bytes are read as ISO-8859-1 text so that
     * each char is one byte and binary parts come back whole.
     */
    private static Map<String, byte[]> parseMultipart(byte[] body, String contentType) {
        Map<String, byte[]> parts = new HashMap<>();
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
        if (!m.find()) return parts;
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + m.group(1);
        for (String part : text.split(Pattern.quote(delimiter))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) continue;
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part.substring(0, headerEnd));
            if (!name.find()) continue;
            String value = part.substring(headerEnd + 4);
            if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
            parts.put(name.group(1), value.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    private static void send(HttpExchange ex, int status, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
