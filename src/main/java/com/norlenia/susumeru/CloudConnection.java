/*
 * On its own thread, it sends the three count lists as one JSON POST, requires a 200 reply and
 * reads the reply's "recommendations" array, in order, into Recommendation objects. The result, or
 * any exception, is posted to a Handler made by the constructor, so the listener runs on the
 * thread that constructed the connection, which needs a Looper. The stop flag is read at delivery,
 * so halt drops a reply that has not yet been delivered without stopping the request.
 */
package com.norlenia.susumeru;

import android.os.Handler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * Background thread that posts the scan's counts to the recommendation server as JSON and posts
 * the recommendations of its reply to the listener.
 */
public class CloudConnection extends Thread {
	/**
	 * Each run posts exactly one of these two calls, and neither reaches the listener once halted.
	 */
	public static interface Listener{
		// called on the thread that created the connection
		public void onRecommendations(List<Recommendation> recommendations);
		public void onCloudError(Exception e);
	}
	
	/**
	 * alternativeName and artworkUrl are null when the reply's key is missing or JSON null; a
	 * missing name fails the whole reply.
	 */
	public static class Recommendation{
		public String name;
		public String alternativeName;
		// host:port/path, without a scheme
		public String artworkUrl;
	}
	
	private final String server;
	private final List<MusicScanner.Result> titles, albums, artists;
	private final Listener listener;
	private final Handler handler;
	private volatile boolean stop = false;
	
	public CloudConnection(String server, List<MusicScanner.Result> titles, List<MusicScanner.Result> albums,
			List<MusicScanner.Result> artists, Listener listener) {
		this.server = server;
		this.titles = titles;
		this.albums = albums;
		this.artists = artists;
		this.listener = listener;
		// As in MusicScanner, the Handler binds to the looper of the constructing thread.
		this.handler = new Handler();
	}
	
	public void run() {
		try {
			final List<Recommendation> recs = runInternal();
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Checked when the main looper runs the post, not when the thread finishes, so
					// a halt in between still suppresses it.
					if (!stop)
						listener.onRecommendations(recs);
				}
			});
		} catch (final Exception e) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (!stop)
						listener.onCloudError(e);
				}
			});
		}
	}
	
	private List<Recommendation> runInternal() throws Exception {
		JSONObject request = new JSONObject()
			.put("titles", toJson(titles))
			.put("albums", toJson(albums))
			.put("artists", toJson(artists));
		
		// An address without a scheme throws MalformedURLException here and reaches onCloudError.
		HttpURLConnection conn = (HttpURLConnection)new URL(server).openConnection();
		try {
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = conn.getOutputStream();
			out.write(request.toString().getBytes("UTF-8"));
			out.close();
			
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("server answered " + conn.getResponseCode());
			
			// The \A delimiter makes the whole body one token; an empty body makes next() throw,
			// which is reported as an error.
			String body = new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next();
			JSONArray reply = new JSONObject(body).getJSONArray("recommendations");
			List<Recommendation> recs = new ArrayList<Recommendation>();
			for (int i = 0; i < reply.length(); i++) {
				JSONObject o = reply.getJSONObject(i);
				Recommendation r = new Recommendation();
				r.name = o.getString("name");
				r.alternativeName = o.isNull("alternativeName") ? null : o.getString("alternativeName");
				r.artworkUrl = o.isNull("artworkUrl") ? null : o.getString("artworkUrl");
				recs.add(r);
			}
			return recs;
		} finally {
			// Runs on every path, including a non-200 reply or bad JSON.
			conn.disconnect();
		}
	}
	
	private static JSONArray toJson(List<MusicScanner.Result> results) throws Exception {
		JSONArray a = new JSONArray();
		for (MusicScanner.Result r : results)
			a.put(new JSONObject().put("name", r.name).put("count", r.count));
		return a;
	}
	
	/**
	 * Only sets the flag; a reply that arrives later does not reach the listener.
	 */
	public void halt() {
		stop = true;
	}
}
