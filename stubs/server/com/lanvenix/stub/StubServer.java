/*
 * Stand-in for the three servers the app talks to, run in-process on 127.0.0.1: the app's own chat
 * backend (http://localhost:8080/), the VK API (api.vkontakte.ru) and the Facebook Graph API
 * (graph.facebook.com), the last two over http (port 80) and https (port 443, key store in the
 * system property stubs.keystore, password "changeit"), told apart by the Host header.
 *
 * Data file (JSON), read on each start():
 *   "rooms":  [{"id", "name", "lat", "lon"}]
 *   "cities": {"<cid>": "<name>"}
 *   "vk":     [{"uid", "token", "first_name", "last_name", "bdate" (D.M.YYYY), "city" (a cid),
 *              "university_name", "faculty_name", "graduation", "photos" (how many), optionally
 *              "hidden" (how many more the photo count names that no page returns)}]
 *   "fb":     [{"id", "token", "albums": [{"id", "count"}], and Graph's own fields as Graph gives
 *              them: "name", "birthday" (MM/DD/YYYY), "gender", "location" and "hometown"
 *              ({"id", "name"}), "education" ([{"school": {"name"}, "year": {"name"}, "type",
 *              "concentration": [{"name"}]}])}]
 * Everything else (users in rooms, messages, stars) lives in memory until stop(). Every picture is
 * a 50x50 PNG of one colour taken from the hash of its path, served under /img/ or /{id}/picture.
 */
