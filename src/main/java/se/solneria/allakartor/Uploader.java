/*
 * Sends one file as a single-part multipart/form-data POST. The answer is read with Downloader's
 * own read method, so uploads get the same service URL override and the same handling of an
 * "error" field as GET requests. Any exception while connecting, streaming or parsing is logged
 * and turned into null.
 */
package se.solneria.allakartor;

import android.util.Log;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Posts a file to the web service as multipart form data.
 */
public class Uploader {

	/** Returns the answer's JSON object, or null when the upload fails. */
	public JSONObject doFileUpload(String url, String path, String filename) {
		// Made unique per call from the clock; the boundary text must not occur inside the file
		// bytes, or the server would see the part end early.
		String boundary = "----allakartor" + System.currentTimeMillis();
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(Downloader.serviceUrl(url)).openConnection();
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			OutputStream out = connection.getOutputStream();
			// The part header names the form field uploadedfile. The blank line from \r\n\r\n
			// separates the header from the raw file bytes that follow.
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"uploadedfile\"; filename=\""
					+ filename + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			InputStream in = new FileInputStream(path);
			byte[] buffer = new byte[4096];
			// Copies in 4096-byte chunks until read reports end of file with -1.
			for (int n; (n = in.read(buffer)) > 0; )
				out.write(buffer, 0, n);
			in.close();
			// The leading \r\n ends the file data, and the two trailing dashes after the boundary
			// mark the last part.
			out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
			out.close();
			// A fresh Downloader, because only its read logic is wanted here: the answer comes
			// back as JSON, or null when it carries an "error" field.
			return new Downloader().read(connection);
		} catch (Exception e) {
			Log.e("Uploader", "upload failed", e);
			return null;
		}
	}
}
