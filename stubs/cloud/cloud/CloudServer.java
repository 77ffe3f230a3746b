/*
 * Stand-in for the app's cloud service (accounts, watch binding, sport ratios, the version check
 * and the record sync), which cannot be reached from here. It keeps everything in memory and checks
 * what the app sends for real: passwords, SMS codes (the SMS is a log line and the record that
 * lastCode reads), tokens and partner bindings; records synced from one device go to the account's
 * other devices. Tests start it in-process; alone it runs with
 *   java stubs/cloud/cloud/CloudServer.java [port]
 * and the app reaches it when the Java system property blewatch.server is http://127.0.0.1:port.
 */
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CloudServer {

	/** Error codes that the app reads. */
	public static final int BAD_PHONE = 20003, REGISTERED = 20004, NOT_REGISTERED = 20005, WRONG_CODE = 20006,
			CODE_EXPIRED = 20007, PARTNER_BOUND = 20009, CODE_TOO_SOON = 20010, BAD_LOGIN = 21300, BAD_TOKEN = 21301;
	static final long CODE_LIFETIME = 10 * 60 * 1000L, RESEND_WAIT = 60 * 1000L;

	static class Account {
		int uid;
		String phone, password, nickname = "";
		final List<String> watches = new ArrayList<>();
	}

	/** A committed record: who sent it, when, and its JSON fields as sent. */
	static class Entry {
		String cid;
		long committed;
		Map<String, String> fields;
	}

	/** What one account keeps for one kind of record (fetalMovement, sport, pregnantInfo, sportGoal). */
	static class Store {
		final List<Entry> entries = new ArrayList<>();
		/** Per device, the endTime of its last commit: up to which time the service has its records. */
		final Map<String, Long> remoteSynctime = new HashMap<>();
	}

	static class Code {
		String phone, type, code;
		long sentAt;
	}

	private final HttpServer server;
	private final Random random = new Random();
	private int nextUid = 10001;
	final Map<String, Account> byPhone = new HashMap<>();
	final Map<String, Account> byToken = new HashMap<>();
	final Map<String, Account> byPartner = new HashMap<>();
	final Map<String, Code> codes = new HashMap<>();
	final Map<String, Long> lastSent = new HashMap<>();
	final Map<String, Store> stores = new HashMap<>();
	/** Records sent under a sendId and not yet committed, by record key. */
	final Map<String, Map<String, Map<String, String>>> sending = new HashMap<>();
	/** Records prepared for a device under a recvId, in batches of BATCH_SIZE. */
	final Map<String, List<Map<String, String>>> receiving = new HashMap<>();
	static final int BATCH_SIZE = 100;
	/** The latest version that the check answers, and where it is downloaded. */
	public volatile String version = "1.0", downloadUrl = "http://127.0.0.1/blewatch.apk";
	/** Requests whose path ends so get no answer (503), as while the service is briefly unreachable. */
	public volatile String unavailable;
	/** The service's table of sport ratios (hours of each sport per step). */
	public final Map<String, Double> ratios = new ConcurrentHashMap<>(Map.of("walk", 0.0002, "swim", 0.000055,
			"pregnancy_yoga", 0.0001, "body_building_yoga", 0.000075, "run", 0.0001));

	public CloudServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The code of the latest SMS sent to phone ("+86..."), as the user reads it. */
	public synchronized String lastCode(String phone) {
		Code latest = null;
		for (Code c : codes.values()) {
			if (c.phone.equals(phone) && (latest == null || c.sentAt >= latest.sentAt)) {
				latest = c;
			}
		}
		return latest == null ? null : latest.code;
	}

	/** Lets a run see a code sent this long ago, as a user who waited would. */
	public synchronized void ageCodes(long millis) {
		for (Code c : codes.values()) {
			c.sentAt -= millis;
		}
		lastSent.replaceAll((k, v) -> v - millis);
	}

	/** The records of one kind that the service keeps, as text, for a run to read. */
	public synchronized String synced(String kind) {
		StringBuilder all = new StringBuilder();
		for (Map.Entry<String, Store> store : stores.entrySet()) {
			if (store.getKey().endsWith("/" + kind)) {
				for (Entry e : store.getValue().entries) {
					all.append(e.cid).append(' ').append(e.fields).append('\n');
				}
			}
		}
		return all.toString();
	}

	public synchronized List<String> watchesOf(String phone) {
		return new ArrayList<>(byPhone.get(phone).watches);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String down = unavailable;
		if (down != null && exchange.getRequestURI().getPath().endsWith(down)) {
			exchange.sendResponseHeaders(503, -1);
			exchange.close();
			return;
		}
		String answer;
		try {
			Map<String, List<String>> form = parseForm(exchange.getRequestURI().getRawQuery());
			form.putAll(parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
			synchronized (this) {
				answer = route(exchange.getRequestURI().getPath(), form);
			}
		} catch (RuntimeException e) {
			answer = error(400);
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	String route(String path, Map<String, List<String>> form) {
		Params p = new Params(form);
		switch (path) {
		case "/oauth2/token": {
			Account a = byPhone.get(p.get("username"));
			if (a == null || !a.password.equals(p.get("password"))) {
				return error(BAD_LOGIN);
			}
			return "{\"access_token\":" + quote(newToken(a)) + ",\"expires_in\":7776000}";
		}
		case "/account/get_full_account": {
			Account a = byToken.get(p.get("oauth_token"));
			return a == null ? error(BAD_TOKEN) : "{\"uid\":" + a.uid + ",\"nickname\":" + quote(a.nickname)
					+ ",\"phone\":" + quote(a.phone == null ? "" : a.phone) + "}";
		}
		case "/account/get_basic_account": {
			Account a = byToken.get(p.get("oauth_token"));
			return a == null ? error(BAD_TOKEN) : "{\"uid\":\"" + a.uid + "\",\"nickname\":" + quote(a.nickname) + "}";
		}
		case "/account/register_verify":
			if (!validPhone(p.get("phone"))) {
				return error(BAD_PHONE);
			}
			return byPhone.containsKey(p.get("phone")) ? error(REGISTERED) : "{\"result\":1}";
		case "/account/phone_send_code":
			return sendCode(p.get("phone"), p.get("type"));
		case "/account/register": {
			String failed = checkCode(p);
			if (failed != null) {
				return failed;
			}
			if (byPhone.containsKey(p.get("phone"))) {
				return error(REGISTERED);
			}
			Account a = new Account();
			a.uid = nextUid++;
			a.phone = p.get("phone");
			a.password = p.get("password");
			byPhone.put(a.phone, a);
			return "{\"uid\":" + a.uid + "}";
		}
		case "/account/phone_verify_code": {
			String failed = checkCode(p);
			return failed != null ? failed : "{\"result\":1}";
		}
		case "/account/update_password": {
			String failed = checkCode(p);
			if (failed != null) {
				return failed;
			}
			Account a = byPhone.get(p.get("phone"));
			if (a == null) {
				return error(NOT_REGISTERED);
			}
			a.password = p.get("password");
			codes.remove(p.get("codeId"));
			return "{\"result\":1}";
		}
		case "/account/partner_login": {
			String key = p.get("partner") + ":" + p.get("partner_token");
			Account a = byPartner.get(key);
			if (a == null) {
				a = new Account();
				a.uid = nextUid++;
				a.nickname = p.get("partner") + "_" + a.uid;
				byPartner.put(key, a);
			}
			return "{\"access_token\":" + quote(newToken(a)) + ",\"expires_in\":7776000}";
		}
		case "/account/partner_bind": {
			Account a = byToken.get(p.get("oauth_token"));
			if (a == null) {
				return error(BAD_TOKEN);
			}
			String key = p.get("partner") + ":" + p.get("partner_token");
			Account bound = byPartner.get(key);
			if (bound != null && bound != a) {
				return error(PARTNER_BOUND);
			}
			if ("1".equals(p.get("bind"))) {
				byPartner.put(key, a);
			} else {
				byPartner.remove(key);
			}
			return "{\"result\":1}";
		}
		case "/aDBLEWatch/bind_watch": {
			Account a = byToken.get(p.get("oauth_token"));
			if (a == null) {
				return error(BAD_TOKEN);
			}
			if (!a.watches.contains(p.get("sn"))) {
				a.watches.add(p.get("sn"));
			}
			return "{\"result\":1}";
		}
		case "/aDBLEWatch/get_sport_compute_ratio": {
			StringBuilder table = new StringBuilder("{");
			for (Map.Entry<String, Double> ratio : ratios.entrySet()) {
				table.append(table.length() > 1 ? "," : "").append(quote(ratio.getKey())).append(':').append(ratio.getValue());
			}
			return table.append('}').toString();
		}
		case "/watch/get_version":
			return "{\"android\":{\"version\":" + quote(version) + ",\"downloadUrl\":" + quote(downloadUrl) + "}}";
		default:
			return path.startsWith("/sync/") ? sync(path.substring(6), p) : error(404);
		}
	}

	/** The record sync of one kind: send_begin, send_handle, send_commit, recv_handle, recv_commit. */
	private String sync(String path, Params p) {
		Account a = byToken.get(p.get("oauth_token"));
		String[] parts = path.split("/");
		if (a == null || parts.length != 2) {
			return error(a == null ? BAD_TOKEN : 404);
		}
		String kind = parts[0], cid = String.valueOf(p.get("cid"));
		Store store = stores.computeIfAbsent(a.uid + "/" + kind, k -> new Store());
		long now = System.currentTimeMillis() / 1000;
		switch (parts[1]) {
		case "get_remote_synctime":
			return "{\"synctime\":" + store.remoteSynctime.getOrDefault(cid, 0L) + "}";
		case "send_begin": {
			String sendId = UUID.randomUUID().toString();
			sending.put(sendId, new HashMap<>());
			return "{\"sendId\":" + quote(sendId) + ",\"batchSize\":" + BATCH_SIZE + "}";
		}
		case "send_handle": {
			Map<String, Map<String, String>> buffer = sending.get(p.get("sendId"));
			if (buffer == null) {
				return error(404);
			}
			List<Map<String, String>> records = parseRecords(p.get("records"));
			if (records.size() > BATCH_SIZE) {
				return error(400);
			}
			for (Map<String, String> record : records) {
				buffer.put(String.valueOf(record.get("hour")), record);
			}
			return "{\"result\":1}";
		}
		case "send_commit": {
			Map<String, Map<String, String>> buffer = sending.remove(p.get("sendId"));
			if (buffer == null) {
				return error(404);
			}
			for (Map<String, String> record : buffer.values()) {
				store.entries.removeIf(e -> e.cid.equals(cid) && String.valueOf(e.fields.get("hour")).equals(String.valueOf(record.get("hour"))));
				Entry e = new Entry();
				e.cid = cid;
				e.committed = now;
				e.fields = record;
				store.entries.add(e);
			}
			store.remoteSynctime.put(cid, parseLong(p.get("endTime"), now));
			long startTime = parseLong(p.get("startTime"), 0);
			List<Map<String, String>> others = new ArrayList<>();
			for (Entry e : store.entries) {
				if (!e.cid.equals(cid) && e.committed >= startTime) {
					Map<String, String> out = new java.util.LinkedHashMap<>(e.fields);
					out.put("uid", String.valueOf(a.uid));
					out.put("update_time", String.valueOf(e.committed));
					others.add(out);
				}
			}
			String recvId = UUID.randomUUID().toString();
			receiving.put(recvId, others);
			return "{\"synctime\":" + now + ",\"recvId\":" + quote(recvId) + ",\"batchCount\":"
					+ (others.size() + BATCH_SIZE - 1) / BATCH_SIZE + "}";
		}
		case "recv_handle": {
			List<Map<String, String>> others = receiving.get(p.get("recvId"));
			int batch = (int) parseLong(p.get("batchNum"), -1);
			if (others == null || batch < 0) {
				return error(404);
			}
			StringBuilder records = new StringBuilder("[");
			for (Map<String, String> record : others.subList(Math.min(batch * BATCH_SIZE, others.size()),
					Math.min((batch + 1) * BATCH_SIZE, others.size()))) {
				records.append(records.length() > 1 ? "," : "").append('{');
				int n = 0;
				for (Map.Entry<String, String> field : record.entrySet()) {
					records.append(n++ > 0 ? "," : "").append(quote(field.getKey())).append(':').append(quote(field.getValue()));
				}
				records.append('}');
			}
			return "{\"records\":" + records.append(']') + "}";
		}
		case "recv_commit":
			return receiving.remove(p.get("recvId")) == null ? error(404) : "{\"result\":1}";
		default:
			return error(404);
		}
	}

	private static long parseLong(String text, long otherwise) {
		try {
			return Long.parseLong(text);
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	/** Reads a JSON array of flat objects, each value kept as its text. */
	static List<Map<String, String>> parseRecords(String json) {
		List<Map<String, String>> records = new ArrayList<>();
		Map<String, String> record = null;
		String name = null;
		for (int i = 0; json != null && i < json.length(); i++) {
			char c = json.charAt(i);
			if (c == '{') {
				record = new java.util.LinkedHashMap<>();
			} else if (c == '}') {
				records.add(record);
			} else if (c == '"' || (record != null && name != null && (Character.isDigit(c) || c == '-'))) {
				StringBuilder text = new StringBuilder();
				int j = c == '"' ? i + 1 : i;
				for (; j < json.length() && (c == '"' ? json.charAt(j) != '"' : "0123456789.-".indexOf(json.charAt(j)) >= 0); j++) {
					if (json.charAt(j) == '\\') {
						j++;
					}
					text.append(json.charAt(j));
				}
				i = c == '"' ? j : j - 1;
				if (name == null) {
					name = text.toString();
				} else {
					record.put(name, text.toString());
					name = null;
				}
			}
		}
		return records;
	}

	private String sendCode(String phone, String type) {
		if (!validPhone(phone)) {
			return error(BAD_PHONE);
		}
		if ("register".equals(type) == byPhone.containsKey(phone)) {
			return error("register".equals(type) ? REGISTERED : NOT_REGISTERED);
		}
		long now = System.currentTimeMillis();
		Long last = lastSent.get(phone + "/" + type);
		if (last != null && now - last < RESEND_WAIT) {
			return error(CODE_TOO_SOON);
		}
		lastSent.put(phone + "/" + type, now);
		Code c = new Code();
		c.phone = phone;
		c.type = type;
		c.code = String.format("%04d", random.nextInt(10000));
		c.sentAt = now;
		String codeId = UUID.randomUUID().toString();
		codes.put(codeId, c);
		System.out.println("[cloud] SMS to " + phone + ": your code is " + c.code);
		return "{\"codeId\":" + quote(codeId) + "}";
	}

	/** Null when the code the user typed matches the one sent under codeId to that phone. */
	private String checkCode(Params p) {
		Code c = codes.get(p.get("codeId"));
		if (c == null || !c.phone.equals(p.get("phone")) || !c.code.equals(p.get("code"))) {
			return error(WRONG_CODE);
		}
		return System.currentTimeMillis() - c.sentAt > CODE_LIFETIME ? error(CODE_EXPIRED) : null;
	}

	private String newToken(Account a) {
		String token = UUID.randomUUID().toString().replace("-", "");
		byToken.put(token, a);
		return token;
	}

	private static boolean validPhone(String phone) {
		return phone != null && phone.matches("\\+861\\d{10}");
	}

	static String error(int code) {
		return "{\"error\":\"error " + code + "\",\"error_code\":" + code + "}";
	}

	static String quote(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char ch : s.toCharArray()) {
			if (ch == '"' || ch == '\\') {
				b.append('\\');
			}
			b.append(ch);
		}
		return b.append('"').toString();
	}

	/** Form fields; a field sent more than once reads as its last value. */
	static class Params {
		final Map<String, List<String>> form;

		Params(Map<String, List<String>> form) {
			this.form = form;
		}

		String get(String name) {
			List<String> values = form.get(name);
			return values == null ? null : values.get(values.size() - 1);
		}
	}

	static Map<String, List<String>> parseForm(String text) {
		Map<String, List<String>> form = new HashMap<>();
		if (text == null || text.isEmpty()) {
			return form;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			form.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
		}
		return form;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	public static void main(String[] args) throws IOException {
		CloudServer server = new CloudServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("[cloud] serving at " + server.baseUrl());
	}
}
