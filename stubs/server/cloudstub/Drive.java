package cloudstub;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The state of the replacement server, held in memory: the accounts, a file tree per account and each
 * account's recent files, favourites, shares, print codes, mail-post key and registered apps, plus the
 * sign-in tokens and the transfer tickets. Callers lock the instance around every use.
 */
final class Drive {

	static final String ROOT = "__root__", RECENT = "__recent__", FAVORITE = "__favorite__",
			PRINTCODE = "__printcode__", SHARETOME = "__sharetome__";
	static final long TOTAL_MB = 2048, MAX_FS_MB = 100, TOKEN_SECONDS = 3600, PRINTCODE_SECONDS = 3 * 24 * 3600;
	static final int FOLDER_SHARE_LIMIT = 20;
	static final String[] KIOSKS = {"ibon", "fami", "likoda"};
	private static final SecureRandom RANDOM = new SecureRandom();
	private static final String BAD_NAME_CHARS = "\\/:*?\"<>|";

	/** A refused request: code and text of the reply's msg. */
	static final class Fail extends RuntimeException {
		final String code;

		Fail(String code, String text) {
			super(text);
			this.code = code;
		}
	}

	static final class User {
		final String account, password, level, sn;
		final Node root;
		final LinkedList<Node> recent = new LinkedList<>();
		final Set<Node> favourites = new LinkedHashSet<>();
		final List<PrintCode> printCodes = new ArrayList<>();
		final List<Node> sharedWithMe = new ArrayList<>();
		final Map<String, String> apps = new LinkedHashMap<>();
		String mailKey;

		User(String account, String password, String level, Drive drive) {
			this.account = account;
			this.password = password;
			this.level = level;
			this.sn = "SN" + md5(account).substring(0, 14);
			this.root = new Node(drive.newKey(), this, null, "", true);
			drive.nodes.put(root.key, root);
		}
	}

	static final class Node {
		final String key;
		final User owner;
		final boolean dir;
		Node parent;
		String name, mime = "", link;
		long mtime = now();
		int version = 1;
		byte[] data = new byte[0];
		final List<Node> children = new ArrayList<>();

		Node(String key, User owner, Node parent, String name, boolean dir) {
			this.key = key;
			this.owner = owner;
			this.parent = parent;
			this.name = name;
			this.dir = dir;
		}

		/** Path of this folder from the root: "" for the root, "/A/B" below it. */
		String path() {
			return parent == null ? "" : parent.path() + "/" + name;
		}

		boolean within(Node ancestor) {
			for (Node n = this; n != null; n = n.parent) {
				if (n == ancestor) return true;
			}
			return false;
		}
	}

	static final class PrintCode {
		final Node file;
		final String kiosk, code;
		final long expiry;

		PrintCode(Node file, String kiosk, String code, long expiry) {
			this.file = file;
			this.kiosk = kiosk;
			this.code = code;
			this.expiry = expiry;
		}
	}

	/** A prepared download (node set) or upload (folder set), bound to its auth_key. */
	static final class Ticket {
		final User user;
		final Node node;
		final byte[] data;
		final String otp, checksum;
		final long expiry = now() + TOKEN_SECONDS;

		Ticket(User user, Node node, byte[] data, String otp, String checksum) {
			this.user = user;
			this.node = node;
			this.data = data;
			this.otp = otp;
			this.checksum = checksum;
		}
	}

	final Map<String, User> users = new LinkedHashMap<>();
	final Map<String, Node> nodes = new HashMap<>();
	final Map<String, Node> links = new HashMap<>();
	final Map<String, User> tokens = new HashMap<>(), codes = new HashMap<>(), otpws = new HashMap<>();
	final Map<String, Long> tokenExpiry = new HashMap<>(), authTokens = new HashMap<>();
	final Map<String, Ticket> downloads = new HashMap<>(), uploads = new HashMap<>();

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	static String random(int hexChars) {
		StringBuilder sb = new StringBuilder();
		while (sb.length() < hexChars) sb.append(Integer.toHexString(RANDOM.nextInt(16)));
		return sb.toString();
	}

