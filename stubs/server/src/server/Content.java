/*
 * Stand-in for the backend's content and device endpoints: the app catalogue (apps, details,
 * ratings, icon and splash, categories, roles and users, a device's apps), announcements (psa),
 * polls with answers per user and results counted from them, check-ins, version, device logs and
 * crash-log uploads, the app's server code (code/GetFirmwareForMattPrinters and
 * code/GetFirmwareFontsByPrinterModel, computed from catalog.json) with the files it lists
 * (/files/<name>, from data/files), and server functions (function/<name>).
 */
package server;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.URLDecoder;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;
import javax.imageio.ImageIO;

import static java.nio.charset.StandardCharsets.UTF_8;
import static server.StubServer.*;

final class Content {
	private static final Set<String> SINGLE = Set.of("TRUE_FALSE", "NUMERIC_RATING", "SINGLE_CHOICE_TEXT", "SINGLE_CHOICE_IMAGE");
	private static final Pattern DOTTED = Pattern.compile("\\d+(?:\\.\\d+)+");
	private final StubServer s;
	private final List<Map<String, Object>> polls, announcements, catalog;
	private final Map<String, Map<String, List<String>>> answers = new HashMap<>(); // poll id -> user -> "choice=text"
	private final Map<String, Map<String, String>> deviceApps = new HashMap<>();      // client id -> app key -> version
	private final Map<String, Map<String, Integer>> ratings = new HashMap<>();       // app key -> user -> rating

	Content(StubServer s, List<Map<String, Object>> polls, List<Map<String, Object>> announcements, List<Map<String, Object>> catalog) {
		this.s = s;
		this.polls = polls;
		this.announcements = announcements;
		this.catalog = catalog;
	}

	void installed(String client, String appKey, String version) {
		deviceApps.computeIfAbsent(client, c -> new LinkedHashMap<>()).put(appKey, str(version));
	}

	Object handle(Req r) throws Exception {
		String route = r.seg(0) + " " + r.method;
		if (route.equals("version GET")) return obj("version", "stand-in-1.0", "api", "client-api/api", "server_time", now(), "apps", s.apps.size());
		s.auth(r);
		switch (route) {
			case "checkin POST": return checkin(r);
			case "devicelog POST": return deviceLog(r);
			case "devices POST": return "apps".equals(r.seg(1)) ? installed(r) : crashUpload(r);
			case "devices GET":
				List<Object> out = new ArrayList<>();
				deviceApps.getOrDefault(r.token.clientId, Map.of()).forEach((key, v) -> { Map<String, Object> a = appView(app(key)); a.put("hash", v); out.add(a); });
				return out;
			case "categories GET":
				Map<String, Integer> count = new TreeMap<>();
				for (var app : s.apps) for (var c : (List<?>) app.getOrDefault("categories", List.of())) count.merge((String) c, 1, Integer::sum);
				List<Object> cats = new ArrayList<>();
				count.forEach((c, n) -> cats.add(obj("name", c, "apps", n)));
				return cats;
			case "psa GET": return psa(r);
			case "polls GET": return r.seg.size() == 1 ? pollList(r) : results(poll(r.seg(1)));
			case "polls POST": return answer(poll(r.seg(1)), r);
			case "code GET": case "code POST": return code(r.seg(1), r);
			case "function GET": case "function POST": return function(r.seg(1), r);
		}
		throw err(404, 41, "No such endpoint " + r.method + " " + r.ex.getRequestURI());
	}

	// ---- apps ----
	Object apps(Req r) throws Exception {
		String m = r.method, a = str(r.seg(1)), b = r.seg(2);
		if (m.equals("GET") && b == null && r.param("type") != null) return image(app(a), r.param("type"));
		s.auth(r);
		if (m.equals("GET") && a.isEmpty()) return appList(r);
		if (m.equals("GET") && a.equals("users") && b == null) {
			List<Object> out = new ArrayList<>();
			for (var u : s.users) out.add(StubServer.userView(u));
			return out;
		}
		if (m.equals("GET") && a.equals("roles") && b == null) {
			Map<String, List<Object>> byRole = new TreeMap<>();
			for (var u : s.users) for (var role : roles(u)) byRole.computeIfAbsent(role, k -> new ArrayList<>()).add(u.get("username"));
			List<Object> out = new ArrayList<>();
			byRole.forEach((role, users) -> out.add(obj("name", role, "users", users)));
			return out;
		}
		if (m.equals("DELETE") && a.equals("roles") && "users".equals(r.seg(3)) && r.seg(4) != null) {
			var u = s.findUser(r.seg(4));
			if (u == null || !roles(u).remove(b)) throw err(404, 2, r.seg(4) + " does not have the role " + b);
			return obj("role", b, "user", u.get("username"), "removed", true);
		}
		if (m.equals("GET") && "details".equals(b)) return appView(app(a));
		if (m.equals("POST") && "ratings".equals(b)) {
			app(a);
			int rating = ObjectStore.num(r.param("rating"), 0);
			if (rating < 1 || rating > 5) throw err(400, 22, "rating must be 1 to 5");
			ratings.computeIfAbsent(a, k -> new LinkedHashMap<>()).put(r.token.username, rating);
			return obj("app_key", a, "rating", appView(app(a)).get("rating"), "ratings", ratings.get(a).size(), "comment", r.param("comment"));
		}
		throw err(404, 41, "No such endpoint " + m + " " + r.ex.getRequestURI());
	}

