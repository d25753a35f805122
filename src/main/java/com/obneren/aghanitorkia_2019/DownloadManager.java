/*
 * Fetches a stream server's status page in the background and turns its seven comma-separated
 * fields into a TrackMetadata. doInBackground records any failure in errorText and errorCode and
 * returns null. onPostExecute reports that error before passing on the result, so an errorCode of
 * 0 means success.
 */
package com.obneren.aghanitorkia_2019;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the SHOUTcast v1 status page (&lt;scheme&gt;://&lt;host&gt;:&lt;port&gt;/7.html) of a stream URL:
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 * Answers on the UI thread with onMetadata; on a failure it first calls onError and then
 * onMetadata(null), so the screen's progress dialog still closes.
 */
public class DownloadManager extends TrackInfoTask<String, TrackMetadata> {

	public interface DownloadListener {
		void onMetadata(TrackMetadata metadata);

		/**
		 * code -1: the page has no body; -3: its body is not the seven fields (text is the stream
		 * URL in both cases); -2: the page could not be fetched.
		 */
		default void onError(String text, int code) {
		}
	}

	private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	private final DownloadListener listener;
	private String errorText;
	private int errorCode;

	public DownloadManager(DownloadListener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackMetadata doInBackground(String... urls) {
		String page;
		try {
			URL url = new URL(urls[0]);
			// Keeps the stream URL's scheme, host and port but swaps the path; a URL without a
			// port gives -1, which the URL constructor takes as the scheme's default port.
			HttpURLConnection connection = (HttpURLConnection) new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html").openConnection();
			// v1 servers send the page only to a browser; others get the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				// Reads until read returns -1; disconnect runs in finally even when reading fails.
				for (int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
				}
				page = out.toString("UTF-8");
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			// The error text is the exception's class name and message.
			return fail(String.valueOf(e), -2);
		}
		// The pattern is greedy and spans lines, so it takes everything between the first <body>
		// and the last </body>, in any letter case.
		Matcher body = BODY.matcher(page);
		if (!body.find()) {
			return fail(urls[0], -1);
		}
		// The limit of 7 keeps commas inside the song title: "3,1,10,100,5,128,Artist - A, B"
		// gives fields[6] = "Artist - A, B".
		String[] fields = body.group(1).split(",", 7);
		if (fields.length < 7) {
			return fail(urls[0], -3);
		}
		TrackMetadata metadata = new TrackMetadata();
		try {
			metadata.currentListeners = Integer.parseInt(fields[0].trim());
			// The STREAMSTATUS field is stored in online.
			metadata.online = Integer.parseInt(fields[1].trim());
			metadata.peakListeners = Integer.parseInt(fields[2].trim());
			metadata.maxListeners = Integer.parseInt(fields[3].trim());
			metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
			metadata.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			return fail(urls[0], -3);
		}
		// The title is kept as sent, without trimming.
		metadata.title = fields[6];
		return metadata;
	}

	private TrackMetadata fail(String text, int code) {
		errorText = text;
		errorCode = code;
		return null;
	}

	@Override
	protected void onPostExecute(TrackMetadata metadata) {
		if (errorCode != 0) {
			listener.onError(errorText, errorCode);
		}
		listener.onMetadata(metadata);
	}
}
