/*
 * Runs the whole activity with DeviceRun.analyze against a RecommendationServer on loopback.
 * analyze stores a server address in the settings, taps the start page and idles until the results
 * or an error show.
 */
package com.norlenia.susumeru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnalyzerActivityTest {
	/**
	 * useMusic sets this property, and clearing it returns later tests to the default track file.
	 */
	@After
	public void clearMusic() {
		System.clearProperty("music");
	}
	
	@Test
	public void tapShowsRankedRecommendationsWithArtwork() throws Exception {
		RecommendationServer server = new RecommendationServer(0);
		AnalyzerActivity activity = DeviceRun.analyze("http://localhost:" + server.port() + "/");
		ListView list = (ListView)activity.findViewById(R.id.result_list);
		// The art is fetched from the server, so the server is stopped only after every row shows
		// it.
		assertTrue(DeviceRun.awaitArt(list));
		server.stop();
		// The server ranks artists by count, highest first, with ties broken by name.
		String[] names = { "The Lanterns", "Juniper", "Ada Vale", "Marrow Bay" };
		assertEquals(names.length, list.getChildCount());
		for (int i = 0; i < names.length; i++)
			assertEquals(names[i], DeviceRun.text(list.getChildAt(i), R.id.title));
		// The three are scanning, one progress text and compiling; the progress text is checked
		// only for its prefix, since the names vary.
		assertEquals(3, DeviceRun.statuses.size());
		assertEquals(activity.getString(R.string.scanning), DeviceRun.statuses.get(0));
		assertTrue(DeviceRun.statuses.get(1).startsWith(activity.getString(R.string.analyzing, "")));
		assertEquals(activity.getString(R.string.compiling), DeviceRun.statuses.get(2));
	}
	
	@Test
	public void onlyShortTracksAreNotEnoughMusic() throws Exception {
		MusicScannerTest.useMusic("Intro\tAlbum\tArtist\t1\t60000", "Outro\tAlbum\tArtist\t1\t90000");
		assertError(R.string.not_enough_music, AnalyzerActivity.DEFAULT_SERVER);
	}
	
	@Test
	public void unreachableServerSaysOops() throws Exception {
		RecommendationServer server = new RecommendationServer(0);
		// Starting and then stopping the server gives a port on which nothing listens.
		server.stop();
		assertError(R.string.oops, "http://localhost:" + server.port() + "/");
	}
	
	private static void assertError(int message, String server) throws Exception {
		AnalyzerActivity activity = DeviceRun.analyze(server);
		assertEquals(activity.getString(message), DeviceRun.text(activity.getWindow().getDecorView(), R.id.error));
	}
}
