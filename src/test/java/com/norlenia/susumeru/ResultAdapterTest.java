/*
 * Twelve recommendations point their artwork at a RecommendationServer on loopback, and a real
 * ImageLoader forwards each bitmap to the adapter. Row 11 is checked for its 1-based number, its
 * names, a placeholder and then the server's art. After its view is reused for row 0, a late
 * bitmap for row 11 must leave row 0's placeholder alone.
 */
package com.norlenia.susumeru;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ResultAdapterTest {
	private ResultAdapter adapter;
	
	@Test
	public void rowsShowRankPlaceholderAndOnlyTheirOwnArt() throws Exception {
		RecommendationServer server = new RecommendationServer(0);
		Context context = RuntimeEnvironment.getApplication();
		List<CloudConnection.Recommendation> recs = new ArrayList<CloudConnection.Recommendation>();
		for (int i = 0; i < 12; i++) {
			CloudConnection.Recommendation r = new CloudConnection.Recommendation();
			r.name = "Name " + i;
			r.alternativeName = "Alias " + i;
			r.artworkUrl = "localhost:" + server.port() + "/art/" + i + ".png";
			recs.add(r);
		}
		// The lambda reads the field when called, and calls come only from the main looper after
		// the adapter is set.
		ImageLoader loader = new ImageLoader((url, bmp) -> adapter.onBitmapLoaded(url, bmp));
		loader.start();
		adapter = new ResultAdapter(context, recs, loader);
		
		View row = adapter.getView(11, null, null);
		ImageView artwork = (ImageView)row.findViewById(R.id.artwork);
		// Position 11 shows as number 12.
		assertEquals("12", DeviceRun.text(row, R.id.number));
		assertEquals("Name 11", DeviceRun.text(row, R.id.title));
		assertEquals("Alias 11", DeviceRun.text(row, R.id.alternativeTitle));
		assertEquals(placeholder(context, R.drawable.artwork_1), DeviceRun.pixel(artwork));
		
		int art = DeviceRun.art();
		// Up to 500 idles of at least 10 ms each, so about five seconds in all.
		for (int i = 0; i < 500 && DeviceRun.pixel(artwork) != art; i++)
			DeviceRun.idle();
		assertEquals(art, DeviceRun.pixel(artwork));
		
		// the view now shows row 0, so a late bitmap for row 11 is not applied
		adapter.getView(0, row, null);
		adapter.onBitmapLoaded(new URL("http://" + recs.get(11).artworkUrl), Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
		assertEquals(placeholder(context, R.drawable.artwork_0), DeviceRun.pixel(artwork));
		loader.halt();
		server.stop();
	}
	
	private static int placeholder(Context context, int id) {
		// Pixel (0,0) of the decoded drawable, compared with the image view's pixel.
		return BitmapFactory.decodeResource(context.getResources(), id).getPixel(0, 0);
	}
}
