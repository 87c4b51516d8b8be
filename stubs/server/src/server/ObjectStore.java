/*
 * Stand-in for the backend's object store behind services/<type>… and bulk/<type>…: typed objects
 * per type with a key field and schema checks; searches that filter, order, group and page the
 * store; counts through a HEAD's Content-Length; an ETag per object version, with a stale If-Match
 * refused on types with optimistic locking; related objects, binary fields and bulk uploads.
 * Types come from types.json, the first objects from objects.json.
 */
package server;

import java.text.SimpleDateFormat;
import java.util.*;

import static java.nio.charset.StandardCharsets.UTF_8;
import static server.StubServer.*;

final class ObjectStore {
	private static final Set<String> RESERVED = Set.of("start", "size", "fields", "order_field", "order_directive",
			"group_field", "filter", "latitude", "longitude", "metadata", "field");
	private final StubServer s;
	private final Map<String, Map<String, Object>> types = new LinkedHashMap<>();
	private final Map<String, List<Map<String, Object>>> objects = new HashMap<>();
	private final Map<String, Integer> versions = new HashMap<>();              // type/id -> version
	private final Map<String, Map<String, byte[]>> binaries = new HashMap<>();  // type/id -> field -> bytes

	ObjectStore(StubServer s, List<Map<String, Object>> typeList, Map<String, List<Map<String, Object>>> initial) {
		this.s = s;
		for (var t : typeList) { types.put((String) t.get("name"), t); objects.put((String) t.get("name"), new ArrayList<>()); }
		initial.forEach((type, list) -> list.forEach(o -> insert(type(type), o, null)));
	}

	List<Map<String, Object>> copy(String type) {
		List<Map<String, Object>> out = new ArrayList<>();
		for (var o : objects.getOrDefault(type, List.of())) out.add(new LinkedHashMap<>(o));
		return out;
	}

	Object handle(Req r) throws Exception {
		String m = r.method, name = r.seg(1), id = r.seg(2);
		int n = r.seg.size();
		if (!(m.equals("GET") && n > 1 && r.seg(0).equals("services") && s.appCredentials(r))) s.auth(r);
		if (r.seg(0).equals("bulk") && m.equals("POST") && n > 1) return bulk(type(name), n > 2 ? id : "create", r);
		if (n == 1 && m.equals("GET")) {
			List<Object> out = new ArrayList<>();
			for (var t : types.values())
				out.add(obj("name", t.get("name"), "schema", publicSchema(t), "is_identity_object", is(t, "is_identity_object"),
						"enable_optimistic_locking", is(t, "enable_optimistic_locking"),
						"enable_offline_write", is(t, "enable_offline_write")));
			return out;
		}
		var type = type(name);
		var all = objects.get(name);
		if (n == 2 && m.equals("GET")) return "true".equals(r.param("metadata")) ? publicSchema(type) : query(type, match(type, all, r.query), r.query);
		if (n == 2 && m.equals("HEAD")) {
			r.ex.getResponseHeaders().set("Content-Length", String.valueOf(match(type, all, r.query).size()));
			return new Raw("application/json", null);
		}
		if (n == 2 && m.equals("POST")) return insert(type, body(r), r);
		if (n == 2 && m.equals("DELETE")) {
			if (r.query.keySet().stream().allMatch(k -> RESERVED.contains(k) && !k.equals("filter"))) throw err(400, 3, "Criteria are required to delete objects of " + name);
			List<Map<String, Object>> hit = match(type, all, r.query);
			for (var o : hit) delete(type, o);
			return obj("deleted", hit.size());
		}
		if (n == 3 && m.equals("POST") && (id.equals("update") || id.equals("filter"))) return filterUpdate(type, r);
		if (n == 4 && (m.equals("GET") || m.equals("POST"))) return related(type, id, type(r.seg(3)), r);
		Map<String, Object> o = n == 3 ? find(type, id) : null;
		if (n == 3 && o == null) throw err(404, 2, "No " + name + " with " + key(type) + " " + id);
		if (n == 3 && m.equals("GET") && str(r.header("Accept")).contains("application/octet-stream")) {
			Map<String, byte[]> files = binaries.getOrDefault(name + "/" + id, Map.of());
			var data = r.param("field") != null ? files.get(r.param("field")) : files.values().stream().findFirst().orElse(null);
			if (data == null) throw err(404, 2, "No binary content on " + name + " " + id);
			return new Raw("application/octet-stream", data);
		}
		if (n == 3 && m.equals("GET")) { r.ex.getResponseHeaders().set("ETag", etag(type, o)); return new LinkedHashMap<>(o); }
		if (n == 3 && m.equals("POST")) return update(type, o, body(r), r.header("If-Match"), r);
		if (n == 3 && m.equals("DELETE")) { delete(type, o); return obj("deleted", 1, key(type), o.get(key(type))); }
		throw err(404, 41, "No such endpoint " + m + " " + r.ex.getRequestURI());
	}

