/*
 * Each scan writes the given tracks to a temporary file and registers MediaStoreProvider for the
 * media store authority to serve them. It then runs a MusicScanner on its own thread to the end
 * and idles the main looper, so the posted callbacks reach this listener. The listener methods
 * record what arrives, and the tests check it for merging, filtering, progress and halting.
 */
package com.norlenia.susumeru;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.provider.MediaStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MusicScannerTest implements MusicScanner.Listener {
	/**
	 * Album ids, taken as the last segment of each artwork URI.
	 */
	private final List<String> artwork = new ArrayList<String>();
	/**
	 * The total number of titles, albums and artists in each progress call.
	 */
	private final List<Integer> batches = new ArrayList<Integer>();
	private List<MusicScanner.Result> titles, albums, artists;
	
	public void onArtworkFound(Uri artworkUri) {
		artwork.add(artworkUri.getLastPathSegment());
	}
	
	public void onMusicScanProgress(List<String> titles, List<String> albums, List<String> artists) {
		batches.add(titles.size() + albums.size() + artists.size());
	}
	
	public void onMusicScanComplete(List<MusicScanner.Result> titles, List<MusicScanner.Result> albums,
			List<MusicScanner.Result> artists) {
		this.titles = titles;
		this.albums = albums;
		this.artists = artists;
	}
	
	/**
	 * Scans the given tracks, halted or not once the scan has posted all it found.
	 */
	private void scan(boolean halt, String... tracks) throws Exception {
		useMusic(tracks);
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		MusicScanner scanner = new MusicScanner(RuntimeEnvironment.getApplication(), this);
		scanner.start();
		// Joining first means every callback is already posted, so a halt here tests that
		// delivery, not the scan, is cut off.
		scanner.join();
		if (halt)
			scanner.halt();
		shadowOf(getMainLooper()).idle();
	}
	
	/**
	 * Points the media store's stand-in at a file of the given tracks.
	 */
	static void useMusic(String... tracks) throws Exception {
		File music = File.createTempFile("music", ".tsv");
		music.deleteOnExit();
		Files.write(music.toPath(), String.join("\n", tracks).getBytes("UTF-8"));
		System.setProperty("music", music.getPath());
	}
	
	@After
	public void clearMusic() {
		System.clearProperty("music");
	}
	
	@Test
	public void namesMergeAndShortOrGenericEntriesAreLeftOut() throws Exception {
		// With no tracks the file is empty, and completion still arrives, with three empty lists.
		scan(false);
		assertTrue(titles.isEmpty() && albums.isEmpty() && artists.isEmpty());
		
		// "song A" and "artist q" merge with the first spelling despite case, and a duration of 0
		// still counts, while 119999 ms is left out and 120000 ms is kept. The album "Music" and
		// the artist "<unknown>" are dropped.
		scan(false,
				"Song A\tAlbum X\tArtist Q\t1\t200000",
				"song A\tALBUM X\tartist q\t1\t0",
				"Short\tShort Album\tShort Artist\t2\t119999",
				"Song B\tMusic\t<unknown>\t1\t120000");
		// Album 1 is reported once although three kept tracks name it, and album 2 is not reported
		// at all.
		assertEquals("[1]", artwork.toString());
		assertEquals(2, titles.size());
		for (MusicScanner.Result r : titles)
			assertEquals(r.name.equals("Song A") ? 2 : 1, r.count);
		assertEquals(1, albums.size());
		assertEquals("Album X", albums.get(0).name);
		assertEquals(2, albums.get(0).count);
		assertEquals(1, artists.size());
		assertEquals("Artist Q", artists.get(0).name);
		assertTrue(batches.isEmpty());
	}
	
	@Test
	public void progressComesInBatchesOfTenAndStopsAtHalt() throws Exception {
		String[] tracks = new String[5];
		for (int i = 0; i < tracks.length; i++)
			tracks[i] = "Title " + i + "\tAlbum " + i + "\tArtist " + i + "\t" + i + "\t200000";
		scan(true, tracks);
		// Halted before delivery, so not even completion arrives and artists stays null.
		assertTrue(batches.isEmpty() && artwork.isEmpty());
		assertNull(artists);
		
		scan(false, tracks);
		assertEquals("[12]", batches.toString());
		assertEquals(5, artists.size());
	}
}
