package cloudstub;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import cloudstub.Drive.Fail;
import cloudstub.Drive.Node;
import cloudstub.Drive.Ticket;
import cloudstub.Drive.User;

/**
 * Stand-in for the maker's servers, which cannot be had: the cloud-drive API of api.jalvemex.net
 * (api.php, api_rename_modifier.php and the download, upload, image, thumbnail, media and share URLs it
 * hands out), the sign-in service of my.jalvemex.net (service/account/CHTMbrToken.php, token.php) and
 * the member password check of member.hinet.net (HiReg/ClientAuthentication). The accounts are those of
 * stubs/server/accounts.txt; the drive lives in memory. Started once per JVM, it listens on
 * 127.0.0.1:443 (TLS) and 127.0.0.1:80, and both serve every path whatever the host name.
 * System properties: cloudstub.keystore (required), cloudstub.storepass ("changeit"), cloudstub.accounts
 * ("stubs/server/accounts.txt"), cloudstub.bind ("127.0.0.1"), cloudstub.httpsPort (443), cloudstub.httpPort (80).
 */
public final class CloudServer {

	/** The ClientAuthentication result the app shows as a wrong account or password. */
	static final String WRONG_PASSWORD = "-91";
	private static CloudServer instance;

	private final Drive drive = new Drive();
	private final Api api;
	private final String base;
	private volatile int cutAt = -1;