	private Map<String, Object> app(String key) {
		if (s.app(key) == null) throw err(404, 38, "Unknown application " + key);
		return s.app(key);
	}

	Map<String, Object> appView(Map<String, Object> app) {
		Map<String, Object> out = new LinkedHashMap<>(app);
		out.remove("secret");
		out.remove("token_lifetime");
		Map<String, Integer> rs = ratings.getOrDefault(app.get("key"), Map.of());
		if (!rs.isEmpty()) out.put("rating", (int) Math.round(rs.values().stream().mapToInt(i -> i).average().orElse(0)));
		return out;
	}

	private Object appList(Req r) {
		String q = str(r.param("q")).toLowerCase(Locale.ROOT), category = r.param("category");
		List<Object> out = new ArrayList<>();
		for (var app : s.apps)
			if ((app.get("name") + " " + app.get("description")).toLowerCase(Locale.ROOT).contains(q)
					&& (category == null || ((List<?>) app.getOrDefault("categories", List.of())).contains(category))
					&& !("true".equals(r.param("native")) && Boolean.TRUE.equals(app.get("external")))) out.add(appView(app));
		return page(out, r);
	}

	private static <T> List<T> page(List<T> list, Req r) {
		int start = Math.max(0, ObjectStore.num(r.param("start"), 0)), size = ObjectStore.num(r.param("size"), 20);
		return list.subList(Math.min(start, list.size()), Math.min(list.size(), start + (size <= 0 ? 20 : size)));
	}

	@SuppressWarnings("unchecked")
	private static List<String> roles(Map<String, Object> u) { return (List<String>) u.computeIfAbsent("roles", k -> new ArrayList<>()); }

	/** The app's icon or splash: a PNG in the app's title or body colour. */
	private Raw image(Map<String, Object> app, String type) throws Exception {
		if (!type.equals("icon") && !type.equals("splash")) throw err(400, 22, "type must be icon or splash");
		BufferedImage img = new BufferedImage(type.equals("icon") ? 48 : 120, type.equals("icon") ? 48 : 200, BufferedImage.TYPE_INT_RGB);
		int rgb = Integer.decode((String) app.getOrDefault(type.equals("icon") ? "title_color" : "body_color", "#808080"));
		for (int x = 0; x < img.getWidth(); x++) for (int y = 0; y < img.getHeight(); y++) img.setRGB(x, y, rgb);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		return new Raw("image/png", png.toByteArray());
	}

	private Object installed(Req r) {
		installed(r.token.clientId, (String) app(r.param("app_key")).get("key"), r.param("app_version"));
		return obj("app_key", r.param("app_key"), "app_version", r.param("app_version"));
	}

	// ---- check-ins, logs, crash uploads ----
	private Object checkin(Req r) {
		Map<String, Object> c = obj("checkin_id", s.checkins.size() + 1, "username", r.token.username, "tag", r.param("tag"));
		for (var f : List.of("latitude", "longitude"))
			try { if (r.param(f) != null) c.put(f, Double.parseDouble(r.param(f))); } catch (NumberFormatException e) { throw err(400, 22, f + " must be a number"); }
		c.put("time", now());
		s.checkins.add(c);
		return c;
	}

	@SuppressWarnings("unchecked")
	private Object deviceLog(Req r) {
		if (!(r.json instanceof List) || !((List<?>) r.json).stream().allMatch(o -> o instanceof Map)) throw err(400, 10, "Expected a JSON array of log entries");
		for (var o : (List<Object>) r.json) {
			Map<String, Object> e = new LinkedHashMap<>((Map<String, Object>) o);
			e.put("username", r.token.username);
			s.deviceLogs.add(e);
		}
		return obj("received", ((List<?>) r.json).size(), "stored", s.deviceLogs.size());
	}

