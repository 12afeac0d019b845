/*
 * The start, with Robolectric as the host in the device's part: starts the recommendation
 * server's stand-in on a free port and points the app's setting at it, registers the media
 * store's stand-in, launches AnalyzerActivity and taps its start page, printing what the app
 * shows; once the artwork has loaded, the window is saved as target/screen.png.
 * Run it with: mvn -B test -Dtest=DeviceRun [-Dmusic=FILE]
 */
package com.norlenia.susumeru;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceRun {
	// the status texts of the last analyze(), in the order shown
	static final List<String> statuses = new ArrayList<String>();
	
	@Test
	public void start() throws Exception {
		RecommendationServer server = new RecommendationServer(0);
		AnalyzerActivity activity = analyze("http://localhost:" + server.port() + "/");
		ListView list = (ListView)activity.findViewById(R.id.result_list);
		if (list.isShown()) {
			awaitArt(list);
			for (int i = 0; i < list.getCount(); i++) {
				View row = list.getAdapter().getView(i, null, list);
				System.out.println(text(row, R.id.number) + ". " + text(row, R.id.title) + " " + text(row, R.id.alternativeTitle));
			}
		} else {
			System.out.println(text(activity.getWindow().getDecorView(), R.id.error));
		}
		View window = activity.getWindow().getDecorView();
		Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(screen));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		server.stop();
	}
	
	/**
	 * Launches the app with the given server address, prints its start page, taps it and idles
	 * until the results or error page shows, printing each status text as it changes.
	 */
	static AnalyzerActivity analyze(String server) throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences(AnalyzerActivity.SETTINGS, Context.MODE_PRIVATE).edit()
				.putString(AnalyzerActivity.SERVER, server).commit();
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		AnalyzerActivity activity = Robolectric.buildActivity(AnalyzerActivity.class).setup().get();
		ViewAnimator animator = (ViewAnimator)activity.findViewById(R.id.animator);
		ViewGroup start = (ViewGroup)animator.getCurrentView();
		for (int i = 0; i < start.getChildCount(); i++)
			System.out.println(((TextView)start.getChildAt(i)).getText());
		statuses.clear();
		((TextView)activity.findViewById(R.id.status)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable s) {
				statuses.add(s.toString());
				System.out.println(s);
			}
		});
		start.performClick();
		for (int i = 0; i < 1000 && animator.getDisplayedChild() < AnalyzerActivity.PAGE_RESULTS; i++)
			idle();
		return activity;
	}
	
	/**
	 * Gives the app's threads a moment, then runs what they posted to the main looper.
	 */
	static void idle() throws InterruptedException {
		Thread.sleep(10);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
	}
	
	/**
	 * Idles until every row of the list shows the stand-in server's art, or for five seconds at
	 * most; returns whether they all show it.
	 */
	static boolean awaitArt(ListView list) throws InterruptedException {
		int art = art();
		for (int i = 0; i < 500; i++) {
			boolean all = list.getChildCount() > 0;
			for (int j = 0; j < list.getChildCount(); j++)
				all &= pixel(list.getChildAt(j).findViewById(R.id.artwork)) == art;
			if (all)
				return true;
			idle();
		}
		return false;
	}
	
	/**
	 * The colour of the stand-in server's art.
	 */
	static int art() {
		return BitmapFactory.decodeFile("stubs/art.png").getPixel(0, 0);
	}
	
	static int pixel(ImageView view) {
		return ((BitmapDrawable)view.getDrawable()).getBitmap().getPixel(0, 0);
	}
	
	static String text(View parent, int id) {
		return ((TextView)parent.findViewById(id)).getText().toString();
	}
}
