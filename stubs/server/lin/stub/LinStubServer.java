// Stands in, for runs and tests, for the app's REST service (the calls of LinHttpManager), for
// Qiniu's upload host (POST /) and media host (GET /<key>) and for Weibo's users/show: data in
// memory, on 127.0.0.1.
package lin.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Runs each call under the server's lock, so requests are handled one at a time, and all state
 * lives in the maps below until stop. Upload tokens are signed with a random key made at each
 * start, unlike Qiniu, where an account's secret key signs them. A token from an earlier start
 * therefore fails with 401.
 */
public class LinStubServer implements HttpHandler {

	static final long TOKEN_LIFETIME = 14L * 24 * 60 * 60 * 1000;
	static final String ACCESS_KEY = "lin-stub";

	/**
	 * Ends a call with this status and {"error_code": status}.
	 */
	static class Failure extends Exception {
		final int status;

		Failure(int status) {
			this.status = status;
		}
	}

	static class Post {
		String pid;
		String creatorId;
		String content;
		int color;
		int orbit;
		double lat;
		double lon;
		long createAt;
		int views;
		Set<String> viewers = new HashSet<String>();
	}

	/**
	 * A comment (type 0), like (1) or dislike (2); read once the post's creator has read it.
	 */
	static class Act {
		String mid;
		int type;
		String text;
		double lat;
		double lon;
		String creatorId;
		Post post;
		long createAt;
		boolean read;
	}

	private HttpServer server;
	private final byte[] secret = new byte[20];
	private int lastId;
	private final Map<String, JSONObject> users = new HashMap<String, JSONObject>();
	// "qq:" + openId or "weibo:" + uid to user id
	private final Map<String, String> accounts = new HashMap<String, String>();
	private final Map<String, String> tokenUsers = new HashMap<String, String>();
	private final Map<String, Long> tokenExpires = new HashMap<String, Long>();
	private final Map<String, Post> posts = new LinkedHashMap<String, Post>();
	private final List<Act> acts = new ArrayList<Act>();
	// uid to {access token, screen name, gender, large avatar}
	private final Map<String, String[]> weiboUsers = new HashMap<String, String[]>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();

	public static LinStubServer start(int port) throws IOException {
		LinStubServer stub = new LinStubServer();
		new SecureRandom().nextBytes(stub.secret);
		stub.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		stub.server.createContext("/", stub);
		stub.server.start();
		return stub;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public String url() {
		return "http://127.0.0.1:" + port();
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized void addWeiboUser(String uid, String accessToken, String screenName,
			String gender, String avatarLarge) {
		weiboUsers.put(uid, new String[] {accessToken, screenName, gender, avatarLarge});
	}

	public static void main(String[] args) throws IOException {
		System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0).url());
	}

