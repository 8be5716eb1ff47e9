/*
 * Stand-in for the app's web server, which can't be had here: a small JDK-only HTTP server on
 * loopback. It keeps users, tokens and terms in memory, answers each request that the app sends,
 * and prints the links that the real server would mail.
 * Alone: java -cp target/classes server.AppServer [port], the port of the string server_address.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * One synchronized handler serves every request. It merges query and form-body parameters, answers
 * 401 to an auth_token it did not issue (except on api/is_user_valid), and routes by method and
 * path. A missing required parameter or other runtime failure gives 500. Sign-in issues an auth
 * token. Registration and forgotten-password requests store tokens that confirmation and a
 * completed reset remove, so each works once. Look-ups that name a known term exactly are counted,
 * and ranks lists those terms by that count.
 */
public class AppServer {
	private static final String[] TERMS = { "hello", "a greeting", "help", "aid given to someone",
			"helmet", "a hard hat", "match", "a contest, or something that fits", "rank",
			"a place in an order" };

	private final HttpServer http;
	private final int port;
	private final Map<String, User> users = new HashMap<String, User>();
	private final Map<String, User> authTokens = new HashMap<String, User>();
	private final Map<String, User> confirmationTokens = new HashMap<String, User>();
	private final Map<String, User> resetTokens = new HashMap<String, User>();
	private final Map<String, String> meanings = new TreeMap<String, String>();
	private final Map<String, Integer> lookups = new HashMap<String, Integer>();
	// Set when a request failed inside the server; the next is_user_valid reports it as code500.
	private boolean failed;
	private String lastMailedLink;

	private static class User {
		String name, email, password;
		boolean confirmed;
	}

	public AppServer(int port) throws IOException {
		this.port = port;
		for (int i = 0; i < TERMS.length; i += 2) {
			meanings.put(TERMS[i], TERMS[i + 1]);
		}
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", exchange -> handle(exchange));
	}

	public static void main(String[] args) throws IOException {
		AppServer server = new AppServer(args.length > 0 ? Integer.parseInt(args[0]) : 8377);
		server.start();
		System.out.println("Stand-in server on port " + server.port);
	}

