// Stands in for the photo service (REST API, OAuth sign-in, farm images, buddy icons, video files) and for the
// app's config and beacon hosts. It answers on 127.0.0.1 as the JVM's HTTP proxy, so the app's URLs stay as
// written. Answers are computed from /standin/seed.json and from what earlier write calls changed.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandIn implements HttpHandler {

	static HttpServer server;
	static StandIn instance;

	// label, url suffix, longest edge (0: original), extras key
	static final String[][] SIZES = { { "Square", "_s", "75", "sq" }, { "Large Square", "_q", "150", "q" }, { "Thumbnail", "_t", "100", "t" },
			{ "Small", "_m", "240", "s" }, { "Small 320", "_n", "320", "n" }, { "Medium", "", "500", "m" }, { "Medium 640", "_z", "640", "z" },
			{ "Medium 800", "_c", "800", "c" }, { "Large", "_b", "1024", "l" }, { "Large 1600", "_h", "1600", "h" },
			{ "Large 2048", "_k", "2048", "k" }, { "Original", "_o", "0", "o" } };
	static final Pattern IMAGE = Pattern.compile("/(\\d+)/(\\w+?)_([0-9a-f]+)(_[a-z])?\\.(\\w+)");
	static final Pattern VIDEO = Pattern.compile("/photos/([^/]+)/(\\w+)/play/(\\w+)/([0-9a-f]+)/?");

	record Fave(String user, String photo, long date) {}
	record Comment(String id, String photo, String author, long date, String text) {}
	interface Conv<T> { JSONObject to(T t) throws JSONException; }
	static class Fail extends RuntimeException {
		final int code;
		Fail(int code, String message) { super(message); this.code = code; }
	}

	final long started = now();
	final JSONObject seed;
	final Map<String, JSONObject> users = new LinkedHashMap<>(), photos = new LinkedHashMap<>();
	final Map<String, int[]> contacts = new LinkedHashMap<>(); // "owner nsid" -> {friend, family}
	final List<Fave> faves = new ArrayList<>();
	final List<Comment> comments = new ArrayList<>();
	final Map<String, String[]> requestTokens = new HashMap<>(); // token -> {secret, callback, verifier}
	final Map<String, Long> lastActivity = new HashMap<>();
	int beacons, commentSeq;
	final StringBuilder beaconText = new StringBuilder();

	StandIn() throws IOException, JSONException {
		try (InputStream in = StandIn.class.getResourceAsStream("/standin/seed.json")) {
			seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		for (JSONObject u : objects(seed.getJSONArray("users")))
			users.put(u.getString("id"), u);
		for (JSONObject p : objects(seed.getJSONArray("photos")))
			photos.put(p.getString("id"), p);
		for (JSONArray c : arrays(seed.getJSONArray("contacts")))
			contacts.put(c.getString(0) + " " + c.getString(1), new int[] { c.getInt(2), c.getInt(3) });
		for (JSONArray f : arrays(seed.getJSONArray("faves")))
			faves.add(new Fave(f.getString(0), f.getString(1), ago(f.getDouble(2))));
		for (JSONArray c : arrays(seed.getJSONArray("comments")))
			comments.add(new Comment(c.getString(1) + "-" + (++commentSeq), c.getString(1), c.getString(0), ago(c.getDouble(2)), c.getString(3)));
	}

	// Lifecycle ///////////////////////////////////////////////////////////////////////////////////////////////

	public static int start() throws IOException {
		return start(0);
	}

	/** Starts the stand-in (fresh state from the seed) unless it runs, and points the JVM's HTTP proxy at it. */
	public static synchronized int start(int port) throws IOException {
		if (server == null) {
			System.setProperty("java.awt.headless", "true");
			try {
				instance = new StandIn();
			} catch (JSONException e) {
				throw new IOException(e);
			}
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			server.createContext("/", instance);
			server.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "standin");
				t.setDaemon(true);
				return t;
			}));
			server.start();
		}
		int p = server.getAddress().getPort();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(p));
		System.setProperty("http.nonProxyHosts", "");
		return p;
	}

	public static synchronized void stop() {
		if (server != null)
			server.stop(0);
		server = null;
		instance = null;
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		System.clearProperty("http.nonProxyHosts");
	}

	/** A fave by another user, now: it shows in the owner's activity. */
	public static void fave(String userId, String photoId) {
		synchronized (instance) {
			instance.faves.add(new Fave(userId, photoId, now()));
		}
	}

	/** The user joins (true) or leaves (false) the group. */
	public static void member(String userId, String groupId, boolean join) throws JSONException {
		synchronized (instance) {
			JSONArray members = find(instance.seed.getJSONArray("groups"), groupId, "Group not found").getJSONArray("members");
			for (int i = members.length() - 1; i >= 0; i--)
				if (members.getString(i).equals(userId))
					members.remove(i);
			if (join)
				members.put(userId);
		}
	}

	public static int beaconCount() {
		synchronized (instance) {
			return instance.beacons;
		}
	}

	/** The beacon batches received so far, decoded, one JSON array a line. */
	public static String beaconText() {
		synchronized (instance) {
			return instance.beaconText.toString();
		}
	}

	synchronized String config() throws JSONException {
		return new JSONObject().put("config", seed.getJSONObject("config")).toString();
	}

	/** Changes a value of the config that /configuration serves. */
	public static void config(String key, Object value) throws JSONException {
		synchronized (instance) {
			instance.seed.getJSONObject("config").put(key, value);
		}
	}

	public static void main(String[] args) throws IOException {
		System.out.println("Stand-in for the photo service on 127.0.0.1:" + start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
	}

	// HTTP ////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String host = ex.getRequestURI().getHost() != null ? ex.getRequestURI().getHost() : String.valueOf(ex.getRequestHeaders().getFirst("Host"));
			String path = ex.getRequestURI().getPath();
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Matcher m;
			if (path.endsWith("/bones") && "POST".equals(ex.getRequestMethod())) {
				String json = new String(Base64.getMimeDecoder().decode(body.startsWith("b=") ? body.substring(2) : body), StandardCharsets.UTF_8);
				synchronized (this) {
					beacons += new JSONArray(json).length();
					beaconText.append(json).append('\n');
				}
				ex.sendResponseHeaders(204, -1);
				ex.close();
			} else if (path.endsWith("/configuration") || path.endsWith("config.json"))
				send(ex, 200, "application/json", config());
			else if (path.startsWith("/services/rest"))
				send(ex, 200, "application/json", rest(params(ex, body)).toString());
			else if (path.startsWith("/services/oauth/"))
				oauth(ex, path.substring(16), params(ex, body));
			else if (path.contains("buddyicon")) {
				String name = path.substring(path.lastIndexOf('/') + 1).replaceAll("\\.\\w+$", "");
				boolean large = name.endsWith("_r");
				image(ex, large ? name.substring(0, name.length() - 2) : name, large ? 100 : 48, large ? 100 : 48, path.endsWith(".png"));
			} else if ((m = VIDEO.matcher(path)).matches() && isVideo(photos.get(m.group(2))) && m.group(4).equals(secret(m.group(2)))) {
				// This is not a playable video, unlike the service's files. It is 16384 bytes
				// (65536 for hd) of random bytes behind a 24-byte MP4 ftyp header. The bytes are
				// seeded from the photo id, so the same id always gives the same bytes.
				byte[] b = new byte["hd".equals(m.group(3)) ? 65536 : 16384];
				byte[] head = { 0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2', 0, 0, 0, 0, 'm', 'p', '4', '2', 'i', 's', 'o', 'm' };
				new Random(hash(m.group(2))).nextBytes(b);
				System.arraycopy(head, 0, b, 0, head.length);
				send(ex, 200, "video/mp4", b);
			} else if (host.endsWith("staticflickr.com") && (m = IMAGE.matcher(path)).matches() && photos.containsKey(m.group(2))
					&& m.group(1).equals(server(m.group(2))) && m.group(3).equals("_o".equals(m.group(4)) ? originalSecret(m.group(2)) : secret(m.group(2)))) {
				String[] size = SIZES[5];
				for (String[] s : SIZES)
					if (s[1].equals(m.group(4) == null ? "" : m.group(4)))
						size = s;
				int[] d = dims(photos.get(m.group(2)), size);
				image(ex, m.group(2), d[0], d[1], "png".equals(m.group(5)));
			} else
				send(ex, 404, "text/plain", "Not found: " + ex.getRequestURI());
		} catch (Throwable e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e));
		}
	}

	static Map<String, String> params(HttpExchange ex, String body) {
		Map<String, String> q = new HashMap<>();
		for (String s : new String[] { ex.getRequestURI().getRawQuery(), body })
			if (s != null)
				for (String kv : s.split("&"))
					if (!kv.isEmpty()) {
						int i = kv.indexOf('=');
						q.put(dec(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : dec(kv.substring(i + 1)));
					}
		return q;
	}

	static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		send(ex, code, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	/** A plain image of the size asked for, one solid colour per id. */
	static void image(HttpExchange ex, String id, int w, int h, boolean png) throws IOException {
		// Every farm image and buddy icon is one solid colour per id at the asked size, not a
		// photo. The hue is hash(id) % 360 degrees, with saturation fixed at 0.55 and brightness
		// at 0.85.
		BufferedImage img = new BufferedImage(Math.max(w, 1), Math.max(h, 1), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.getHSBColor(hash(id) % 360 / 360f, 0.55f, 0.85f));
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, png ? "png" : "jpg", out);
		send(ex, 200, png ? "image/png" : "image/jpeg", out.toByteArray());
	}

	// OAuth: a plain sign-in that always names the seed's "me" user //////////////////////////////////////////

	synchronized void oauth(HttpExchange ex, String step, Map<String, String> q) throws IOException, JSONException {
		// No step checks the consumer key or oauth_signature, whereas the service rejects a
		// request whose key or signature is wrong.
		String token = q.get("oauth_token");
		String[] rt = token == null ? null : requestTokens.get(token);
		if ("request_token".equals(step) && q.get("oauth_callback") != null) {
			String t = "72157" + Math.abs(new Random().nextLong() % 1000000000000L) + "-" + hex(new Random().nextInt());
			requestTokens.put(t, new String[] { hex(new Random().nextInt()), q.get("oauth_callback"), null });
			send(ex, 200, "text/plain", "oauth_token=" + t + "&oauth_token_secret=" + requestTokens.get(t)[0] + "&oauth_callback_confirmed=true");
		} else if ("authorize".equals(step) && rt != null) {
			// Unlike the service, no sign-in or permission page is shown. Authorize redirects at
			// once to the stored callback with a fresh verifier, and access_token accepts only
			// that verifier.
			rt[2] = hex(new Random().nextInt()) + hex(new Random().nextInt());
			ex.getResponseHeaders().set("Location", rt[1] + (rt[1].contains("?") ? "&" : "?") + "oauth_token=" + token + "&oauth_verifier=" + rt[2]);
			ex.sendResponseHeaders(302, -1);
			ex.close();
		} else if ("access_token".equals(step) && rt != null && rt[2] != null && rt[2].equals(q.get("oauth_verifier"))) {
			requestTokens.remove(token);
			// The access token always names the seed's me user, whoever goes through these steps.
			JSONObject u = users.get(seed.getString("me"));
			String id = u.getString("id");
			send(ex, 200, "text/plain", "oauth_token=" + accessToken(id) + "&oauth_token_secret=" + hex(hash("secret" + id)) + "&user_nsid=" + enc(id)
					+ "&username=" + enc(u.getString("username")) + "&fullname=" + enc(u.getString("realname")));
		} else
			send(ex, 401, "text/plain", "oauth_problem=" + (q.containsKey("oauth_token") || !"request_token".equals(step) ? "token_rejected" : "parameter_absent"));
	}

	static String accessToken(String nsid) {
		return "72157" + hash("token" + nsid) + "-" + hex(hash("key" + nsid));
	}

	// REST //////////////////////////////////////////////////////////////////////////////////////////////////

	synchronized JSONObject rest(Map<String, String> q) throws JSONException {
		JSONObject r;
		try {
			// Only oauth_token is checked. The api_key and the signature are never looked at, so a
			// call that lacks them or gets them wrong still succeeds, which the service would
			// refuse.
			String me = null, token = q.get("oauth_token");
			if (token != null) {
				for (String u : users.keySet())
					if (accessToken(u).equals(token))
						me = u;
				if (me == null)
					throw new Fail(98, "Invalid auth token");
			}
			// The answer is always bare JSON, whatever format and nojsoncallback ask for. The
			// service answers XML unless format=json is given, and it wraps JSON in a
			// jsonFlickrApi(...) call unless nojsoncallback=1 is given.
			r = method(String.valueOf(q.get("method")), q, me).put("stat", "ok");
		} catch (Fail f) {
			r = new JSONObject().put("stat", "fail").put("code", f.code).put("message", f.getMessage());
		}
		return r;
	}

	JSONObject method(String m, Map<String, String> q, String me) throws JSONException {
		JSONObject r = new JSONObject();
		String id = q.get("photo_id");
		switch (m) {
		case "flickr.photos.getInfo":
			return r.put("photo", info(photo(id, me), me));
		case "flickr.photos.getSizes":
			return r.put("sizes", sizes(photo(id, me)));
		case "flickr.photos.getExif": {
			JSONObject p = photo(id, me);
			if (user(p.getString("owner"), me).optInt("hideexif") == 1 && !p.getString("owner").equals(me))
				throw new Fail(2, "Permission denied");
			JSONArray exif = new JSONArray();
			JSONObject e = p.optJSONObject("exif");
			for (Iterator<String> it = e == null ? Collections.<String>emptyIterator() : e.keys(); it.hasNext();) {
				String tag = it.next();
				exif.put(new JSONObject().put("tagspace", "ExifIFD").put("tagspaceid", 0).put("tag", tag).put("label", tag).put("raw", content(e.getString(tag))));
			}
			return r.put("photo", ids(new JSONObject(), p).put("camera", p.optString("camera")).put("exif", exif));
		}
		case "flickr.photos.comments.getList": {
			photo(id, me);
			long min = num(q.get("min_comment_date"), 0), max = num(q.get("max_comment_date"), Long.MAX_VALUE);
			JSONArray list = new JSONArray();
			for (Comment c : comments)
				if (c.photo().equals(id) && c.date() >= min && c.date() <= max)
					list.put(comment(c));
			return r.put("comments", new JSONObject().put("photo_id", id).put("comment", list));
		}
		case "flickr.photos.comments.addComment": {
			JSONObject p = photo(id, auth(me, true));
			if (p.optInt("cancomment", 1) == 0 && !p.getString("owner").equals(me))
				throw new Fail(2, "Insufficient permission to comment");
			if (q.get("comment_text") == null || q.get("comment_text").trim().isEmpty())
				throw new Fail(8, "Blank comment");
			Comment c = new Comment(id + "-" + (++commentSeq), id, me, now(), q.get("comment_text"));
			comments.add(c);
			return r.put("comment", comment(c));
		}
		case "flickr.photos.comments.deleteComment": {
			auth(me, true);
			Comment c = comments.stream().filter(x -> x.id().equals(q.get("comment_id"))).findFirst().orElseThrow(() -> new Fail(1, "Comment not found"));
			if (!c.author().equals(me) && !photos.get(c.photo()).getString("owner").equals(me))
				throw new Fail(2, "Insufficient permission to delete comment");
			comments.remove(c);
			return r;
		}
		case "flickr.favorites.add":
			photo(id, auth(me, true));
			if (faved(me, id))
				throw new Fail(3, "Photo is already in favorites");
			faves.add(new Fave(me, id, now()));
			return r;
		case "flickr.favorites.remove":
			photo(id, auth(me, true));
			if (!faves.removeIf(f -> f.user().equals(me) && f.photo().equals(id)))
				throw new Fail(2, "Photo not in favorites");
			return r;
		case "flickr.favorites.getList": {
			String uid = q.get("user_id") != null ? user(q.get("user_id"), me).getString("id") : auth(me, false);
			List<Fave> list = new ArrayList<>();
			for (Fave f : faves)
				if (f.user().equals(uid) && visible(photos.get(f.photo()), me))
					list.add(f);
			list.sort(Comparator.comparingLong(Fave::date).reversed());
			return r.put("photos", page(list, q, "photo", f -> flat(photos.get(f.photo()), me).put("date_faved", "" + f.date())));
		}
		case "flickr.people.getInfo":
			return r.put("person", person(user(q.get("user_id"), me), me));
		case "flickr.people.getPhotos":
			user(q.get("user_id"), me);
			return r.put("photos", photoPage(search(q, me), q, me));
		case "flickr.people.getPhotosOf": {
			String uid = user(q.get("user_id"), me).getString("id");
			return r.put("photos", photoPage(filter(me, p -> p.optJSONArray("people") != null && p.optJSONArray("people").toString().contains("\"" + uid + "\"")), q, me));
		}
		case "flickr.photos.search":
			return r.put("photos", photoPage(search(q, me), q, me));
		case "flickr.photos.getRecent":
			return r.put("photos", photoPage(sort(filter(null, p -> true), "date-posted-desc"), q, me));
		case "flickr.interestingness.getList": {
			String day = q.get("date");
			// With no date, every public photo is ranked, rather than one day's list as the
			// service gives. A date such as 2020-05-01 matches photos whose UTC posting instant
			// text starts with it.
			return r.put("photos", photoPage(sort(filter(null, p -> day == null || Instant.ofEpochSecond(posted(p)).toString().startsWith(day)), "interestingness-desc"), q, me));
		}
		case "flickr.photos.getContactsPhotos": {
			String uid = auth(me, false);
			// The just_friends, single_photo and include_self options are ignored. Every visible
			// photo of every contact comes back, newest first, and none of the caller's own.
			List<JSONObject> list = sort(filter(me, p -> contacts.containsKey(uid + " " + p.optString("owner"))), "date-posted-desc");
			Map<String, String> paging = new HashMap<>(q);
			paging.put("per_page", "" + Math.min(num(q.get("count"), 10), 50));
			paging.put("page", "1");
			return r.put("photos", photoPage(list, paging, me));
		}
		case "flickr.people.getPublicGroups": {
			String uid = user(q.get("user_id"), me).getString("id");
			return r.put("groups", page(objects(seed.getJSONArray("groups")).stream().filter(g -> g.optJSONArray("members").toString().contains("\"" + uid + "\"")).collect(Collectors.toList()),
					q, "group", g -> group(g, me)));
		}
		case "flickr.groups.search": {
			String text = String.valueOf(q.get("text")).toLowerCase();
			return r.put("groups", page(objects(seed.getJSONArray("groups")).stream().filter(g -> (g.optString("name") + " " + g.optString("description")).toLowerCase().contains(text))
					.collect(Collectors.toList()), q, "group", g -> group(g, me)));
		}
		case "flickr.groups.pools.getPhotos": {
			JSONObject g = find(seed.getJSONArray("groups"), q.get("group_id"), "Group not found");
			List<JSONObject> list = new ArrayList<>();
			for (String pid : strings(g.getJSONArray("pool")))
				if (visible(photos.get(pid), me))
					list.add(photos.get(pid));
			return r.put("photos", page(list, q, "photo", p -> flat(p, me).put("dateadded", "" + (posted(p) + 3600))));
		}
		case "flickr.photosets.getList": {
			String uid = q.get("user_id") != null ? user(q.get("user_id"), me).getString("id") : auth(me, false);
			return r.put("photosets", page(objects(seed.getJSONArray("sets")).stream().filter(s -> s.optString("owner").equals(uid)).collect(Collectors.toList()), q, "photoset",
					s -> set(s, me)).put("cancreate", uid.equals(me) ? 1 : 0));
		}
		case "flickr.photosets.getPhotos": {
			JSONObject s = find(seed.getJSONArray("sets"), q.get("photoset_id"), "Photoset not found");
			String media = q.getOrDefault("media", "all");
			List<JSONObject> list = new ArrayList<>();
			for (String pid : strings(s.getJSONArray("photos")))
				if (visible(photos.get(pid), me) && ("all".equals(media) || "videos".equals(media) == isVideo(photos.get(pid))))
					list.add(photos.get(pid));
			String primary = s.getJSONArray("photos").getString(0);
			return r.put("photoset", page(list, q, "photo", p -> flat(p, me).put("isprimary", p.optString("id").equals(primary) ? "1" : "0")).put("id", s.getString("id"))
					.put("primary", primary).put("owner", s.getString("owner")).put("ownername", users.get(s.getString("owner")).getString("username")).put("title", s.getString("title")));
		}
		case "flickr.contacts.getList": {
			String uid = auth(me, false);
			List<String> list = new ArrayList<>();
			for (String key : contacts.keySet())
				if (key.startsWith(uid + " "))
					list.add(key.substring(uid.length() + 1));
			list.sort(Comparator.comparing(n -> users.get(n).optString("username").toLowerCase()));
			JSONObject page = page(list, q, "contact", n -> {
				JSONObject u = users.get(n);
				int[] f = contacts.get(uid + " " + n);
				return new JSONObject().put("nsid", n).put("username", u.getString("username")).put("iconserver", "" + u.getInt("iconserver")).put("iconfarm", u.getInt("iconfarm"))
						.put("realname", u.getString("realname")).put("location", u.getString("location")).put("friend", f[0]).put("family", f[1]);
			});
			if (list.isEmpty())
				page.remove("contact");
			return r.put("contacts", page);
		}
		case "flickr.contacts.add":
		case "flickr.contacts.edit":
		case "flickr.contacts.remove": {
			String key = auth(me, true) + " " + user(q.get("user_id"), me).getString("id");
			if (m.endsWith("add") && contacts.containsKey(key))
				throw new Fail(3, "User is already a contact");
			if (!m.endsWith("add") && !contacts.containsKey(key))
				throw new Fail(2, "User is not a contact");
			if (m.endsWith("remove"))
				contacts.remove(key);
			else
				contacts.put(key, new int[] { flag(q.get("friend")), flag(q.get("family")) });
			return r;
		}
		case "flickr.activity.userPhotos": {
			String uid = auth(me, false), tf = q.get("timeframe");
			long now = now();
			long since = tf == null ? lastActivity.getOrDefault(uid, 0L) : now - num(tf.substring(0, tf.length() - 1), 0) * (tf.endsWith("h") ? 3600 : 86400);
			lastActivity.put(uid, now);
			Map<String, List<JSONObject>> events = new HashMap<>();
			Map<String, Long> latest = new HashMap<>();
			for (Fave f : faves)
				if (f.date() >= since && !f.user().equals(uid) && photos.get(f.photo()).getString("owner").equals(uid))
					events.computeIfAbsent(f.photo(), k -> new ArrayList<>()).add(event("fave", f.user(), f.date()));
			for (Comment c : comments)
				if (c.date() >= since && !c.author().equals(uid) && photos.get(c.photo()).getString("owner").equals(uid))
					events.computeIfAbsent(c.photo(), k -> new ArrayList<>()).add(event("comment", c.author(), c.date()).put("commentid", c.id()).put("_content", c.text()));
			for (Map.Entry<String, List<JSONObject>> e : events.entrySet()) {
				e.getValue().sort(Comparator.comparingLong(x -> x.optLong("dateadded")));
				latest.put(e.getKey(), e.getValue().get(e.getValue().size() - 1).getLong("dateadded"));
			}
			List<String> items = new ArrayList<>(events.keySet());
			items.sort(Comparator.comparingLong(latest::get).reversed());
			return r.put("items", page(items, q, "item", pid -> {
				JSONObject p = photos.get(pid);
				return ids(new JSONObject().put("type", "photo"), p).put("owner", uid).put("ownername", users.get(uid).getString("username")).put("title", content(p.getString("title")))
						.put("media", p.optString("media", "photo")).put("views", p.optInt("views")).put("notes", 0)
						.put("comments", count(comments, c -> c.photo().equals(pid))).put("faves", count(faves, f -> f.photo().equals(pid)))
						.put("activity", new JSONObject().put("event", new JSONArray(events.get(pid))));
			}));
		}
		case "flickr.commons.getInstitutions": {
			JSONArray list = new JSONArray();
			for (JSONObject u : users.values())
				if (u.has("launch"))
					list.put(new JSONObject().put("nsid", u.getString("id")).put("date_launch", "" + ago(u.getDouble("launch"))).put("name", content(u.getString("username")))
							.put("urls", new JSONObject().put("url", new JSONArray().put(new JSONObject().put("type", "site").put("_content", u.getString("site"))))));
			return r.put("institutions", new JSONObject().put("institution", list));
		}
		default:
			throw new Fail(112, "Method \"" + m + "\" not found");
		}
	}

	// Checks //////////////////////////////////////////////////////////////////////////////////////////////////

	static String auth(String me, boolean write) {
		if (me == null)
			throw new Fail(99, "Insufficient permissions. Method requires " + (write ? "write" : "read") + " privileges; none granted.");
		return me;
	}

	JSONObject photo(String id, String me) {
		JSONObject p = id == null ? null : photos.get(id);
		if (!visible(p, me))
			throw new Fail(1, "Photo not found");
		return p;
	}

	JSONObject user(String id, String me) {
		JSONObject u = users.get("me".equals(id) ? me : String.valueOf(id));
		if (u == null)
			throw new Fail(1, "User not found");
		return u;
	}

	static JSONObject find(JSONArray a, String id, String missing) {
		for (JSONObject o : objects(a))
			if (o.optString("id").equals(id))
				return o;
		throw new Fail(1, missing);
	}

	static boolean visible(JSONObject p, String me) {
		// Only the owner sees a photo with ispublic 0. Unlike the service, the owner's friends and
		// family never see it.
		return p != null && (p.optInt("ispublic", 1) == 1 || p.optString("owner").equals(me));
	}

	boolean faved(String me, String id) {
		return me != null && faves.stream().anyMatch(f -> f.user().equals(me) && f.photo().equals(id));
	}

	// Photo lists /////////////////////////////////////////////////////////////////////////////////////////////

	List<JSONObject> filter(String me, java.util.function.Predicate<JSONObject> keep) {
		return photos.values().stream().filter(p -> visible(p, me) && keep.test(p)).collect(Collectors.toList());
	}

	List<JSONObject> search(Map<String, String> q, String me) {
		String uid = "me".equals(q.get("user_id")) ? auth(me, false) : q.get("user_id");
		String text = q.getOrDefault("text", "").toLowerCase(), media = q.getOrDefault("media", "all");
		List<String> tags = q.get("tags") == null ? List.of() : Arrays.asList(q.get("tags").toLowerCase().split("\\s*,\\s*"));
		boolean allTags = "all".equals(q.get("tag_mode"));
		double lat = Double.parseDouble(q.getOrDefault("lat", "NaN")), lon = Double.parseDouble(q.getOrDefault("lon", "NaN"));
		double radius = Double.parseDouble(q.getOrDefault("radius", "5")) * ("mi".equals(q.get("radius_units")) ? 1.609 : 1);
		// Upload bounds are read only as Unix seconds. A MySQL-style datetime, which the service
		// also takes, falls back to no bound.
		long minUp = num(q.get("min_upload_date"), 0), maxUp = num(q.get("max_upload_date"), Long.MAX_VALUE);
		return sort(filter(me, p -> {
			List<String> own = Arrays.asList(p.optString("tags").toLowerCase().split(" "));
			String words = (p.optString("title") + " " + p.optString("desc") + " " + p.optString("tags")).toLowerCase();
			return (uid == null || p.optString("owner").equals(uid)) && Arrays.stream(text.split("\\s+")).allMatch(words::contains)
					&& (tags.isEmpty() || (allTags ? own.containsAll(tags) : tags.stream().anyMatch(own::contains)))
					&& ("all".equals(media) || "videos".equals(media) == isVideo(p)) && (!"1".equals(q.get("has_geo")) || p.has("lat"))
					&& (Double.isNaN(lat) || p.has("lat") && km(lat, lon, p.optDouble("lat"), p.optDouble("lon")) <= radius)
					&& posted(p) >= minUp && posted(p) <= maxUp;
		}), q.getOrDefault("sort", "date-posted-desc"));
	}

	List<JSONObject> sort(List<JSONObject> list, String order) {
		Comparator<JSONObject> c = order.startsWith("date-taken") ? Comparator.comparing((JSONObject p) -> p.optString("taken"))
				: order.startsWith("interestingness") || order.equals("relevance") ? Comparator.comparingLong(this::score) : Comparator.comparingLong(this::posted);
		list.sort(order.endsWith("asc") ? c : c.reversed());
		return list;
	}

	long score(JSONObject p) {
		String id = p.optString("id");
		// This sum stands in for the service's own interestingness rank. For example, 40 views, 2
		// faves and 1 comment score 40 + 10·2 + 5·1 = 65. Relevance sorting uses the same number.
		return p.optInt("views") + 10L * count(faves, f -> f.photo().equals(id)) + 5L * count(comments, c -> c.photo().equals(id));
	}

	JSONObject photoPage(List<JSONObject> list, Map<String, String> q, String me) throws JSONException {
		return page(list, q, "photo", p -> flat(p, me));
	}

	/** One page of a list; a page past the end gives the last page. */
	static <T> JSONObject page(List<T> all, Map<String, String> q, String key, Conv<T> conv) throws JSONException {
		int per = (int) Math.min(Math.max(num(q.get("per_page"), 100), 1), 500);
		int pages = Math.max(1, (all.size() + per - 1) / per);
		int page = (int) Math.min(Math.max(num(q.get("page"), 1), 1), pages);
		JSONArray list = new JSONArray();
		for (T t : all.subList(Math.min((page - 1) * per, all.size()), Math.min(page * per, all.size())))
			list.put(conv.to(t));
		return new JSONObject().put("page", page).put("pages", pages).put("perpage", per).put("total", all.size()).put(key, list);
	}

	/** A photo as list calls give it, with the extras (urls and sizes, dates, geo, tags, counts...). */
	JSONObject flat(JSONObject p, String me) throws JSONException {
		// Every extra is filled in whatever the extras parameter asks for, whereas the service
		// adds only the extras asked for.
		String id = p.getString("id");
		JSONObject u = users.get(p.getString("owner"));
		// isfriend and isfamily are always 0 and the usage flags are fixed, unlike the service,
		// which reports each photo's own settings.
		JSONObject o = ids(new JSONObject(), p).put("owner", p.getString("owner")).put("title", p.getString("title")).put("ispublic", p.optInt("ispublic", 1))
				.put("isfriend", 0).put("isfamily", 0).put("description", content(p.optString("desc"))).put("license", p.getString("license"))
				.put("dateupload", "" + posted(p)).put("datetaken", p.getString("taken")).put("ownername", u.getString("username")).put("iconserver", "" + u.getInt("iconserver"))
				.put("iconfarm", u.getInt("iconfarm")).put("originalsecret", originalSecret(id)).put("originalformat", "jpg").put("tags", p.getString("tags"))
				.put("o_width", "" + p.getInt("w")).put("o_height", "" + p.getInt("h")).put("views", "" + p.optInt("views")).put("media", p.optString("media", "photo"))
				.put("count_faves", "" + count(faves, f -> f.photo().equals(id))).put("count_comments", "" + count(comments, c -> c.photo().equals(id)))
				.put("usage", new JSONObject().put("candownload", 1).put("canblog", 0).put("canprint", 0).put("canshare", 1))
				.putOpt("camera", p.opt("camera"));
		if (me != null)
			o.put("isfavorite", faved(me, id) ? 1 : 0);
		if (p.has("lat"))
			o.put("latitude", p.getDouble("lat")).put("longitude", p.getDouble("lon")).put("accuracy", 16);
		for (String[] s : SIZES)
			if (has(p, s)) {
				int[] d = dims(p, s);
				o.put("url_" + s[3], url(p, s)).put("width_" + s[3], d[0]).put("height_" + s[3], d[1]);
			}
		return o;
	}

	JSONObject ids(JSONObject o, JSONObject p) throws JSONException {
		String id = p.getString("id");
		return o.put("id", id).put("secret", secret(id)).put("server", server(id)).put("farm", farm(id));
	}

	// Single objects ///////////////////////////////////////////////////////////////////////////////////////////

	JSONObject info(JSONObject p, String me) throws JSONException {
		String id = p.getString("id");
		JSONObject u = users.get(p.getString("owner"));
		JSONArray tags = new JSONArray();
		for (String t : p.getString("tags").split(" "))
			tags.put(new JSONObject().put("id", id + "-" + hash(t)).put("author", u.getString("id")).put("raw", t).put("_content", t.replaceAll("[^\\p{L}\\p{N}]", ""))
					.put("machine_tag", t.contains(":") ? 1 : 0));
		// Visibility here also always has isfriend and isfamily 0. lastupdate is always the
		// posting time, so no photo ever shows a later update.
		JSONObject o = ids(new JSONObject(), p).put("dateuploaded", "" + posted(p)).put("isfavorite", faved(me, id) ? 1 : 0).put("license", p.getString("license"))
				.put("originalsecret", originalSecret(id)).put("originalformat", "jpg").put("views", "" + p.optInt("views")).put("media", p.optString("media", "photo"))
				.put("owner", new JSONObject().put("nsid", u.getString("id")).put("username", u.getString("username")).put("realname", u.getString("realname"))
						.put("location", u.getString("location")).put("iconserver", "" + u.getInt("iconserver")).put("iconfarm", u.getInt("iconfarm")))
				.put("title", content(p.getString("title"))).put("description", content(p.optString("desc")))
				.put("visibility", new JSONObject().put("ispublic", p.optInt("ispublic", 1)).put("isfriend", 0).put("isfamily", 0))
				.put("dates", new JSONObject().put("posted", "" + posted(p)).put("taken", p.getString("taken")).put("lastupdate", "" + posted(p)))
				.put("usage", new JSONObject().put("candownload", 1).put("canblog", 0).put("canprint", 0).put("canshare", 1))
				.put("comments", content("" + count(comments, c -> c.photo().equals(id)))).put("tags", new JSONObject().put("tag", tags));
		if (p.has("lat"))
			o.put("location", new JSONObject().put("latitude", p.getDouble("lat")).put("longitude", p.getDouble("lon")).put("accuracy", "16"));
		if (isVideo(p))
			o.put("video", new JSONObject().put("ready", 1).put("failed", 0).put("pending", 0).put("duration", "" + p.optInt("duration")).put("width", "" + p.getInt("w"))
					.put("height", "" + p.getInt("h")));
		return o;
	}

	JSONObject sizes(JSONObject p) throws JSONException {
		String id = p.getString("id"), page = "http://www.flickr.com/photos/" + p.getString("owner") + "/" + id + "/";
		JSONArray list = new JSONArray();
		for (String[] s : SIZES)
			if (has(p, s)) {
				int[] d = dims(p, s);
				list.put(new JSONObject().put("label", s[0]).put("width", d[0]).put("height", d[1]).put("source", url(p, s)).put("url", page + "sizes/" + s[3] + "/")
						.put("media", "photo"));
			}
		if (isVideo(p))
			for (String[] v : new String[][] { { "Site MP4", "site", "640" }, { "Mobile MP4", "mobile", "480" }, { "HD MP4", "hd", "1280" } }) {
				int[] d = dims(p, new String[] { v[0], "", v[2] });
				list.put(new JSONObject().put("label", v[0]).put("width", d[0]).put("height", d[1]).put("source", page + "play/" + v[1] + "/" + secret(id) + "/")
						.put("url", page).put("media", "video"));
			}
		return new JSONObject().put("canblog", 0).put("canprint", 0).put("candownload", 1).put("size", list);
	}

	JSONObject person(JSONObject u, String me) throws JSONException {
		String id = u.getString("id");
		List<JSONObject> own = filter(me, p -> p.optString("owner").equals(id));
		ZoneId zone = ZoneId.of(u.getString("timezone"));
		JSONObject o = new JSONObject().put("id", id).put("nsid", id).put("ispro", u.getInt("ispro")).put("iconserver", "" + u.getInt("iconserver"))
				.put("iconfarm", u.getInt("iconfarm")).put("username", content(u.getString("username")))
				.put("realname", content(u.getString("realname"))).put("location", content(u.getString("location")))
				.put("timezone", new JSONObject().put("label", zone.getId()).put("offset", zone.getRules().getOffset(Instant.now()).getId()).put("timezone_id", zone.getId()))
				.put("description", content(u.getString("description"))).put("photosurl", content("http://www.flickr.com/photos/" + id + "/"))
				.put("profileurl", content("http://www.flickr.com/people/" + id + "/"))
				.put("photos", new JSONObject().put("firstdatetaken", content(own.stream().map(p -> p.optString("taken")).min(String::compareTo).orElse("")))
						.put("firstdate", content("" + own.stream().mapToLong(this::posted).min().orElse(0))).put("count", content("" + own.size())));
		if (me != null && !me.equals(id)) {
			int[] mine = contacts.get(me + " " + id);
			o.put("revcontact", mine != null && mine[0] + mine[1] == 0 ? 1 : 0).put("revfriend", mine != null ? mine[0] : 0).put("revfamily", mine != null ? mine[1] : 0);
		}
		return o;
	}

	JSONObject group(JSONObject g, String me) throws JSONException {
		String id = g.getString("id");
		return new JSONObject().put("nsid", id).put("name", g.getString("name")).put("admin", g.getJSONArray("members").getString(0).equals(me) ? 1 : 0)
				.put("iconserver", "" + (2000 + hash(id) % 999)).put("iconfarm", 1 + hash(id) % 9).put("members", "" + g.getJSONArray("members").length())
				.put("pool_count", "" + g.getJSONArray("pool").length());
	}

	JSONObject set(JSONObject s, String me) throws JSONException {
		JSONObject primary = photos.get(s.getJSONArray("photos").getString(0));
		List<String> ids = strings(s.getJSONArray("photos"));
		return ids(new JSONObject(), primary).put("id", s.getString("id")).put("primary", primary.getString("id"))
				.put("photos", "" + ids.stream().filter(i -> visible(photos.get(i), me) && !isVideo(photos.get(i))).count())
				.put("videos", ids.stream().filter(i -> visible(photos.get(i), me) && isVideo(photos.get(i))).count()).put("title", content(s.getString("title")))
				.put("description", content(s.getString("description"))).put("date_create", "" + ago(s.getDouble("created"))).put("date_update", "" + ago(s.getDouble("updated")))
				.put("primary_photo_extras", flat(primary, me));
	}

	JSONObject comment(Comment c) throws JSONException {
		JSONObject a = users.get(c.author());
		JSONObject p = photos.get(c.photo());
		return new JSONObject().put("id", c.id()).put("author", c.author()).put("authorname", a.getString("username")).put("iconserver", "" + a.getInt("iconserver"))
				.put("iconfarm", a.getInt("iconfarm")).put("datecreate", "" + c.date()).put("realname", a.getString("realname"))
				.put("permalink", "http://www.flickr.com/photos/" + p.getString("owner") + "/" + c.photo() + "/#comment" + c.id()).put("_content", c.text());
	}

	JSONObject event(String type, String user, long date) throws JSONException {
		JSONObject u = users.get(user);
		return new JSONObject().put("type", type).put("user", user).put("username", u.getString("username")).put("iconserver", "" + u.getInt("iconserver"))
				.put("iconfarm", u.getInt("iconfarm")).put("dateadded", "" + date);
	}

	// Derived values ///////////////////////////////////////////////////////////////////////////////////////////

	static int hash(String s) {
		return new Random(s.hashCode()).nextInt() & 0x7fffffff;
	}

	static String hex(int i) {
		return String.format("%08x", i);
	}

	static String secret(String id) {
		return String.format("%010x", hash("secret" + id) * 251L);
	}

	static String originalSecret(String id) {
		return String.format("%010x", hash("original" + id) * 251L);
	}

	static String server(String id) {
		return String.valueOf(1000 + hash("server" + id) % 8999);
	}

	static int farm(String id) {
		return 1 + hash("farm" + id) % 9;
	}

	static boolean isVideo(JSONObject p) {
		return p != null && "video".equals(p.optString("media"));
	}

	/** Sizes longer than the original are not offered; the squares and the original always are. */
	static boolean has(JSONObject p, String[] s) {
		int edge = Integer.parseInt(s[2]);
		return edge <= 150 || edge == 0 || edge < Math.max(p.optInt("w"), p.optInt("h"));
	}

	static int[] dims(JSONObject p, String[] s) {
		int edge = Integer.parseInt(s[2]), w = p.optInt("w"), h = p.optInt("h");
		if (s[1].equals("_s") || s[1].equals("_q"))
			return new int[] { edge, edge };
		double f = edge == 0 ? 1 : Math.min(1, edge / (double) Math.max(w, h));
		return new int[] { (int) Math.round(w * f), (int) Math.round(h * f) };
	}

	static String url(JSONObject p, String[] s) {
		String id = p.optString("id");
		boolean o = s[1].equals("_o");
		return "http://farm" + farm(id) + ".staticflickr.com/" + server(id) + "/" + id + "_" + (o ? originalSecret(id) : secret(id)) + s[1] + ".jpg";
	}

	long ago(double days) {
		return started - (long) (days * 86400);
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	long posted(JSONObject p) {
		return ago(p.optDouble("posted"));
	}

	static double km(double lat1, double lon1, double lat2, double lon2) {
		double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
		return 12742 * Math.asin(Math.sqrt(a));
	}

	static <T> int count(List<T> list, java.util.function.Predicate<T> keep) {
		return (int) list.stream().filter(keep).count();
	}

	static int flag(String s) {
		return "1".equals(s) || "true".equals(s) ? 1 : 0;
	}

	static long num(String s, long otherwise) {
		try {
			return Long.parseLong(s.trim());
		} catch (Exception e) {
			return otherwise;
		}
	}

	static JSONObject content(String s) throws JSONException {
		return new JSONObject().put("_content", s);
	}

	static String dec(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	static String enc(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
	}

	static List<JSONObject> objects(JSONArray a) {
		List<JSONObject> list = new ArrayList<>();
		for (int i = 0; i < a.length(); i++)
			list.add(a.optJSONObject(i));
		return list;
	}

	static List<JSONArray> arrays(JSONArray a) {
		List<JSONArray> list = new ArrayList<>();
		for (int i = 0; i < a.length(); i++)
			list.add(a.optJSONArray(i));
		return list;
	}

	static List<String> strings(JSONArray a) {
		List<String> list = new ArrayList<>();
		for (int i = 0; a != null && i < a.length(); i++)
			list.add(a.optString(i));
		return list;
	}
}
