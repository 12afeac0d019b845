/*
 * A tap starts a MusicScanner whose callbacks put album art into the parade and the names found
 * into the status line. When the scan completes, the artist, album and title counts go to a
 * CloudConnection aimed at the address kept in SharedPreferences. Its recommendations fill the
 * result list through a ResultAdapter, which gets its pictures from an ImageLoader. The
 * ViewAnimator moves to the scanning page on the tap and to the results or error page at the end,
 * and both exits halt the parade. Each worker is created on the main thread in the step that needs
 * it, and onDestroy halts those that exist.
 */
package com.norlenia.susumeru;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.norlenia.ui.ImageParadeView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Scans the music on a tap while the album art parades by, sends the counts to the
 * recommendation server and shows its recommendations.
 */
public class AnalyzerActivity extends Activity
		implements MusicScanner.Listener, CloudConnection.Listener, ImageLoader.Listener {
	// pages of the animator, in the order of activity_analyzer
	static final int PAGE_SCANNING = 1, PAGE_RESULTS = 2, PAGE_ERROR = 3;
	
	// the SharedPreferences and the setting in them that hold the server's address
	static final String SETTINGS = "settings", SERVER = "server";
	static final String DEFAULT_SERVER = "http://localhost:8080/";
	
	private ViewAnimator animator;
	private TextView status;
	private ImageParadeView parade;
	
	/**
	 * Each stays null until its step runs, which is why onDestroy checks each one before halting
	 * it.
	 */
	private MusicScanner scanner;
	private CloudConnection cloud;
	private ImageLoader loader;
	/**
	 * Set in onRecommendations in the same main-thread step that starts the loader, so it exists
	 * before any posted bitmap reaches onBitmapLoaded.
	 */
	private ResultAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_analyzer);
		animator = (ViewAnimator)findViewById(R.id.animator);
		status = (TextView)findViewById(R.id.status);
		parade = (ImageParadeView)findViewById(R.id.parade);
	}
	
	/**
	 * Called by a tap on page_start.
	 */
	public void startScan(View v) {
		status.setText(R.string.scanning);
		animator.setDisplayedChild(PAGE_SCANNING);
		parade.parade();
		// Built here on the main thread so that its posted callbacks land back on the main looper.
		scanner = new MusicScanner(this, this);
		scanner.start();
	}
	
	@Override
	public void onArtworkFound(Uri artworkUri) {
		try {
			// A missing picture throws FileNotFoundException, an IOException, and lands in the
			// catch; undecodable data gives a null bitmap and is dropped too.
			InputStream in = getContentResolver().openInputStream(artworkUri);
			Bitmap bmp = BitmapFactory.decodeStream(in);
			in.close();
			if (bmp != null)
				parade.addBitmap(bmp);
		} catch (IOException e) {
			// an album without art is skipped
		}
	}
	
	@Override
	public void onMusicScanProgress(List<String> titles, List<String> albums, List<String> artists) {
		// Titles, then albums, then artists go into one comma list, so titles [A], albums [X] and
		// artists [Q] show as "A, X, Q" in the analyzing text.
		List<String> names = new ArrayList<String>(titles);
		names.addAll(albums);
		names.addAll(artists);
		status.setText(getString(R.string.analyzing, TextUtils.join(", ", names)));
	}
	
	@Override
	public void onMusicScanComplete(List<MusicScanner.Result> titles, List<MusicScanner.Result> albums,
			List<MusicScanner.Result> artists) {
		status.setText(R.string.compiling);
		// Only the artist list decides; when every track is too short, as with tracks of 60000 and
		// 90000 ms, it is empty and no request is made.
		if (artists.isEmpty()) {
			showError(R.string.not_enough_music);
			return;
		}
		// Read at each completion, so a changed setting takes effect on the next scan;
		// DEFAULT_SERVER is used when the setting is absent.
		String server = getSharedPreferences(SETTINGS, MODE_PRIVATE).getString(SERVER, DEFAULT_SERVER);
		cloud = new CloudConnection(server, titles, albums, artists, this);
		cloud.start();
	}
	
	@Override
	public void onRecommendations(List<CloudConnection.Recommendation> recommendations) {
		loader = new ImageLoader(this);
		loader.start();
		adapter = new ResultAdapter(this, recommendations, loader);
		((ListView)findViewById(R.id.result_list)).setAdapter(adapter);
		leaveScanning(PAGE_RESULTS);
	}
	
	@Override
	public void onCloudError(Exception e) {
		e.printStackTrace();
		showError(R.string.oops);
	}
	
	@Override
	public void onBitmapLoaded(URL url, Bitmap bmp) {
		// The adapter decides which row, if any, the bitmap belongs to.
		adapter.onBitmapLoaded(url, bmp);
	}
	
	private void showError(int message) {
		((TextView)findViewById(R.id.error)).setText(message);
		leaveScanning(PAGE_ERROR);
	}
	
	private void leaveScanning(int page) {
		parade.halt();
		animator.setDisplayedChild(page);
	}
	
	@Override
	protected void onDestroy() {
		if (scanner != null)
			scanner.halt();
		parade.halt();
		if (cloud != null)
			cloud.halt();
		if (loader != null)
			loader.halt();
		super.onDestroy();
	}
}
