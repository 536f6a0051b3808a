/*
 * Serves the calls of api.php and api_rename_modifier.php for the test cloud server: call checks
 * the signature through signed, finds the user by the auth token, lets answer pick the method, and
 * writes the result as JSON. The whole call holds the drive's lock, so the checks, the lookups and
 * any change to the drive are not interleaved with another call made through this Api. A Fail
 * thrown at any step becomes the failure envelope instead of a reply. Folder, search and
 * print-code answers share the listing, envelope and row helpers, whose cache_id lets a client see
 * that a listing it already holds is unchanged.
 */
package cloudstub;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import cloudstub.Drive.Fail;
import cloudstub.Drive.Node;
import cloudstub.Drive.PrintCode;
import cloudstub.Drive.Ticket;
import cloudstub.Drive.User;

/**
 * The methods of api.php and api_rename_modifier.php: checks api_key, api_sig and the auth token, then
 * answers from the Drive in the {"ok":..,"rsp":..} / {"ok":false,"msg":[code,text]} envelope.
 */
final class Api {

	/**
	 * KEY must arrive as api_key; SECRET is never sent, only put in front of the hashed values, so
	 * a client has to know it to produce a matching api_sig.
	 */
	static final String KEY = "cloudbox-android-key", SECRET = "cloudbox-android-secret";
	/**
	 * Method names may come with or without this prefix; answer strips it, so
	 * "jalvemex.webhd.private.getLevel" and "private.getLevel" reach the same case.
	 */
	private static final String PREFIX = "jalvemex.webhd.";

	private final Drive drive;
	/**
	 * Put in front of every URL an answer hands out (shares, tickets, thumbnails, media).
	 */
	private final String base;

	Api(Drive drive, String base) {
		this.drive = drive;
		this.base = base;
	}

	/** The reply body for one call, given the raw query string. */
	String call(String rawQuery) {
		synchronized (drive) {
			try {
				// The signature is checked before the token is used, so a bad api_sig fails with
				// 1001010001 whatever the token is.
				Map<String, String> p = signed(rawQuery);
				User u = drive.byToken(p.get("auth"));
				return json(map("ok", true, "rsp", answer(u, p)));
			} catch (Fail f) {
				// Only this code adds an empty rsp list to the failure envelope; other failures
				// carry just ok and msg.
				if (f.code.equals("1001010004")) {
					return json(map("ok", false, "rsp", List.of(), "msg", List.of(f.code, f.getMessage())));
				}
				return json(map("ok", false, "msg", List.of(f.code, f.getMessage())));
			}
		}
	}