	private Object crashUpload(Req r) throws Exception {
		byte[] zip = r.files.getOrDefault("file", new byte[0]);
		Map<String, String> entries = new LinkedHashMap<>();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null; ) entries.put(e.getName(), new String(in.readAllBytes(), UTF_8));
		}
		if (entries.isEmpty()) throw err(400, 10, "The multipart field 'file' must hold a zip of crash logs");
		s.crashUploads.add(obj("username", r.token.username, "client_id", r.token.clientId, "file_name", r.fileNames.get("file"),
				"size", zip.length, "entries", entries, "time", now()));
		return obj("received", r.fileNames.get("file"), "entries", entries.size());
	}

	// ---- announcements and polls ----
	private Object psa(Req r) {
		String object = r.param("object"), id = r.param("id");
		List<Object> out = new ArrayList<>();
		for (var a : announcements)
			if (Objects.toString(a.get("expiration_time"), "9").compareTo(now()) > 0 && (object == null || object.equals(a.get("object")))
					&& (id == null || a.get("object_id") == null || id.equals(String.valueOf(a.get("object_id"))))) out.add(a);
		return out;
	}

	private Map<String, Object> poll(String title) {
		for (var p : polls) if (p.get("title").equals(title)) return p;
		throw err(404, 2, "No poll titled " + title);
	}

	private static boolean open(Map<String, Object> p) {
		String now = now();
		return p.get("start_time").toString().compareTo(now) <= 0 && p.get("end_time").toString().compareTo(now) > 0;
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> choices(Map<String, Object> p) { return (List<Map<String, Object>>) p.get("choices"); }

	/** Open polls (paged); with user=true those of an object split into {open, responded} for the caller. */
	private Object pollList(Req r) {
		String object = r.param("object"), objectId = r.param("object_id");
		List<Map<String, Object>> open = new ArrayList<>(), responded = new ArrayList<>();
		for (var p : polls) {
			if (!open(p) || (object != null && !object.equals(p.get("object")))
					|| (objectId != null && p.get("object_id") != null && !objectId.equals(String.valueOf(p.get("object_id"))))) continue;
			List<String> mine = answers.getOrDefault(String.valueOf(p.get("poll_id")), Map.of()).get(r.token.username);
			if (mine == null) { open.add(p); continue; }
			Map<String, Object> v = new LinkedHashMap<>(p);
			List<Object> cs = new ArrayList<>();
			for (var c : choices(p)) {
				Map<String, Object> cv = new LinkedHashMap<>(c);
				for (var a : mine) if (a.startsWith(c.get("poll_choice_id") + "=") && !a.endsWith("=")) cv.put("text_" + c.get("poll_choice_id"), a.substring(a.indexOf('=') + 1));
				cs.add(cv);
			}
			v.put("choices", cs);
			responded.add(v);
		}
		if ("true".equals(r.param("user"))) return obj("open", open, "responded", responded);
		open.addAll(responded);
		return page(open, r);
	}

	/** Counts per choice text, or per word for a word cloud, over every user's answer. */
	private Object results(Map<String, Object> p) {
		Map<String, Integer> out = new LinkedHashMap<>();
		boolean words = "WORD_CLOUD".equals(p.get("type"));
		if (!words) for (var c : choices(p)) out.put(String.valueOf(c.get("text")), 0);
		for (var mine : answers.getOrDefault(String.valueOf(p.get("poll_id")), Map.of()).values())
			for (var a : mine) {
				if (words) for (var w : a.substring(a.indexOf('=') + 1).toLowerCase(Locale.ROOT).split("\\W+")) { if (!w.isEmpty()) out.merge(w, 1, Integer::sum); }
				else for (var c : choices(p)) if (a.startsWith(c.get("poll_choice_id") + "=")) out.merge(String.valueOf(c.get("text")), 1, Integer::sum);
			}
		return out;
	}

	private Object answer(Map<String, Object> p, Req r) {
		if (!open(p)) throw err(400, 22, "The poll " + p.get("title") + " is closed");
		List<String> ids = r.params("poll_choice_id"), mine = new ArrayList<>();
		if (ids.isEmpty()) throw err(400, 3, "poll_choice_id is required");
		if (SINGLE.contains(p.get("type")) && ids.size() != 1) throw err(400, 22, p.get("title") + " takes exactly one choice");
		for (var id : ids) {
			if (choices(p).stream().noneMatch(c -> id.equals(String.valueOf(c.get("poll_choice_id"))))) throw err(400, 22, id + " is not a choice of " + p.get("title"));
			mine.add(id + "=" + str(r.param("text_" + id)));
		}
		answers.computeIfAbsent(String.valueOf(p.get("poll_id")), k -> new HashMap<>()).put(r.token.username, mine);
		return obj("poll_id", p.get("poll_id"), "answered", ids);
	}

	// ---- server code, functions, files ----
	private Object code(String name, Req r) {
		if ("GetFirmwareFontsByPrinterModel".equals(name)) return firmwareOrFont(r);
		if (!"GetFirmwareForMattPrinters".equals(name)) throw err(404, 18, "No server code named " + name);
		Map<String, Map<String, Object>> latest = new LinkedHashMap<>();
		for (var e : catalog)
			if ("Firmware".equals(e.get("type"))) latest.merge(e.get("model") + "-" + e.get("chipset"), e, (a, b) -> newer((String) b.get("version"), (String) a.get("version")) ? b : a);
		List<Object> out = new ArrayList<>();
		for (var e : latest.values()) out.add(obj("model", e.get("model"), "chipset", e.get("chipset"), "version", e.get("version")));
		return out;
	}

	/** The newest catalog file of the MyKey type (FIRMWARE, FONT, BLE) for the printer's model and chipset, as a
	 * one-entry list when newer than the printer's version, else an empty list. */
	private Object firmwareOrFont(Req r) {
		String model = str(r.param("PrinterModel")).replace("\0", "").trim(), chipset = str(r.param("PrinterChipset")), key = str(r.param("MyKey"));
		if (model.isEmpty() || key.isEmpty()) throw err(400, 3, "PrinterModel and MyKey are required");
		int k = List.of("FIRMWARE", "FONT", "BLE").indexOf(key.toUpperCase(Locale.ROOT));
		if (k < 0) throw err(400, 22, "MyKey must be FIRMWARE, FONT or BLE");
		String type = List.of("Firmware", "Font", "BLE").get(k);
		String current = URLDecoder.decode(str(r.param(List.of("FirmwareVersion", "Font", "BLEVersion").get(k))), UTF_8).replace("\0", "").trim();
		Map<String, Object> best = null;
		for (var e : catalog)
			if (type.equals(e.get("type")) && model.equalsIgnoreCase((String) e.get("model")) && (e.get("chipset") == null || chipset.equalsIgnoreCase((String) e.get("chipset")))
					&& (best == null || newer((String) e.get("version"), (String) best.get("version")))) best = e;
		if (best == null || !newer((String) best.get("version"), current)) return List.of();
		return List.of(obj("type", best.get("type"), "version", best.get("version"), "model", best.get("model"),
				"fileName", best.get("fileName"), "url", r.base + "files/" + best.get("fileName")));
	}

	/** Compares the last dotted number in each version ("A43B0C_V2.1.4" → 2.1.4), else the texts. */
	static boolean newer(String a, String b) {
		if (b == null || b.isEmpty()) return true;
		int[] x = dotted(a), y = dotted(b);
		if (x == null || y == null) return a.compareToIgnoreCase(b) > 0;
		for (int i = 0; i < Math.max(x.length, y.length); i++)
			if ((i < x.length ? x[i] : 0) != (i < y.length ? y[i] : 0)) return (i < x.length ? x[i] : 0) > (i < y.length ? y[i] : 0);
		return false;
	}

	private static int[] dotted(String v) {
		String last = null;
		for (Matcher m = DOTTED.matcher(v); m.find(); ) last = m.group();
		return last == null ? null : Arrays.stream(last.split("\\.")).mapToInt(Integer::parseInt).toArray();
	}

	/** function/echo answers the caller and its input. */
	private Object function(String name, Req r) {
		if (!"echo".equals(name)) throw err(404, 18, "No server function named " + name);
		return obj("function", name, "user", r.token.username, "input", r.json != null ? r.json : r.query);
	}

	/** A catalog file, served to the download manager without a token. */
	Raw file(String name) throws Exception {
		Path p = s.dataDir.resolve("files").resolve(Path.of(name).getFileName().toString());
		if (!Files.isRegularFile(p)) throw err(404, 2, "No file " + name);
		return new Raw("application/octet-stream", Files.readAllBytes(p));
	}
}
