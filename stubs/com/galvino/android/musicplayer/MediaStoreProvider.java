package com.galvino.android.musicplayer;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's media store (authority "media") and its media scanner, over an
 * in-memory SQLite database. It walks the folder named by the system property music.dir (none
 * gives an empty store): one audio row per .mp3, read with mp3agic, and one playlist per .m3u
 * whose lines are resolved against its folder. As the phone's decoder would, it tells
 * Robolectric's media player each song's length.
 */
public class MediaStoreProvider extends ContentProvider {
	SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE,"
				+ " title TEXT, artist TEXT, album TEXT, composer TEXT, year INTEGER, track INTEGER,"
				+ " duration INTEGER, is_music INTEGER)");
		db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
		// Playlist members hold only the list id and a path here, while the platform's members URI
		// also gives each member's audio id, play order and audio columns.
		db.execSQL("CREATE TABLE members (playlist_id INTEGER, _data TEXT)");
		scan();
		return true;
	}

	/**
	 * What the phone's scanner does: songs still there keep their ids, new ones are added, rows
	 * of deleted files are dropped and playlists are read again.
	 */
	public void scan() {
		List<File> files = new ArrayList<File>();
		String dir = System.getProperty("music.dir");
		if (dir != null)
			collect(new File(dir).getAbsoluteFile().toPath().normalize().toFile(), files);
		Cursor cur = db.query("audio", new String[] { "_data" }, null, null, null, null, null);
		while (cur.moveToNext()) {
			if (!new File(cur.getString(0)).exists())
				db.delete("audio", "_data = ?", new String[] { cur.getString(0) });
		}
		cur.close();
		db.delete("playlists", null, null);
		db.delete("members", null, null);
		for (File file : files)
			if (file.getName().toLowerCase().endsWith(".mp3"))
				addSong(file);
		for (File file : files)
			if (file.getName().toLowerCase().endsWith(".m3u"))
				addPlayList(file);
	}

	private void collect(File dir, List<File> files) {
		File[] children = dir.listFiles();
		if (children == null)
			return;
		for (File child : children) {
			if (child.isDirectory())
				collect(child, files);
			else
				files.add(child);
		}
	}

	private void addSong(File file) {
		String path = file.getPath();
		if (DatabaseUtils.queryNumEntries(db, "audio", "_data = ?", new String[] { path }) > 0)
			return;
		ContentValues values = new ContentValues();
		values.put("_data", path);
		String name = file.getName();
		values.put("title", name.substring(0, name.lastIndexOf('.')));
		values.put("is_music", 1);
		long duration = 0;
		try {
			Mp3File mp3 = new Mp3File(path);
			duration = mp3.getLengthInMilliseconds();
			ID3v1 tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : mp3.hasId3v1Tag() ? mp3.getId3v1Tag() : null;
			if (tag != null) {
				if (tag.getTitle() != null && tag.getTitle().length() > 0)
					values.put("title", tag.getTitle());
				values.put("artist", tag.getArtist());
				values.put("album", tag.getAlbum());
				values.put("year", leadingNumber(tag.getYear()));
				values.put("track", leadingNumber(tag.getTrack()));
				if (tag instanceof ID3v2)
					values.put("composer", ((ID3v2) tag).getComposer());
			}
		} catch (Exception ex) {
			// Not a readable MPEG file: the row keeps its file name and no length.
		}
		values.put("duration", duration);
		long id = db.insert("audio", null, values);
		Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(getContext(), uri),
				new ShadowMediaPlayer.MediaInfo((int) duration, 0));
	}

	private static int leadingNumber(String value) {
		int result = 0;
		for (int i = 0; value != null && i < value.length() && Character.isDigit(value.charAt(i)); i++)
			result = result * 10 + (value.charAt(i) - '0');
		return result;
	}

	private void addPlayList(File file) {
		String name = file.getName();
		ContentValues values = new ContentValues();
		values.put("name", name.substring(0, name.lastIndexOf('.')));
		long id = db.insert("playlists", null, values);
		try {
			BufferedReader reader = new BufferedReader(new FileReader(file));
			String line;
			while ((line = reader.readLine()) != null) {
				line = line.trim();
				if (line.length() == 0 || line.startsWith("#"))
					continue;
				File member = new File(line).isAbsolute() ? new File(line) : new File(file.getParentFile(), line);
				ContentValues row = new ContentValues();
				row.put("playlist_id", id);
				row.put("_data", member.toPath().normalize().toString());
				db.insert("members", null, row);
			}
			reader.close();
		} catch (Exception ex) {
			// An unreadable list stays empty.
		}
	}

	/**
	 * Answers content://media/external/audio/media, .../audio/playlists and
	 * .../audio/playlists/ID/members.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		List<String> segments = uri.getPathSegments();
		if (segments.size() == 3 && segments.get(2).equals("media"))
			return db.query("audio", projection, selection, selectionArgs, null, null, sortOrder);
		if (segments.size() == 3 && segments.get(2).equals("playlists"))
			return db.query("playlists", projection, selection, selectionArgs, null, null, sortOrder);
		// The caller's own selection is dropped for members and replaced by the list id, whereas
		// the platform provider applies the caller's selection as well.
		if (segments.size() == 5 && segments.get(4).equals("members"))
			return db.query("members", projection, "playlist_id = ?",
					new String[] { segments.get(3) }, null, null, sortOrder);
		return null;
	}

	@Override
	public String getType(Uri uri) {
		// Gives null for every URI, where the platform media store answers with the MIME type of
		// its audio and playlist URIs.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// This class refuses insert, delete and update alike, while the platform media store lets
		// an app with the needed permissions write its audio and playlist rows.
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
