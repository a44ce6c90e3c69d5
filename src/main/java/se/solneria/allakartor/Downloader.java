package se.solneria.allakartor;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches one answer of the web service as a JSON object.
 */
public class Downloader {
	/**
	 * When this system property is set (e.g. http://127.0.0.1:8080), it replaces the scheme, host
	 * and port of every service URL, so that the requests reach a server on this machine.
	 */
	public static final String SERVICE_PROPERTY = "allakartor.service";

	private boolean downloadSuccessful = false;
	private String errorMessage = null;

	static String serviceUrl(String url) {
		String service = System.getProperty(SERVICE_PROPERTY);
		if (service == null || service.length() == 0)
			return url;
		return url.replaceFirst("^[a-zA-Z]+://[^/]*", service);
	}

	/** Returns the answer's JSON object, or null when the service can't be reached or sends an error. */
	public JSONObject GetObject(String url) {
		try {
			return read((HttpURLConnection) new URL(serviceUrl(url)).openConnection());
		} catch (Exception e) {
			Log.e("Downloader", "" + e);
			return null;
		}
	}

	/** Reads the answer of the connection; an answer with an error text gives null. */
	JSONObject read(HttpURLConnection connection) throws IOException, JSONException {
		InputStream in = connection.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; )
			body.write(buffer, 0, n);
		in.close();
		downloadSuccessful = true;
		JSONObject answer = new JSONObject(body.toString("UTF-8"));
		errorMessage = answer.optString("error", null);
		return errorMessage == null ? answer : null;
	}

	public boolean getDownloadSuccessful() {
		return downloadSuccessful;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
