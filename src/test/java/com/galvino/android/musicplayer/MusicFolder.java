package com.galvino.android.musicplayer;

import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * A music folder for the media store stand-in: copies of silence.mp3 tagged with the year 2004
 * (so that no digits of the temporary path give the year), ten times longer
 * (11.5 s), and .m3u lists.
 */
class MusicFolder {
	final File dir;

	MusicFolder(File dir) {
		this.dir = dir;
		System.setProperty("music.dir", dir.getPath());
	}

	File song(String path, String title, String artist, String album) throws Exception {
		return song(path, title, artist, album, null, null);
	}

	File song(String path, String title, String artist, String album, String lyrics, byte[] image)
			throws Exception {
		File file = new File(dir, path);
		file.getParentFile().mkdirs();
		File plain = File.createTempFile("plain", ".mp3");
		try (InputStream in = MusicFolder.class.getResourceAsStream("/silence.mp3")) {
			byte[] frames = in.readAllBytes();
			byte[] data = new byte[frames.length * 10];
			for (int i = 0; i < 10; i++)
				System.arraycopy(frames, 0, data, i * frames.length, frames.length);
			Files.write(plain.toPath(), data);
		}
		Mp3File mp3 = new Mp3File(plain.getPath());
		ID3v24Tag tag = new ID3v24Tag();
		tag.setTitle(title);
		tag.setArtist(artist);
		tag.setAlbum(album);
		tag.setYear("2004");
		if (lyrics != null)
			tag.setLyrics(lyrics);
		if (image != null)
			tag.setAlbumImage(image, "image/png");
		mp3.setId3v2Tag(tag);
		mp3.save(file.getPath());
		plain.delete();
		return file;
	}

	File playlist(String path, String... lines) throws Exception {
		File file = new File(dir, path);
		Files.write(file.toPath(), Arrays.asList(lines));
		return file;
	}
}
