/*
 * Loads the device's song list into the MusicApplication, either from its saved copy or by
 * scanning MediaStore. Unless a rescan is forced, prepare first tries mApp.readSongList; otherwise
 * it turns each music row into an Item passed to mApp.addSong, collects playlist ids and names,
 * then queries each playlist's member file paths into the matching MusicApplication.PlayList. Each
 * query stage catches and logs its own exceptions and closes its cursor, so a failed stage does
 * not stop the later ones. After a scan the application is flagged as retrieved and as needing a
 * save.
 */
package com.galvino.android.musicplayer;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.util.Date;
import java.util.HashMap;

/**
 * Class that reads the music files from media store.
 * 
 */
public class MusicRetriever {
	final String TAG = "MusicRetriever";
	ContentResolver mContentResolver;

	/**
	 * One song built from a MediaStore row; the selected, markedForDeletion and isPlaying flags
	 * start false and are not set by either constructor.
	 */
	public static class Item {
		boolean selected = false;
		public boolean markedForDeletion = false;
		boolean isPlaying = false;
		long id;
		String fullName = "";
		String title;
		String album;
		String artist;
		String composer;
		long duration;
		int year;
		int track;
		Date date;
		String path;

		public Item() {
		}

		public Item(long id, String composer, String artist, String title,
				String album, String path, String fullName, long duration,
				Date date, int year, int track) {
			this.id = id;
			this.artist = artist;
			this.title = title;
			this.album = album;
			this.path = path;
			this.duration = duration;
			this.fullName = fullName;
			this.date = date;
			this.year = year;
			this.composer = composer;
			this.track = track;
		}

		/**
		 * Two items are equal when they have the same class and the same path; on a match this
		 * item also takes the other item's id, so calling equals can change this object's id.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this.getClass() == obj.getClass()) {
				Item item1 = (Item) obj;
				if (item1.getPath().equals(getPath())) {
					this.id = item1.id;
					return true;
				}
			}
			return false;
		}

		/**
		 * Hashes the path only, consistent with equals, so path must be non-null before an item is
		 * hashed.
		 */
		@Override
		public int hashCode() {
			return this.path.hashCode();
		}

		public void setIsPlaying(boolean value) {
			this.isPlaying = value;
		}

		public boolean isPlaying() {
			return this.isPlaying;
		}

		public void setSelected(boolean value) {
			this.selected = value;
		}

		public boolean isSelected() {
			return this.selected;
		}

		public long getId() {
			return id;
		}

		public String getArtist() {
			return artist;
		}

		public String getTitle() {
			return title;
		}

		public String getAlbum() {
			return album;
		}

		public long getDuration() {
			return duration;
		}

		public String getFullName() {
			return fullName;
		}

		public String getPath() {
			return path;
		}

		public Date getDate() {
			return date;
		}

		public int getYear() {
			return year;
		}

		public int getTrack() {
			return track;
		}

		public String getComposer() {
			return composer;
		}

		/**
		 * Appends id to the external audio content URI; for example, id 42 yields that URI
		 * followed by "/42".
		 */
		public Uri getURI() {
			return ContentUris.withAppendedId(
					android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
					id);
		}
	}

	public MusicRetriever(ContentResolver cr) {
		mContentResolver = cr;
	}

