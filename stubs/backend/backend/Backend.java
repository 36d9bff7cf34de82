/*
 * Stand-in for the conference servers on this machine: the API (conference-app.example), config and client sign-in
 * (conference-api.example), push registration (push.example), the image hosts and LinkedIn's OAuth 1.0a endpoints
 * (api.linkedin.com). One JDK HTTP server on 127.0.0.1:80 and HTTPS server on 127.0.0.1:443; state in memory, seeded
 * from seed.json beside this file; every reply is computed from that state and the request.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {

	// The running server is kept JVM-wide (Robolectric loads this class once per sandbox).
	private static final String CONTROL = "backend.control";
	private static final String PASSWORD = "changeit";
	private static final DateTimeFormatter MINUTES = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
	private static final DateTimeFormatter SECONDS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	private HttpServer http;
	private HttpsServer https;
	private List<Map<String, Object>> clients;
	private List<Event> events;
	private List<Map<String, Object>> linkedInMembers;
	private final Map<String, Object[]> sessions = new HashMap<String, Object[]>(); // token -> {Event, person}
	private final Map<String, Map<String, String>> oauthTokens = new HashMap<String, Map<String, String>>();

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Conference backend stand-in listening on 127.0.0.1:80 and 127.0.0.1:443 (seed " + dir() + "/seed.json)");
	}

	/** Starts the servers once per JVM; waits while another process holds the ports. */
	public static synchronized void start() throws Exception {
		if (System.getProperties().get(CONTROL) != null) {
			return;
		}
		final Backend b = new Backend();
		b.load();
		SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(new File(dir(), "backend.p12"))) {
			ks.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		kmf.init(ks, PASSWORD.toCharArray());
		ssl.init(kmf.getKeyManagers(), null, null);
		for (int tries = 0; ; tries++) {
			try {
				b.http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
				b.https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
				break;
			} catch (BindException e) {
				if (b.http != null) {
					b.http.stop(0);
					b.http = null;
				}
				if (tries >= 300) {
					throw e;
				}
				Thread.sleep(1000);
			}
		}
		b.https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		for (HttpServer s : new HttpServer[] { b.http, b.https }) {
			s.createContext("/", b::handle);
			s.setExecutor(Executors.newCachedThreadPool());
			s.start();
		}
		Consumer<String> control = new Consumer<String>() {
			@Override
			public void accept(String command) {
				if (command.equals("stop")) {
					b.http.stop(0);
					b.https.stop(0);
					System.getProperties().remove(CONTROL);
				} else {
					synchronized (b) {
						b.load();
					}
				}
			}
		};
		System.getProperties().put(CONTROL, control);
		Runtime.getRuntime().addShutdownHook(new Thread(Backend::stop));
	}

	@SuppressWarnings("unchecked")
	public static synchronized void stop() {
		Object control = System.getProperties().get(CONTROL);
		if (control != null) {
			((Consumer<String>) control).accept("stop");
		}
	}

	/** Puts the state back to the seed. */
	@SuppressWarnings("unchecked")
	public static synchronized void reset() {
		Object control = System.getProperties().get(CONTROL);
		if (control != null) {
			((Consumer<String>) control).accept("reset");
		}
	}

	static File dir() {
		String d = System.getProperty("backend.dir");
		return new File(d != null ? d : "stubs/backend");
	}

	// ---------------------------------------------------------------- state

	static class Event {
		Map<String, Object> d;
		List<Map<String, Object>> people, sessions, questions, messages, news;
		Set<String> favourites = new HashSet<String>(); // personId:sessionId
		Map<Integer, Map<Integer, String>> answers = new HashMap<Integer, Map<Integer, String>>();
		Map<Integer, Map<Integer, Integer>> rates = new HashMap<Integer, Map<Integer, Integer>>();
		Map<Integer, byte[]> avatars = new HashMap<Integer, byte[]>();
		List<Map<String, Object>> devices = new ArrayList<Map<String, Object>>();
		List<String> reminders = new ArrayList<String>();
	}

	@SuppressWarnings("unchecked")
	void load() {
		Map<String, Object> seed;
		try {
			seed = (Map<String, Object>) Json.parse(new String(Files.readAllBytes(new File(dir(), "seed.json").toPath()), StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException("cannot read " + dir() + "/seed.json", e);
		}
		long now = now();
		LocalDate today = LocalDate.now();
		clients = list(seed, "clients");
		for (Map<String, Object> c : clients) {
			c.put("password", sha1(str(c, "password")));
		}
		linkedInMembers = list(seed, "linkedin");
		events = new ArrayList<Event>();
		sessions.clear();
		oauthTokens.clear();
		for (Map<String, Object> d : list(seed, "events")) {
			Event e = new Event();
			e.d = d;
			d.put("start_date", LocalDateTime.of(today.plusDays(num(d, "day")), LocalTime.parse(str(d, "time"))).format(MINUTES));
			e.people = list(d, "people");
			for (Map<String, Object> p : e.people) {
				if (p.containsKey("password")) {
					p.put("password", sha1(str(p, "password")));
				}
				for (Object s : list(p, "favourites")) {
					e.favourites.add(num(p, "person_id") + ":" + ((Number) s).intValue());
				}
			}
			e.sessions = list(d, "sessions");
			LocalDateTime nowTime = LocalDateTime.now().withSecond(0).withNano(0);
			for (Map<String, Object> s : e.sessions) {
				LocalDateTime start, end;
				if (s.containsKey("from_now")) {
					start = nowTime.minusMinutes(nowTime.getMinute() % 5).plusMinutes(num(s, "from_now"));
					end = start.plusMinutes(num(s, "minutes"));
				} else {
					LocalDate day = today.plusDays(num(s, "day"));
					start = LocalDateTime.of(day, LocalTime.parse(str(s, "start")));
					end = LocalDateTime.of(day, LocalTime.parse(str(s, "end")));
				}
				s.put("session_start_date", start.format(MINUTES));
				s.put("session_end_date", end.format(MINUTES));
			}
			e.sessions.sort(Comparator.comparing(s -> str(s, "session_start_date")));
			e.questions = list(d, "questions");
			e.messages = list(d, "messages");
			e.news = list(d, "news");
			for (List<Map<String, Object>> timed : Arrays.asList(e.questions, e.messages, e.news)) {
				for (Map<String, Object> m : timed) {
					m.put("time", now - 60L * num(m, "minutes_ago"));
				}
			}
			events.add(e);
		}
	}

	Event eventByToken(String token) {
		for (Event e : events) {
			if (str(e.d, "token").equals(token)) {
				return e;
			}
		}
		return null;
	}

	Map<String, Object> person(Event e, int id) {
		for (Map<String, Object> p : e.people) {
			if (num(p, "person_id") == id) {
				return p;
			}
		}
		return null;
	}

	Map<String, Object> byKey(List<Map<String, Object>> l, String key, int id) {
		for (Map<String, Object> m : l) {
			if (num(m, key) == id) {
				return m;
			}
		}
		return null;
	}

	String newSession(Event e, Map<String, Object> p) {
		String token = UUID.randomUUID().toString().replace("-", "");
		sessions.put(token, new Object[] { e, p });
		return token;
	}

	int nextId(List<Map<String, Object>> l, String key) {
		int max = 0;
		for (Map<String, Object> m : l) {
			max = Math.max(max, num(m, key));
		}
		return max + 1;
	}

	// ---------------------------------------------------------------- HTTP

	static class Req {
		String method, host, path, body = "";
		Map<String, String> params = new HashMap<String, String>();
		Map<String, byte[]> files = new HashMap<String, byte[]>();
		HttpExchange ex;

		String p(String name) {
			String v = params.get(name);
			return v == null ? "" : v;
		}

		String header(String name) {
			String v = ex.getRequestHeaders().getFirst(name);
			return v == null ? "" : v;
		}
	}

	static class Reply {
		int status = 200;
		String type = "application/json; charset=UTF-8";
		byte[] body;
		String location;

		Reply(String type, byte[] body) {
			this.type = type;
			this.body = body;
		}

		Reply(Object json) {
			body = Json.write(json).getBytes(StandardCharsets.UTF_8);
		}
	}

	void handle(HttpExchange ex) {
		try {
			Req r = new Req();
			r.ex = ex;
			r.method = ex.getRequestMethod();
			r.host = ex.getRequestHeaders().getFirst("Host") == null ? "" : ex.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "").toLowerCase();
			r.path = ex.getRequestURI().getRawPath();
			decodeForm(ex.getRequestURI().getRawQuery(), r.params);
			byte[] raw = ex.getRequestBody().readAllBytes();
			String type = ex.getRequestHeaders().getFirst("Content-Type") == null ? "" : ex.getRequestHeaders().getFirst("Content-Type");
			if (type.startsWith("multipart/form-data")) {
				multipart(raw, type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"), r);
			} else if (type.startsWith("application/x-www-form-urlencoded")) {
				decodeForm(new String(raw, StandardCharsets.UTF_8), r.params);
			} else {
				r.body = new String(raw, StandardCharsets.UTF_8);
			}
			Reply reply;
			synchronized (this) {
				reply = route(r);
			}
			if (reply.location != null) {
				ex.getResponseHeaders().set("Location", reply.location);
			}
			ex.getResponseHeaders().set("Content-Type", reply.type);
			ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
			ex.getResponseBody().write(reply.body);
		} catch (Exception e) {
			e.printStackTrace();
			try {
				byte[] b = Json.write(error(1, "Server error: " + e)).getBytes(StandardCharsets.UTF_8);
				ex.sendResponseHeaders(500, b.length);
				ex.getResponseBody().write(b);
			} catch (Exception ignored) {
			}
		} finally {
			ex.close();
		}
	}

	static void decodeForm(String s, Map<String, String> into) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	static void multipart(byte[] raw, String boundary, Req r) {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(raw, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length + 2; // skip CRLF
			int next = indexOf(raw, delim, start);
			if (next < 0) {
				break;
			}
			int headEnd = indexOf(raw, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			String head = new String(raw, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] content = Arrays.copyOfRange(raw, headEnd + 4, next - 2);
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
			if (name.find()) {
				if (head.contains("filename=")) {
					r.files.put(name.group(1), content);
				} else {
					r.params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
				}
			}
			pos = next;
		}
	}

	static int indexOf(byte[] a, byte[] b, int from) {
		outer: for (int i = from; i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++) {
				if (a[i + j] != b[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	Reply route(Req r) throws Exception {
		if (r.host.equals("api.linkedin.com")) {
			return linkedIn(r);
		}
		Matcher img = Pattern.compile("^/(people|sponsor|menuicon)/(\\d+)/(\\d+)/(\\d+)(?:x(\\d+))?\\.jpg$").matcher(r.path);
		if (img.matches()) {
			return image(r, img);
		}
		if (r.path.equals("/apiusers/unregdevice")) {
			return unregisterDevice(r);
		}
		if (r.path.equals("/api/all/config")) {
			return new Reply(config(r));
		}
		if (r.path.equals("/api/all/auth/signin")) {
			return new Reply(clientSignIn(r));
		}
		// The version segment may be empty, and HttpClient drops the empty one ("/api//auth/usepin").
		Matcher api = Pattern.compile("^/api/(?:[^/]*/)??((?:auth|people|session|messages|schedule|event|news|feedback)\\b.*?)/?$").matcher(r.path);
		if (api.matches()) {
			return new Reply(api(r, api.group(1).split("/")));
		}
		Reply reply = new Reply(error(1, "Unknown request " + r.method + " " + r.path));
		reply.status = 404;
		return reply;
	}

	// ---------------------------------------------------------------- envelope

	static Map<String, Object> ok(Object data) {
		return obj("success", 1, "data", data);
	}

	static Map<String, Object> error(int code, String message) {
		return obj("success", 0, "error", obj("code", code, "message", message));
	}

	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	// ---------------------------------------------------------------- config and client sign-in

	Map<String, Object> configEvent(Event e) {
		Map<String, Object> d = e.d;
		List<?> rgb = (List<?>) d.get("color");
		return obj("id", d.get("id"), "version", d.get("version"), "token", d.get("token"), "api_version", d.get("api_version"),
				"title", d.get("title"), "color", obj("rgb", obj("r", rgb.get(0), "g", rgb.get(1), "b", rgb.get(2))),
				"usepin", d.get("usepin"), "menu", obj("title", d.get("menu_title"), "icon_timestamp", d.get("icon_timestamp")),
				"start_date", d.get("start_date"), "place", d.get("place"));
	}

	Map<String, Object> eventsOfClient(int clientId) {
		List<Object> list = new ArrayList<Object>();
		for (Event e : events) {
			if (num(e.d, "client_id") == clientId) {
				list.add(configEvent(e));
			}
		}
		return ok(obj("events_list", list));
	}

	Map<String, Object> config(Req r) {
		if (r.params.containsKey("token")) {
			Event e = eventByToken(r.p("token"));
			if (e == null) {
				return error(2, "Unknown event");
			}
			return ok(obj("events_list", new ArrayList<Object>(Arrays.asList(configEvent(e)))));
		}
		if (r.p("client_id").matches("\\d+")) {
			return eventsOfClient(Integer.parseInt(r.p("client_id")));
		}
		return error(1, "Give token or client_id");
	}

	Map<String, Object> clientSignIn(Req r) {
		for (Map<String, Object> c : clients) {
			if (str(c, "email").equalsIgnoreCase(r.p("email")) && str(c, "password").equalsIgnoreCase(r.p("password"))) {
				return eventsOfClient(num(c, "id"));
			}
		}
		return error(4, "Incorrect e-mail or password");
	}

	// ---------------------------------------------------------------- API

	@SuppressWarnings("unchecked")
	Map<String, Object> api(Req r, String[] p) throws Exception {
		String route = r.method + " " + String.join("/", p);
		// Without a user: the event comes from X-Event-Token.
		if (route.startsWith("POST auth/") || route.equals("POST people/passwd/remind")) {
			Event e = eventByToken(r.header("X-Event-Token"));
			if (e == null) {
				return error(2, "Unknown event");
			}
			switch (route) {
			case "POST auth/usepin":
				return ok(obj("use", e.d.get("usepin")));
			case "POST auth/pin":
				return pin(e, r);
			case "POST auth/signin":
				return signIn(e, r);
			case "POST auth/signup":
				return signUp(e, r);
			case "POST auth/connect":
				return connect(e, r);
			case "POST people/passwd/remind":
				return remind(e, r);
			}
			return error(1, "Unknown request " + route);
		}
		String token = r.header("Authorization").replaceFirst("^Basic ?", "");
		Object[] s = sessions.get(token);
		if (route.equals("POST people/device") && token.isEmpty()) {
			return registerDevice(null, null, r);
		}
		if (s == null) {
			return error(3, "Session expired, please sign in again");
		}
		Event e = (Event) s[0];
		Map<String, Object> me = (Map<String, Object>) s[1];
		switch (route) {
		case "GET schedule":
			return schedule(e, me);
		case "GET event":
			return eventInfo(e);
		case "GET news":
			return news(e, r);
		case "GET feedback":
			return feedback(e, me);
		case "POST feedback":
			return saveFeedback(e, me, r);
		case "GET people":
			return people(e, me, r, false);
		case "GET people/search":
			return people(e, me, r, true);
		case "GET people/profile":
			return ok(personJson(e, me, true));
		case "POST people/profile":
			return saveProfile(e, me, r);
		case "DELETE people/profile/avatar":
			e.avatars.remove(num(me, "person_id"));
			me.put("is_avatar_set", 0);
			me.put("image_timestamp", now());
			return ok(personJson(e, me, true));
		case "POST people/passwd/set":
			if (r.p("password").isEmpty()) {
				return error(1, "Fill in the password");
			}
			me.put("password", r.p("password").toLowerCase());
			return ok(obj("is_password_set", 1));
		case "POST people/passwd/change":
			if (!r.p("old_password").equalsIgnoreCase(str(me, "password"))) {
				return error(4, "The old password is wrong");
			}
			if (r.p("new_password").isEmpty()) {
				return error(1, "Fill in the new password");
			}
			me.put("password", r.p("new_password").toLowerCase());
			return ok(obj("is_password_set", 1));
		case "POST people/device":
			return registerDevice(e, me, r);
		case "GET messages":
			return conversations(e, me, r);
		}
		if (p.length >= 2 && p[0].equals("session") && p[1].matches("\\d+")) {
			Map<String, Object> session = byKey(e.sessions, "session_id", Integer.parseInt(p[1]));
			if (session == null) {
				return error(5, "No such session");
			}
			String rest = r.method + " " + String.join("/", Arrays.copyOfRange(p, 2, p.length));
			if (rest.equals("POST favourite")) {
				String key = num(me, "person_id") + ":" + num(session, "session_id");
				if (!e.favourites.remove(key)) {
					e.favourites.add(key);
				}
				return ok(obj("favourite", e.favourites.contains(key) ? 1 : 0));
			}
			if (rest.equals("GET questions")) {
				return questions(e, me, session, r);
			}
			if (rest.equals("POST questions")) {
				return ask(e, me, session, r);
			}
			if (p.length == 5 && p[2].equals("questions") && p[4].equals("vote") && r.method.equals("POST")) {
				return vote(e, me, p[3], r);
			}
		}
		if (p[0].equals("messages") && p.length == 2 && p[1].matches("\\d+")) {
			Map<String, Object> with = person(e, Integer.parseInt(p[1]));
			if (with == null) {
				return error(5, "No such person");
			}
			return r.method.equals("POST") ? send(e, me, with, r) : thread(e, me, with, r);
		}
		if (p[0].equals("people") && p.length == 3 && p[1].equals("device") && r.method.equals("DELETE")) {
			return logout(e, me, p[2], token);
		}
		if (route.equals("DELETE people/device")) {
			return logout(e, me, "", token);
		}
		return error(1, "Unknown request " + route);
	}

	// ---------------------------------------------------------------- sign-in

	Map<String, Object> pin(Event e, Req r) {
		for (Map<String, Object> p : e.people) {
			if (!r.p("pin").isEmpty() && r.p("pin").equals(p.get("pin"))) {
				boolean used = p.containsKey("password") || p.containsKey("linkedin");
				return ok(obj("used", used ? 1 : 0, "id", p.get("person_id"), "token", newSession(e, p)));
			}
		}
		return error(5, "Wrong PIN");
	}

	Map<String, Object> signIn(Event e, Req r) {
		for (Map<String, Object> p : e.people) {
			if (str(p, "person_email").equalsIgnoreCase(r.p("email")) && p.containsKey("password")
					&& str(p, "password").equalsIgnoreCase(r.p("password"))) {
				if (!r.p("pin").isEmpty() && !r.p("pin").equals(p.get("pin"))) {
					return error(4, "This PIN belongs to another attendee");
				}
				return ok(obj("id", p.get("person_id"), "token", newSession(e, p)));
			}
		}
		return error(4, "Incorrect e-mail or password");
	}

	Map<String, Object> signUp(Event e, Req r) {
		if (r.p("email").isEmpty() || r.p("password").isEmpty()) {
			return error(1, "Fill in all fields");
		}
		Map<String, Object> p = null;
		for (Map<String, Object> o : e.people) {
			if (str(o, "person_email").equalsIgnoreCase(r.p("email")) && o.containsKey("password")) {
				return error(6, "This e-mail is already registered");
			}
			if (!r.p("pin").isEmpty() && r.p("pin").equals(o.get("pin"))) {
				p = o;
			}
		}
		if (p == null) {
			if (num(e.d, "usepin") == 1) {
				return error(5, "Wrong PIN");
			}
			p = newAttendee(e, r.p("first_name"), r.p("last_name"));
		}
		p.put("person_email", r.p("email"));
		p.put("password", r.p("password").toLowerCase());
		return ok(obj("id", p.get("person_id"), "token", newSession(e, p)));
	}

	Map<String, Object> newAttendee(Event e, String first, String last) {
		int id = 0;
		for (Event other : events) {
			id = Math.max(id, nextId(other.people, "person_id"));
		}
		Map<String, Object> p = obj("person_id", id, "person_first_name", first, "person_last_name", last,
				"person_position", "", "person_company_name", "", "person_description", "", "person_type", 0, "person_email", "",
				"person_phone", "", "is_email_public", 0, "is_phone_public", 0, "is_privatemsg_public", 1, "image_timestamp", 1);
		e.people.add(p);
		return p;
	}

	Map<String, Object> connect(Event e, Req r) {
		Map<String, String> t = oauthTokens.get(r.p("oauth_token"));
		if (t == null || !"access".equals(t.get("kind")) || !t.get("secret").equals(r.p("oauth_token_secret"))) {
			return error(6, "Cannot sign in with this LinkedIn account");
		}
		Map<String, Object> member = member(t.get("member"));
		Map<String, Object> p = null;
		for (Map<String, Object> o : e.people) {
			if (str(member, "id").equals(o.get("linkedin")) || (!r.p("pin").isEmpty() && r.p("pin").equals(o.get("pin")) && !o.containsKey("linkedin"))) {
				p = o;
				break;
			}
		}
		if (p == null) {
			if (num(e.d, "usepin") == 1) {
				return error(6, "Cannot sign in with this LinkedIn account");
			}
			p = newAttendee(e, str(member, "first_name"), str(member, "last_name"));
		}
		if (!p.containsKey("linkedin")) {
			p.put("linkedin", member.get("id"));
			for (String[] k : new String[][] { { "first_name", "person_first_name" }, { "last_name", "person_last_name" }, { "email", "person_email" },
					{ "position", "person_position" }, { "company", "person_company_name" } }) {
				if (str(p, k[1]).isEmpty()) {
					p.put(k[1], member.get(k[0]));
				}
			}
		}
		return ok(obj("id", p.get("person_id"), "token", newSession(e, p)));
	}

	Map<String, Object> remind(Event e, Req r) {
		for (Map<String, Object> p : e.people) {
			if (!r.p("email").isEmpty() && str(p, "person_email").equalsIgnoreCase(r.p("email"))) {
				e.reminders.add(r.p("email"));
				return ok(obj("email", r.p("email")));
			}
		}
		return error(5, "Unknown e-mail");
	}

	Map<String, Object> registerDevice(Event e, Map<String, Object> me, Req r) {
		Map<String, Object> device = new LinkedHashMap<String, Object>(r.params);
		device.put("person_id", me == null ? -1 : me.get("person_id"));
		Event into = e != null ? e : events.get(0);
		into.devices.add(device);
		return ok(obj("id", into.devices.size(), "token", r.p("regId")));
	}

	Reply unregisterDevice(Req r) {
		for (Event e : events) {
			e.devices.removeIf(d -> r.p("regId").equals(d.get("regId")));
		}
		return new Reply(ok(obj()));
	}

	Map<String, Object> logout(Event e, Map<String, Object> me, String deviceToken, String userToken) {
		e.devices.removeIf(d -> d.get("person_id").equals(me.get("person_id")) && (deviceToken.isEmpty() || deviceToken.equals(d.get("regId"))));
		sessions.remove(userToken);
		return ok(obj());
	}

	// ---------------------------------------------------------------- people and profile

	Map<String, Object> personJson(Event e, Map<String, Object> p, boolean self) {
		boolean emailPublic = self || num(p, "is_email_public") == 1;
		boolean phonePublic = self || num(p, "is_phone_public") == 1;
		return obj("person_id", p.get("person_id"), "person_first_name", str(p, "person_first_name"), "person_last_name", str(p, "person_last_name"),
				"person_position", str(p, "person_position"), "person_company_name", str(p, "person_company_name"),
				"person_description", str(p, "person_description"), "person_type", p.get("person_type"),
				"person_email", emailPublic ? str(p, "person_email") : "", "person_phone", phonePublic ? str(p, "person_phone") : "",
				"is_email_public", num(p, "is_email_public"), "is_phone_public", num(p, "is_phone_public"),
				"is_password_set", p.containsKey("password") ? 1 : 0, "is_privatemsg_public", num(p, "is_privatemsg_public"),
				"is_avatar_set", e.avatars.containsKey(num(p, "person_id")) ? 1 : 0, "image_timestamp", num(p, "image_timestamp"));
	}

	Map<String, Object> people(Event e, Map<String, Object> me, Req r, boolean search) {
		String text = r.p("text").toLowerCase();
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> p : e.people) {
			int type = num(p, "person_type");
			String typeName = type == 0 ? "attendee" : "speaker";
			if (search ? (str(p, "person_first_name") + " " + str(p, "person_last_name") + " " + str(p, "person_company_name") + " "
					+ str(p, "person_position")).toLowerCase().contains(text) : r.p("person_type").isEmpty() || r.p("person_type").equals(typeName)) {
				found.add(p);
			}
		}
		found.sort(Comparator.comparing((Map<String, Object> p) -> str(p, "person_last_name")).thenComparing(p -> str(p, "person_first_name")));
		List<Object> data = new ArrayList<Object>();
		for (Map<String, Object> p : page(found, r, 15)) {
			data.add(personJson(e, p, p == me));
		}
		return ok(data);
	}

	static <T> List<T> page(List<T> all, Req r, int defaultLimit) {
		int limit = r.p("limit").matches("\\d+") ? Integer.parseInt(r.p("limit")) : defaultLimit;
		int page = r.p("page").matches("\\d+") ? Math.max(1, Integer.parseInt(r.p("page"))) : 1;
		int from = Math.min(all.size(), (page - 1) * limit);
		return all.subList(from, Math.min(all.size(), from + limit));
	}

	Map<String, Object> saveProfile(Event e, Map<String, Object> me, Req r) throws Exception {
		for (String[] k : new String[][] { { "first_name", "person_first_name" }, { "last_name", "person_last_name" }, { "position", "person_position" },
				{ "company_name", "person_company_name" }, { "phone", "person_phone" } }) {
			if (r.params.containsKey(k[0])) {
				me.put(k[1], r.p(k[0]));
			}
		}
		for (String k : new String[] { "is_phone_public", "is_email_public", "is_privatemsg_public" }) {
			if (r.params.containsKey(k)) {
				me.put(k, r.p(k).equals("1") ? 1 : 0);
			}
		}
		if (r.files.containsKey("avatar")) {
			if (ImageIO.read(new ByteArrayInputStream(r.files.get("avatar"))) == null) {
				return error(1, "The picture is not an image");
			}
			e.avatars.put(num(me, "person_id"), r.files.get("avatar"));
			me.put("image_timestamp", now());
		}
		if (num(me, "person_type") != 0) {
			e.d.put("people_version", num(e.d, "people_version") + 1);
		}
		return ok(personJson(e, me, true));
	}

	// ---------------------------------------------------------------- schedule, sessions, questions

	Map<String, Object> schedule(Event e, Map<String, Object> me) {
		List<Object> sessionList = new ArrayList<Object>();
		for (Map<String, Object> s : e.sessions) {
			int id = num(s, "session_id");
			int count = 0;
			for (Map<String, Object> q : e.questions) {
				count += num(q, "session_id") == id ? 1 : 0;
			}
			sessionList.add(obj("session_id", id, "session_title", s.get("session_title"), "session_subtitle", s.get("session_subtitle"),
					"session_is_favourite", e.favourites.contains(num(me, "person_id") + ":" + id) ? 1 : 0,
					"session_start_date", s.get("session_start_date"), "session_end_date", s.get("session_end_date"),
					"session_address", s.get("session_address"), "session_speakers", s.get("session_speakers"), "session_questions_count", count));
		}
		List<Object> speakers = new ArrayList<Object>();
		for (Map<String, Object> p : e.people) {
			if (num(p, "person_type") != 0) {
				speakers.add(personJson(e, p, p == me));
			}
		}
		return obj("success", 1, "session_version", num(e.d, "session_version"), "people_version", num(e.d, "people_version"),
				"data", obj("session", sessionList, "people", speakers));
	}

	Map<String, Object> questionJson(Event e, Map<String, Object> me, Map<String, Object> q) {
		List<?> voters = list(q, "voters");
		return obj("id", q.get("id"), "secondsago", Math.max(0, now() - num(q, "time")), "message", q.get("message"), "votes", voters.size(),
				"myvote", voters.contains(((Number) me.get("person_id")).longValue()) ? 1 : 0,
				"person", personJson(e, person(e, num(q, "person_id")), false));
	}

	Map<String, Object> questions(Event e, Map<String, Object> me, Map<String, Object> session, Req r) {
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> q : e.questions) {
			if (num(q, "session_id") == num(session, "session_id")) {
				found.add(q);
			}
		}
		Comparator<Map<String, Object>> newest = Comparator.comparing((Map<String, Object> q) -> -num(q, "time"));
		found.sort(r.p("sort").equals("popular") ? Comparator.comparing((Map<String, Object> q) -> -list(q, "voters").size()).thenComparing(newest) : newest);
		List<Object> data = new ArrayList<Object>();
		for (Map<String, Object> q : page(found, r, 500)) {
			data.add(questionJson(e, me, q));
		}
		return ok(data);
	}

	Map<String, Object> ask(Event e, Map<String, Object> me, Map<String, Object> session, Req r) {
		if (r.p("message").trim().isEmpty()) {
			return error(1, "Type in your question");
		}
		Map<String, Object> q = obj("id", nextId(e.questions, "id"), "session_id", session.get("session_id"), "person_id", me.get("person_id"),
				"message", r.p("message"), "time", now(), "voters", new ArrayList<Object>());
		e.questions.add(q);
		e.d.put("session_version", num(e.d, "session_version") + 1);
		return ok(obj("id", q.get("id")));
	}

	@SuppressWarnings("unchecked")
	Map<String, Object> vote(Event e, Map<String, Object> me, String qid, Req r) {
		Map<String, Object> q = qid.matches("\\d+") ? byKey(e.questions, "id", Integer.parseInt(qid)) : null;
		if (q == null) {
			return error(5, "No such question");
		}
		List<Object> voters = (List<Object>) q.get("voters");
		Long id = ((Number) me.get("person_id")).longValue();
		voters.remove(id);
		if (r.p("myvote").equals("1")) {
			voters.add(id);
		}
		return ok(obj("id", q.get("id"), "votes", voters.size(), "myvote", voters.contains(id) ? 1 : 0));
	}

	// ---------------------------------------------------------------- event info, news, feedback

	Map<String, Object> eventInfo(Event e) {
		return obj("success", 1, "version", num(e.d, "info_version"), "data", obj("about", e.d.get("about"), "directions", e.d.get("directions"),
				"contacts", e.d.get("contacts"), "sponsors", e.d.get("sponsors")));
	}

	Map<String, Object> news(Event e, Req r) {
		long after = 0;
		if (!r.p("date").isEmpty()) {
			after = LocalDateTime.parse(r.p("date"), SECONDS).atZone(ZoneId.systemDefault()).toEpochSecond();
		}
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> n : e.news) {
			if (num(n, "time") > after) {
				found.add(n);
			}
		}
		found.sort(Comparator.comparing((Map<String, Object> n) -> -num(n, "time")));
		List<Object> data = new ArrayList<Object>();
		for (Map<String, Object> n : found) {
			data.add(obj("date", LocalDateTime.ofInstant(Instant.ofEpochSecond(num(n, "time")), ZoneId.systemDefault()).format(SECONDS),
					"content", n.get("content")));
		}
		return ok(data);
	}

	@SuppressWarnings("unchecked")
	Map<String, Object> feedback(Event e, Map<String, Object> me) {
		Map<Integer, String> answers = e.answers.getOrDefault(num(me, "person_id"), new HashMap<Integer, String>());
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		Map<String, Object> seed = (Map<String, Object>) e.d.get("feedback");
		for (String group : new String[] { "overall_assessment", "additional_questions" }) {
			Map<String, Object> out = new LinkedHashMap<String, Object>();
			for (String kind : new String[] { "closed_questions", "open_questions" }) {
				List<Object> qs = new ArrayList<Object>();
				for (Map<String, Object> q : list((Map<String, Object>) seed.get(group), kind)) {
					String a = answers.getOrDefault(num(q, "question_id"), kind.startsWith("closed") ? "0" : "");
					qs.add(obj("question_id", q.get("question_id"), "question_text", q.get("question_text"),
							"question_answer", kind.startsWith("closed") ? (Object) (int) Double.parseDouble(a) : a));
				}
				out.put(kind, qs);
			}
			data.put(group, out);
		}
		Map<Integer, Integer> rates = e.rates.getOrDefault(num(me, "person_id"), new HashMap<Integer, Integer>());
		List<Object> panels = new ArrayList<Object>();
		for (Map<String, Object> s : e.sessions) {
			panels.add(obj("session_id", s.get("session_id"), "question_rate", rates.getOrDefault(num(s, "session_id"), 0)));
		}
		data.put("rate_panels", panels);
		return ok(data);
	}

	@SuppressWarnings("unchecked")
	Map<String, Object> saveFeedback(Event e, Map<String, Object> me, Req r) {
		Map<String, Object> body;
		try {
			body = (Map<String, Object>) Json.parse(r.body);
		} catch (RuntimeException ex) {
			return error(1, "The answers are not JSON");
		}
		int id = num(me, "person_id");
		e.answers.putIfAbsent(id, new HashMap<Integer, String>());
		e.rates.putIfAbsent(id, new HashMap<Integer, Integer>());
		for (Map<String, Object> a : list(body, "answers")) {
			e.answers.get(id).put(num(a, "question_id"), String.valueOf(a.get("question_answer")));
		}
		for (Map<String, Object> a : list(body, "rate_panels")) {
			e.rates.get(id).put(num(a, "session_id"), num(a, "question_rate"));
		}
		return ok(obj("date", body.get("date")));
	}

	// ---------------------------------------------------------------- messages

	Map<String, Object> messageJson(Map<String, Object> me, Map<String, Object> m) {
		return obj("id", m.get("id"), "secondsago", Math.max(0, now() - num(m, "time")), "tome", num(m, "to") == num(me, "person_id") ? 1 : 0,
				"message", m.get("message"));
	}

	Map<String, Object> conversations(Event e, Map<String, Object> me, Req r) {
		int id = num(me, "person_id");
		Map<Integer, Map<String, Object>> last = new LinkedHashMap<Integer, Map<String, Object>>();
		for (Map<String, Object> m : e.messages) {
			int partner = num(m, "from") == id ? num(m, "to") : num(m, "to") == id ? num(m, "from") : -1;
			if (partner >= 0 && (!last.containsKey(partner) || num(last.get(partner), "id") < num(m, "id"))) {
				last.put(partner, m);
			}
		}
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>(last.values());
		found.sort(Comparator.comparing((Map<String, Object> m) -> -num(m, "id")));
		List<Object> data = new ArrayList<Object>();
		for (Map<String, Object> m : page(found, r, 25)) {
			int partner = num(m, "from") == id ? num(m, "to") : num(m, "from");
			data.add(obj("secondsago", Math.max(0, now() - num(m, "time")), "status", num(m, "to") == id ? 1 : 0, "message", m.get("message"),
					"with", personJson(e, person(e, partner), false)));
		}
		return ok(data);
	}

	Map<String, Object> thread(Event e, Map<String, Object> me, Map<String, Object> with, Req r) {
		int a = num(me, "person_id");
		int b = num(with, "person_id");
		int olderThan = r.p("older_than").matches("\\d+") ? Integer.parseInt(r.p("older_than")) : Integer.MAX_VALUE;
		int limit = r.p("limit").matches("\\d+") ? Integer.parseInt(r.p("limit")) : 25;
		List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> m : e.messages) {
			boolean between = (num(m, "from") == a && num(m, "to") == b) || (num(m, "from") == b && num(m, "to") == a);
			if (between && num(m, "id") < olderThan) {
				found.add(m);
			}
		}
		found.sort(Comparator.comparing((Map<String, Object> m) -> num(m, "id")));
		List<Object> data = new ArrayList<Object>();
		for (Map<String, Object> m : found.subList(Math.max(0, found.size() - limit), found.size())) {
			data.add(messageJson(me, m));
		}
		return ok(data);
	}

	Map<String, Object> send(Event e, Map<String, Object> me, Map<String, Object> with, Req r) {
		if (r.p("message").trim().isEmpty()) {
			return error(1, "Type in message");
		}
		if (num(with, "is_privatemsg_public") != 1) {
			return error(6, "This person does not take private messages");
		}
		Map<String, Object> m = obj("id", nextId(e.messages, "id"), "from", me.get("person_id"), "to", with.get("person_id"),
				"message", r.p("message"), "time", now());
		e.messages.add(m);
		return ok(obj("id", m.get("id")));
	}

	// ---------------------------------------------------------------- images

	Reply image(Req r, Matcher m) throws Exception {
		String kind = m.group(1);
		int client = Integer.parseInt(m.group(2));
		int id = Integer.parseInt(m.group(3));
		if (r.host.equals("i.events.example")) {
			// i.events.example/menuicon/<event id>/1/<w>.jpg
			id = client;
			client = -1;
		}
		int w = Math.max(1, Math.min(2000, Integer.parseInt(m.group(4))));
		int h = m.group(5) == null ? w : Math.max(1, Math.min(2000, Integer.parseInt(m.group(5))));
		BufferedImage source = null;
		// Neighbouring ids get hues far apart (golden-ratio steps); the kind shifts the start.
		Color color = Color.getHSBColor((id * 0.618034f + kind.length() * 0.1f) % 1f, 0.5f, 0.85f);
		for (Event e : events) {
			if (client >= 0 && num(e.d, "client_id") != client) {
				continue;
			}
			if (kind.equals("people") && e.avatars.containsKey(id)) {
				source = ImageIO.read(new ByteArrayInputStream(e.avatars.get(id)));
			}
			if (kind.equals("menuicon") && num(e.d, "id") == id) {
				List<?> rgb = (List<?>) e.d.get("color");
				color = new Color(((Number) rgb.get(0)).intValue(), ((Number) rgb.get(1)).intValue(), ((Number) rgb.get(2)).intValue());
			}
		}
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, w, h);
		if (source != null) {
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(source, 0, 0, w, h, null);
		}
		g.dispose();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(out, "jpg", bytes);
		return new Reply("image/jpeg", bytes.toByteArray());
	}

	// ---------------------------------------------------------------- LinkedIn OAuth 1.0a

	Reply linkedIn(Req r) {
		Map<String, String> oauth = new HashMap<String, String>();
		Matcher m = Pattern.compile("(oauth_\\w+)=\"([^\"]*)\"").matcher(r.header("Authorization"));
		while (m.find()) {
			oauth.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
		}
		for (Map.Entry<String, String> p : r.params.entrySet()) {
			oauth.putIfAbsent(p.getKey(), p.getValue());
		}
		String path = r.path;
		// Hands out a request token without looking at oauth_consumer_key or oauth_signature; a
		// real OAuth 1.0a provider, LinkedIn's included, refuses a request whose signature does
		// not verify.
		if (path.equals("/uas/oauth/requestToken")) {
			Map<String, String> t = newOauthToken("request");
			t.put("callback", oauth.getOrDefault("oauth_callback", "oob"));
			return text("oauth_token=" + t.get("token") + "&oauth_token_secret=" + t.get("secret") + "&oauth_callback_confirmed=true");
		}
		if (path.equals("/uas/oauth/authenticate") || path.equals("/uas/oauth/authorize")) {
			Map<String, String> t = oauthTokens.get(r.p("oauth_token"));
			if (t == null || !t.get("kind").equals("request")) {
				Reply reply = new Reply("text/html; charset=UTF-8", "<html><body>Unknown request token</body></html>".getBytes(StandardCharsets.UTF_8));
				reply.status = 400;
				return reply;
			}
			String back = t.get("callback") + (t.get("callback").contains("?") ? "&" : "?") + "oauth_token=" + t.get("token");
			// Any seed member can be picked by the member query parameter with no sign-in, while
			// LinkedIn's authorize page makes the user sign in before it grants access.
			if (member(r.p("member")) != null) {
				t.put("member", r.p("member"));
				t.put("verifier", UUID.randomUUID().toString().substring(0, 8));
				Reply reply = new Reply("text/html; charset=UTF-8", new byte[0]);
				reply.status = 302;
				reply.location = back + "&oauth_verifier=" + t.get("verifier");
				return reply;
			}
			StringBuilder html = new StringBuilder("<html><body><h1>Sign in with LinkedIn</h1><ul>");
			for (Map<String, Object> member : linkedInMembers) {
				html.append("<li><a href=\"").append(path).append("?oauth_token=").append(t.get("token")).append("&amp;member=")
						.append(URLEncoder.encode(str(member, "id"), StandardCharsets.UTF_8)).append("\">Allow as ")
						.append(str(member, "first_name")).append(' ').append(str(member, "last_name")).append("</a></li>");
			}
			html.append("</ul><a href=\"").append(back).append("\">Cancel</a></body></html>");
			return new Reply("text/html; charset=UTF-8", html.toString().getBytes(StandardCharsets.UTF_8));
		}
		if (path.equals("/uas/oauth/accessToken")) {
			Map<String, String> t = oauthTokens.get(oauth.getOrDefault("oauth_token", ""));
			// Only the verifier is compared here; the request's signature is never checked against
			// the consumer and token secrets, as an OAuth 1.0a server does before it issues an
			// access token.
			if (t == null || t.get("verifier") == null || !t.get("verifier").equals(oauth.get("oauth_verifier"))) {
				Reply reply = text("oauth_problem=token_rejected");
				reply.status = 401;
				return reply;
			}
			oauthTokens.remove(t.get("token"));
			Map<String, String> access = newOauthToken("access");
			access.put("member", t.get("member"));
			return text("oauth_token=" + access.get("token") + "&oauth_token_secret=" + access.get("secret") + "&oauth_expires_in=5184000");
		}
		Reply reply = text("oauth_problem=unknown_endpoint");
		reply.status = 404;
		return reply;
	}

	Map<String, Object> member(String id) {
		for (Map<String, Object> m : linkedInMembers) {
			if (str(m, "id").equals(id)) {
				return m;
			}
		}
		return null;
	}

	Map<String, String> newOauthToken(String kind) {
		Map<String, String> t = new HashMap<String, String>();
		t.put("kind", kind);
		t.put("token", UUID.randomUUID().toString());
		t.put("secret", UUID.randomUUID().toString().replace("-", ""));
		oauthTokens.put(t.get("token"), t);
		return t;
	}

	static Reply text(String s) {
		return new Reply("text/plain; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
	}

	// ---------------------------------------------------------------- helpers

	static long now() {
		return Instant.now().getEpochSecond();
	}

	static String sha1(String s) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String str(Map<String, Object> m, String k) {
		Object v = m == null ? null : m.get(k);
		return v == null ? "" : String.valueOf(v);
	}

	static int num(Map<String, Object> m, String k) {
		Object v = m.get(k);
		return v instanceof Number ? ((Number) v).intValue() : v == null ? 0 : Integer.parseInt(String.valueOf(v));
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> list(Map<String, Object> m, String k) {
		Object v = m.get(k);
		if (v == null) {
			v = new ArrayList<Object>();
			m.put(k, v);
		}
		return (List<Map<String, Object>>) v;
	}

	/** A small JSON reader and writer: objects become LinkedHashMaps, arrays ArrayLists, numbers Long or Double. */
	static class Json {
		private final String s;
		private int i;

		private Json(String s) {
			this.s = s;
		}

		static Object parse(String s) {
			Json j = new Json(s);
			Object v = j.value();
			j.space();
			if (j.i != s.length()) {
				throw new IllegalArgumentException("Unexpected text at " + j.i);
			}
			return v;
		}

		private void space() {
			while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
				i++;
			}
		}

		private boolean next(char c) {
			space();
			if (i < s.length() && s.charAt(i) == c) {
				i++;
				return true;
			}
			return false;
		}

		private void expect(char c) {
			if (!next(c)) {
				throw new IllegalArgumentException("Expected '" + c + "' at " + i);
			}
		}

		private Object value() {
			space();
			if (i >= s.length()) {
				throw new IllegalArgumentException("Unexpected end");
			}
			char c = s.charAt(i);
			if (next('{')) {
				Map<String, Object> m = new LinkedHashMap<String, Object>();
				if (next('}')) {
					return m;
				}
				do {
					space();
					String k = string();
					expect(':');
					m.put(k, value());
				} while (next(','));
				expect('}');
				return m;
			}
			if (next('[')) {
				List<Object> l = new ArrayList<Object>();
				if (next(']')) {
					return l;
				}
				do {
					l.add(value());
				} while (next(','));
				expect(']');
				return l;
			}
			if (c == '"') {
				return string();
			}
			for (Object[] word : new Object[][] { { "true", true }, { "false", false }, { "null", null } }) {
				if (s.startsWith((String) word[0], i)) {
					i += ((String) word[0]).length();
					return word[1];
				}
			}
			int start = i;
			while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
				i++;
			}
			String n = s.substring(start, i);
			if (n.isEmpty()) {
				throw new IllegalArgumentException("Unexpected '" + c + "' at " + start);
			}
			return n.matches("-?\\d+") ? (Object) Long.parseLong(n) : (Object) Double.parseDouble(n);
		}

		private String string() {
			expect('"');
			StringBuilder b = new StringBuilder();
			while (true) {
				char c = s.charAt(i++);
				if (c == '"') {
					return b.toString();
				}
				if (c != '\\') {
					b.append(c);
					continue;
				}
				char e = s.charAt(i++);
				switch (e) {
				case 'n': b.append('\n'); break;
				case 't': b.append('\t'); break;
				case 'r': b.append('\r'); break;
				case 'b': b.append('\b'); break;
				case 'f': b.append('\f'); break;
				case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
				default: b.append(e);
				}
			}
		}

		static String write(Object v) {
			StringBuilder b = new StringBuilder();
			write(v, b);
			return b.toString();
		}

		private static void write(Object v, StringBuilder b) {
			if (v == null || v instanceof Boolean) {
				b.append(v);
			} else if (v instanceof Double || v instanceof Float) {
				double d = ((Number) v).doubleValue();
				b.append(d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d));
			} else if (v instanceof Number) {
				b.append(v);
			} else if (v instanceof Map) {
				b.append('{');
				String sep = "";
				for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
					b.append(sep);
					write(String.valueOf(e.getKey()), b);
					b.append(':');
					write(e.getValue(), b);
					sep = ",";
				}
				b.append('}');
			} else if (v instanceof Collection) {
				b.append('[');
				String sep = "";
				for (Object o : (Collection<?>) v) {
					b.append(sep);
					write(o, b);
					sep = ",";
				}
				b.append(']');
			} else {
				b.append('"');
				for (char c : String.valueOf(v).toCharArray()) {
					if (c == '"' || c == '\\') {
						b.append('\\').append(c);
					} else if (c == '\n') {
						b.append("\\n");
					} else if (c == '\r') {
						b.append("\\r");
					} else if (c == '\t') {
						b.append("\\t");
					} else if (c < 0x20) {
						b.append(String.format("\\u%04x", (int) c));
					} else {
						b.append(c);
					}
				}
				b.append('"');
			}
		}
	}
}
