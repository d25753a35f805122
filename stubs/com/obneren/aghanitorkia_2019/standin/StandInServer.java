/*
 * Stand-in server, not part of the app. It takes the place of the hosts the app's track URLs point at:
 * the audio file host, the podcast feed host and the SHOUTcast v1 stream server. JDK only.
 *   GET /<path>              a file under the root folder (404 if missing)
 *   GET /<folder>/feed.rss   an RSS 2.0 feed computed from the audio files in root/<folder>
 *   GET /stream              an endless live stream cycling through the root's audio files, paced at BITRATE_KBPS
 *   GET /7.html              the SHOUTcast v1 status line computed from the stream's own state
 * Run alone: java stubs/com/obneren/aghanitorkia_2019/standin/StandInServer.java [port] [root]
 * (defaults 8089 and src/main/assets). Tests: StandInServer.start(0, root), port(), stop().
 */
package com.obneren.aghanitorkia_2019.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class StandInServer {
	public static final int DEFAULT_PORT = 8089;
	public static final String DEFAULT_ROOT = "src/main/assets";
	public static final int BITRATE_KBPS = 64;
	public static final int MAX_LISTENERS = 32;

	private final HttpServer server;
	private final ExecutorService executor;
	private final File root;
	private final long startNanos = System.nanoTime();
	private final AtomicInteger listeners = new AtomicInteger();
	private final AtomicInteger peak = new AtomicInteger();
	private final Set<String> clients = Collections.synchronizedSet(new HashSet<String>());

	private StandInServer(int port, File root) throws IOException {
		this.root = root.getCanonicalFile();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stand-in-server");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
	}

	public static StandInServer start(int port, File root) throws IOException {
		return new StandInServer(port, root);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		File root = new File(args.length > 1 ? args[1] : DEFAULT_ROOT);
		StandInServer standIn = start(port, root);
		System.out.println("Stand-in server on http://127.0.0.1:" + standIn.port() + "/ serving " + standIn.root);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.equals("/stream")) {
				stream(ex);
			} else if (path.equals("/7.html")) {
				status(ex);
			} else if (path.endsWith("/feed.rss")) {
				feed(ex, path.substring(0, path.length() - "/feed.rss".length()));
			} else {
				file(ex, path);
			}
		} finally {
			ex.close();
		}
	}

	private File resolve(String path) throws IOException {
		File f = new File(root, path).getCanonicalFile();
		return f.equals(root) || f.getPath().startsWith(root.getPath() + File.separator) ? f : null;
	}

	private void file(HttpExchange ex, String path) throws IOException {
		File f = resolve(path);
		if (f == null || !f.isFile()) {
			send(ex, 404, "text/plain", "Not found");
			return;
		}
		ex.getResponseHeaders().set("Content-Type", type(f.getName()));
		ex.sendResponseHeaders(200, f.length());
		try (InputStream in = new FileInputStream(f); OutputStream out = ex.getResponseBody()) {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
		}
	}

	private void feed(HttpExchange ex, String folder) throws IOException {
		File dir = resolve(folder);
		if (dir == null || !dir.isDirectory()) {
			send(ex, 404, "text/plain", "Not found");
			return;
		}
		String host = ex.getRequestHeaders().getFirst("Host");
		if (host == null) {
			host = "127.0.0.1:" + port();
		}
		StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel>\n")
			.append("<title>").append(xml(dir.getName())).append("</title>\n")
			.append("<link>http://").append(xml(host)).append("/</link>\n")
			.append("<description>Sample podcast feed</description>\n");
		for (File f : audioFiles(dir, false)) {
			String name = f.getName();
			String title = name.substring(0, name.lastIndexOf('.'));
			String url;
			try {
				url = new URI("http", host, folder + "/" + name, null, null).toASCIIString();
			} catch (URISyntaxException e) {
				throw new IOException(e);
			}
			rss.append("<item><title>").append(xml(title)).append("</title>")
				.append("<description>Sample episode ").append(xml(title)).append("</description>")
				.append("<enclosure url=\"").append(xml(url)).append("\" length=\"").append(f.length())
				.append("\" type=\"").append(type(name)).append("\"/></item>\n");
		}
		send(ex, 200, "application/rss+xml; charset=UTF-8", rss.append("</channel></rss>\n").toString());
	}

	/** Byte position of the broadcast: it runs at BITRATE_KBPS since the server started. */
	private long position() {
		return (System.nanoTime() - startNanos) * bytesPerSecond() / 1_000_000_000L;
	}

	private static long bytesPerSecond() {
		return BITRATE_KBPS * 1000L / 8;
	}

	/** The file under the broadcast position p and the offset in it, or null when there is nothing to stream. */
	private Map.Entry<File, Long> locate(long p) {
		List<File> files = audioFiles(root, true);
		long total = 0;
		for (File f : files) {
			total += f.length();
		}
		if (total == 0) {
			return null;
		}
		p %= total;
		for (File f : files) {
			if (p < f.length()) {
				return new AbstractMap.SimpleEntry<>(f, p);
			}
			p -= f.length();
		}
		return null;
	}

	private void stream(HttpExchange ex) throws IOException {
		long p = position();
		if (locate(p) == null) {
			send(ex, 503, "text/plain", "No stream");
			return;
		}
		if (listeners.incrementAndGet() > MAX_LISTENERS) {
			listeners.decrementAndGet();
			send(ex, 503, "text/plain", "Server full");
			return;
		}
		peak.accumulateAndGet(listeners.get(), Math::max);
		clients.add(ex.getRemoteAddress().getAddress().getHostAddress());
		try (OutputStream out = ex.getResponseBody()) {
			ex.getResponseHeaders().set("Content-Type", "audio/wav");
			ex.getResponseHeaders().set("icy-name", "Stand-in stream");
			ex.getResponseHeaders().set("icy-br", String.valueOf(BITRATE_KBPS));
			// A SHOUTcast v1 server answers with an ICY 200 OK status line, but this one answers
			// with an ordinary HTTP 200. It also ignores the Icy-MetaData request header, so it
			// never sends icy-metaint or in-stream titles, which SHOUTcast does when a client asks
			// for them.
			ex.sendResponseHeaders(200, 0);
			byte[] buf = new byte[(int) (bytesPerSecond() / 10)];
			for (Map.Entry<File, Long> at; (at = locate(p)) != null; ) {
				File f = at.getKey();
				long offset = at.getValue();
				int n;
				try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
					in.seek(offset);
					n = in.read(buf, 0, (int) Math.min(buf.length, f.length() - offset));
				}
				out.write(buf, 0, n);
				out.flush();
				p += n;
				long wait = startNanos + p * 1_000_000_000L / bytesPerSecond() - System.nanoTime();
				if (wait > 0) {
					Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			listeners.decrementAndGet();
		}
	}

	private void status(HttpExchange ex) throws IOException {
		Map.Entry<File, Long> at = locate(position());
		String song = at == null ? "" : root.toURI().relativize(at.getKey().toURI()).getPath();
		// The seven fields come in SHOUTcast v1 7.html order: current, status, peak, max, unique,
		// bitrate, title. Here the unique count is every address that has ever streamed, since
		// entries are never removed, whereas SHOUTcast counts unique listeners now connected. The
		// title is the file's path relative to root.
		String line = listeners.get() + "," + (at == null ? 0 : 1) + "," + peak.get() + "," + MAX_LISTENERS + ","
			+ clients.size() + "," + BITRATE_KBPS + "," + song;
		send(ex, 200, "text/html", "<html><body>" + line + "</body></html>");
	}

	/** Audio files directly in dir (or anywhere under it), sorted by path. */
	private static List<File> audioFiles(File dir, boolean deep) {
		List<File> out = new ArrayList<>();
		File[] list = dir.listFiles();
		if (list != null) {
			for (File f : list) {
				if (f.isDirectory() && deep) {
					out.addAll(audioFiles(f, true));
				} else if (f.isFile() && type(f.getName()).startsWith("audio/")) {
					out.add(f);
				}
			}
		}
		Collections.sort(out);
		return out;
	}

	private static String type(String name) {
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		switch (ext) {
			case "wav": return "audio/wav";
			case "mp3": return "audio/mpeg";
			case "ogg": return "audio/ogg";
			case "m4a": return "audio/mp4";
			case "rss": case "xml": return "application/rss+xml";
			case "html": return "text/html";
			default: return "application/octet-stream";
		}
	}

	private static String xml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}