	static String digits(int n) {
		StringBuilder sb = new StringBuilder();
		while (sb.length() < n) sb.append(RANDOM.nextInt(10));
		return sb.toString();
	}

	static String md5(byte[] data) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) sb.append(String.format("%02x", b));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String md5(String s) {
		return md5(s.getBytes(StandardCharsets.UTF_8));
	}

	String newKey() {
		String key;
		do key = random(20); while (nodes.containsKey(key));
		return key;
	}

	User addUser(String account, String password, String level) {
		User u = new User(account, password, level, this);
		String key = account.replaceAll("@.*", "").replaceAll("[^A-Za-z0-9]", "").toLowerCase(Locale.ROOT);
		u.mailKey = mailKeyTaken(key) ? key + digits(4) : key;
		users.put(account, u);
		return u;
	}

	boolean mailKeyTaken(String key) {
		for (User u : users.values()) {
			if (key.equalsIgnoreCase(u.mailKey)) return true;
		}
		return false;
	}

	User user(String account) {
		User u = users.get(account);
		if (u == null) throw new IllegalArgumentException("no account " + account);
		return u;
	}

	/** The account an access token stands for. */
	User byToken(String token) {
		User u = tokens.get(token);
		if (u == null) throw new Fail("1001010004", "Status reset , please relogin.");
		if (tokenExpiry.get(token) < now()) throw new Fail("1001010003", "Access token expired");
		return u;
	}

	String issueToken(User u) {
		String token = random(32);
		tokens.put(token, u);
		tokenExpiry.put(token, now() + TOKEN_SECONDS);
		return token;
	}

	boolean alive(Node n) {
		return n != null && nodes.get(n.key) == n;
	}

	/** The share of another account that makes n readable for u, or null. */
	Node grant(User u, Node n) {
		for (Node g : u.sharedWithMe) {
			if (alive(g) && n.within(g)) return g;
		}
		return null;
	}

	/** A node u may read: its own, or one inside a share made to u. */
	Node readable(User u, String key) {
		Node n = nodes.get(key);
		if (n == null || (n.owner != u && grant(u, n) == null)) throw new Fail("10002", "File not found");
		return n;
	}

	Node own(User u, String key) {
		Node n = nodes.get(key);
		if (n == null || n.owner != u) throw new Fail("10002", "File not found");
		return n;
	}

	/** A folder of u's own; the client's placeholder keys stand for the root. */
	Node folder(User u, String key) {
		if (key == null || key.isEmpty() || key.equals(ROOT) || key.equals(RECENT) || key.equals(FAVORITE)
				|| key.equals(PRINTCODE) || key.equals(SHARETOME)) {
			return u.root;
		}
		Node n = own(u, key);
		if (!n.dir) throw new Fail("10001", "Not a folder");
		return n;
	}

	static String checkName(String name) {
		if (name == null || name.trim().isEmpty() || name.equals(".") || name.equals("..") || name.length() > 255) {
			throw new Fail("10001", "Invalid name");
		}
		for (char c : name.toCharArray()) {
			if (BAD_NAME_CHARS.indexOf(c) >= 0 || c < ' ') throw new Fail("10001", "Invalid name");
		}
		return name.trim();
	}

	static Node child(Node folder, String name) {
		for (Node c : folder.children) {
			if (c.name.equals(name)) return c;
		}
		return null;
	}

	Node createFolder(User u, Node parent, String name) {
		name = checkName(name);
		if (child(parent, name) != null) throw new Fail("10003", "Name already exists");
		Node n = new Node(newKey(), u, parent, name, true);
		parent.children.add(n);
		nodes.put(n.key, n);
		parent.mtime = now();
		return n;
	}

	/** Stores a file into the folder; a file of the same name gets the new bytes as its next version. */
	Node putFile(User u, Node folder, String name, byte[] data, String mime) {
		name = checkName(name);
		Node n = child(folder, name);
		if (n != null && n.dir) throw new Fail("10003", "Name already exists");
		long grows = data.length - (n == null ? 0 : n.data.length);
		if (used(u.root) + grows > TOTAL_MB * 1024 * 1024) throw new Fail("10004", "Quota exceeded");
		if (data.length > MAX_FS_MB * 1024 * 1024) throw new Fail("10004", "File too large");
		if (n == null) {
			n = new Node(newKey(), u, folder, name, false);
			folder.children.add(n);
			nodes.put(n.key, n);
		} else {
			n.version++;
		}
		n.data = data;
		n.mime = mime;
		n.mtime = now();
		folder.mtime = n.mtime;
		touch(u, n);
		return n;
	}

	void rename(Node n, String name) {
		name = checkName(name);
		if (n.parent == null) throw new Fail("10001", "The root cannot be renamed");
		Node other = child(n.parent, name);
		if (other != null && other != n) throw new Fail("10003", "Name already exists");
		n.name = name;
	}

	void delete(Node n) {
		if (n.parent == null) throw new Fail("10001", "The root cannot be deleted");
		n.parent.children.remove(n);
		n.parent.mtime = now();
		unindex(n);
	}

	private void unindex(Node n) {
		nodes.remove(n.key);
		if (n.link != null) links.remove(n.link);
		for (Node c : n.children) unindex(c);
	}

	/** The node's share link id, made on first use. */
	String share(Node n) {
		if (n.parent == null) throw new Fail("10001", "The root cannot be shared");
		if (n.link == null) {
			if (n.dir) {
				int open = 0;
				for (Node s : links.values()) {
					if (s.dir && s.owner == n.owner) open++;
				}
				if (open >= FOLDER_SHARE_LIMIT) throw new Fail("30031", "share folders exceed limit");
			}
			do n.link = random(12); while (links.containsKey(n.link));
			links.put(n.link, n);
		}
		return n.link;
	}

	/** Whether the node or a folder above it has a share link. */
	static boolean isPublic(Node n) {
		for (; n != null; n = n.parent) {
			if (n.link != null) return true;
		}
		return false;
	}

	void touch(User u, Node n) {
		u.recent.remove(n);
		u.recent.addFirst(n);
		if (u.recent.size() > 100) u.recent.removeLast();
	}

	static long used(Node n) {
		long sum = n.data.length;
		for (Node c : n.children) sum += used(c);
		return sum;
	}

	/** All nodes below n (not n itself), depth first. */
	static void walk(Node n, List<Node> out) {
		for (Node c : n.children) {
			out.add(c);
			walk(c, out);
		}
	}

	PrintCode printCode(User u, Node file, String kiosk) {
		for (PrintCode pc : u.printCodes) {
			if (pc.file == file && pc.kiosk.equals(kiosk) && pc.expiry > now()) return pc;
		}
		PrintCode pc = new PrintCode(file, kiosk, digits(10), now() + PRINTCODE_SECONDS);
		u.printCodes.add(pc);
		return pc;
	}

	private static final Map<String, String> MIME = Map.ofEntries(Map.entry("jpg", "image/jpeg"),
			Map.entry("jpeg", "image/jpeg"), Map.entry("png", "image/png"), Map.entry("gif", "image/gif"),
			Map.entry("bmp", "image/bmp"), Map.entry("webp", "image/webp"), Map.entry("mp3", "audio/mpeg"),
			Map.entry("m4a", "audio/mp4"), Map.entry("aac", "audio/aac"), Map.entry("wav", "audio/x-wav"),
			Map.entry("ogg", "audio/ogg"), Map.entry("flac", "audio/flac"), Map.entry("amr", "audio/amr"),
			Map.entry("mp4", "video/mp4"), Map.entry("3gp", "video/3gpp"), Map.entry("mov", "video/quicktime"),
			Map.entry("avi", "video/x-msvideo"), Map.entry("mkv", "video/x-matroska"),
			Map.entry("webm", "video/webm"), Map.entry("txt", "text/plain"), Map.entry("pdf", "application/pdf"),
			Map.entry("html", "text/html"), Map.entry("zip", "application/zip"));

	/** MIME type from the name's extension, else the type the client sent. */
	static String mimeOf(String name, String sent) {
		String ext = name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
		String mime = MIME.get(ext);
		return mime != null ? mime : sent != null ? sent : "application/octet-stream";
	}
}
