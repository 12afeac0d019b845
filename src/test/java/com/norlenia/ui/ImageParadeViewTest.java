/*
 * Adds a red bitmap, starts the parade and draws the view into 40 by 20 bitmaps until one shows
 * red; after halt, two consecutive frames must be identical.
 */
package com.norlenia.ui;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageParadeViewTest {
	private final ImageParadeView view = new ImageParadeView(RuntimeEnvironment.getApplication());
	
	/**
	 * The sleep gives the parade time to move between frames.
	 */
	private Bitmap draw() throws InterruptedException {
		Bitmap screen = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(screen));
		Thread.sleep(20);
		return screen;
	}
	
	/**
	 * Looks along row 8 for a pixel whose red exceeds its green by more than 100, as pure red does
	 * with 255 against 0.
	 */
	private static boolean showsRed(Bitmap screen) {
		for (int x = 0; x < screen.getWidth(); x++)
			if (Color.red(screen.getPixel(x, 8)) > Color.green(screen.getPixel(x, 8)) + 100)
				return true;
		return false;
	}
	
	@Test
	public void paradeBringsBitmapsOnUntilHalted() throws Exception {
		view.layout(0, 0, 40, 0);
		// The height changes from 0 to 20 before any drawing.
		view.layout(0, 0, 40, 20);
		Bitmap red = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		red.eraseColor(Color.RED);
		view.addBitmap(red);
		view.parade();
		boolean shown = false;
		for (int i = 0; i < 200 && !shown; i++)
			shown = showsRed(draw());
		assertTrue(shown);
		
		view.halt();
		Thread.sleep(50);
		assertTrue(draw().sameAs(draw()));
	}
}