	public void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		Object answer;
		try {
			byte[] body = exchange.getRequestBody().readAllBytes();
			synchronized (this) {
				answer = answer(exchange, body);
			}
		} catch (Failure failure) {
			status = failure.status;
			answer = "{\"error_code\":" + status + "}";
		} catch (JSONException | IllegalArgumentException e) {
			status = 400;
			answer = "{\"error_code\":400}";
		} catch (Exception e) {
			throw new IOException(e);
		}
		byte[] bytes = answer instanceof byte[] ? (byte[]) answer : answer.toString().getBytes(UTF_8);
		// Each stored file is sent back as application/octet-stream, whereas Qiniu serves a file
		// with the MIME type it recorded at upload.
		exchange.getResponseHeaders().set("Content-Type",
				answer instanceof byte[] ? "application/octet-stream" : "application/json;charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private Object answer(HttpExchange exchange, byte[] body) throws Exception {
		String path = exchange.getRequestURI().getPath();
		String call = exchange.getRequestMethod() + " " + path;
		if (call.equals("POST /")) {
			return upload(exchange, body);
		}
		if (call.startsWith("GET /") && path.lastIndexOf('/') == 0) {
			if (!files.containsKey(path.substring(1))) throw new Failure(404);
			return files.get(path.substring(1));
		}
		JSONObject in = body.length > 0 ? new JSONObject(new String(body, UTF_8))
				: query(exchange.getRequestURI().getRawQuery());
		switch (call) {
		case "GET /2/users/show.json":
			String[] weiboUser = weiboUsers.get(in.getString("uid"));
			if (weiboUser == null || !weiboUser[0].equals(in.getString("access_token"))) {
				throw new Failure(401);
			}
			// Only these three fields come back, whereas Weibo's users/show returns the whole user
			// object, with id, description, location and more.
			return new JSONObject().put("screen_name", weiboUser[1]).put("gender", weiboUser[2])
					.put("avatar_large", weiboUser[3]);
		case "POST /v1/auth/qq":
			return login("qq:" + in.getString("qq_openId"), in);
		case "POST /v1/auth/weibo":
			return login("weibo:" + in.getString("weibo_uid"), in);
		case "GET /v1/posts":
			return nearbyPosts(in);
		}
		String uid = caller(exchange);
		long now = System.currentTimeMillis();
		switch (call) {
		case "GET /v1/users":
			return users.get(uid);
		case "POST /v1/users":
			JSONObject profile = users.get(uid);
			for (String name : new String[] {"nickname", "signature", "avatarurl"}) {
				if (in.has(name)) profile.put(name, in.getString(name));
			}
			for (String name : new String[] {"gender", "constellation"}) {
				if (in.has(name)) profile.put(name, in.getInt(name));
			}
			for (String name : new String[] {"year", "month", "day"}) {
				if (in.has("birth_" + name)) {
					profile.getJSONObject("birthday").put(name, in.getInt("birth_" + name));
				}
			}
			return profile;
		case "GET /v1/users/postsinfo":
			return new JSONObject().put("publish_count", publishes(uid).size())
					.put("participate_count", participates(uid).size())
					.put("message_count", messages(uid).size());
		case "GET /v1/users/notifyinfo":
			int unread = 0;
			for (Act act : messages(uid)) {
				if (!act.read) unread++;
			}
			return new JSONObject().put("notify_count", unread);
		case "POST /v1/posts":
			Post post = new Post();
			post.pid = newId();
			post.creatorId = uid;
			post.content = in.getString("content");
			post.color = in.getInt("dcolor");
			post.orbit = in.getInt("dorbit");
			post.lat = in.getDouble("lat");
			post.lon = in.getDouble("lon");
			post.createAt = now;
			if (post.content.isEmpty()) throw new Failure(400);
			posts.put(post.pid, post);
			return detail(post);
		case "GET /v1/posts/status":
			List<Act> votes = votes(post(in.getString("pid")), uid);
			return new JSONObject().put("status", votes.isEmpty() ? 0 : votes.get(0).type);
		case "POST /v1/posts/likes":
		case "POST /v1/posts/dislikes":
			Post voted = post(in.getString("pid"));
			if (!votes(voted, uid).isEmpty()) throw new Failure(400);
			act(voted, uid, call.endsWith("/likes") ? 1 : 2, "", in);
			return new JSONObject().put("likes_count", count(voted, 1))
					.put("dislikes_count", count(voted, 2));
		case "GET /v1/posts/publishes":
			JSONArray publishes = new JSONArray();
			for (Post published : page(publishes(uid), in)) {
				publishes.put(new JSONObject().put("pid", published.pid)
						.put("text", published.content).put("create_at", published.createAt));
			}
			return new JSONObject().put("publishes", publishes);
		case "GET /v1/comments":
			Post commented = post(in.getString("pid"));
			JSONArray comments = new JSONArray();
			for (Act act : page(acts(act -> act.post == commented && act.type == 0), in)) {
				comments.put(comment(act));
			}
			return new JSONObject().put("comments", comments);
		case "POST /v1/comments":
			String text = in.getString("text");
			if (text.isEmpty()) throw new Failure(400);
			return comment(act(post(in.getString("pid")), uid, 0, text, in));
		case "POST /v1/comments/markasread":
			Post read = post(in.getString("pid"));
			for (Act act : messages(uid)) {
				if (act.post == read) act.read = true;
			}
			read.viewers.add(uid);
			return new JSONObject();
		case "POST /v1/comments/markallasread":
			for (Act act : messages(uid)) {
				act.read = true;
			}
			return new JSONObject();
		case "GET /v1/comments/messages":
			JSONArray messages = new JSONArray();
			for (Act act : page(messages(uid), in)) {
				messages.put(message(act));
			}
			return new JSONObject().put("messages", messages);
		case "GET /v1/comments/participates":
			JSONArray participates = new JSONArray();
			for (Act act : page(participates(uid), in)) {
				participates.put(creator(message(act), "post_", act.post.creatorId));
			}
			return new JSONObject().put("participates", participates);
		case "GET /v1/qntoken":
			String policy = base64(new JSONObject().put("scope", in.getString("bucket"))
					.put("deadline", now / 1000 + 3600).toString().getBytes(UTF_8));
			return new JSONObject().put("token", ACCESS_KEY + ":" + sign(policy) + ":" + policy);
		}
		if (call.startsWith("GET /v1/posts/")) {
			Post viewed = post(path.substring("/v1/posts/".length()));
			viewed.views++;
			viewed.viewers.add(uid);
			return detail(viewed);
		}
		throw new Failure(404);
	}

