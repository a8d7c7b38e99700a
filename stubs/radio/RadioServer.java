/*
 * Serves one WAV file from this machine and builds its status line from listener counters that
 * stream() changes under the object's lock, one handler thread per connection.
 */
package radio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Stand-in for the internet radio server that the app's track data names (no real one can be
 * had here). It runs on this machine and serves:
 * <ul>
 * <li>/listen.pls, the station file that names the stream;</li>
 * <li>/stream, the live stream: the audio file, sent over and over at its own byte rate;</li>
 * <li>/NAME, the audio file itself, as a remote audio file;</li>
 * <li>/7.html, the SHOUTcast-style status line "current listeners, status, peak, max, unique
 * listeners, bitrate, song title", read from its own state: the listeners connected to
 * /stream now, the most there have been, the distinct addresses among them, and the name of
 * the file it plays as the song title.</li>
 * </ul>
 * Start it with: java stubs/radio/RadioServer.java [port [audio.wav]]
 */
public class RadioServer {
	public static final int DEFAULT_PORT = 8000;

	/**
	 * The maximum is a fixed 32 here and /stream accepts any number of listeners, whereas a
	 * SHOUTcast server reports and enforces its configured limit.
	 */
	public static final int MAX_LISTENERS = 32;

	private final HttpServer server;

	private final File audio;

	private final byte[] data;

	/** Open /stream connections by client address */
	private final Map<InetAddress, Integer> listeners = new HashMap<>();

	private int current;

	private int peak;

	public RadioServer(int port, File audio) throws IOException {
		this.audio = audio;
		this.data = Files.readAllBytes(audio.toPath());
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.setExecutor(Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable, "radio");
			thread.setDaemon(true);
			return thread;
		}));
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The audio file's byte rate, from its WAV header, in kbit/s. */
	int bitrate() {
		int byteRate = (data[28] & 0xff) | (data[29] & 0xff) << 8 | (data[30] & 0xff) << 16
				| (data[31] & 0xff) << 24;
		return byteRate * 8 / 1000;
	}

	synchronized String statusLine() {
		// Status is 1 whenever the file is readable, while SHOUTcast reports whether a source is
		// connected.
		return current + "," + (audio.canRead() ? 1 : 0) + "," + peak + "," + MAX_LISTENERS + ","
				+ listeners.size() + "," + bitrate() + "," + audio.getName();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		try {
			if (path.equals("/7.html")) {
				send(exchange, "text/html", "<html><body>" + statusLine() + "</body></html>");
			} else if (path.equals("/listen.pls")) {
				String host = exchange.getRequestHeaders().getFirst("Host");
				send(exchange, "audio/x-scpls", "[playlist]\nNumberOfEntries=1\nFile1=http://" + host
						+ "/stream\nTitle1=House Radio\nLength1=-1\nVersion=2\n");
			} else if (path.equals("/stream")) {
				stream(exchange);
			} else if (path.equals("/" + audio.getName())) {
				exchange.getResponseHeaders().set("Content-Type", "audio/wav");
				exchange.sendResponseHeaders(200, data.length);
				exchange.getResponseBody().write(data);
			} else {
				exchange.sendResponseHeaders(404, -1);
			}
		} finally {
			exchange.close();
		}
	}

	private static void send(HttpExchange exchange, String type, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
	}

	/** Sends the file over and over, a tenth of a second of it at a time, until the listener leaves. */
	private void stream(HttpExchange exchange) throws IOException {
		InetAddress address = exchange.getRemoteAddress().getAddress();
		synchronized (this) {
			current++;
			peak = Math.max(peak, current);
			listeners.merge(address, 1, Integer::sum);
		}
		try {
			exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			int chunk = Math.max(bitrate() * 1000 / 8 / 10, 1);
			for (int offset = 0;; offset = (offset + chunk) % data.length) {
				out.write(data, offset, Math.min(chunk, data.length - offset));
				out.flush();
				Thread.sleep(100);
			}
		} catch (IOException | InterruptedException e) {
			// The listener left
		} finally {
			synchronized (this) {
				current--;
				listeners.computeIfPresent(address, (key, count) -> count > 1 ? count - 1 : null);
			}
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		File audio = new File(args.length > 1 ? args[1] : "src/main/assets/Audio242940/tone.wav");
		RadioServer server = new RadioServer(port, audio);
		System.out.println("Radio stand-in on port " + server.getPort() + ", playing " + audio.getName());
	}
}
