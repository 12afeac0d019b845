package com.norlenia.susumeru;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import java.io.InputStream;
import java.net.URL;
import java.util.LinkedList;

/**
 * Background thread that fetches queued image URLs in turn, decodes them and posts each bitmap to
 * the listener. A URL that fails is skipped.
 */
public class ImageLoader extends Thread {
	public static interface Listener{
		// called on the thread that created the loader
		public void onBitmapLoaded(URL url, Bitmap bmp);
	}
	
	private final Listener listener;
	private final Handler handler;
	private volatile boolean stop = false;
	
	/**
	 * Guarded by this object's monitor. It holds URLs in the order they were loaded.
	 */
	private final LinkedList<URL> queue = new LinkedList<URL>();
	
	public ImageLoader(Listener listener) {
		this.listener = listener;
		// As in MusicScanner, the Handler binds to the looper of the constructing thread.
		this.handler = new Handler();
	}
	
	public synchronized void load(URL url) {
		queue.add(url);
		// Wakes the loader thread if next() is waiting.
		this.notify();
	}
	
	public void run() {
		URL url;
		while ((url = next()) != null) {
			// Any failure only skips this URL; the loop goes on to the next one.
			try {
				InputStream in = url.openStream();
				Bitmap bmp = BitmapFactory.decodeStream(in);
				in.close();
				if (bmp != null)
					sendBitmapLoaded(url, bmp);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Waits for the next URL; null once halted.
	 */
	private synchronized URL next() {
		// A loop, not a single wait, so a spurious wakeup or an interrupt waits again.
		while (!stop && queue.isEmpty()) {
			try {
				this.wait();
			} catch (InterruptedException e) {
				// the loop checks the flag again
			}
		}
		// After a halt, URLs still queued are dropped.
		return stop ? null : queue.poll();
	}
	
	private void sendBitmapLoaded(final URL url, final Bitmap bmp) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				// Checked when the post runs, so a bitmap fetched before a halt is still dropped.
				if (!stop)
					listener.onBitmapLoaded(url, bmp);
			}
		});
	}
	
	public synchronized void halt() {
		stop = true;
		// Wakes a waiting next(), so the thread ends.
		this.notify();
	}
}
