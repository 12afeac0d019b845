/*
 * Posts three artist counts to a RecommendationServer on loopback, with the test itself as the
 * listener. send joins the connection thread so its post is already queued, may halt it, and then
 * idles the main looper, which delivers the post unless halted.
 */
package com.norlenia.susumeru;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CloudConnectionTest implements CloudConnection.Listener {
	private List<CloudConnection.Recommendation> recommendations;
	private Exception error;
	
	public void onRecommendations(List<CloudConnection.Recommendation> recommendations) {
		this.recommendations = recommendations;
	}
	
	public void onCloudError(Exception e) {
		error = e;
	}
	
	private void send(String server, boolean halt) throws Exception {
		// Built only because Result is an inner class and needs an enclosing scanner; it is never
		// started.
		MusicScanner scanner = new MusicScanner(RuntimeEnvironment.getApplication(), null);
		// Cy has 3 and Al and Bo 1 each, so the server ranks Cy first and then breaks the tie by
		// name: Cy, Al, Bo.
		List<MusicScanner.Result> artists = Arrays.asList(scanner.new Result(MusicScanner.Type.ARTIST, "Bo", 1),
				scanner.new Result(MusicScanner.Type.ARTIST, "Cy", 3), scanner.new Result(MusicScanner.Type.ARTIST, "Al", 1));
		List<MusicScanner.Result> none = Collections.emptyList();
		CloudConnection cloud = new CloudConnection(server, none, none, artists, this);
		cloud.start();
		cloud.join();
		if (halt)
			cloud.halt();
		shadowOf(getMainLooper()).idle();
	}
	
	@Test
	public void recommendationsArriveRanked() throws Exception {
		RecommendationServer server = new RecommendationServer(0);
		send("http://localhost:" + server.port() + "/", false);
		server.stop();
		assertNull(error);
		assertEquals(3, recommendations.size());
		String[] names = { "Cy", "Al", "Bo" };
		for (int i = 0; i < names.length; i++)
			assertEquals(names[i], recommendations.get(i).name);
		assertNull(recommendations.get(0).alternativeName);
		assertEquals("localhost:" + server.port() + "/art/0.png", recommendations.get(0).artworkUrl);
	}
	
	@Test
	public void unreachableServerGivesErrorUnlessHalted() throws Exception {
		RecommendationServer server = new RecommendationServer(0);
		server.stop();
		// The halt comes after the thread has finished but before delivery, so no error arrives.
		send("http://localhost:" + server.port() + "/", true);
		assertNull(error);
		send("http://localhost:" + server.port() + "/", false);
		assertNotNull(error);
		// Only the error path ran in either call.
		assertNull(recommendations);
	}
}
