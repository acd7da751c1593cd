/*
 * Stand-in for the online high-score server, which is outside the game and not available here.
 * Run: java stubs/ScoreServer.java [port]   (default 8765; text 275 of the game points there)
 * It takes the game's POST, whose query is, for K = 0..4, "K=NAME" then "K=SCORE" with nothing
 * between: split at each '=', a name is five glyphs, and a score ends where the next slot's digit
 * begins. It keeps the best five entries of all it was sent and answers them, best first, as lines
 * "NAME-*-SCORE" CR LF, then an empty line.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class ScoreServer {
	private static final List<String[]> best = new ArrayList<>();

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String query = exchange.getRequestURI().getRawQuery();
			StringBuilder answer = new StringBuilder();
			synchronized (best) {
				if (query != null) {
					take(query);
				}
				for (String[] entry : best) {
					answer.append(entry[0]).append("-*-").append(entry[1]).append("\r\n");
				}
			}
			answer.append("\r\n");
			byte[] body = answer.toString().getBytes(StandardCharsets.ISO_8859_1);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.out.println("score server on port " + port);
	}

	private static void take(String query) {
		String[] parts = query.split("=");
		for (int k = 0; k < 5 && 2 + 2 * k < parts.length; k++) {
			String name = parts[1 + 2 * k];
			String score = parts[2 + 2 * k];
			if (k < 4) {
				score = score.substring(0, score.length() - String.valueOf(k + 1).length());
			}
			if (name.length() < 5 || !score.matches("\\d+")) {
				continue;
			}
			add(name.substring(0, 5), score);
		}
	}

	private static void add(String name, String score) {
		for (String[] entry : best) {
			if (entry[0].equals(name) && entry[1].equals(score)) {
				return;
			}
		}
		int at = 0;
		while (at < best.size() && Long.parseLong(best.get(at)[1]) >= Long.parseLong(score)) {
			at++;
		}
		best.add(at, new String[] { name, score });
		if (best.size() > 5) {
			best.remove(5);
		}
	}
}
