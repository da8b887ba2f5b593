/*
 * Stand-in for the book site's server (not available): answers NetDataUtil's four calls and serves
 * the pictures, computing every answer from the data files in stubs/server/data and the request.
 * Start it alone with: java stubs/server/bookserver/BookServer.java [port]
 */
package bookserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class BookServer {

	private static final int PAGE_SIZE = 10;

	private final Path mData = Paths.get(System.getProperty("bookserver.data", "stubs/server/data"));
	/** articleid, sortid, size, articlename, author, caption, lastchapter, shortname, pic, intro */
	private final List<String[]> mBooks = read("books.tsv");
	/** articleid, chapterid, chaptername, text */
	private final List<String[]> mChapters = read("chapters.tsv");
	/** articleid, poster, posttime (seconds), pic, posttext */
	private final List<String[]> mComments = read("comments.tsv");
	private final HttpServer mServer;

	public static void main(String[] args) throws IOException {
		BookServer server = new BookServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("book server at " + server.getUrl());
	}

	/** Listens on this machine's loopback; port 0 takes any free port. */
	public BookServer(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	private List<String[]> read(String name) {
		List<String[]> rows = new ArrayList<>();
		try {
			for (String line : Files.readAllLines(mData.resolve(name))) {
				if (!line.isEmpty()) {
					rows.add(line.split("\t"));
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException("no data file " + name, e);
		}
		return rows;
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		String id = query.getOrDefault("articleid", "");
		String pics = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/img/";
		String path = exchange.getRequestURI().getPath();
		String answer = null;
		switch (path) {
		case "/chapters":
			answer = json(mChapters, r -> r[0].equals(id), r -> "{\"chapterid\":" + r[1] + ",\"chaptername\":" + str(r[2]) + "}");
			break;
		case "/comments":
			answer = json(mComments, r -> r[0].equals(id), r -> "{\"poster\":" + str(r[1]) + ",\"posttime\":" + r[2]
					+ ",\"picurl\":" + str(pics + r[3]) + ",\"posttext\":" + str(r[4]) + "}");
			break;
		case "/guess":
			List<String[]> related = new ArrayList<>();
			for (String[] r : mBooks) {
				if (r[1].equals(query.get("sortid")) && !r[0].equals(id)) {
					related.add(r);
				}
			}
			int from = Math.min(related.size(), PAGE_SIZE * Integer.parseInt(query.getOrDefault("page", "0")));
			answer = json(related.subList(from, Math.min(related.size(), from + PAGE_SIZE)), r -> true,
					r -> "{\"articleid\":" + r[0] + ",\"sortid\":" + r[1] + ",\"size\":" + r[2] + ",\"articlename\":" + str(r[3])
							+ ",\"author\":" + str(r[4]) + ",\"caption\":" + str(r[5]) + ",\"lastchapter\":" + str(r[6])
							+ ",\"shortname\":" + str(r[7]) + ",\"picurl\":" + str(pics + r[8]) + ",\"intro\":" + str(r[9]) + "}");
			break;
		case "/content":
			for (String[] r : mChapters) {
				if (r[0].equals(id) && r[1].equals(query.get("chapterid"))) {
					send(exchange, 200, "text/plain; charset=utf-8", r[3].getBytes(StandardCharsets.UTF_8));
					return;
				}
			}
			break;
		default:
			Path pic = mData.resolve(path.substring(path.lastIndexOf('/') + 1));
			if (path.matches("/img/\\w+\\.png") && Files.isRegularFile(pic)) {
				send(exchange, 200, "image/png", Files.readAllBytes(pic));
				return;
			}
		}
		if (answer == null) {
			send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		} else {
			send(exchange, 200, "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
		}
	}

	private static String json(List<String[]> rows, Function<String[], Boolean> keep, Function<String[], String> item) {
		StringBuilder out = new StringBuilder("[");
		for (String[] r : rows) {
			if (keep.apply(r)) {
				out.append(out.length() > 1 ? "," : "").append(item.apply(r));
			}
		}
		return out.append(']').toString();
	}

	private static String str(String s) {
		return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