	private JSONObject login(String account, JSONObject in) throws JSONException, Failure {
		// an empty openId or uid is bad input
		if (account.endsWith(":")) throw new Failure(400);
		String uid = accounts.get(account);
		if (uid == null) {
			JSONObject profile = new JSONObject().put("nickname", in.getString("nickname"))
					.put("gender", in.getInt("gender")).put("avatarurl", in.getString("avatarurl"))
					.put("constellation", -1).put("signature", "")
					.put("birthday", new JSONObject().put("year", -1).put("month", -1).put("day", -1));
			uid = newId();
			users.put(uid, profile.put("user_id", uid));
			accounts.put(account, uid);
		}
		String token = UUID.randomUUID().toString();
		tokenUsers.put(token, uid);
		tokenExpires.put(token, System.currentTimeMillis() + TOKEN_LIFETIME);
		return new JSONObject().put("user", uid).put("token", token);
	}

	private String caller(HttpExchange exchange) throws Failure {
		String token = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"))
				.replaceFirst("^Bearer ", "");
		Long expires = tokenExpires.get(token);
		if (expires == null || expires < System.currentTimeMillis()) throw new Failure(401);
		return tokenUsers.get(token);
	}

	private JSONArray nearbyPosts(JSONObject in) throws JSONException {
		double lat = in.getDouble("lat");
		double lon = in.getDouble("lon");
		double dist = in.getDouble("dist");
		String uid = in.optString("uid");
		List<Post> near = new ArrayList<Post>();
		for (Post post : posts.values()) {
			if (dist == 0 || distance(post, lat, lon) <= dist) near.add(post);
		}
		near.sort(Comparator.comparingDouble(post -> distance(post, lat, lon)));
		JSONArray answer = new JSONArray();
		for (Post post : near.subList(0, Math.min(near.size(), in.getInt("limit")))) {
			int size = Math.max(11, Math.min(41, 21 + 2 * (count(post, 1) - count(post, 2))));
			answer.put(new JSONObject().put("content", post.content).put("d", post.pid + ","
					+ post.color + "," + post.orbit + "," + size + "," + post.lat + "," + post.lon
					+ "," + (post.viewers.contains(uid) ? 1 : 0) + "," + post.createAt + ","
					+ post.creatorId));
		}
		return answer;
	}

