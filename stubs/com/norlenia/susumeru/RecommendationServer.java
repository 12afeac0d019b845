/*
 * Stand-in for the recommendation server, for the tests and the start: a small HTTP server on
 * loopback. A POST of {"titles":[…],"albums":[…],"artists":[{"name":"…","count":2}]} is answered
 * with one recommendation per artist sent, the most counted first, ties by name, each with the
 * artist's name and an artworkUrl on this server; a GET of /art/N.png serves stubs/art.png;
 * anything else gets 404.
 */
package com.norlenia.susumeru;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class RecommendationServer implements HttpHandler {
	private final HttpServer server;
	
	/**
	 * Starts on the given port of loopback; 0 picks a free one.
	 */
	public RecommendationServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.start();
	}
	
	public int port() {
		return server.getAddress().getPort();
	}
	
	public void stop() {
		server.stop(0);
	}
	
	@Override
	public void handle(HttpExchange exchange) throws IOException {
		byte[] body;
		if (exchange.getRequestMethod().equals("POST")) {
			body = recommend(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
					.getBytes(StandardCharsets.UTF_8);
		} else if (exchange.getRequestMethod().equals("GET") && exchange.getRequestURI().getPath().matches("/art/\\d+\\.png")) {
			body = Files.readAllBytes(Paths.get("stubs/art.png"));
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
	
	private String recommend(String request) {
		try {
			JSONArray artists = new JSONObject(request).getJSONArray("artists");
			List<JSONObject> ranked = new ArrayList<JSONObject>();
			for (int i = 0; i < artists.length(); i++)
				ranked.add(artists.getJSONObject(i));
			ranked.sort(Comparator.comparingInt((JSONObject a) -> -a.optInt("count"))
					.thenComparing(a -> a.optString("name")));
			JSONArray recommendations = new JSONArray();
			for (int i = 0; i < ranked.size(); i++)
				recommendations.put(new JSONObject()
						.put("name", ranked.get(i).getString("name"))
						.put("artworkUrl", "localhost:" + port() + "/art/" + i + ".png"));
			return new JSONObject().put("recommendations", recommendations).toString();
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
