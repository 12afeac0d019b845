/*
 * Scans the device's audio store on its own thread and reports distinct song titles, albums and
 * artists to the listener. runInternal walks the cursor row by row and passes each name to
 * addResult, which counts it and says whether it is new. New names collect in three pending sets
 * that updateProgress flushes in batches. Artwork URIs, batches and the final grouped results are
 * posted through the Handler, and each posted callback checks the volatile stop flag.
 */
package com.norlenia.susumeru;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public class MusicScanner extends Thread {
	public static interface Listener{
		// called on the thread that created the scanner
		public void onArtworkFound(Uri artworkUri);
		public void onMusicScanProgress(List<String> titles, List<String> albums, List<String> artists);
		public void onMusicScanComplete(List<Result> titles, List<Result> albums, List<Result> artists);
	}
	
	/**
	 * One distinct name of one type, with the number of kept tracks that carried it.
	 */
	public class Result{
		public Type type;
		public String name;
		public int count;
		
		public Result(Type t, String n, int c) {
			type = t;
			name = n;
			count = c;
		}
	}
	
	public enum Type { TITLE, ALBUM, ARTIST }
		
	private final Context context;
	private final Listener listener;
	private final Handler handler;
	/**
	 * Set by halt and read both by the scan loop and by callbacks running on the handler's thread,
	 * hence volatile.
	 */
	private volatile boolean stop = false;
	
	private final HashSet<String> titles = new HashSet<String>();
	private final HashSet<String> albums = new HashSet<String>();
	private final HashSet<String> artists = new HashSet<String>();
	/**
	 * Every distinct name, keyed by type plus lowercased name, so the same text under two types
	 * stays separate.
	 */
	private final HashMap<String, Result> result = new HashMap<String, Result>();
	
	public MusicScanner(Context context, Listener listener) {
		this.context = context;
		this.listener = listener;
		this.handler = new Handler();
	}
	
	public void run() {
		try {
			// Any exception is only printed, so a scan that throws ends without
			// onMusicScanComplete.
			sleep(1000);
			runInternal();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void runInternal() throws Exception {
		Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		String[] cols = new String[] {
				MediaStore.Audio.Media._ID,
				MediaStore.Audio.Media.ARTIST,
				MediaStore.Audio.Media.ALBUM,
				MediaStore.Audio.Media.TITLE,
				MediaStore.Audio.Media.DATA,
				MediaStore.Audio.Media.ALBUM_ID,
				MediaStore.Audio.Media.DURATION,
			};
					
		Cursor c = context.getContentResolver().query(uri, cols, MediaStore.Audio.Media.IS_MUSIC + "= 1", null, null);
				
		// A store without music still completes, with empty lists.
		if (!c.moveToFirst()) {
			c.close();
			sendResult();
			return;
		}
		// Halting before any row is read ends the scan with no completion callback.
		if (stop) {
			c.close();
			return;
		}
		
		final int c_title = c.getColumnIndex(MediaStore.Audio.Media.TITLE);
		final int c_album = c.getColumnIndex(MediaStore.Audio.Media.ALBUM);
		final int c_artist = c.getColumnIndex(MediaStore.Audio.Media.ARTIST);
		final int c_duration = c.getColumnIndex(MediaStore.Audio.Media.DURATION);
		final int c_albumId = c.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
		
		Uri artUriBase = Uri.parse("content://media/external/audio/albumart");
		HashSet<Long> seenAlbumIds = new HashSet<Long>();
		
		do {
			String title = c.getString(c_title);
			String album = c.getString(c_album);
			String artist = c.getString(c_artist);
			long albumId = c.getLong(c_albumId);
			int duration = c.getInt(c_duration);
			
			// Tracks from 1 to 119999 ms long are skipped, e.g. a 90000 ms clip, while a duration
			// of 0 is kept. In a do-while, continue still runs the loop condition, so the cursor
			// advances.
			if (duration > 0 && duration < 120000)
				continue;
			
			// Artwork is sent once per album ID, before the album-name filter, so an album named
			// "Music" still gets its artwork.
			if (!seenAlbumIds.contains(albumId)) {
				Uri artUri = ContentUris.withAppendedId(artUriBase, albumId);
				sendArtworkFound(artUri);
				seenAlbumIds.add(albumId);
			}
			
			if (title != null)
				if (addResult(Type.TITLE, title)) {
					titles.add(title);
				}
			
			if (album != null && !album.equals("Music"))
				if (addResult(Type.ALBUM, album)) {
					albums.add(album);
				}
			
			if (artist != null && !artist.equals("<unknown>"))
				if (addResult(Type.ARTIST, artist)){
					artists.add(artist);
				}
			
			// Once ten new names are pending in total they are flushed. Names still pending below
			// that count at the end are not sent as progress, but the final result includes them.
			if (titles.size() + albums.size() + artists.size() >= 10) {
				updateProgress();
			}
		}
		while (!stop && c.moveToNext());
		c.close();
		
		if (!stop) {
			sendResult();
		}
	}
	
	// Send data
	
	private void sendArtworkFound(final Uri uri) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!stop) {
					listener.onArtworkFound(uri);
				}
			}	
		});
	}
	
	private void sendResult() {
		// Results are grouped in the HashMap's iteration order, so the lists are not sorted.
		final List<Result> titles = new LinkedList<Result>();
		final List<Result> albums = new LinkedList<Result>();
		final List<Result> artists = new LinkedList<Result>();
		
		for (Result r : result.values()) {
			switch (r.type) {
			case TITLE:
				titles.add(r);
				break;
				
			case ALBUM:
				albums.add(r);
				break;
				
			case ARTIST:
				artists.add(r);
				break;
			}
		}
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!stop)
					listener.onMusicScanComplete(titles, albums, artists);
			}
		});
	}
	
	// Helper functions
	
	private boolean addResult(Type type, String name) {
		boolean updated = false;
		// The key is the type name, a slash and the name lowercased by Japanese locale rules, so
		// artists "Foo" and "foo" both map to ARTIST/foo. The first spelling seen stays as the
		// Result name.
		String key = new StringBuilder()
			.append(type.toString())
			.append("/")
			.append(name.toLowerCase(Locale.JAPANESE))
			.toString();
		
		Result r = result.get(key);
		
		if (r == null) {
			r = new Result(type, name, 1);
			result.put(key, r);
			updated = true;
		}
		else {
			r.count += 1;
			updated = false;
		}
		
		return updated;
	}
	
	private void updateProgress() {
		final List<String> newTitles = new LinkedList<String>();
		final List<String> newAlbums = new LinkedList<String>();
		final List<String> newArtists = new LinkedList<String>();
		
		// The copies go to the handler thread, and the sets are then cleared so the next batch
		// holds only names found after this one.
		newTitles.addAll(this.titles);
		newAlbums.addAll(this.albums);
		newArtists.addAll(this.artists);
		
		this.titles.clear();
		this.albums.clear();
		this.artists.clear();
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!stop)
					listener.onMusicScanProgress(newTitles, newAlbums, newArtists);
			}
		});
	}
	
	/**
	 * Callbacks that are already posted but have not yet run are dropped, because each one checks
	 * stop when it runs.
	 */
	public synchronized void halt() {
		stop = true;
		this.notify();
	}
}
