/*
 * Stand-in for the device's media store: a ContentProvider that a run registers for
 * MediaStore.AUTHORITY. The audio query is answered with the tracks of a tab-separated file, one
 * a line: title, album, artist, album_id, duration in ms; an empty field is served as null, _id
 * and _data are made up, and the columns are those asked for. The system property music names the
 * file; the default is stubs/music.tsv. The album art of album N is stubs/albumart_N.png, where
 * that file exists.
 */
package com.norlenia.susumeru;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.Audio.Media;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {
	private static final List<String> FIELDS = Arrays.asList(Media.TITLE, Media.ALBUM, Media.ARTIST, Media.ALBUM_ID, Media.DURATION);
	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// The real media store filters by selection and sorts by sortOrder. This stub ignores both
		// and returns every line.
		MatrixCursor cursor = new MatrixCursor(projection);
		try {
			List<String> tracks = Files.readAllLines(Paths.get(System.getProperty("music", "stubs/music.tsv")));
			for (int i = 0; i < tracks.size(); i++) {
				String[] fields = tracks.get(i).split("\t", -1);
				Object[] row = new Object[projection.length];
				for (int j = 0; j < projection.length; j++) {
					int f = FIELDS.indexOf(projection[j]);
					if (projection[j].equals(Media._ID))
						row[j] = i + 1;
					else if (projection[j].equals(Media.DATA))
						row[j] = "/storage/emulated/0/Music/" + (i + 1) + ".mp3";
					else if (f >= 0 && !fields[f].isEmpty())
						row[j] = fields[f];
				}
				cursor.addRow(row);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return cursor;
	}
	
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		File art = new File("stubs/albumart_" + uri.getLastPathSegment() + ".png");
		if (!art.exists())
			throw new FileNotFoundException(uri.toString());
		return ParcelFileDescriptor.open(art, ParcelFileDescriptor.MODE_READ_ONLY);
	}
	
	@Override
	public boolean onCreate() {
		return true;
	}
	
	@Override
	public String getType(Uri uri) {
		return null;
	}
	
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The real media store adds a row and returns its Uri. This stub stores nothing and gives
		// null.
		return null;
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
	
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