package com.lanvenix.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {
	private static final Object LOCK = new Object();
	private static final String VK = "api.vkontakte.ru", FB = "graph.facebook.com";
	private static HttpServer chat, http, https;
	private static ExecutorService pool;
	private static JSONObject data;
	private static Map<String, Room> rooms;
	private static int lastMid;

	private static class Room {
		JSONObject def;
		Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
		Set<String> stars = new HashSet<String>();
		List<Msg> msgs = new ArrayList<Msg>();
	}

	private static class Msg {
		JSONObject json;
		String from, to;
	}

	public static synchronized void start(File file) {
		stop();
		try {
			init(file);
		} catch (Exception e) {
			stop();
			throw new IllegalStateException(e);
		}
	}

	private static void init(File file) throws Exception {
		data = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		rooms = new LinkedHashMap<String, Room>();
		JSONArray list = data.getJSONArray("rooms");
		for (int i = 0; i < list.length(); i++) {
			Room r = new Room();
			r.def = list.getJSONObject(i);
			rooms.put(r.def.getString("id"), r);
		}
		lastMid = 0;
		pool = Executors.newCachedThreadPool(job -> {
			Thread t = new Thread(job, "stub-server");
			t.setDaemon(true);
			return t;
		});
		KeyStore ks = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore"))) {
			ks.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		chat = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		((HttpsServer) https).setHttpsConfigurator(new HttpsConfigurator(ssl));
		for (HttpServer s : new HttpServer[] { chat, http, https }) {
			// All three listeners share one handler: port 8080 means the chat backend, while on 80
			// and 443 the Host header alone picks VK or Graph, so the app reaches them here when
			// those names resolve to 127.0.0.1.
			s.createContext("/", ex -> serve(ex, ex.getLocalAddress().getPort() == 8080 ? "chat" : ex.getRequestHeaders().getFirst("Host")));
			s.setExecutor(pool);
			s.start();
		}
	}

	public static synchronized void stop() {
		for (HttpServer s : new HttpServer[] { chat, http, https })
			if (s != null)
				s.stop(0);
		chat = http = https = null;
		if (pool != null)
			pool.shutdownNow();
		pool = null;
	}

	private static void serve(HttpExchange ex, String host) throws IOException {
		int status = 200;
		Object r;
		try {
			Map<String, String> q = params(ex);
			String path = ex.getRequestURI().getPath();
			host = host == null ? "" : host.replaceFirst(":.*", "").toLowerCase();
			synchronized (LOCK) {
				if (host.equals("chat"))
					r = chat(path.substring(1), q);
				else if (path.startsWith("/img/") && (host.equals(VK) || host.equals(FB)))
					r = png(path);
				else if (host.equals(VK) && path.startsWith("/method/"))
					r = vk(path.substring(8), q);
				else if (host.equals(FB))
					r = graph(path.substring(1).split("/"), q);
				else
					throw new FileNotFoundException(host + path);
			}
			if (r instanceof JSONObject && ((JSONObject) r).has("error"))
				status = 400;
		} catch (FileNotFoundException e) {
			status = 404;
			r = "Not found: " + e.getMessage();
		} catch (Exception e) {
			status = 500;
			r = e.toString();
		}
		byte[] body = r instanceof byte[] ? (byte[]) r : r.toString().getBytes("UTF-8");
		String type = r instanceof byte[] ? "image/png" : r instanceof String
				? (((String) r).startsWith("<") ? "text/xml" : "text/plain") + "; charset=utf-8" : "application/json; charset=utf-8";
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	/** The query and, for a form POST, the body, URL-decoded. */
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		String s = ex.getRequestURI().getRawQuery();
		String body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
		s = (s == null ? "" : s) + "&" + body;
		for (String kv : s.split("&")) {
			int eq = kv.indexOf('=');
			if (eq > 0)
				q.put(URLDecoder.decode(kv.substring(0, eq), "UTF-8"), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
		}
		return q;
	}

	private static int num(Map<String, String> q, String key, int dflt) {
		String v = q.get(key);
		return v == null || v.equals("") ? dflt : Integer.parseInt(v);
	}

	private static byte[] png(String path) throws IOException {
		BufferedImage img = new BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = img.getGraphics();
		g.setColor(new Color(path.hashCode() & 0xFFFFFF));
		g.fillRect(0, 0, 50, 50);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	// ---- chat backend ----

	private static Object chat(String cmd, Map<String, String> q) throws Exception {
		String me = q.get("auth") + "/" + q.get("id");
		if (cmd.equals("rooms")) {
			double lat = Double.parseDouble(q.get("lat")), lon = Double.parseDouble(q.get("lon"));
			JSONArray out = new JSONArray();
			for (Room r : rooms.values())
				out.put(new JSONObject().put("roomID", r.def.getString("id")).put("name", r.def.getString("name"))
						.put("distance", distance(lat, lon, r.def.getDouble("lat"), r.def.getDouble("lon")))
						.put("online", r.users.size()).put("stars", r.stars.size()).put("mine", r.stars.contains(me)));
			return out;
		}
		Room r = rooms.get(q.get("room"));
		if (r == null)
			throw new FileNotFoundException("room " + q.get("room"));
		if (cmd.equals("join")) {
			if (!r.users.containsKey(me))
				add(r, me, null, q, "", true);
			r.users.put(me, new JSONObject().put("nick", q.get("nick")).put("auth", q.get("auth")).put("id", q.get("id")));
			return new JSONObject().put("online", r.users.size());
		} else if (cmd.equals("send")) {
			String to = q.get("to_id") == null || q.get("to_id").equals("") ? null : q.get("to_auth") + "/" + q.get("to_id");
			return new JSONObject().put("mid", add(r, me, to, q, q.get("text"), false));
		} else if (cmd.equals("subscribe")) {
			if (Boolean.parseBoolean(q.get("on")))
				r.stars.add(me);
			else
				r.stars.remove(me);
			return new JSONObject().put("stars", r.stars.size()).put("mine", r.stars.contains(me));
		} else if (cmd.equals("messages")) {
			int last = num(q, "last", -1);
			JSONArray users = new JSONArray(), msgs = new JSONArray();
			for (JSONObject u : r.users.values())
				users.put(u);
			for (Msg m : r.msgs)
				if (m.json.getInt("mid") > last && (m.to == null || m.to.equals(me) || m.from.equals(me)))
					msgs.put(m.json);
			return new JSONObject().put("online", r.users.size()).put("stars", r.stars.size()).put("users", users).put("messages", msgs);
		}
		throw new FileNotFoundException(cmd);
	}

	private static int add(Room r, String from, String to, Map<String, String> q, String text, boolean system) throws JSONException {
		Msg m = new Msg();
		m.from = from;
		m.to = to;
		m.json = new JSONObject().put("mid", ++lastMid).put("nick", q.get("nick")).put("auth", q.get("auth")).put("id", q.get("id"))
				.put("text", text).put("time", new SimpleDateFormat("HH:mm").format(new Date())).put("system", system).put("private", to != null);
		r.msgs.add(m);
		return lastMid;
	}

	/** Haversine on a 6371 km sphere, in whole metres. */
	private static int distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return (int) (6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
	}

	// ---- VK API (XML) ----

	private static String vk(String method, Map<String, String> q) throws JSONException {
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<response>");
		if (method.equals("places.getCityById.xml")) {
			JSONObject cities = data.getJSONObject("cities");
			for (String cid : q.get("cids").split(","))
				if (cities.has(cid))
					x.append("<city>").append(tag("cid", cid)).append(tag("name", cities.getString(cid))).append("</city>");
			return x.append("</response>\n").toString();
		}
		boolean profiles = method.equals("getProfiles.xml");
		if (!profiles && !method.equals("photos.getAll.xml"))
			return vkError(3, "Unknown method passed");
		// Only a single uid is read and at most one user is answered, where VK's getProfiles can
		// answer several users in one call.
		String uid = q.get(profiles ? "uid" : "owner_id");
		JSONObject u = find("vk", "uid", uid);
		if (u == null)
			return vkError(113, "Invalid user id");
		if (profiles) {
			x.append("<user>").append(tag("uid", uid)).append(tag("first_name", u.opt("first_name"))).append(tag("last_name", u.opt("last_name")));
			String fields = q.get("fields") == null ? "" : q.get("fields").replace("education", "university_name,faculty_name,graduation");
			for (String f : fields.split(","))
				if (f.matches("photo(_medium|_big)?"))
					x.append(tag(f, "http://" + VK + "/img/u" + uid + "/" + f + ".png"));
				else if (!f.equals("first_name") && !f.equals("last_name") && u.has(f) && !f.equals("token") && !f.equals("photos"))
					x.append(tag(f, u.get(f)));
			return x.append("</user></response>\n").toString();
		}
		int n = u.getInt("photos"), offset = num(q, "offset", 0), end = Math.min(n, offset + num(q, "count", 20));
		x.append(tag("count", n + u.optInt("hidden")));
		for (int i = offset; i < end; i++) {
			String src = "http://" + VK + "/img/u" + uid + "/p" + (i + 1);
			x.append("<photo>").append(tag("pid", i + 1)).append(tag("owner_id", uid))
					.append(tag("src_small", src + "_small.png")).append(tag("src_big", src + "_big.png")).append("</photo>");
		}
		return x.append("</response>\n").toString();
	}

	private static String vkError(int code, String msg) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<error>" + tag("error_code", code) + tag("error_msg", msg) + "</error>\n";
	}

	private static String tag(String name, Object text) {
		String t = String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return "<" + name + ">" + t + "</" + name + ">";
	}

	private static JSONObject find(String list, String key, String value) throws JSONException {
		JSONArray a = data.getJSONArray(list);
		for (int i = 0; i < a.length(); i++)
			if (a.getJSONObject(i).getString(key).equals(value))
				return a.getJSONObject(i);
		return null;
	}

	// ---- Graph API (JSON) ----

	private static Object graph(String[] p, Map<String, String> q) throws Exception {
		String token = q.get("access_token");
		JSONObject me = token == null || token.equals("") ? null : find("fb", "token", token);
		if (token != null && !token.equals("") && me == null)
			return fbError(190, "OAuthException", "Invalid OAuth access token.");
		if (p[0].equals("me") && me == null)
			return fbError(2500, "OAuthException", "An active access token must be used to query information about the current user.");
		JSONObject u = p[0].equals("me") ? me : find("fb", "id", p[0]);
		// Only album ids have a photos edge here, so /me/photos or /{user}/photos gets error 100,
		// where Graph answers those too.
		if (p.length == 2 && p[1].equals("photos")) {
			JSONArray accounts = data.getJSONArray("fb");
			for (int i = 0; i < accounts.length(); i++) {
				JSONArray albums = accounts.getJSONObject(i).getJSONArray("albums");
				for (int j = 0; j < albums.length(); j++)
					if (albums.getJSONObject(j).getString("id").equals(p[0])) {
						int n = albums.getJSONObject(j).getInt("count"), offset = num(q, "offset", 0);
						JSONArray out = new JSONArray();
						// Pages are fixed at 25 and the limit parameter is ignored; no paging
						// object is returned, unlike Graph, so the end shows only as a short or
						// empty page.
						for (int k = offset; k < n && k < offset + 25; k++) {
							String src = "http://" + FB + "/img/a" + p[0] + "/" + (k + 1);
							// Each photo carries only picture and source; Graph photo objects also
							// have an id and other fields.
							out.put(new JSONObject().put("picture", src + "_s.png").put("source", src + "_b.png"));
						}
						return new JSONObject().put("data", out);
					}
			}
			return fbError(100, "GraphMethodException", "Unsupported get request.");
		}
		if (u == null || p.length > 2 || p.length == 2 && !p[1].equals("picture"))
			return fbError(100, "GraphMethodException", "Unsupported get request.");
		if (p.length == 2)
			return png("/" + u.getString("id") + "/picture");
		// Without fields, only id, name, birthday and gender are given, and only those the data
		// file holds; Graph's default set for a user is wider.
		String fields = q.get("fields") == null ? "id,name,birthday,gender" : "id," + q.get("fields");
		JSONObject out = new JSONObject();
		for (String f : fields.split(","))
			if (f.equals("albums"))
				out.put("albums", new JSONObject().put("data", u.getJSONArray("albums")));
			else if (!f.equals("token") && u.has(f))
				out.put(f, u.get(f));
		return out;
	}

	private static JSONObject fbError(int code, String type, String msg) throws JSONException {
		return new JSONObject().put("error", new JSONObject().put("message", msg).put("type", type).put("code", code));
	}
}
