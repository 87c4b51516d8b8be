/*
 * Stand-in for the backend REST server that the SDK (com.jalvalia.android) calls at
 * {appUrl}client-api/api/... : a small server on the JDK's com.sun.net.httpserver whose state (apps,
 * users, object types and objects, polls, announcements, firmware catalog) is loaded from the JSON
 * files of a data directory and changed by requests. This file: HTTP core, routing, and the session
 * endpoints (app verification, tokens, logout, users, PIN registration, the SAML login page).
 */
package server;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;
import java.util.zip.GZIPInputStream;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {
	static final ObjectMapper JSON = new ObjectMapper();
	static final String API = "/client-api/api/";
	final Path dataDir;
	final List<Map<String, Object>> apps, users;
	final Map<String, String> clients = new HashMap<>(), cookies = new HashMap<>(), assertions = new HashMap<>();
	final Map<String, Token> tokens = new HashMap<>(), refreshTokens = new HashMap<>();
	final List<Map<String, Object>> passwordResets = new ArrayList<>(), customLogouts = new ArrayList<>(),
			deviceLogs = new ArrayList<>(), crashUploads = new ArrayList<>(), checkins = new ArrayList<>();
	final List<String> requestLog = new ArrayList<>();
	final ObjectStore store;
	final Content content;
	private final SecureRandom random = new SecureRandom();
	private HttpServer http;
	boolean verbose;

	static final class Token { String access, refresh, username, appKey, clientId; long expiresAt; }

	/** One request: method, path segments after client-api/api/, query, decoded body, caller. */
	static final class Req {
		HttpExchange ex;
		String method, base;
		final List<String> seg = new ArrayList<>();
		final Map<String, List<String>> query = new LinkedHashMap<>(), form = new LinkedHashMap<>();
		final Map<String, byte[]> files = new LinkedHashMap<>();
		final Map<String, String> fileNames = new HashMap<>();
		Object json;
		Token token;
		Map<String, Object> user;

		String header(String name) { return ex.getRequestHeaders().getFirst(name); }
		String seg(int i) { return i < seg.size() ? seg.get(i) : null; }
		String param(String name) { List<String> v = params(name); return v.isEmpty() ? null : v.get(0); }

		List<String> params(String name) {
			if (query.containsKey(name)) return query.get(name);
			if (form.containsKey(name)) return form.get(name);
			List<String> out = new ArrayList<>();
			Object v = json instanceof Map ? ((Map<?, ?>) json).get(name) : null;
			if (v instanceof List) for (var o : (List<?>) v) out.add(String.valueOf(o));
			else if (v != null) out.add(String.valueOf(v));
			return out;
		}
	}

	static final class Raw {
		final String type;
		final byte[] body;
		Raw(String type, byte[] body) { this.type = type; this.body = body; }
	}

	static final class ApiError extends RuntimeException {
		final int status, code;
		ApiError(int status, int code, String message) { super(message); this.status = status; this.code = code; }
	}

	static ApiError err(int status, int code, String message) { return new ApiError(status, code, message); }

	static String str(Object o) { return o == null ? "" : o.toString(); }

	/** A JSON object from key/value pairs, without the null values. */
	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	StubServer(Path dataDir) throws IOException {
		this.dataDir = dataDir;
		apps = read("apps.json");
		users = read("users.json");
		store = new ObjectStore(this, read("types.json"), JSON.readValue(dataDir.resolve("objects.json").toFile(),
				new TypeReference<Map<String, List<Map<String, Object>>>>() {}));
		content = new Content(this, read("polls.json"), read("announcements.json"), read("catalog.json"));
	}

	private List<Map<String, Object>> read(String name) throws IOException {
		return JSON.readValue(dataDir.resolve(name).toFile(), new TypeReference<List<Map<String, Object>>>() {});
	}

	/** Starts the server on the loopback address (port 0 picks a free port). */
	public static StubServer start(int port, Path dataDir) throws IOException {
		StubServer s = new StubServer(dataDir);
		s.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		s.http.createContext("/", s::handle);
		s.http.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stub-server"); t.setDaemon(true); return t; }));
		s.http.start();
		return s;
	}

	public static void main(String[] args) throws IOException {
		StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089, Path.of(args.length > 1 ? args[1] : "stubs/server/data"));
		s.verbose = true;
		System.out.println("Stand-in server listening on " + s.baseUrl());
	}

	public void stop() { http.stop(0); ((ExecutorService) http.getExecutor()).shutdownNow(); }
	public int port() { return http.getAddress().getPort(); }
	public String baseUrl() { return "http://127.0.0.1:" + port() + "/"; }

	// ---- state, for tests ----
	public synchronized List<Map<String, Object>> deviceLogs() { return new ArrayList<>(deviceLogs); }
	public synchronized List<Map<String, Object>> crashUploads() { return new ArrayList<>(crashUploads); }
	public synchronized List<Map<String, Object>> checkins() { return new ArrayList<>(checkins); }
	public synchronized List<Map<String, Object>> passwordResets() { return new ArrayList<>(passwordResets); }
	public synchronized List<Map<String, Object>> customLogouts() { return new ArrayList<>(customLogouts); }
	public synchronized List<String> requests() { return new ArrayList<>(requestLog); }
	public synchronized List<Map<String, Object>> objects(String type) { return store.copy(type); }
	public synchronized Map<String, Object> user(String name) { Map<String, Object> u = findUser(name); return u == null ? null : new LinkedHashMap<>(u); }
	public synchronized String pinFor(String name) { Map<String, Object> u = findUser(name); return u == null ? null : (String) u.get("pin"); }
	public synchronized boolean isTokenActive(String t) { return tokens.containsKey(t) && tokens.get(t).expiresAt > System.currentTimeMillis(); }
	public synchronized void expireTokens() { for (var t : tokens.values()) t.expiresAt = 0; }

	/** Plays the identity provider: an assertion the token endpoint accepts once for this user. */
	public synchronized String issueSamlAssertion(String username) {
		String a = Base64.getEncoder().encodeToString(("<saml:Assertion><saml:NameID>" + username + "</saml:NameID></saml:Assertion>#" + newId()).getBytes(UTF_8));
		assertions.put(a, username);
		return a;
	}

	// ---- HTTP core ----
	private void handle(HttpExchange ex) throws IOException {
		int status = 200;
		Raw raw;
		try {
			var r = parse(ex);
			Object out;
			synchronized (this) {
				requestLog.add(r.method + " " + ex.getRequestURI());
				out = route(r, ex.getRequestURI().getPath());
			}
			raw = out instanceof Raw ? (Raw) out : new Raw("application/json; charset=utf-8", JSON.writeValueAsBytes(out));
		} catch (Exception e) {
			ApiError a = e instanceof ApiError ? (ApiError) e : err(500, 24, String.valueOf(e));
			if (a != e) e.printStackTrace();
			status = a.status;
			raw = new Raw("application/json; charset=utf-8", JSON.writeValueAsBytes(obj("code", a.code, "message", a.getMessage())));
		}
		if (verbose) System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + status);
		ex.getResponseHeaders().set("Content-Type", raw.type);
		ex.getResponseHeaders().set("Cache-Control", "no-store");
		// no kept-alive connections: the JVM's client does not retry a streamed POST on a connection closed meanwhile
		ex.getResponseHeaders().set("Connection", "close");
		boolean noBody = raw.body == null || "HEAD".equals(ex.getRequestMethod());
		ex.sendResponseHeaders(status, noBody ? -1 : raw.body.length);
		if (!noBody) try (OutputStream os = ex.getResponseBody()) { os.write(raw.body); }
		ex.close();
	}

	private Req parse(HttpExchange ex) throws IOException {
		Req r = new Req();
		r.ex = ex;
		r.method = ex.getRequestMethod();
		r.base = "http://" + Objects.toString(r.header("Host"), "127.0.0.1:" + port()) + "/";
		String path = ex.getRequestURI().getPath();
		if (path.startsWith(API)) for (var s : path.substring(API.length()).split("/")) if (!s.isEmpty()) r.seg.add(s);
		decodeForm(ex.getRequestURI().getRawQuery(), r.query);
		var body = ex.getRequestBody().readAllBytes();
		if ("gzip".equalsIgnoreCase(r.header("Content-Encoding")) && body.length > 0)
			body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
		String ct = str(r.header("Content-Type")).toLowerCase(Locale.ROOT);
		try {
			if (ct.startsWith("application/json")) r.json = body.length > 0 ? JSON.readValue(body, Object.class) : null;
			else if (ct.startsWith("multipart/form-data")) multipart(r, body, ("--" + r.header("Content-Type").substring(ct.indexOf("boundary=") + 9).replace("\"", "")).getBytes(ISO_8859_1));
			else decodeForm(new String(body, UTF_8), r.form);
		} catch (IOException | RuntimeException e) {
			throw err(400, 10, "Unreadable request body: " + e.getMessage());
		}
		return r;
	}

	static void decodeForm(String s, Map<String, List<String>> into) {
		if (s != null) for (var pair : s.split("&")) {
			if (pair.isEmpty()) continue;
			int i = pair.indexOf('=');
			into.computeIfAbsent(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), UTF_8), x -> new ArrayList<>())
					.add(i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), UTF_8));
		}
	}

	/** multipart/form-data as ServiceCall writes it: text parts into the form, binary parts into files. */
	private static void multipart(Req r, byte[] body, byte[] delim) {
		List<Integer> at = new ArrayList<>();
		for (int i = 0; i + delim.length <= body.length; i++)
			if (Arrays.equals(body, i, i + delim.length, delim, 0, delim.length)) { at.add(i); i += delim.length - 1; }
		for (int n = 0; n + 1 < at.size(); n++) {
			int from = at.get(n) + delim.length, end = at.get(n + 1);
			String part = new String(body, from, end - from, ISO_8859_1);
			int h = part.indexOf("\r\n\r\n");
			String head = h < 0 ? "" : part.substring(0, h), name = attr(head, "name"), file = attr(head, "filename");
			if (name == null) continue;
			if (end - 2 >= from + h + 4 && body[end - 2] == '\r') end -= 2;
			byte[] data = Arrays.copyOfRange(body, from + h + 4, end);
			if (file == null && !head.toLowerCase(Locale.ROOT).contains("octet-stream"))
				r.form.computeIfAbsent(name, x -> new ArrayList<>()).add(new String(data, UTF_8));
			else { r.files.put(name, data); r.fileNames.put(name, file); }
		}
	}

	private static String attr(String head, String name) {
		int i = head.indexOf("; " + name + "=\"");
		return i < 0 ? null : head.substring(i + name.length() + 4, head.indexOf('"', i + name.length() + 4));
	}

	private Object route(Req r, String path) throws Exception {
		if (path.startsWith("/files/")) return content.file(path.substring(7));
		if (path.equals("/client-api/saml/login")) return samlPage(r);
		String head = str(r.seg(0)), sub = r.seg(1), m = r.method;
		boolean post = m.equals("POST");
		if (head.equals("apps") && post && sub == null) return verify(r);
		if (head.equals("apps")) return content.apps(r);
		if (head.equals("token") && post) return token(r);
		if (head.equals("revoke") && post) return revoke(r);
		if (head.equals("users") && post && sub == null) return register(r, false);
		if (head.equals("register") && post) return register(r, true);
		if (head.equals("users") && post && sub.equals("reset_password")) return resetPassword(r);
		if (head.equals("users") && post && sub.equals("update")) return updateUser(r);
		if (head.equals("services") || head.equals("bulk")) return store.handle(r);
		if (path.startsWith(API) && !head.isEmpty()) return content.handle(r);
		throw err(404, 41, "No such endpoint " + m + " " + path);
	}

	// ---- session endpoints ----
	/** POST apps: checks the app key and the signature (HMAC-SHA256 of time with the app secret). */
	private Object verify(Req r) {
		String key = r.param("app_key"), time = r.param("time"), client = r.param("client_id"), sig = r.param("signature");
		if (key == null || time == null || client == null || sig == null) throw err(400, 3, "app_key, time, client_id and signature are required");
		var app = app(key);
		if (app == null) throw err(400, 38, "Unknown application key " + key);
		if (!signatureMatches(sig.trim(), hmac((String) app.get("secret"), time))) throw err(400, 7, "Signature check failed for " + key);
		clients.put(client, key);
		String cookie = newId();
		cookies.put(cookie, client);
		r.ex.getResponseHeaders().add("Set-Cookie", "client_session=" + cookie + "; Path=/");
		content.installed(client, key, r.param("app_version"));
		var out = content.appView(app);
		if ("SAML_PROVIDER".equals(app.get("authentication_provider"))) out.put("login_url", r.base + "client-api/saml/login?app=" + key);
		return out;
	}

	private static boolean signatureMatches(String sig, byte[] mac) {
		for (var d : List.of(Base64.getMimeDecoder(), Base64.getUrlDecoder()))
			try { if (Arrays.equals(mac, d.decode(sig))) return true; } catch (IllegalArgumentException ignored) { }
		return false;
	}

	private static byte[] hmac(String secret, String message) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(secret.getBytes(UTF_8), "HmacSHA256"));
			return mac.doFinal(message.getBytes(UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The verified client of a request: its session cookie, else its client_id / device_uid. */
	private String client(Req r) {
		for (var c : str(r.header("Cookie")).split(";"))
			if (c.trim().startsWith("client_session=") && cookies.containsKey(c.trim().substring(15))) return cookies.get(c.trim().substring(15));
		String id = r.param("client_id") != null ? r.param("client_id") : r.param("device_uid");
		return id != null && clients.containsKey(id) ? id : null;
	}

	/** POST token/: grant_type password, refresh_token or authorization_code (SAML assertion). */
	private Object token(Req r) {
		String grant = r.param("grant_type");
		if ("refresh_token".equals(grant)) {
			Token old = refreshTokens.remove(str(r.param("refresh_token")));
			if (old == null) throw err(400, 28, "Unknown or used refresh token");
			return tokenReply(findUser(old.username), old.appKey, old.clientId);
		}
		String clientId = client(r);
		if (clientId == null) throw err(403, 11, "Application verification required before login");
		Map<String, Object> app = app(clients.get(clientId)), u;
		if ("authorization_code".equals(grant)) {
			if (!"SAML_PROVIDER".equals(app.get("authentication_provider"))) throw err(400, 12, app.get("name") + " does not use SAML login");
			u = findUser(str(assertions.remove(str(r.param("client_assertion")))));
			if (u == null) throw err(400, 13, "Invalid or used SAML assertion");
		} else if ("password".equals(grant)) {
			String name = str(r.param("username"));
			if (name.isEmpty()) throw err(400, 3, "username is required");
			u = findUser(name);
			if ("ANONYMOUS".equals(app.get("registration_mode"))) { if (u == null) u = newUser(name, null, null, null, null); }
			else if (u == null || !Objects.equals(u.get("password"), r.param("password"))) throw err(400, 13, "Wrong user name or password");
			else if (u.get("pin") != null) {
				if (!u.get("pin").equals(r.param("pin"))) throw err(400, 27, "A valid registration PIN is required");
				u.remove("pin");
			}
		} else throw err(400, 22, "Unsupported grant_type " + grant);
		Map<String, Object> reply = tokenReply(u, (String) app.get("key"), clientId);
		reply.put("log_level", app.get("log_level"));
		return reply;
	}

	private Map<String, Object> tokenReply(Map<String, Object> u, String appKey, String clientId) {
		Token t = new Token();
		t.access = newId();
		t.refresh = newId();
		t.username = (String) u.get("username");
		t.appKey = appKey;
		t.clientId = clientId;
		long life = ((Number) app(appKey).getOrDefault("token_lifetime", 3600)).longValue();
		t.expiresAt = System.currentTimeMillis() + 1000 * life;
		tokens.put(t.access, t);
		refreshTokens.put(t.refresh, t);
		var out = userView(u);
		out.putAll(obj("access_token", t.access, "token_type", "bearer", "refresh_token", t.refresh, "expires_in", life));
		return out;
	}

	/** POST revoke/ (form token=…) and revoke/custom (JSON request, kept): the token stops working. */
	private Object revoke(Req r) {
		var t = auth(r);
		if ("custom".equals(r.seg(1))) customLogouts.add(obj("username", t.username, "request", r.json, "time", now()));
		Token named = tokens.get(str(r.param("token")));
		for (var x : named != null && named.username.equals(t.username) ? List.of(t, named) : List.of(t)) {
			tokens.remove(x.access);
			refreshTokens.remove(x.refresh);
		}
		return obj("revoked", true, "username", t.username);
	}

	/** users/ (registration) and register/ (registration completed by the PIN sent to the user). */
	private Object register(Req r, boolean withPin) {
		String email = r.param(withPin ? "username" : "email"), clientId = client(r), password = r.param("password");
		if (email == null || email.isEmpty()) throw err(400, 3, "email is required");
		var app = app(withPin ? r.param("app_key") : clientId == null ? null : clients.get(clientId));
		if (app != null && "PROVISIONED_USERS_ONLY".equals(app.get("registration_mode")))
			throw err(400, 8, "Users of " + app.get("name") + " are provisioned by the administrator");
		if ((app == null || !"UNAUTHENTICATED".equals(app.get("authentication_provider"))) && (password == null || password.isEmpty()))
			throw err(400, 3, "password is required");
		var u = findUser(email);
		if (u != null && u.get("pin") == null) throw err(400, 37, email.toLowerCase(Locale.ROOT) + " is already registered");
		if (u == null) u = newUser(email, password, r.param("first_name"), r.param("last_name"), r.param("phone_number"));
		u.put("password", password);
		if (!withPin) return userView(u);
		u.put("pin", String.format("%06d", random.nextInt(1_000_000)));
		return obj("username", u.get("username"), "status", "PIN_SENT", "message", "A registration PIN was sent to " + u.get("username"));
	}

	private Object resetPassword(Req r) {
		if (r.header("Authorization") != null) auth(r);
		String name = r.param("username") != null ? r.param("username") : str(r.param("email"));
		if (name.isEmpty()) throw err(400, 3, "username is required");
		var u = findUser(name);
		if (u == null) throw err(404, 2, "No user " + name);
		passwordResets.add(obj("username", u.get("username"), "reset_code", newId().substring(0, 8), "time", now()));
		return obj("message", "Password reset instructions were sent to " + u.get("email"));
	}

	private Object updateUser(Req r) {
		auth(r);
		for (var f : List.of("first_name", "last_name", "phone_number", "password", "ns_device_id"))
			if (r.param(f) != null) r.user.put(f, r.param(f));
		return userView(r.user);
	}

	/** The SAML identity provider's page: a sign-in form, then a script handing the assertion to the app's bridge. */
	private Object samlPage(Req r) {
		Map<String, Object> u = findUser(str(r.param("username")));
		String page = u != null && r.method.equals("POST") && Objects.equals(u.get("password"), r.param("password"))
				? "<p>Signed in</p><script>jsInterface.setSAMLResponse('" + issueSamlAssertion((String) u.get("username")) + "');</script>"
				: (r.method.equals("POST") ? "<p>Wrong user name or password</p>" : "") + "<form method='post' action='/client-api/saml/login'>"
				+ "<input name='username'/><input name='password' type='password'/><input type='submit' value='Sign in'/></form>";
		return new Raw("text/html; charset=utf-8", ("<html><body>" + page + "</body></html>").getBytes(UTF_8));
	}

	// ---- shared helpers ----
	/**
	 * Checks the Bearer token (code 28 when missing, unknown or expired) and binds the caller. A POST gets
	 * 403 rather than 401: the JVM's HttpURLConnection drops a 401 body for the SDK's streamed form posts.
	 */
	Token auth(Req r) {
		String h = r.header("Authorization");
		int st = r.method.equals("POST") ? 403 : 401;
		if (h == null || !h.regionMatches(true, 0, "bearer ", 0, 7)) throw err(st, 28, "A bearer token is required");
		var t = tokens.get(h.substring(7).trim());
		if (t == null) throw err(st, 28, "Unknown auth token");
		if (t.expiresAt <= System.currentTimeMillis()) throw err(st, 28, "Auth token expired");
		r.token = t;
		r.user = findUser(t.username);
		return t;
	}

	/** The app's own credentials "key|secret" as bearer token, as the configuration-data call sends them. */
	boolean appCredentials(Req r) {
		String[] ks = str(r.header("Authorization")).replaceFirst("(?i)^bearer ", "").split("\\|", 2);
		return ks.length == 2 && app(ks[0]) != null && app(ks[0]).get("secret").equals(ks[1]);
	}

	Map<String, Object> app(String key) {
		for (var a : apps) if (a.get("key").equals(key)) return a;
		return null;
	}

	Map<String, Object> findUser(String name) {
		for (var u : users) if (((String) u.get("username")).equalsIgnoreCase(name)) return u;
		return null;
	}

	private Map<String, Object> newUser(String email, String password, String first, String last, String phone) {
		int id = 0;
		for (var o : users) id = Math.max(id, Integer.parseInt(o.get("user_id").toString()));
		String name = email.toLowerCase(Locale.ROOT);
		Map<String, Object> u = obj("user_id", String.valueOf(id + 1), "username", name, "email", name, "password", password,
				"first_name", first, "last_name", last, "phone_number", phone, "roles", new ArrayList<>(List.of("user")));
		users.add(u);
		return u;
	}

	static Map<String, Object> userView(Map<String, Object> u) {
		return obj("user_id", u.get("user_id"), "username", u.get("username"), "email", u.get("email"), "first_name", u.get("first_name"),
				"last_name", u.get("last_name"), "phone_number", u.get("phone_number"), "roles", u.get("roles"));
	}

	String newId() {
		byte[] b = new byte[18];
		random.nextBytes(b);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
	}

	static String now() { return formatDate(new Date()); }

	static String formatDate(Date d) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(d);
	}
}