	/**
	 * Great-circle distance in metres.
	 */
	private static double distance(Post post, double lat, double lon) {
		double a = Math.pow(Math.sin(Math.toRadians(post.lat - lat) / 2), 2)
				+ Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(post.lat))
				* Math.pow(Math.sin(Math.toRadians(post.lon - lon) / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}

	private Post post(String pid) throws Failure {
		Post post = posts.get(pid);
		if (post == null) throw new Failure(404);
		return post;
	}

	private JSONObject detail(Post post) throws JSONException {
		return creator(new JSONObject().put("pid", post.pid)
				.put("content", new JSONObject().put("words", post.content))
				.put("danmaku_attr", new JSONObject().put("color", post.color).put("orbit", post.orbit))
				.put("loc", new JSONArray().put(post.lon).put(post.lat))
				.put("likes_count", count(post, 1)).put("dislikes_count", count(post, 2))
				.put("views_count", post.views).put("create_at", post.createAt), "", post.creatorId);
	}

	private JSONObject creator(JSONObject item, String prefix, String uid) throws JSONException {
		return item.put(prefix + "creator_id", uid)
				.put(prefix + "creator_name", users.get(uid).getString("nickname"))
				.put(prefix + "creator_avatar", users.get(uid).getString("avatarurl"));
	}

	private Act act(Post post, String uid, int type, String text, JSONObject in) throws JSONException {
		Act act = new Act();
		act.mid = newId();
		act.type = type;
		act.text = text;
		act.lat = in.getDouble("lat");
		act.lon = in.getDouble("lon");
		act.creatorId = uid;
		act.post = post;
		act.createAt = System.currentTimeMillis();
		acts.add(act);
		return act;
	}

	private JSONObject comment(Act act) throws JSONException {
		return creator(new JSONObject().put("cid", act.mid).put("pid", act.post.pid)
				.put("text", act.text).put("lat", act.lat).put("lon", act.lon)
				.put("create_at", act.createAt), "", act.creatorId);
	}

	private JSONObject message(Act act) throws JSONException {
		return creator(new JSONObject().put("mid", act.mid).put("type", act.type)
				.put("text", act.text).put("lat", act.lat).put("lon", act.lon)
				.put("pid", act.post.pid).put("post_text", act.post.content)
				.put("post_lat", act.post.lat).put("post_lon", act.post.lon)
				.put("create_at", act.createAt), "", act.creatorId);
	}

	/**
	 * The acts that pass the filter, newest first.
	 */
	private List<Act> acts(Predicate<Act> filter) {
		List<Act> found = new ArrayList<Act>();
		for (Act act : acts) {
			if (filter.test(act)) found.add(0, act);
		}
		return found;
	}

	private List<Act> messages(String uid) {
		return acts(act -> act.post.creatorId.equals(uid) && !act.creatorId.equals(uid));
	}

	private List<Act> participates(String uid) {
		return acts(act -> act.creatorId.equals(uid));
	}

	private List<Act> votes(Post post, String uid) {
		return acts(act -> act.post == post && act.type != 0 && act.creatorId.equals(uid));
	}

	private int count(Post post, int type) {
		return acts(act -> act.post == post && act.type == type).size();
	}

	private List<Post> publishes(String uid) {
		List<Post> found = new ArrayList<Post>();
		for (Post post : posts.values()) {
			if (post.creatorId.equals(uid)) found.add(0, post);
		}
		return found;
	}

	private static <T> List<T> page(List<T> items, JSONObject in) throws JSONException {
		int offset = Math.min(items.size(), in.getInt("offset"));
		return items.subList(offset, Math.min(items.size(), offset + in.getInt("limit")));
	}

	private JSONObject upload(HttpExchange exchange, byte[] body) throws Exception {
		Map<String, String> fields = new HashMap<String, String>();
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
		for (String part : new String(body, ISO_8859_1).split(Pattern.quote(boundary))) {
			int headersEnd = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile(" name=\"([^\"]*)\"").matcher(part);
			if (headersEnd > 0 && name.find() && name.start() < headersEnd) {
				fields.put(name.group(1), part.substring(headersEnd + 4, part.length() - 2));
			}
		}
		// The policy's scope is never checked, and all uploads share one map. Qiniu instead stores
		// each file in the bucket its scope names, and it rejects a key other than the one a
		// bucket:key scope names.
		String[] token = fields.getOrDefault("token", "").split(":");
		if (token.length != 3 || !token[0].equals(ACCESS_KEY) || !token[1].equals(sign(token[2]))
				|| new JSONObject(new String(Base64.getUrlDecoder().decode(token[2]), UTF_8))
						.getLong("deadline") < System.currentTimeMillis() / 1000) {
			throw new Failure(401);
		}
		if (!fields.containsKey("file")) throw new Failure(400);
		byte[] file = fields.get("file").getBytes(ISO_8859_1);
		// This hash is the plain URL-safe Base64 SHA-1 of the bytes. Qiniu's hash is its etag,
		// which for small files puts a marker byte before the SHA-1, so the two differ for the
		// same file, and so does the default key taken from it.
		String hash = base64(MessageDigest.getInstance("SHA-1").digest(file));
		String key = fields.getOrDefault("key", hash);
		files.put(key, file);
		exchange.getResponseHeaders().set("X-Reqid", newId());
		return new JSONObject().put("hash", hash).put("key", key);
	}

	private String sign(String policy) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(secret, "HmacSHA1"));
		return base64(mac.doFinal(policy.getBytes(UTF_8)));
	}

	private static String base64(byte[] bytes) {
		return Base64.getUrlEncoder().encodeToString(bytes);
	}

	private static JSONObject query(String rawQuery) throws JSONException {
		JSONObject in = new JSONObject();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				String[] nameValue = pair.split("=", 2);
				in.put(URLDecoder.decode(nameValue[0], UTF_8),
						nameValue.length > 1 ? URLDecoder.decode(nameValue[1], UTF_8) : "");
			}
		}
		return in;
	}

	private String newId() {
		return String.valueOf(++lastId);
	}
}