	/**
	 * The parameters, once api_sig is found equal to MD5(secret + the other values in name order). The
	 * client hashes raw values (appname: as sent, already encoded) and leaves most of them unencoded in
	 * the URL, so a "+" there is either a space or itself: both readings are tried.
	 */
	static Map<String, String> signed(String rawQuery) {
		// The plus-as-space reading is tried first; the first reading whose signature matches is
		// returned, and Fail is thrown only when neither does, so "a+b" is hashed first as "a b",
		// then as "a+b".
		for (boolean plusIsSpace : new boolean[] {true, false}) {
			TreeMap<String, String> p = new TreeMap<>();
			String appname = null;
			// A null or empty query gives no parameters, so api_key is missing and the check below
			// fails.
			for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
				if (pair.isEmpty()) continue;
				int eq = pair.indexOf('=');
				// Names are always decoded with "+" as a space; only values depend on the reading
				// being tried.
				String name = decode(eq < 0 ? pair : pair.substring(0, eq), true);
				String raw = eq < 0 ? "" : pair.substring(eq + 1);
				// appname goes into the hash exactly as sent, because the client hashes the
				// encoded form; its decoded form is put back only after the signature passes.
				p.put(name, name.equals("appname") ? raw : decode(raw, plusIsSpace));
				if (name.equals("appname")) appname = decode(raw, true);
			}
			// api_sig is taken out so it is not hashed itself; the TreeMap then yields the
			// remaining values in name order.
			String sig = p.remove("api_sig");
			StringBuilder sb = new StringBuilder(SECRET);
			for (String v : p.values()) sb.append(v);
			if (KEY.equals(p.get("api_key")) && Drive.md5(sb.toString().getBytes()).equals(sig)) {
				if (appname != null) p.put("appname", appname);
				return p;
			}
		}
		throw new Fail("1001010001", "Invalid api_key or api_sig");
	}

	/** Decodes %XX escapes (and "+" if asked); anything else, even a stray "%", stays as it is. */
	static String decode(String s, boolean plusIsSpace) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0
					&& Character.digit(s.charAt(i + 2), 16) >= 0) {
				// Each escape writes one byte, and the bytes are decoded together at the end, so
				// "%C3%A9" becomes the single character é.
				out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			} else if (c == '+' && plusIsSpace) {
				out.write(' ');
			} else {
				// Unescaped characters are written as their UTF-8 bytes so they join the decoded
				// escapes in one byte stream.
				byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
				out.write(b, 0, b.length);
			}
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private Object answer(User u, Map<String, String> p) {
		// A call without method falls through to the default case and fails with "Unknown method".
		String method = p.getOrDefault("method", "");
		switch (method.startsWith(PREFIX) ? method.substring(PREFIX.length()) : method) {
		case "private.cloudbox.getList":
			return getList(u, p.get("key"), p.get("cache_id"));
		case "private.cloudbox.getRecentFile": {
			List<Node> rows = new ArrayList<>();
			for (Node n : u.recent) {
				// Keeps the order of u.recent and stops adding at limit, 10 by default; limit is
				// parsed only while entries are being checked, so a bad limit fails only when
				// there are entries.
				if (rows.size() < number(p, "limit", 10) && drive.alive(n) && (n.owner == u || drive.grant(u, n) != null)) rows.add(n);
			}
			return listing(u, "", u.root.key, rows, p.get("cache_id"), null);
		}
		case "private.cloudbox.Favorite": {
			if (!"list".equals(p.get("op"))) throw new Fail("10001", "Unknown op");
			List<Node> rows = new ArrayList<>();
			for (Node n : u.favourites) {
				// type=dir lists favourite folders; any other type, or none, lists favourite
				// files.
				if (drive.alive(n) && n.dir == "dir".equals(p.get("type"))) rows.add(n);
			}
			return listing(u, "", u.root.key, rows, p.get("cache_id"), null);
		}
		case "private.cloudbox.printcode.list":
			return printCodeList(u, p.getOrDefault("kiosk_type", "all"));
		case "private.cloudbox.printcode.get": {
			String kiosk = p.get("kiosk_type");
			Node n = drive.own(u, p.get("key"));
			// Folders and kiosk types not in Drive.KIOSKS are refused before a code is made.
			if (n.dir || !Arrays.asList(Drive.KIOSKS).contains(kiosk)) throw new Fail("10001", "Cannot print this");
			return map("code", drive.printCode(u, n, kiosk).code);
		}
		case "private.cloudbox.searchFile":
			return search(u, p);
		case "private.cloudbox.createFolder":
			return map("key", drive.createFolder(u, drive.folder(u, p.get("parent")), p.get("name")).key);
		case "private.cloudbox.renameFile":
			drive.rename(drive.own(u, p.get("key")), p.get("newname"));
			return map();
		case "private.cloudbox.deleteFile":
			drive.delete(drive.own(u, p.get("key")));
			return map();
		case "private.cloudbox.shareFile":
			return map("url", base + "/share/" + drive.share(drive.own(u, p.get("key"))));
		case "private.cloudbox.shareFolder":
			// Only action=open is accepted; after that a folder is shared just as shareFile shares
			// a file.
			if (!"open".equals(p.get("action"))) throw new Fail("10001", "Unknown action");
			return map("url", base + "/share/" + drive.share(drive.own(u, p.get("key"))));
		case "prepare.cloudbox.getFile": {
			Node n = drive.readable(u, p.get("key"));
			if (n.dir) throw new Fail("10001", "Not a file");
			// Only the owner's own download goes through drive.touch; a download of a file shared
			// with u does not.
			if (n.owner == u) drive.touch(u, n);
			// The download ticket carries the file's bytes, an otp from Drive.digits(6) and the
			// MD5 of the bytes as checksum.
			return ticket(drive.downloads, new Ticket(u, n, n.data, Drive.digits(6), Drive.md5(n.data)), "/download");
		}
		case "prepare.cloudbox.putFile": {
			Node folder = drive.folder(u, p.get("parent"));
			String otp = Drive.digits(6);
			// An upload ticket has no data yet; its checksum is the MD5 of the otp followed by the
			// folder key.
			return ticket(drive.uploads, new Ticket(u, folder, null, otp, Drive.md5(otp + folder.key)), "/upload");
		}
		case "private.cloudbox.getQuota":
			// If Drive.used gives 1572864, used is 1572864 / 1048576 written with four decimals:
			// "1.5000".
			return map("total", String.valueOf(Drive.TOTAL_MB), "used",
					String.format(Locale.ROOT, "%.4f", Drive.used(u.root) / 1048576.0), "max_fs", String.valueOf(Drive.MAX_FS_MB));
		case "private.getLevel": {
			String app = p.get("app_uniqid");
			// A missing or empty app_uniqid passes; only a value u.apps does not hold fails with
			// 10043.
			if (app != null && !app.isEmpty() && !u.apps.containsKey(app)) throw new Fail("10043", "app_uniqid expired");
			return map("cloudbox", u.level);
		}
		case "private.cloudbox.gallery.getImage":
			return gallery(u, p, "image/", "images");
		case "private.cloudbox.gallery.getMedia":
			return gallery(u, p, "1".equals(p.get("type")) ? "audio/" : "2".equals(p.get("type")) ? "video/" : "-", "vlogs");
		case "private.cloudbox.gallery.getSingleMedia": {
			Node n = drive.readable(u, p.get("key"));
			if (!n.mime.startsWith("audio/") && !n.mime.startsWith("video/")) throw new Fail("10001", "Not a media file");
			return map("total", "1", "vlogs", List.of(media(n)));
		}
		case "private.cloudbox.gallery.getThumbnail": {
			Map<String, Object> urls = new LinkedHashMap<>();
			// Keys are comma-separated; keys that are unknown, not readable by u or not images are
			// left out of the key-to-URL map.
			for (String key : p.getOrDefault("keys", "").split(",")) {
				Node n = drive.nodes.get(key);
				if (n != null && (n.owner == u || drive.grant(u, n) != null) && n.mime.startsWith("image/")) {
					urls.put(key, base + "/img/" + key + "_t.jpg");
				}
			}
			return urls;
		}
		case "private.cloudbox.getMailPostAddress":
			return map("mailto", "cloudbox." + u.mailKey + "@mail.jalvemex.net");
		case "private.cloudbox.setMailPostAddress": {
			String key = p.getOrDefault("email_key", "");
			if (!key.matches("[A-Za-z0-9._-]{1,64}")) throw new Fail("10001", "Invalid email_key");
			// Keeping one's own key, in any letter case, is allowed even though the drive already
			// holds it.
			if (!key.equalsIgnoreCase(u.mailKey) && drive.mailKeyTaken(key)) throw new Fail("10003", "email_key already used");
			u.mailKey = key;
			return map("mailto", "cloudbox." + u.mailKey + "@mail.jalvemex.net");
		}
		case "private.cloudbox.app.login": {
			// The same agent, appname and device name give back the id stored earlier; otherwise a
			// new id from Drive.random(32) is stored.
			String agent = p.getOrDefault("agent_name", "") + "/" + p.get("appname") + "/" + p.get("device_name");
			for (Map.Entry<String, String> e : u.apps.entrySet()) {
				if (e.getValue().equals(agent)) return map("app_uniqid", e.getKey());
			}
			String id = Drive.random(32);
			u.apps.put(id, agent);
			return map("app_uniqid", id);
		}
		case "jalvemex.my.private.setSSOLogin":
			return map("MemberInformation", Drive.random(32), "jalvemex_open_id", u.sn, "jalvemex_id", u.account);
		default:
			throw new Fail("10001", "Unknown method " + method);
		}
	}

	private Object getList(User u, String key, String cacheId) {
		// The shared-with-me list reports Drive.SHARETOME as the parent of every row.
		if (Drive.SHARETOME.equals(key)) {
			List<Node> rows = new ArrayList<>();
			for (Node g : u.sharedWithMe) {
				if (drive.alive(g)) rows.add(g);
			}
			return listing(u, "", Drive.SHARETOME, rows, cacheId, Drive.SHARETOME);
		}
		Node n = drive.nodes.get(key);
		// A node owned by someone else is opened through readable; any other key, unknown ones
		// included, goes through folder.
		Node folder = n != null && n.owner != u ? drive.readable(u, key) : drive.folder(u, key);
		if (!folder.dir) throw new Fail("10001", "Not a folder");
		if (folder.owner == u) {
			return listing(u, folder.parent == null ? "" : folder.parent.key, u.root.key, folder.children, cacheId, null);
		}
		Node g = drive.grant(u, folder);
		// At the shared folder itself ama is Drive.SHARETOME, so going up leaves the share; deeper
		// folders report their real parent.
		return listing(u, folder == g ? Drive.SHARETOME : folder.parent.key, Drive.SHARETOME, folder.children, cacheId, null);
	}

	private Object search(User u, Map<String, String> p) {
		String pattern = p.getOrDefault("pattern", "");
		boolean exact = "1".equals(p.get("case_sensitive"));
		List<Node> all = new ArrayList<>(), hits = new ArrayList<>();
		Drive.walk(u.root, all);
		for (Node n : all) {
			// Only u's own tree is searched; without case_sensitive=1 both sides are lower-cased
			// in Locale.ROOT.
			if (exact ? n.name.contains(pattern) : n.name.toLowerCase(Locale.ROOT).contains(pattern.toLowerCase(Locale.ROOT))) hits.add(n);
		}
		// start is clamped to the hit count, so with 25 hits, start=20 and limit=20 the page is
		// hits 20 to 24, and start=30 gives an empty page.
		int start = Math.min(number(p, "start", 0), hits.size());
		return listing(u, "", u.root.key, hits.subList(start, Math.min(hits.size(), start + number(p, "limit", 20))), p.get("cache_id"), null);
	}

	private Object printCodeList(User u, String kioskType) {
		List<PrintCode> codes = new ArrayList<>();
		for (PrintCode pc : u.printCodes) {
			if (drive.alive(pc.file) && pc.expiry > Drive.now() && (kioskType.equals("all") || kioskType.equals(pc.kiosk))) codes.add(pc);
		}
		// Codes are ordered by their kiosk's place in Drive.KIOSKS, then by the earliest expiry.
		codes.sort(Comparator.comparingInt((PrintCode pc) -> Arrays.asList(Drive.KIOSKS).indexOf(pc.kiosk)).thenComparingLong(pc -> pc.expiry));
		List<Object> files = new ArrayList<>();
		for (PrintCode pc : codes) {
			Map<String, Object> row = row(pc.file, null, null, null);
			// parent carries the kiosk's first letter upper-cased before the code, so kiosk "abc"
			// with code "123" gives "A123"; mtime carries the expiry.
			row.put("parent", Character.toUpperCase(pc.kiosk.charAt(0)) + pc.code);
			row.put("mtime", String.valueOf(pc.expiry));
			row.put("kiosk_type", pc.kiosk);
			files.add(row);
		}
		// No cache_id is passed, so cache_status here is always 0.
		return envelope("", u.root.key, new ArrayList<>(), files, null);
	}

	/**
	 * The getList shape. parentOverride names the parent every row reports (the shared root), else each
	 * row carries its own; rows inside a share made to u carry that share's link and target.
	 */
	private Object listing(User u, String ama, String root, Collection<Node> nodes, String cacheId, String parentOverride) {
		List<Object> dirs = new ArrayList<>(), files = new ArrayList<>();
		for (Node n : nodes) {
			// Nodes owned by u carry no share data; others take the link and key of the grant
			// through which u reaches them.
			Node g = n.owner == u ? null : drive.grant(u, n);
			(n.dir ? dirs : files).add(row(n, parentOverride, g == null ? "" : g.link, g == null ? "" : g.key));
		}
		return envelope(ama, root, dirs, files, cacheId);
	}

	private static Object envelope(String ama, String root, List<Object> dirs, List<Object> files, String cacheId) {
		// The id covers ama and both row lists but not root; the same listing gives the same id,
		// and a client sending it back gets cache_status 1.
		String id = Drive.md5(ama + json(dirs) + json(files));
		return map("ama", ama, "root", root, "cache_id", id, "cache_status", id.equals(cacheId) ? 1 : 0, "dir", dirs, "file", files);
	}

	private Map<String, Object> row(Node n, String parent, String shareLink, String targetId) {
		// n.parent.path() is called for every row, so a row needs a node with a parent.
		Map<String, Object> row = map("key", n.key, "sn", n.owner.sn, "parent", parent != null ? parent : n.parent.key,
				"path", n.parent.path(), "name", n.name, "version", String.valueOf(n.version));
		if (!n.dir) row.put("size", String.valueOf(n.data.length));
		row.put("last_client", "");
		row.put("mtime", String.valueOf(n.mtime));
		if (!n.dir) row.put("thumbnail", n.mime.startsWith("image/") ? base + "/thumb/" + n.key : "");
		row.put("share_link", shareLink == null ? "" : shareLink);
		row.put("target_id", targetId == null ? "" : targetId);
		row.put("owner", n.owner.sn);
		return row;
	}

	private Object ticket(Map<String, Ticket> tickets, Ticket t, String path) {
		String authKey = Drive.random(32);
		tickets.put(authKey, t);
		return map("url", base + path, "auth_key", authKey, "checksum", t.checksum, "otp", t.otp);
	}

	/** Image (public=1: only shared ones) or media files of u, newest first, one page of them. */
	private Object gallery(User u, Map<String, String> p, String mimePrefix, String array) {
		List<Node> all = new ArrayList<>(), hits = new ArrayList<>();
		Drive.walk(u.root, all);
		for (Node n : all) {
			if (!n.dir && n.mime.startsWith(mimePrefix) && (!"1".equals(p.get("public")) || Drive.isPublic(n))) hits.add(n);
		}
		// Newest first by mtime, with ties ordered by name, before the start and limit page is
		// cut.
		hits.sort(Comparator.comparingLong((Node n) -> -n.mtime).thenComparing(n -> n.name));
		int start = Math.min(number(p, "start", 0), hits.size());
		List<Object> rows = new ArrayList<>();
		for (Node n : hits.subList(start, Math.min(hits.size(), start + number(p, "limit", 20)))) {
			String img = base + "/img/" + n.key + "_t.jpg";
			rows.add(array.equals("images") ? map("THUMB_PIC", img, "TITLE", n.name, "PICTURE_URL", img, "FILEKEY", n.key) : media(n));
		}
		return map("total", String.valueOf(hits.size()), array, rows);
	}

	private Map<String, Object> media(Node n) {
		// mtime is in seconds, hence the factor 1000; pub_time is formatted in the JVM's default
		// time zone.
		SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ROOT);
		return map("vlog_id", n.key, "title", n.name, "description", n.parent.path() + "/", "video_url",
				base + "/media/" + n.key + "?q=n", "pub_time", date.format(new Date(n.mtime * 1000)), "duration", "",
				"thumb", base + "/img/n_" + n.key + "_t.jpg", "key", n.key);
	}

	private static int number(Map<String, String> p, String name, int otherwise) {
		String v = p.get(name);
		try {
			// Missing or empty gives the default, a negative number gives 0 (limit=-5 means 0),
			// and text that is not a number fails with 10001.
			return v == null || v.isEmpty() ? otherwise : Math.max(0, Integer.parseInt(v));
		} catch (NumberFormatException e) {
			throw new Fail("10001", "Invalid " + name);
		}
	}

	/**
	 * Pairs of key and value in insertion order; each key must be a String and kv must have an
	 * even length.
	 */
	static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static String json(Object o) {
		StringBuilder sb = new StringBuilder();
		write(sb, o);
		return sb.toString();
	}

	private static void write(StringBuilder sb, Object o) {
		if (o == null) {
			sb.append("null");
		} else if (o instanceof Map) {
			sb.append('{');
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				// A comma is written unless the bracket was just opened; no value ends in '{' or
				// '[', so this tells the first entry from the rest.
				if (sb.charAt(sb.length() - 1) != '{') sb.append(',');
				write(sb, e.getKey().toString());
				sb.append(':');
				write(sb, e.getValue());
			}
			sb.append('}');
		} else if (o instanceof Collection) {
			sb.append('[');
			for (Object e : (Collection<?>) o) {
				if (sb.charAt(sb.length() - 1) != '[') sb.append(',');
				write(sb, e);
			}
			sb.append(']');
		} else if (o instanceof Boolean || o instanceof Number) {
			// Booleans and numbers go out unquoted; anything else that is not a map or collection
			// is written as a string of its toString.
			sb.append(o);
		} else {
			sb.append('"');
			for (char c : o.toString().toCharArray()) {
				if (c == '"' || c == '\\') sb.append('\\').append(c);
				else if (c < ' ') sb.append(String.format("\\u%04x", (int) c));
				else sb.append(c);
			}
			sb.append('"');
		}
	}
}