	private CloudServer(String base) throws IOException {
		this.base = base;
		this.api = new Api(drive, base);
		File accounts = new File(System.getProperty("cloudstub.accounts", "stubs/server/accounts.txt"));
		for (String line : Files.readAllLines(accounts.toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.trim().split("\\s+");
			if (f.length >= 2 && !f[0].startsWith("#")) drive.addUser(f[0], f[1], f.length > 2 ? f[2] : "1");
		}
	}

	/**
	 * Starts the server unless it runs already. The sockets are bound once per JVM; a later start from
	 * another class loader (a new Robolectric sandbox) turns them over to that loader's fresh state.
	 */
	public static synchronized CloudServer start() {
		if (instance != null) return instance;
		try {
			int httpsPort = Integer.getInteger("cloudstub.httpsPort", 443);
			CloudServer server = new CloudServer("https://api.jalvemex.net" + (httpsPort == 443 ? "" : ":" + httpsPort));
			Properties global = System.getProperties();
			synchronized (global) {
				HttpServer[] bound = (HttpServer[]) global.get("cloudstub.servers");
				if (bound == null) {
					bound = bind(httpsPort);
					global.put("cloudstub.servers", bound);
				}
				for (HttpServer s : bound) {
					try {
						s.removeContext("/");
					} catch (IllegalArgumentException none) {
					}
					s.createContext("/", server::handle);
				}
			}
			instance = server;
			return instance;
		} catch (Exception e) {
			throw new IllegalStateException("cloud stub server did not start", e);
		}
	}

	private static HttpServer[] bind(int httpsPort) throws Exception {
		String host = System.getProperty("cloudstub.bind", "127.0.0.1");
		String store = System.getProperty("cloudstub.keystore");
		if (store == null) throw new IllegalStateException("-Dcloudstub.keystore is not set");
		char[] pass = System.getProperty("cloudstub.storepass", "changeit").toCharArray();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(KeyStore.getInstance(new File(store), pass), pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(host, httpsPort), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		HttpServer http = HttpServer.create(new InetSocketAddress(host, Integer.getInteger("cloudstub.httpPort", 80)), 0);
		ExecutorService pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "cloudstub");
			t.setDaemon(true);
			return t;
		});
		HttpServer[] servers = {https, http};
		for (HttpServer s : servers) {
			s.setExecutor(pool);
			s.start();
		}
		return servers;
	}

	// State a test sets or reads where the app has no call for it.

	public String rootKey(String account) {
		synchronized (drive) {
			return drive.user(account).root.key;
		}
	}

	/** Key of the item at a path like "/Photos/a.jpg" ("" is the root), or null. */
	public String keyOf(String account, String path) {
		synchronized (drive) {
			Node n = drive.user(account).root;
			for (String name : path.split("/")) {
				if (!name.isEmpty() && n != null) n = Drive.child(n, name);
			}
			return n == null ? null : n.key;
		}
	}

	public byte[] bytes(String key) {
		synchronized (drive) {
			Node n = drive.nodes.get(key);
			return n == null ? null : n.data;
		}
	}

	public String addFolder(String account, String parentKey, String name) {
		synchronized (drive) {
			User u = drive.user(account);
			return drive.createFolder(u, drive.folder(u, parentKey), name).key;
		}
	}

	public String addFile(String account, String parentKey, String name, byte[] data) {
		synchronized (drive) {
			User u = drive.user(account);
			return drive.putFile(u, drive.folder(u, parentKey), name, data, Drive.mimeOf(name, null)).key;
		}
	}

	/** The next download sends only its first bytes of the body and then drops the connection, as a lost network does. */
	public void cutNextDownloadAt(int bytes) {
		cutAt = bytes;
	}

	public void markFavourite(String account, String key) {
		synchronized (drive) {
			User u = drive.user(account);
			u.favourites.add(drive.own(u, key));
		}
	}

	/** Shares the owner's item with another account, which then finds it in its shared-with-me list. */
	public void shareWithMe(String ownerAccount, String key, String account) {
		synchronized (drive) {
			Node n = drive.own(drive.user(ownerAccount), key);
			drive.share(n);
			User to = drive.user(account);
			if (!to.sharedWithMe.contains(n)) to.sharedWithMe.add(n);
		}
	}

	// HTTP

	private void handle(HttpExchange x) throws IOException {
		try {
			String path = x.getRequestURI().getRawPath(), query = x.getRequestURI().getRawQuery();
			switch (path) {
			case "/api.php":
			case "/api_rename_modifier.php":
				send(x, 200, api.call(query));
				break;
			case "/service/account/CHTMbrToken.php":
				send(x, 200, memberToken(form(query)));
				break;
			case "/HiReg/ClientAuthentication":
				send(x, 200, clientAuthentication(form(query)));
				break;
			case "/service/account/token.php":
				token(x, form(query));
				break;
			case "/download":
				download(x, form(query));
				break;
			case "/upload":
				upload(x);
				break;
			default:
				content(x, path);
			}
		} catch (RuntimeException e) {
			send(x, 500, Api.json(Api.map("ok", false, "msg", java.util.List.of("500", String.valueOf(e)))));
		} finally {
			x.close();
		}
	}

	private static Map<String, String> form(String query) {
		Map<String, String> p = new HashMap<>();
		for (String pair : query == null ? new String[0] : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) p.put(Api.decode(pair.substring(0, eq), true), Api.decode(pair.substring(eq + 1), true));
		}
		return p;
	}

	private String memberToken(Map<String, String> p) {
		synchronized (drive) {
			if ("invoke_auth".equals(p.get("method"))) {
				String token = Drive.random(32);
				drive.authTokens.put(token, Drive.now() + 600);
				return Api.json(Api.map("result", "1", "authtoken", token));
			}
			if ("grant_auth".equals(p.get("method"))) {
				User u = drive.otpws.remove(p.getOrDefault("otpw", ""));
				if (u == null || !Api.KEY.equals(p.get("client_id"))) return Api.json(Api.map("result", "900001"));
				String code = Drive.random(32);
				drive.codes.put(code, u);
				return Api.json(Api.map("result", "1", "code", code, "access_token", drive.issueToken(u),
						"expires_in", String.valueOf(Drive.TOKEN_SECONDS), "sn", u.sn, "uid", u.account));
			}
			return Api.json(Api.map("result", "-1"));
		}
	}

	private String clientAuthentication(Map<String, String> p) {
		synchronized (drive) {
			String token = p.getOrDefault("authtoken", ""), uid = p.getOrDefault("uid", ""), pw = p.getOrDefault("pw", "");
			Long expiry = drive.authTokens.remove(token);
			String chsm = Drive.md5((p.get("siteid") + token + uid + pw + "jsonclientauth").getBytes());
			if (expiry == null || expiry < Drive.now() || !chsm.equals(p.get("chsm"))) return Api.json(Api.map("result", "-1"));
			User u = drive.users.get(uid.trim());
			if (u == null || !u.password.equals(pw)) return Api.json(Api.map("result", WRONG_PASSWORD));
			String otpw = Drive.random(32);
			drive.otpws.put(otpw, u);
			return Api.json(Api.map("result", "1", "otpw", otpw));
		}
	}

	private void token(HttpExchange x, Map<String, String> p) throws IOException {
		synchronized (drive) {
			User u = drive.codes.get(p.getOrDefault("code", ""));
			if (!"authorization_code".equals(p.get("grant_type")) || !Api.KEY.equals(p.get("client_id"))
					|| !Api.SECRET.equals(p.get("client_secret")) || u == null) {
				send(x, 400, Api.json(Api.map("error", "invalid_grant")));
				return;
			}
			send(x, 200, Api.json(Api.map("access_token", drive.issueToken(u), "refresh_token", Drive.random(32),
					"expires_in", String.valueOf(Drive.TOKEN_SECONDS))));
		}
	}

	private void download(HttpExchange x, Map<String, String> p) throws IOException {
		Ticket t;
		synchronized (drive) {
			t = drive.downloads.get(p.getOrDefault("auth_key", ""));
		}
		if (t == null || t.expiry < Drive.now() || !t.otp.equals(p.get("api_otp")) || !t.checksum.equals(p.get("checksum"))
				|| !Api.KEY.equals(p.get("api_key"))) {
			send(x, 403, Api.json(Api.map("ok", false, "msg", java.util.List.of("10005", "Invalid download ticket"))));
			return;
		}
		int cut = cutAt;
		cutAt = -1;
		bytes(x, t.data, t.node.mime, cut);
	}

	/** The multipart POST of the app: auth_key, checksum, api_key, api_otp and upload_file. */
	private void upload(HttpExchange x) throws IOException {
		Map<String, String> fields = new HashMap<>();
		String[] file = new String[2];
		byte[] data = multipart(x, fields, file);
		synchronized (drive) {
			String authKey = fields.getOrDefault("auth_key", "");
			Ticket t = drive.uploads.get(authKey);
			if (data == null || t == null || t.expiry < Drive.now() || !t.otp.equals(fields.get("api_otp"))
					|| !t.checksum.equals(fields.get("checksum")) || !Api.KEY.equals(fields.get("api_key"))) {
				send(x, 403, Api.json(Api.map("ok", false, "msg", java.util.List.of("10005", "Invalid upload ticket"))));
				return;
			}
			if (!drive.alive(t.node)) {
				send(x, 404, Api.json(Api.map("ok", false, "msg", java.util.List.of("10002", "Folder not found"))));
				return;
			}
			try {
				String name = file[0].substring(Math.max(file[0].lastIndexOf('/'), file[0].lastIndexOf('\\')) + 1);
				Node n = drive.putFile(t.user, t.node, name, data, Drive.mimeOf(name, file[1]));
				drive.uploads.remove(authKey);
				send(x, 200, Api.json(Api.map("ok", true, "rsp", Api.map("key", n.key))));
			} catch (Fail f) {
				send(x, 400, Api.json(Api.map("ok", false, "msg", java.util.List.of(f.code, f.getMessage()))));
			}
		}
	}

	/** Reads a multipart/form-data body: text parts into fields, the file part's name and type into file. */
	private static byte[] multipart(HttpExchange x, Map<String, String> fields, String[] file) throws IOException {
		String type = x.getRequestHeaders().getFirst("Content-Type");
		int b = type == null ? -1 : type.indexOf("boundary=");
		if (!"POST".equals(x.getRequestMethod()) || b < 0) return null;
		byte[] body = x.getRequestBody().readAllBytes();
		byte[] delimiter = ("\r\n--" + type.substring(b + 9).replace("\"", "").split(";")[0].trim()).getBytes(StandardCharsets.ISO_8859_1);
		byte[] data = null;
		byte[] all = new byte[body.length + 2];
		all[0] = '\r';
		all[1] = '\n';
		System.arraycopy(body, 0, all, 2, body.length);
		int at = indexOf(all, delimiter, 0);
		while (at >= 0) {
			int start = at + delimiter.length + 2, next = indexOf(all, delimiter, start);
			int headersEnd = next < 0 ? -1 : indexOf(all, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (next < 0 || headersEnd < 0 || headersEnd > next) break;
			String headers = new String(all, start, headersEnd - start, StandardCharsets.UTF_8);
			byte[] content = java.util.Arrays.copyOfRange(all, headersEnd + 4, next);
			String name = attribute(headers, "name"), filename = attribute(headers, "filename");
			if (filename != null) {
				file[0] = filename;
				java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?im)^content-type:\\s*(\\S+)").matcher(headers);
				file[1] = m.find() ? m.group(1) : null;
				data = content;
			} else if (name != null) {
				fields.put(name, new String(content, StandardCharsets.UTF_8));
			}
			at = next;
		}
		return data;
	}

	private static String attribute(String headers, String name) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(headers);
		return m.find() ? m.group(1) : null;
	}

	private static int indexOf(byte[] a, byte[] b, int from) {
		outer:
		for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++) {
				if (a[i + j] != b[j]) continue outer;
			}
			return i;
		}
		return -1;
	}

	/** /img/[n_]<key>_<size>.jpg, /thumb/<key>, /media/<key>?q=.. and /share/<link>. */
	private void content(HttpExchange x, String path) throws IOException {
		String[] part = path.split("/", 3);
		String id = part.length < 3 ? "" : part[2].replaceAll(".*/", "").replaceAll("\\..*", "");
		Node n;
		String listing = null;
		synchronized (drive) {
			if (part.length < 3) {
				n = null;
			} else if (part[1].equals("share")) {
				n = drive.links.get(id);
			} else {
				if (part[1].equals("img")) id = id.replaceFirst("^n_", "").replaceFirst("_[a-zA-Z]+$", "");
				n = drive.nodes.get(id);
				if (n != null && n.dir) n = null;
			}
			if (n != null && n.dir) {
				StringBuilder sb = new StringBuilder();
				for (Node c : n.children) sb.append(c.name).append(c.dir ? "/" : "").append('\n');
				listing = sb.toString();
			}
		}
		if (n == null || !(part[1].equals("share") || part[1].equals("img") || part[1].equals("thumb") || part[1].equals("media"))) {
			send(x, 404, Api.json(Api.map("ok", false, "msg", java.util.List.of("10002", "Not found"))));
		} else if (listing != null) {
			bytes(x, listing.getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
		} else if ((part[1].equals("img") || part[1].equals("thumb")) && !n.mime.startsWith("image/")) {
			bytes(x, placeholder(n.key), "image/png");
		} else {
			bytes(x, n.data, n.mime);
		}
	}

	/** A small solid picture standing for a file that has none of its own (music, video). */
	private static byte[] placeholder(String key) throws IOException {
		BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((key.hashCode() & 0xff) / 255f, 0.5f, 0.8f);
		for (int y = 0; y < 96; y++) {
			for (int x = 0; x < 96; x++) image.setRGB(x, y, rgb);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static void bytes(HttpExchange x, byte[] data, String mime) throws IOException {
		bytes(x, data, mime, -1);
	}

	/**
	 * Sends the bytes, or the part a "Range: bytes=from-[to]" header asks for with 206; with cut >= 0 only
	 * that many of them, and closing the short body drops the connection.
	 */
	private static void bytes(HttpExchange x, byte[] data, String mime, int cut) throws IOException {
		int from = 0, to = data.length - 1, status = 200;
		String range = x.getRequestHeaders().getFirst("Range");
		if (range != null && range.matches("bytes=\\d*-\\d*") && !range.equals("bytes=-")) {
			String[] fromTo = range.substring(6).split("-", -1);
			if (fromTo[0].isEmpty()) {
				from = (int) Math.max(0, data.length - Long.parseLong(fromTo[1]));
			} else {
				from = (int) Math.min(Long.parseLong(fromTo[0]), Integer.MAX_VALUE);
				if (!fromTo[1].isEmpty()) to = (int) Math.min(to, Long.parseLong(fromTo[1]));
			}
			if (from >= data.length || from > to) {
				x.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
				x.sendResponseHeaders(416, -1);
				return;
			}
			status = 206;
			x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
		}
		x.getResponseHeaders().set("Content-Type", mime.isEmpty() ? "application/octet-stream" : mime);
		x.getResponseHeaders().set("Accept-Ranges", "bytes");
		int length = to - from + 1;
		boolean head = "HEAD".equals(x.getRequestMethod());
		x.sendResponseHeaders(status, head || length == 0 ? -1 : length);
		if (!head) {
			try (OutputStream out = x.getResponseBody()) {
				out.write(data, from, cut < 0 ? length : Math.min(cut, length));
			}
		}
	}

	private static void send(HttpExchange x, int status, String json) throws IOException {
		byte[] body = json.getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		x.sendResponseHeaders(status, body.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(body);
		}
	}
}
