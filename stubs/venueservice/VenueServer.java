// Stands in for the app's venue web service, which can't be had: a small server on this machine that
// answers the app's calls from data.json and from what earlier calls stored in memory.
package venueservice;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VenueServer {
	private static final String EMPTY_MD5 = "d41d8cd98f00b204e9800998ecf8427e";

	private final List<JSONObject> venues, reviews, pictures, addresses, accounts;
	private final Map<String, byte[]> uploads = new HashMap<>();
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final HttpServer server;
	private final String base;

	private VenueServer(int port) throws IOException, JSONException {
		JSONObject data = new JSONObject(new String(resource("data.json"), UTF_8));
		venues = list(data, "venues");
		reviews = list(data, "reviews");
		pictures = list(data, "pictures");
		addresses = list(data, "addresses");
		accounts = list(data, "accounts");
		for (int i = 0; i < accounts.size(); i++)
			accounts.get(i).put("id", String.valueOf(i + 1));
		List<JSONObject> byUsers = new ArrayList<>(reviews);
		byUsers.addAll(pictures);
		for (JSONObject o : byUsers) {
			JSONObject account = find(accounts, "username", o.optString("user"));
			o.put("user_id", account == null ? "0" : account.optString("id"));
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		base = "http://127.0.0.1:" + getPort();
		server.createContext("/api/", this::api);
		server.createContext("/pictures/", this::picture);
		server.setExecutor(executor);
		server.start();
	}

	/** Starts the server on 127.0.0.1; port 0 picks a free one. */
	public static VenueServer start(int port) {
		try {
			return new VenueServer(port);
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("The venue service could not start", e);
		}
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** Starts the server on the port given (default 0), prints its base URL and runs until killed. */
	public static void main(String[] args) {
		VenueServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("http://127.0.0.1:" + server.getPort());
	}

	private void api(HttpExchange exchange) throws IOException {
		JSONObject answer;
		try {
			Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
			byte[] body = exchange.getRequestBody().readAllBytes();
			synchronized (this) {
				answer = answer(q, exchange.getRequestHeaders().getFirst("Content-Type"), body);
			}
		} catch (Exception e) {
			answer = obj("error", String.valueOf(e));
		}
		send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(UTF_8));
	}

	private void picture(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring("/pictures/".length());
		byte[] data;
		synchronized (this) {
			data = uploads.get(name);
		}
		if (data == null && name.matches("[\\w-]+\\.png"))
			data = resource("pictures/" + name);
		if (data == null) {
			send(exchange, 404, "text/plain; charset=utf-8", "Not found".getBytes(UTF_8));
			return;
		}
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
		send(exchange, 200, ext.equals("jpg") ? "image/jpeg"
				: ext.matches("png|jpeg|gif|bmp|webp") ? "image/" + ext : "application/octet-stream", data);
	}

	private JSONObject answer(Map<String, String> q, String type, byte[] body) {
		String action = get(q, "action"), site = get(q, "webpage");
		if (action.equals("login"))
			return login(q);
		if (action.equals("create_user"))
			return createUser(q);
		if (action.equals("upload_picture"))
			return upload(q, type, body);
		if (q.containsKey("review"))
			return review(q);
		if (q.containsKey("venue"))
			return venue(get(q, "venue"));
		if (q.containsKey("pictures"))
			return pictures(get(q, "pictures"));
		if (q.containsKey("address"))
			return address(site, get(q, "address"));
		if (q.containsKey("lat") && q.containsKey("long"))
			return near(site, Double.parseDouble(get(q, "lat")), Double.parseDouble(get(q, "long")));
		return obj("error", "Unknown call");
	}

	/** The site's venues, nearest first. */
	private JSONObject near(String site, double lat, double lon) {
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject v : venues)
			if (v.optString("webpage").equals(site))
				found.add(v);
		found.sort(Comparator.comparingDouble(v -> distance(lat, lon, v)));
		JSONArray list = new JSONArray();
		for (JSONObject v : found) {
			String id = v.optString("id");
			List<JSONObject> pics = picturesOf(id);
			list.put(obj("venue_id", id, "name", v.optString("name"), "distance", distanceText(distance(lat, lon, v)),
					"grade", grade(id), "picture", firstPicture(pics),
					"latitude", String.valueOf(v.optDouble("latitude")), "longitude", String.valueOf(v.optDouble("longitude"))));
		}
		return obj("venues", list);
	}

	/** An exact (normalised) name wins alone; otherwise every name that contains the query. */
	private JSONObject address(String site, String query) {
		String wanted = normalise(query);
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject a : addresses) {
			String name = normalise(a.optString("name"));
			if (name.equals(wanted)) {
				found = List.of(a);
				break;
			}
			if (name.contains(wanted))
				found.add(a);
		}
		if (found.isEmpty())
			return obj("error", "No matching addresses for: " + query);
		if (found.size() == 1)
			return near(site, found.get(0).optDouble("latitude"), found.get(0).optDouble("longitude"));
		JSONArray list = new JSONArray();
		for (JSONObject a : found)
			list.put(obj("name", a.optString("name")));
		return obj("matching_addresses", list);
	}

	private JSONObject venue(String id) {
		JSONObject v = find(venues, "id", id);
		if (v == null)
			return obj("error", "Unknown venue");
		List<JSONObject> pics = picturesOf(id);
		JSONArray list = new JSONArray();
		for (JSONObject r : reviews)
			if (r.optString("venue").equals(id))
				list.put(obj("grade", String.valueOf(r.optInt("grade")), "description", r.optString("text"),
						"user_id", r.optString("user_id"), "user_name", r.optString("user"), "date", r.optString("date"),
						"user_picture", url("user.png")));
		return obj("name", v.optString("name"), "street_address", v.optString("street_address"),
				"phone", v.optString("phone"), "description", v.optString("description"),
				"latitude", String.valueOf(v.optDouble("latitude")), "longitude", String.valueOf(v.optDouble("longitude")),
				"picture", firstPicture(pics),
				"number_of_pictures", pics.size() + (pics.size() == 1 ? " bild" : " bilder"), "reviews", list);
	}

	private JSONObject pictures(String id) {
		if (find(venues, "id", id) == null)
			return obj("error", "Unknown venue");
		JSONArray list = new JSONArray();
		for (JSONObject p : picturesOf(id))
			list.put(obj("picture_medium", url(p.optString("file")), "picture_large", url(p.optString("file")),
					"picture_description", p.optString("description"), "user_id", p.optString("user_id"),
					"user_name", p.optString("user"), "date", p.optString("date")));
		return obj("pictures", list);
	}

	private JSONObject login(Map<String, String> q) {
		String error = checkUser(q, "error_useremail_missing");
		if (error != null)
			return obj("result", error);
		return obj("result", "ok", "user_password", account(get(q, "useremail")).optString("password"));
	}

	private JSONObject createUser(Map<String, String> q) {
		String name = get(q, "username"), city = get(q, "user_city"), zip = get(q, "user_zip_code");
		String description = get(q, "user_desciption"), email = get(q, "useremail"), password = get(q, "password");
		String error = first(name.isEmpty(), "error_username_missing",
				name.length() < 7, "error_username_too_short",
				name.length() > 30, "error_username_too_long",
				!name.matches("[\\p{L}0-9 ._-]+"), "error_username_characters",
				city.length() < 2, "error_city_too_short",
				city.length() > 60, "error_city_too_long",
				!zip.matches("[0-9]{5}"), "error_zip_code",
				description.length() > 30, "error_description_too_long",
				description.matches("(?s).*[<>\\p{Cntrl}].*"), "error_description",
				email.length() < 7, "error_email_too_short",
				email.length() > 60, "error_email_too_long",
				!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"), "error_email",
				missing(password), "error_password_missing",
				find(accounts, "username", name) != null, "error_username_in_use",
				account(email) != null, "error_email_in_use");
		if (error != null)
			return obj("result", error);
		password = password.toLowerCase(Locale.ROOT);
		accounts.add(obj("id", String.valueOf(accounts.size() + 1), "username", name, "email", email, "city", city,
				"zip", zip, "description", description, "password", password));
		return obj("result", "ok", "user_password", password);
	}

	private JSONObject review(Map<String, String> q) {
		String id = get(q, "review"), text = get(q, "review_text"), grade = get(q, "review_grade");
		String error = checkUser(q, "error_username_missing");
		if (error == null)
			error = first(find(venues, "id", id) == null, "error_with_id",
					!grade.matches("[1-5]"), "error_with_grade",
					text.length() < 30, "error_review_too_short",
					text.length() > 900, "error_review_too_long",
					text.matches("(?s).*[<>].*"), "error_review_incorrect_text");
		if (error != null)
			return obj("result", error);
		JSONObject user = account(get(q, "useremail"));
		reviews.add(0, obj("venue", id, "grade", Integer.parseInt(grade), "text", text, "user", user.optString("username"),
				"user_id", user.optString("id"), "date", LocalDate.now().toString()));
		return obj("result", "ok");
	}

	private JSONObject upload(Map<String, String> q, String type, byte[] body) {
		String id = get(q, "venue_id");
		String[] file = filePart(type, body);
		String error = checkUser(q, "error_username_missing");
		if (error == null)
			error = first(find(venues, "id", id) == null, "error_venue_id_missing",
					file == null || file[1].isEmpty(), "error_no_picture_recieved");
		if (error != null)
			return obj("result", error);
		Matcher ext = Pattern.compile("\\.[A-Za-z0-9]{1,5}$").matcher(file[0]);
		String name = "upload" + (uploads.size() + 1) + (ext.find() ? ext.group().toLowerCase(Locale.ROOT) : "");
		uploads.put(name, file[1].getBytes(ISO_8859_1));
		JSONObject user = account(get(q, "useremail"));
		pictures.add(0, obj("venue", id, "file", name, "description", "", "user", user.optString("username"),
				"user_id", user.optString("id"), "date", LocalDate.now().toString()));
		return obj("result", "ok");
	}

	/** The result code of a missing or wrong user e-mail or password, or null when they are right. */
	private String checkUser(Map<String, String> q, String missingUserCode) {
		String email = get(q, "useremail"), password = get(q, "password");
		JSONObject account = account(email);
		return first(email.isEmpty(), missingUserCode,
				missing(password), "error_password_missing",
				account == null, "error_no_active_user",
				account != null && !account.optString("password").equalsIgnoreCase(password), "error_password_incorrect");
	}

	/** The account of the e-mail. */
	private JSONObject account(String email) {
		return find(accounts, "email", email);
	}

	private static boolean missing(String md5) {
		return md5.isEmpty() || md5.equalsIgnoreCase(EMPTY_MD5);
	}

	/** The code that follows the first true condition, or null. */
	private static String first(Object... checks) {
		for (int i = 0; i < checks.length; i += 2)
			if ((Boolean) checks[i])
				return (String) checks[i + 1];
		return null;
	}

	private List<JSONObject> picturesOf(String id) {
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject p : pictures)
			if (p.optString("venue").equals(id))
				found.add(p);
		return found;
	}

	/** The mean of the venue's grades, as text; "0" without reviews. */
	private String grade(String id) {
		int sum = 0, count = 0;
		for (JSONObject r : reviews)
			if (r.optString("venue").equals(id)) {
				sum += r.optInt("grade");
				count++;
			}
		String mean = count == 0 ? "0" : String.format(Locale.ROOT, "%.1f", (double) sum / count);
		return mean.endsWith(".0") ? mean.substring(0, mean.length() - 2) : mean;
	}

	/** The URL of the newest of the pictures, or of the placeholder when there are none. */
	private String firstPicture(List<JSONObject> pics) {
		return url(pics.isEmpty() ? "none.png" : pics.get(0).optString("file"));
	}

	private String url(String picture) {
		return base + "/pictures/" + picture;
	}

	/** Metres between the position and the venue (haversine). */
	private static double distance(double lat, double lon, JSONObject v) {
		double dLat = Math.toRadians(v.optDouble("latitude") - lat), dLon = Math.toRadians(v.optDouble("longitude") - lon);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(v.optDouble("latitude"))) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}

	private static String distanceText(double metres) {
		if (metres < 1000)
			return Math.round(metres / 10) * 10 + " m";
		return String.format(Locale.ROOT, "%.1f km", metres / 1000).replace('.', ',');
	}

	/** Lower case, without the word "Municipality" and the spaces around. */
	private static String normalise(String name) {
		return name.toLowerCase(Locale.ROOT).replace("municipality", "").trim();
	}

	/** The file name and content (as ISO-8859-1 text) of the first multipart part with a file name. */
	private static String[] filePart(String type, byte[] body) {
		Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(type == null ? "" : type);
		if (!boundary.find())
			return null;
		for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + boundary.group(1)))) {
			int end = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(end < 0 ? "" : part.substring(0, end));
			if (name.find()) {
				String content = part.substring(end + 4);
				return new String[] {name.group(1), content.endsWith("\r\n") ? content.substring(0, content.length() - 2) : content};
			}
		}
		return null;
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int i = pair.indexOf('=');
			q.put(decode(i < 0 ? pair : pair.substring(0, i)), decode(i < 0 ? "" : pair.substring(i + 1)).trim());
		}
		return q;
	}

	/** Decodes leniently: the app does not encode every value, so an undecodable one is kept as sent. */
	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	private static String get(Map<String, String> q, String key) {
		return q.getOrDefault(key, "");
	}

	private static JSONObject find(List<JSONObject> list, String key, String value) {
		for (JSONObject o : list)
			if (o.optString(key).equalsIgnoreCase(value))
				return o;
		return null;
	}

	private static List<JSONObject> list(JSONObject data, String key) {
		List<JSONObject> list = new ArrayList<>();
		JSONArray array = data.optJSONArray(key);
		for (int i = 0; i < array.length(); i++)
			list.add(array.optJSONObject(i));
		return list;
	}

	private static JSONObject obj(Object... keysAndValues) {
		try {
			JSONObject o = new JSONObject();
			for (int i = 0; i < keysAndValues.length; i += 2)
				o.put((String) keysAndValues[i], keysAndValues[i + 1]);
			return o;
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] resource(String name) throws IOException {
		try (InputStream in = VenueServer.class.getResourceAsStream("/venueservice/" + name)) {
			return in == null ? null : in.readAllBytes();
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