	public void start() {
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	public synchronized String getLastMailedLink() {
		return lastMailedLink;
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String body;
		try {
			Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
			params.putAll(params(new String(readAll(exchange.getRequestBody()), "UTF-8")));
			String path = exchange.getRequestURI().getPath().substring(1);
			String token = params.get("auth_token");
			if (token != null && !authTokens.containsKey(token) && !path.equals("api/is_user_valid")) {
				status = 401;
				body = "";
			} else {
				body = answer(exchange.getRequestMethod(), path, params);
				if (body == null) {
					status = path.equals("api/sign_in") ? 401 : 404;
					body = "";
				}
			}
		} catch (RuntimeException e) {
			failed = true;
			status = 500;
			body = "Internal server error: " + e.getMessage();
		}
		byte[] bytes = body.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type",
				body.startsWith("{") || body.startsWith("[") ? "application/json" : "text/html");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** The body for the request, or null where there is nothing to give (no such user or page). */
	private String answer(String method, String path, Map<String, String> params) {
		if (method.equals("POST") && path.equals("api/sign_in")) {
			User user = users.get(required(params, "email"));
			if (user == null || !user.password.equals(required(params, "password"))) {
				return null;
			}
			String token = UUID.randomUUID().toString().replace("-", "");
			authTokens.put(token, user);
			return "{\"token\":" + quote(token) + ",\"email\":" + quote(user.email) + ",\"name\":"
					+ quote(user.name) + "}";
		} else if (method.equals("POST") && path.equals("users")) {
			return register(params);
		} else if (method.equals("POST") && path.equals("users/password")) {
			return "put".equals(params.get("_method")) ? resetPassword(params) : forgotPassword(params);
		} else if (path.equals("users/confirmation")) {
			User user = confirmationTokens.remove(params.get("confirmation_token"));
			if (user == null) {
				return page("<p>Confirmation token is invalid</p>");
			}
			user.confirmed = true;
			return page("<p>Your email address has been successfully confirmed.</p>");
		} else if (path.equals("users/password/edit")) {
			return resetTokens.containsKey(params.get("reset_password_token"))
					? page("<h2>Change your password</h2>")
					: page("<p>Reset password token is invalid</p>");
		} else if (path.equals("api/is_user_valid")) {
			String answer = "{\"is_valid_user\":\"" + authTokens.containsKey(params.get("auth_token"))
					+ "\",\"code500\":\"" + failed + "\"}";
			failed = false;
			return answer;
		} else if (path.equals("matches")) {
			return matches(params.containsKey("term") ? params.get("term").trim().toLowerCase() : "");
		} else if (path.equals("ranks")) {
			return ranks();
		}
		return null;
	}

	private String register(Map<String, String> params) {
		String name = required(params, "user[user_name");
		String email = required(params, "user[email").trim();
		String password = required(params, "user[password");
		List<String> errors = new ArrayList<String>();
		if (email.isEmpty()) {
			errors.add("Email can't be blank");
		} else if (users.containsKey(email)) {
			errors.add("Email has already been taken");
		}
		checkPassword(password, required(params, "user[password_confirmation"), errors);
		if (!errors.isEmpty()) {
			return errorPage(errors);
		}
		User user = new User();
		user.name = name;
		user.email = email;
		user.password = password;
		users.put(email, user);
		String token = UUID.randomUUID().toString();
		confirmationTokens.put(token, user);
		mail(email, "users/confirmation?confirmation_token=" + token);
		return page("<p>A message with a confirmation link has been sent to your email address.</p>");
	}

	private String forgotPassword(Map<String, String> params) {
		User user = users.get(required(params, "user[email").trim());
		if (user != null) {
			String token = UUID.randomUUID().toString();
			resetTokens.put(token, user);
			mail(user.email, "users/password/edit?reset_password_token=" + token);
		}
		return page("<p>If your email address exists in our database, you will receive a password"
				+ " recovery link at your email address in a few minutes.</p>");
	}

	private String resetPassword(Map<String, String> params) {
		String token = required(params, "user[reset_password_token");
		String password = required(params, "user[password");
		List<String> errors = new ArrayList<String>();
		if (!resetTokens.containsKey(token)) {
			errors.add("Reset password token is invalid");
		}
		checkPassword(password, required(params, "user[password_confirmation"), errors);
		if (!errors.isEmpty()) {
			return errorPage(errors);
		}
		resetTokens.remove(token).password = password;
		return page("<p>Your password has been changed successfully.</p>");
	}

	private static void checkPassword(String password, String confirmation, List<String> errors) {
		if (password.length() < 6) {
			errors.add("Password is too short (minimum is 6 characters)");
		}
		if (!password.equals(confirmation)) {
			errors.add("Password confirmation doesn't match Password");
		}
	}

	/** Terms holding the term, with their meanings; each look-up of a known term counts for the ranking. */
	private String matches(String term) {
		if (meanings.containsKey(term)) {
			lookups.put(term, lookups.containsKey(term) ? lookups.get(term) + 1 : 1);
		}
		StringBuilder json = new StringBuilder("[");
		for (Map.Entry<String, String> entry : meanings.entrySet()) {
			if (entry.getKey().contains(term)) {
				json.append(json.length() > 1 ? "," : "").append("{\"term\":").append(quote(entry.getKey()))
						.append(",\"meaning\":").append(quote(entry.getValue())).append("}");
			}
		}
		return json.append("]").toString();
	}

	/** Looked-up terms, most looked-up first. */
	private String ranks() {
		List<String> ranked = new ArrayList<String>(lookups.keySet());
		ranked.sort((a, b) -> lookups.get(b) - lookups.get(a));
		StringBuilder json = new StringBuilder("[");
		for (String term : ranked) {
			json.append(json.length() > 1 ? "," : "").append("{\"term\":").append(quote(term))
					.append(",\"lookups\":").append(lookups.get(term)).append("}");
		}
		return json.append("]").toString();
	}

	private void mail(String email, String path) {
		lastMailedLink = "http://localhost:" + port + "/" + path;
		System.out.println("Mail to " + email + ": " + lastMailedLink);
	}

	private static String page(String content) {
		return "<html>\n<body>\n" + content + "\n</body>\n</html>\n";
	}

	/** The errors as the app reads them: each an li inside the error_explanation div. */
	private static String errorPage(List<String> errors) {
		StringBuilder html = new StringBuilder("<div id=\"error_explanation\"><ul>\n");
		for (String error : errors) {
			html.append("<li>").append(error).append("</li>\n");
		}
		return page(html.append("</ul></div>").toString());
	}

	private static String required(Map<String, String> params, String name) {
		String value = params.get(name);
		if (value == null) {
			throw new IllegalArgumentException("missing parameter " + name);
		}
		return value;
	}

	private static Map<String, String> params(String encoded) throws UnsupportedEncodingException {
		Map<String, String> params = new HashMap<String, String>();
		if (encoded != null) {
			for (String pair : encoded.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0) {
					params.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
							URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
				}
			}
		}
		return params;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toByteArray();
	}

	private static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
	}
}