	// ---- schema and values ----
	Map<String, Object> type(String name) {
		if (!types.containsKey(name)) throw err(404, 43, "Unknown object type " + name);
		return types.get(name);
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> schema(Map<String, Object> type) { return (List<Map<String, Object>>) type.get("schema"); }

	private static Map<String, Object> field(Map<String, Object> type, String name, boolean required) {
		for (var f : schema(type)) if (f.get("name").equals(name)) return f;
		if (required) throw err(400, 35, name + " is not a field of " + type.get("name"));
		return null;
	}

	private static String key(Map<String, Object> type) {
		for (var f : schema(type)) if (Boolean.TRUE.equals(f.get("key"))) return (String) f.get("name");
		throw err(500, 20, type.get("name") + " has no key field");
	}

	private static boolean is(Map<String, Object> f, String flag) { return Boolean.TRUE.equals(f.get(flag)); }

	private static List<Map<String, Object>> publicSchema(Map<String, Object> type) {
		List<Map<String, Object>> out = new ArrayList<>();
		for (var f : schema(type))
			out.add(obj("name", f.get("name"), "data_type", f.get("data_type"), "required", is(f, "required"),
					"updateable", is(f, "updateable"), "key", is(f, "key"), "has_parent", is(f, "has_parent")));
		return out;
	}

	/** A value in the store's form: numbers, booleans, ISO-8601 UTC timestamps, "lat,lon", text. */
	private static Object coerce(Map<String, Object> f, Object v) {
		String t = (String) f.get("data_type"), str = String.valueOf(v);
		if (v == null) return null;
		try {
			switch (t) {
				case "NUMERIC": return v instanceof Number ? v : str.contains(".") ? (Object) Double.parseDouble(str) : (Object) Long.parseLong(str);
				case "BOOLEAN":
					if (v instanceof Boolean || str.matches("(?i)true|false")) return Boolean.parseBoolean(str);
					throw new IllegalArgumentException();
				case "DATE":
					if (v instanceof Number || str.matches("\\d{9,}")) return formatDate(new Date(Long.parseLong(str)));
					SimpleDateFormat df = new SimpleDateFormat(str.length() == 10 ? "yyyy-MM-dd" : "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
					df.setTimeZone(TimeZone.getTimeZone("UTC"));
					df.setLenient(false);
					return formatDate(df.parse(str));
				case "LAT_LONG":
					double[] p = latLong(v instanceof Map ? ((Map<?, ?>) v).get("latitude") + "," + ((Map<?, ?>) v).get("longitude") : str);
					return p[0] + "," + p[1];
				default: return v;
			}
		} catch (RuntimeException | java.text.ParseException e) {
			throw err(400, 44, "Field " + f.get("name") + " expects a " + t.toLowerCase(Locale.ROOT) + " value, got " + str);
		}
	}

	private static double[] latLong(String s) {
		String[] p = s.split(",");
		return new double[]{Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())};
	}

	@SuppressWarnings("rawtypes")
	private static Comparable cmp(Map<String, Object> f, Object v) {
		Object c = coerce(f, v);
		return c == null ? null : c instanceof Number ? (Comparable) ((Number) c).doubleValue() : c instanceof Boolean ? (Boolean) c : String.valueOf(c);
	}

	private Map<String, Object> find(Map<String, Object> type, String id) {
		for (var o : objects.get(type.get("name"))) if (id.equals(idText(o.get(key(type))))) return o;
		return null;
	}

	private static String idText(Object v) { return String.valueOf(v); }

	private String etag(Map<String, Object> type, Map<String, Object> o) {
		String ref = type.get("name") + "/" + idText(o.get(key(type)));
		return "\"" + ref.replace('/', '-') + "-v" + versions.getOrDefault(ref, 1) + "\"";
	}

	// ---- searching ----
	/** The objects matching the equality criteria and the "<field> <op> [value]" filter statements. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private List<Map<String, Object>> match(Map<String, Object> type, List<Map<String, Object>> from, Map<String, List<String>> params) {
		List<Map<String, Object>> out = new ArrayList<>(from);
		params.forEach((k, v) -> {
			if (RESERVED.contains(k)) return;
			Map<String, Object> f = field(type, k, true);
			if (f.get("data_type").equals("FILE")) throw err(400, 29, "Binary fields cannot be searched: " + k);
			Comparable want = cmp(f, v.get(0));
			out.removeIf(o -> !want.equals(cmp(f, o.get(k))));
		});
		for (var statement : params.getOrDefault("filter", List.of())) {
			String[] p = statement.trim().split(" ", 3);
			if (p.length < 2) throw err(400, 29, "A filter is '<field> <operator> [value]': " + statement);
			Map<String, Object> f = field(type, p[0], true);
			Comparable want = p.length > 2 ? cmp(f, p[2]) : null;
			if (want == null && !p[1].endsWith("null")) throw err(400, 29, "Filter without a value: " + statement);
			out.removeIf(o -> {
				Comparable have = cmp(f, o.get(p[0]));
				int c = have == null || want == null ? 0 : have.compareTo(want);
				switch (p[1]) {
					case "null": return have != null;
					case "notnull": return have == null;
					case "eq": return !want.equals(have);
					case "ne": return want.equals(have);
					case "gt": return have == null || c <= 0;
					case "ge": return have == null || c < 0;
					case "lt": return have == null || c >= 0;
					case "le": return have == null || c > 0;
					default: throw err(400, 29, "Unknown filter operator " + p[1]);
				}
			});
		}
		return out;
	}

	/** Nearest first (latitude/longitude), ordered, grouped (with counts), paged and projected. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private List<Map<String, Object>> query(Map<String, Object> type, List<Map<String, Object>> list, Map<String, List<String>> p) {
		List<Map<String, Object>> out = new ArrayList<>(list);
		if (p.containsKey("latitude") && p.containsKey("longitude")) {
			String loc = schema(type).stream().filter(f -> f.get("data_type").equals("LAT_LONG")).map(f -> (String) f.get("name")).findFirst()
					.orElseThrow(() -> err(400, 29, type.get("name") + " has no location field"));
			double[] at = {Double.parseDouble(first(p, "latitude")), Double.parseDouble(first(p, "longitude"))};
			out.removeIf(o -> o.get(loc) == null);
			out.sort(Comparator.comparingDouble(o -> miles(at, latLong(o.get(loc).toString()))));
		}
		Comparator<Map<String, Object>> order = null;
		for (var k : p.getOrDefault("order_field", List.of())) {
			Map<String, Object> f = field(type, k, true);
			Comparator<Map<String, Object>> one = Comparator.comparing(o -> cmp(f, o.get(k)), Comparator.nullsFirst(Comparator.naturalOrder()));
			order = order == null ? one : order.thenComparing(one);
		}
		if (order != null) out.sort("desc".equalsIgnoreCase(first(p, "order_directive")) ? order.reversed() : order);
		List<String> group = p.getOrDefault("group_field", List.of()), fields = p.get("fields");
		if (!group.isEmpty()) {
			Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
			for (var o : out) {
				List<Object> k = new ArrayList<>();
				for (var g : group) k.add(o.get(field(type, g, true).get("name")));
				Map<String, Object> row = groups.computeIfAbsent(k, x -> { Map<String, Object> v = new LinkedHashMap<>(); v.put("count", 0); return v; });
				for (var g : group) row.put(g, o.get(g));
				row.put("count", (Integer) row.get("count") + 1);
			}
			out = new ArrayList<>(groups.values());
		}
		int start = Math.max(0, num(first(p, "start"), 0)), size = num(first(p, "size"), 20);
		out = out.subList(Math.min(start, out.size()), Math.min(out.size(), start + (size <= 0 ? 20 : size)));
		List<Map<String, Object>> result = new ArrayList<>();
		for (var o : out) {
			Map<String, Object> v = new LinkedHashMap<>(o);
			if (group.isEmpty() && fields != null) v.keySet().removeIf(k -> !fields.contains(k) && !k.equals(key(type)));
			result.add(v);
		}
		return result;
	}

	private static double miles(double[] a, double[] b) {
		double dLat = Math.toRadians(b[0] - a[0]), dLon = Math.toRadians(b[1] - a[1]);
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLon / 2), 2);
		return 3958.8 * 2 * Math.asin(Math.sqrt(h));
	}

	private static String first(Map<String, List<String>> p, String k) { return p.containsKey(k) ? p.get(k).get(0) : null; }

	static int num(String s, int def) {
		try { return s == null ? def : Integer.parseInt(s); } catch (NumberFormatException e) { throw err(400, 22, "Not a number: " + s); }
	}

	// ---- writing ----
	@SuppressWarnings("unchecked")
	private static Map<String, Object> body(Req r) {
		if (r.json != null && !(r.json instanceof Map)) throw err(400, 10, "Expected a JSON object");
		Map<String, Object> out = r.json != null ? (Map<String, Object>) r.json : new LinkedHashMap<>();
		r.form.forEach((k, v) -> out.put(k, v.size() == 1 ? v.get(0) : v));
		return out;
	}

	/** Creates an object: known fields only, required ones present, the key unique (or assigned), parents existing. */
	private Map<String, Object> insert(Map<String, Object> type, Map<String, Object> in, Req r) {
		String name = (String) type.get("name"), k = key(type);
		Map<String, Object> o = new LinkedHashMap<>();
		Map<String, byte[]> files = new LinkedHashMap<>();
		in.forEach((f, v) -> write(type, field(type, f, true), v, o, files));
		for (var f : schema(type))
			if (is(f, "required") && !f.get("name").equals(k) && o.get(f.get("name")) == null && !files.containsKey(f.get("name")))
				throw err(400, 4, "Missing required field " + f.get("name") + " of " + name);
		var all = objects.get(name);
		if (o.get(k) == null) {
			long max = all.stream().filter(x -> x.get(k) instanceof Number).mapToLong(x -> ((Number) x.get(k)).longValue()).max().orElse(0);
			o.put(k, field(type, k, true).get("data_type").equals("NUMERIC") ? (Object) (max + 1) : name.toLowerCase(Locale.ROOT) + "-" + (all.size() + 1));
		} else if (find(type, idText(o.get(k))) != null) throw err(400, 6, name + " " + o.get(k) + " already exists");
		checkParents(type, o);
		Map<String, Object> stored = new LinkedHashMap<>();
		for (var f : schema(type)) if (o.containsKey(f.get("name"))) stored.put((String) f.get("name"), o.get(f.get("name")));
		all.add(stored);
		binaries.put(name + "/" + idText(stored.get(k)), files);
		if (r != null) r.ex.getResponseHeaders().set("ETag", etag(type, stored));
		return new LinkedHashMap<>(stored);
	}

	private static void write(Map<String, Object> type, Map<String, Object> f, Object v, Map<String, Object> o, Map<String, byte[]> files) {
		if (!f.get("data_type").equals("FILE")) { o.put((String) f.get("name"), coerce(f, v)); return; }
		try {
			files.put((String) f.get("name"), v instanceof String ? Base64.getMimeDecoder().decode((String) v) : StubServer.JSON.convertValue(v, byte[].class));
		} catch (RuntimeException e) {
			throw err(400, 44, "Field " + f.get("name") + " of " + type.get("name") + " expects binary content");
		}
	}

	private Map<String, Object> update(Map<String, Object> type, Map<String, Object> o, Map<String, Object> in, String ifMatch, Req r) {
		String k = key(type), ref = type.get("name") + "/" + idText(o.get(k));
		if (is(type, "enable_optimistic_locking") && ifMatch != null && !ifMatch.equals(etag(type, o)))
			throw err(412, 9, ref + " was changed since it was read (stale ETag " + ifMatch + ")");
		Map<String, Object> changed = new LinkedHashMap<>(o);
		Map<String, byte[]> files = new LinkedHashMap<>(binaries.getOrDefault(ref, Map.of()));
		in.forEach((name, v) -> {
			Map<String, Object> f = field(type, name, true);
			if (name.equals(k) && !idText(coerce(f, v)).equals(idText(o.get(k)))) throw err(400, 22, "The key " + k + " of " + ref + " cannot change");
			if (!name.equals(k) && !is(f, "updateable")) throw err(400, 22, "Field " + name + " of " + type.get("name") + " is not updateable");
			if (!name.equals(k)) write(type, f, v, changed, files);
		});
		checkParents(type, changed);
		o.putAll(changed);
		binaries.put(ref, files);
		versions.merge(ref, 2, (a, b) -> a + 1);
		if (r != null) r.ex.getResponseHeaders().set("ETag", etag(type, o));
		return new LinkedHashMap<>(o);
	}

	/** filterUpdate: the form body holds the criteria, the query string the new values. */
	private Object filterUpdate(Map<String, Object> type, Req r) {
		if (r.form.isEmpty()) throw err(400, 3, "Criteria are required");
		Map<String, Object> values = new LinkedHashMap<>();
		r.query.forEach((k, v) -> values.put(k, v.get(0)));
		List<Map<String, Object>> hit = match(type, objects.get(type.get("name")), r.form);
		for (var o : hit) update(type, o, values, null, null);
		return !hit.isEmpty();
	}

	private void delete(Map<String, Object> type, Map<String, Object> o) {
		String name = (String) type.get("name"), id = idText(o.get(key(type)));
		for (var t : types.values())
			for (var f : schema(t))
				for (var child : name.equals(f.get("parent")) ? objects.get(t.get("name")) : List.<Map<String, Object>>of())
					if (id.equals(idText(child.get(f.get("name")))))
						throw err(400, 31, name + " " + id + " is still referenced by " + t.get("name") + " " + child.get(key(t)));
		objects.get(name).remove(o);
		binaries.remove(name + "/" + id);
	}

	private void checkParents(Map<String, Object> type, Map<String, Object> o) {
		for (var f : schema(type)) {
			Object v = o.get(f.get("name"));
			if (f.get("parent") != null && v != null && find(type((String) f.get("parent")), idText(v)) == null)
				throw err(400, 39, f.get("name") + " refers to no " + f.get("parent") + " " + v);
		}
	}

	/** services/<source>/<x>/<dest>: x is a source id (its dest children, through dest's field whose parent is
	 * source) or that field's name (every linked dest object). POST adds a dest object under the link. */
	private Object related(Map<String, Object> src, String x, Map<String, Object> dst, Req r) {
		Map<String, Object> link = field(dst, x, false);
		String parentId = null;
		if (link == null || !src.get("name").equals(link.get("parent"))) {
			link = schema(dst).stream().filter(f -> src.get("name").equals(f.get("parent"))).findFirst()
					.orElseThrow(() -> err(400, 39, dst.get("name") + " is not related to " + src.get("name")));
			if (find(src, x) == null) throw err(404, 2, "No " + src.get("name") + " with " + key(src) + " " + x);
			parentId = x;
		}
		String lf = (String) link.get("name"), pid = parentId;
		if (r.method.equals("POST")) {
			var in = body(r);
			if (pid != null) in.put(lf, pid);
			return insert(dst, in, r);
		}
		List<Map<String, Object>> hit = new ArrayList<>(objects.get(dst.get("name")));
		hit.removeIf(o -> o.get(lf) == null || (pid != null && !pid.equals(idText(o.get(lf)))));
		return query(dst, match(dst, hit, r.query), r.query);
	}

	/** bulk/<type>[/update|upsert|delete]?format=json|csv, the file in the multipart field "file". */
	@SuppressWarnings("unchecked")
	private Object bulk(Map<String, Object> type, String op, Req r) throws Exception {
		String format = str(r.param("format")), k = key(type);
		var file = r.files.get("file");
		if (file == null) throw err(400, 3, "The multipart field 'file' is required");
		List<Map<String, Object>> rows = new ArrayList<>();
		if (format.equals("json")) {
			Object parsed = StubServer.JSON.readValue(file, Object.class);
			for (var o : parsed instanceof List ? (List<Object>) parsed : List.of(parsed)) rows.add((Map<String, Object>) o);
		} else if (format.equals("csv")) {
			String[] lines = new String(file, UTF_8).trim().split("\r?\n"), head = lines[0].split(",", -1);
			for (int i = 1; i < lines.length; i++) {
				String[] cells = lines[i].split(",", -1);
				Map<String, Object> row = new LinkedHashMap<>();
				for (int c = 0; c < head.length && c < cells.length; c++) if (!cells[c].isBlank()) row.put(head[c].trim(), cells[c].trim());
				rows.add(row);
			}
		} else throw err(400, 10, "format must be json or csv");
		List<Map<String, Object>> errors = new ArrayList<>();
		for (int i = 0; i < rows.size(); i++) {
			var row = rows.get(i);
			try {
				Map<String, Object> o = row.get(k) == null ? null : find(type, idText(coerce(field(type, k, true), row.get(k))));
				if (op.equals("create") || (op.equals("upsert") && o == null)) insert(type, row, null);
				else if (!Set.of("update", "upsert", "delete").contains(op)) throw err(404, 41, "Unknown bulk operation " + op);
				else if (o == null) throw err(404, 2, "No " + type.get("name") + " with " + k + " " + row.get(k));
				else if (op.equals("delete")) delete(type, o);
				else update(type, o, row, null, null);
			} catch (ApiError e) {
				errors.add(obj("row", i + 1, "code", e.code, "message", e.getMessage()));
			}
		}
		return obj("operation", op, "format", format, "total", rows.size(), "succeeded", rows.size() - errors.size(), "failed", errors.size(), "errors", errors);
	}
}
