/*
 * Runs download requests one at a time on the IntentService worker thread, copying each HTTP GET
 * response into a file and announcing each step through local broadcasts. Cancels do not wait in
 * the queue: onStartCommand records them in cancelledAt on the main thread, and the worker checks
 * that map before it starts and after every chunk it reads. Each broadcast copies all of the
 * request's extras, so a receiver can match it to its request. When a download ends, the streams
 * are closed, the connection is dropped and only then is the outcome sent.
 */
package com.obneren.aghanitorkia_2019;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into the file TO_PATH with an HTTP GET, one request at a time, reporting
 * DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR. Every report carries the request's
 * extras. A partial file is deleted when the download fails or is cancelled.
 */
public class FileDownloader extends IntentService {
	private static final String PREFIX = "com.example.aghanitorkia_2019.";
	private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
	private static final long PROGRESS_INTERVAL_MILLIS = 500;

	/**
	 * URL -> TIMESTAMP of its latest CANCEL. A cancel stops the downloads of that URL requested
	 * before it, whether running or still queued, but not a later request.
	 */
	private final Map<String, Long> cancelledAt = new ConcurrentHashMap<>();

	public FileDownloader() {
		super("FileDownloader");
	}

	/** A CANCEL is taken here, on the main thread, since the worker is busy with the download. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// A cancel without a TIMESTAMP stores Long.MAX_VALUE, so it stops every request for
			// that URL, however late. A newer cancel for the same URL replaces the older one.
			cancelledAt.put(intent.getStringExtra(PREFIX + "extra.FROM_URI"), intent.getLongExtra(PREFIX + "extra.TIMESTAMP", Long.MAX_VALUE));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private boolean isCancelled(String url, long timestamp) {
		Long cancelled = cancelledAt.get(url);
		// Requests stamped at or before the cancel are stopped. A cancel at 1000 stops requests
		// stamped 900 or 1000 but not one stamped 1100. A request without a TIMESTAMP counts as 0,
		// so any cancel of its URL stops it.
		return cancelled != null && cancelled >= timestamp;
	}

	/** The event's broadcast, carrying the request's extras. */
	private Intent event(Intent request, String event) {
		Intent broadcast = new Intent(PREFIX + "FileDownloader.broadcast." + event);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		return broadcast.putExtras(request);
	}

	private void send(Intent broadcast) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// a CANCEL only passes through the queue so the service stops when its queue is done
		if (ACTION_CANCEL.equals(intent.getAction())) return;
		String url = intent.getStringExtra(PREFIX + "extra.FROM_URI");
		long timestamp = intent.getLongExtra(PREFIX + "extra.TIMESTAMP", 0);
		File file = new File(intent.getStringExtra(PREFIX + "extra.TO_PATH"));
		if (isCancelled(url, timestamp)) {
			send(event(intent, "CANCELLED"));
			return;
		}
		send(event(intent, "DOWNLOADING"));

		boolean cancelled = false;
		String error = null;
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			String accept = intent.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
			if (accept != null) connection.setRequestProperty("Accept", accept);
			// Any status other than 200, a redirect included, ends as ERROR with the code and
			// message as its text.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
			if (type != null && unacceptable != null) {
				for (String bad : unacceptable) {
					// The match is by prefix, so an entry "text/" rejects "text/html;
					// charset=UTF-8".
					if (type.startsWith(bad)) throw new IOException("Unacceptable content type " + type);
				}
			}
			// 0 when the length is unknown
			long total = Math.max(connection.getContentLength(), 0);
			long done = 0;
			long lastReport = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				// The loop ends when read returns -1 at the end of the stream.
				for (int n; (n = in.read(buffer)) > 0; ) {
					// The check comes after a read and before the write, so the chunk read when a
					// cancel arrives is never written.
					if (isCancelled(url, timestamp)) {
						cancelled = true;
						break;
					}
					out.write(buffer, 0, n);
					done += n;
					long now = System.currentTimeMillis();
					// lastReport starts at 0, so the first chunk is always reported. Later chunks
					// are reported at most every 500 ms, and the last chunk is reported when the
					// length is known. With an unknown length, total is 0 and never equals done,
					// so the final bytes may go unreported before DOWNLOADED.
					if (now - lastReport >= PROGRESS_INTERVAL_MILLIS || done == total) {
						lastReport = now;
						send(event(intent, "PROGRESS").putExtra(PREFIX + "extra.PROGRESS_BYTES", done)
								.putExtra(PREFIX + "extra.TOTAL_BYTES", total));
					}
				}
			}
		} catch (IOException e) {
			// Some IOExceptions carry no message; their toString still names the exception type.
			error = e.getMessage() != null ? e.getMessage() : e.toString();
		} finally {
			if (connection != null) connection.disconnect();
		}

		// The try-with-resources has closed the file by now, so the partial file is deleted while
		// nothing holds it open.
		if (cancelled) {
			file.delete();
			send(event(intent, "CANCELLED"));
		} else if (error != null) {
			file.delete();
			send(event(intent, "ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE", error));
		} else {
			send(event(intent, "DOWNLOADED"));
		}
	}
}