	/**
	 * Loads music data. This method may take long, so be sure to call it
	 * asynchronously without blocking the main thread.
	 */
	public void prepare(MusicApplication mApp, boolean forceScan) {

		// Use the saved song list unless a rescan is forced.
		if (!forceScan && mApp.readSongList()) {
			// readSongList succeeded, so no MediaStore query runs and no save is requested.
			mApp.isMusicAlreadyRetrieved = true;
		} else {
			Uri uri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

			Log.i(TAG, "Querying media...");
			Log.i(TAG, "URI: " + uri.toString());

			Cursor cur = null;

			// Query the storage for music files using the MediaStore API.
			try {

				// With a null projection every column comes back, which is why the column indices
				// below are looked up by name.
				cur = mContentResolver.query(
						uri,
						null, // Which columns to return.
						MediaStore.Audio.Media.IS_MUSIC + " = 1", // Which
																	// rows
																	// to
																	// return
																	// (music
																	// only).
						null, // Selection arguments (none).
						null // Default sort order.
				);

				Log.i(TAG,
						"Query finished. "
								+ (cur == null ? "Returned NULL." : "Returned a cursor."));

				if (cur == null) {
					// Query failed...
					Log.e(TAG, "Failed to retrieve music: cursor is null :-(");
				} else if (!cur.moveToFirst()) {
					// Nothing to query. There is no music on the device. How
					// boring.
					Log.e(TAG, "Failed to move cursor to first row (no query results).");
				} else {
					// The total row count is handed over before the first addSong call.
					mApp.prepareFolderPlayLists(cur.getCount());
					Log.i(TAG, "Listing...");
					// retrieve the indices of the columns where the ID,
					// title,
					// etc. of the song are
					int artistColumn = cur
							.getColumnIndex(MediaStore.Audio.Media.ARTIST);
					int titleColumn = cur
							.getColumnIndex(MediaStore.Audio.Media.TITLE);
					int albumColumn = cur
							.getColumnIndex(MediaStore.Audio.Albums.ALBUM);
					int durationColumn = cur
							.getColumnIndex(MediaStore.Audio.Media.DURATION);
					int composerColumn = cur
							.getColumnIndex(MediaStore.Audio.Media.COMPOSER);
					// If a column is absent, getColumnIndex gives -1 and the read in the loop
					// throws; the catch below logs it and the loop ends.
					int idColumn = cur.getColumnIndex(MediaStore.Audio.Media._ID);

					int pathColumn = cur
							.getColumnIndex(MediaStore.Audio.Media.DATA);
					int yearColumn = cur
							.getColumnIndex(MediaStore.Audio.Media.YEAR);
					int trackColumn = cur
							.getColumnIndex(MediaStore.Audio.Media.TRACK);

					Item currentItem = null;
					int fileCount = 0;
					// add each song to the application
					do {
						String title = cur.getString(titleColumn);
						String artist = cur.getString(artistColumn);
						String composer = cur.getString(composerColumn);
						String album = cur.getString(albumColumn);
						int year = cur.getInt(yearColumn);
						int track = cur.getInt(trackColumn);

						final String filePath = cur.getString(pathColumn);
						final File audioFile = new File(filePath);

						// File.lastModified returns 0 when the file is missing or unreadable, so
						// such songs get a date at the start of the epoch.
						Date date = new Date(audioFile.lastModified());
						currentItem = new Item(cur.getLong(idColumn),
								composer, artist, title, album, filePath,
								"", cur.getLong(durationColumn), date,
								year, track);
						// Songs are added one row at a time, so an exception partway through
						// leaves the earlier rows already in mApp.
						mApp.addSong(currentItem);
						++fileCount;
					} while (cur.moveToNext());

					Log.i(TAG, "Done querying media. MusicRetriever "
							+ "is ready. Total Files:" + fileCount);
				}
			} catch (Exception ex) {
				// The exception is only logged, so the playlist queries below still run.
				Log.e(TAG, "Exception:" + ex.getMessage());
			} finally {
				if (cur != null && !cur.isClosed()) {
					cur.close();
				}
			}

			Cursor playListCursor = null;
			// Maps each MediaStore playlist id to its name; the id is needed to query members and
			// the name to look up the application's PlayList.
			HashMap<Long, String> playLists = new HashMap<Long, String>();
			try {
				playListCursor = mContentResolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
						new String[] { "*" }, null, null, null);

				if (playListCursor == null) {
					// Query failed...
					Log.i(TAG, "No PlayLists Found.");
				} else if (!playListCursor.moveToFirst()) {
					// Nothing to query. There are no playlists on the device.
					Log.e(TAG, "Failed to move cursor to first row (no query results).");
				} else {
					do {
						String playListName = playListCursor
								.getString(playListCursor
										.getColumnIndex(MediaStore.Audio.Playlists.NAME));

						playLists.put(
								playListCursor.getLong(playListCursor
										.getColumnIndex(MediaStore.Audio.Playlists._ID)),
								playListName);
					} while (playListCursor.moveToNext());
				}
			} catch (Exception ex) {
				Log.e(TAG, "Exception:" + ex.getMessage());
			} finally {
				if (playListCursor != null && !playListCursor.isClosed()) {
					playListCursor.close();
				}
			}

			// PlayList
			Cursor pcur = null;
			// Each playlist gets its own query; pcur is closed in each iteration's finally, and an
			// exception skips only the rest of that playlist.
			for (long id : playLists.keySet()) {
				try {
					MusicApplication.PlayList pl = mApp.getPlayList(playLists.get(id));
					pcur = mContentResolver
							.query(MediaStore.Audio.Playlists.Members
									.getContentUri("external", id),
									new String[] { MediaStore.Audio.Playlists.Members.DATA },
									null,
									null,
									null);

					if (pcur == null) {
						// Query failed...
						Log.i(TAG, "No Songs Found.");
					} else if (!pcur.moveToFirst()) {
						// Nothing to query. The playlist is empty.
						Log.e(TAG, "Failed to move cursor to first row (no query results).");
					} else {
						do {

							// retrieve the index of the column holding the
							// song's file path
							int nameColumn = pcur
									.getColumnIndex(MediaStore.Audio.Playlists.Members.DATA);

							String song = pcur.getString(nameColumn);
							// Members are stored by file path from the DATA column, not by audio
							// id.
							pl.addSong(song);
							Log.e(TAG,
									String.format("%s : %s",
											playLists.get(id), 
											song));

						} while (pcur.moveToNext());
					}
				} catch (Exception ex) {
					Log.e(TAG, "Exception:" + ex.getMessage());
				} finally {
					if (pcur != null && !pcur.isClosed()) {
						pcur.close();
					}
				}

			}

			// Reached whether or not the queries above succeeded, so even an empty or failed scan
			// is marked retrieved and due for saving.
			mApp.isMusicAlreadyRetrieved = true;

			mApp.setSaveRequired();
		}
	}

	public ContentResolver getContentResolver() {
		return mContentResolver;

	}
}
