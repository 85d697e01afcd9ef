/*
 * Holds the app-wide state of a music player: the scanned song library, a grid of playlist cells,
 * the map from each song to the cell that owns it, and a play queue with shuffle, repeat and
 * request handling. Songs enter through addSong, which picks a cell per folder, or through
 * readSongList, which restores three private files and builds the default 30x20 grid when none was
 * loaded. setForPlay fills the queue from chosen cells and getNextItem draws from it. Mutators set
 * mSaveRequired, and saveSongList writes everything back and clears that flag.
 */
package com.galvino.android.musicplayer;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.format.Time;
import android.util.Log;
import android.widget.Toast;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;
import com.galvino.android.musicplayer.MusicRetriever.Item;
import com.galvino.android.musicplayer.MusicService.State;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MusicApplication extends Application {
	final String TAG = "MusicApplication";

	/**
	 * All restarts the round by resetting mRemainingCount, ONE makes getNextItem return the last
	 * queue entry, and NONE lets the remaining count run down to zero.
	 */
	enum RepeatMode {All,ONE,NONE};
	enum PlayerMode {EDIT_MODE,PLAY_MODE,ADD_MODE,NONE};
	RepeatMode mRepeatMode = RepeatMode.All;
	/**
	 * Set by nearly every mutator below and cleared only by saveSongList, so saveIfRequired writes
	 * only after a change.
	 */
	protected boolean mSaveRequired = false;
	PlayerMode mPlayerMode = PlayerMode.PLAY_MODE;
	/**
	 * Cycled through 0..10 by getNextIcon.
	 */
	protected int mCurrentColor = 1;
	/**
	 * Persisted as the "skin" entry of the .settings file.
	 */
	protected int skinBackground=0;
	
    protected boolean showItemMoveAlert=true;
	protected boolean isCopyItems = false;
	/**
	 * Each library item maps to the cell that owns it; that cell's count is raised or lowered
	 * alongside every change here.
	 */
	protected Map<MusicRetriever.Item, PlayList> songs = new HashMap<MusicRetriever.Item, PlayList>();
	/**
	 * Grid cells in list order; createEmptyPlayLists numbers them from 1, and addPlayList gives a
	 * new cell the id size + 1.
	 */
	protected ArrayList<PlayList> cells = new ArrayList<PlayList>();
	/**
	 * Flat library list, searched linearly by path in getItemBySongPath.
	 */
	protected ArrayList<MusicRetriever.Item> mSongItems = new ArrayList<MusicRetriever.Item>();
	
	protected boolean mShowNotice = true;
	protected boolean mShowList = false;
	protected boolean mShowDetails = false;
	protected boolean mShownInitialHelp = false;
	protected boolean mShowPallette = false;
	protected boolean mShowIconDialog = false;
	protected boolean mIsIconMode = true;
	protected String mSearchParams = "";
	protected boolean mShowEqualizerDialog = false;
	protected boolean mShowBgDialog = false;
	protected boolean mShowTagEditorDialog = false;
	protected int mSortOrder = 0;
	
	private String otherName = "com.galvino.galvino_unlocker";
	
	
	protected long life = 2421;
	protected String myName = "";
	
	/**
	 * Changed through setPlayerStatus and setCurrentPlayItem; processRewindRequest and
	 * moveCurrentSongToPlaylist act only when it is not Stopped.
	 */
	private MusicService.State mPlayerStatus = State.Stopped;

	private Bitmap currentAlbumArt = null;
	private String currentLyrics = null;
	public boolean isMusicAlreadyRetrieved = false;
	public boolean isMusicJustScanned = false;
	public boolean isMusicRetrieving = false;
	
	private MusicRetriever.Item currentPlayItem = null;
	private boolean mIsShuffleOn = true;
	/**
	 * Ordering rule kept by getNextItem: the first mRemainingCount entries are not yet played in
	 * this round, and each played entry is appended at the end.
	 */
	private ArrayList<MusicRetriever.Item> mPlayQueue = new ArrayList<MusicRetriever.Item>();
	private int mRemainingCount = 0;
	/**
	 * Index of the cell last used by skipPlayListRoundRobin.
	 */
	private int roundRobinPlayListIndex = 0;
	private int crossFade = 0;
	private int autoJump = 1;

	Random mRandom = new Random();
	/**
	 * First-in first-out list of songs the user queued; getNextItem serves these before drawing
	 * from the queue.
	 */
	ArrayList<MusicRetriever.Item> mRequests = new ArrayList<MusicRetriever.Item>();
	/**
	 * Used both to write the date field of .songlist and to read it back, so the two stay in the
	 * same format.
	 */
	SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
	SimpleDateFormat yearformat = new SimpleDateFormat("yyyy");
	
	/**
	 * Any four-digit run starting with 1 or 2, used by processMetadata to pull a year out of the
	 * file path.
	 */
	Pattern yearPattern = Pattern.compile("(1|2)[0-9][0-9][0-9]");
	/**
	 * Leading digits of the built name, taken as a track number.
	 */
	Pattern numberPattern = Pattern.compile("^[0-9]+");
	
    /**
     * Parent folder path to icon index, so sibling folders get the same icon.
     */
    protected Map<String, Integer /*icon*/> folderIcons = new HashMap<String, Integer>();
    /**
     * Parent folder path to the grid row of its last claimed cell, so sibling folders are placed
     * on the same row.
     */
    protected Map<String/*parent*/, Integer /*row*/> folderRows = new HashMap<String, Integer>();
    /**
     * Full folder path to the cell holding that folder's songs.
     */
    protected Map<String, PlayList /*playlist*/> folderPlayLists = new HashMap<String, PlayList>();
    /**
     * Matches digit runs, a capital followed by a lowercase letter, a separator followed by a
     * letter, and a lowercase letter followed by two capitals; makeTitle builds initials from
     * these.
     */
    Pattern capsPattern = Pattern.compile("[0-9]+|[A-Z][a-z]|(_|-| )[A-Za-z]|[a-z][A-Z][A-Z]");
	
	/**
	 * getNextIcon returns indices into this table counted from the end, so only its final eleven
	 * entries, the folder drawables, are handed out for folders.
	 */
	protected static int[] backGroundList = {R.drawable.plbg0,R.drawable.plbg39,R.drawable.plbg17,R.drawable.plbg26,R.drawable.plbgpl,R.drawable.plbg15,R.drawable.plbg35,
		R.drawable.plbg36,R.drawable.plbg37,R.drawable.plbg2,R.drawable.plbg13,R.drawable.plbg3,R.drawable.plbg6,R.drawable.plbg7,R.drawable.plbg8,R.drawable.plbg9,R.drawable.plbg10,R.drawable.plbg44,
		R.drawable.plbg33,R.drawable.plbg34,R.drawable.plbg64,R.drawable.plbg12,R.drawable.plbg4,R.drawable.plbg5,R.drawable.plbg1,R.drawable.plbg14,R.drawable.plbg23,R.drawable.plbg24,
		R.drawable.plbg20,R.drawable.plbg16,R.drawable.plbg22,R.drawable.plbg21,R.drawable.plbg11,R.drawable.plbg60,R.drawable.plbg25,R.drawable.plbg59,R.drawable.plbg61,R.drawable.plbg29,R.drawable.plbg32,R.drawable.plbg38, R.drawable.plbg18,
		R.drawable.folder10, R.drawable.folder11,R.drawable.folder6,R.drawable.folder7,R.drawable.folder3,R.drawable.folder1,R.drawable.folder2,R.drawable.folder4,R.drawable.folder5,R.drawable.folder8,R.drawable.folder9};
	
	
	protected static int[] skinList = {R.drawable.bg62, R.drawable.bg31,R.drawable.bg34,R.drawable.bg35,R.drawable.bg36,  R.drawable.bg37,R.drawable.bg39, R.drawable.bg11, 
		R.drawable.bg13, R.drawable.bg14, R.drawable.bg15, R.drawable.bg16, R.drawable.bg20,  
		R.drawable.bg21, R.drawable.bg24, R.drawable.bg25, 
		R.drawable.bg26, R.drawable.bg28,R.drawable.bg52, R.drawable.bg53, 
		R.drawable.bg54, R.drawable.bg55,R.drawable.bg57, R.drawable.bg60, 
		R.drawable.bg61,R.drawable.bg66, R.drawable.bg68, R.drawable.bg69, 
		R.drawable.bg70, R.drawable.bg71,R.drawable.bg72, R.drawable.bg73, 
		R.drawable.bg75, R.drawable.bg76,R.drawable.bg78, R.drawable.bg81, 
		R.drawable.bg84, R.drawable.bg86, R.drawable.bg89, R.drawable.bg94,R.drawable.bg96, R.drawable.bg97,R.drawable.bg98, R.drawable.bg99};

	public String[] bandNames;
	public String[] presetNames;
	public short[] range;

	/**
	 * Capped at the 20 most recent by addArtBitmap.
	 */
	ArrayList<Bitmap> recentArtPics = new ArrayList<Bitmap>();

	/**
	 * Starts at -1; evaluate sets 0 or -1 and validate sets 1, 2 or -1. moveToPlaylist copies
	 * instead of moving only when this is not negative and isCopyItems is set.
	 */
	int checksum = -1;
    
    /**
     * Cached by getTrashPlayList after the first lookup.
     */
    PlayList mTrashPlayList = null;
    /**
     * Private icon file name to decoded bitmap, filled from .png files by readSongList and by
     * saveBitmap.
     */
    HashMap<String, Bitmap> privateIcons = new HashMap<String, Bitmap>();
    
    
	
	/**
	 * Bit flags tested against helpStatus; a set bit means that help screen is no longer shown.
	 */
	final int mainHelp = 1;
	final int listHelp = 2;
	final int detailsHelp = 4;
	final int iconHelp = 8;
	final int tagHelp = 16;
	final int artHelp = 32;
	final int paletteHelp = 64;
	final int bgHelp = 128;
	/**
	 * Persisted as "helpStatus" in .settings.
	 */
	private int helpStatus = 0;
	
	/**
	 * Only Stopped clears the current item and its playing flag; Playing or Paused leave the item
	 * in place.
	 */
	public void setPlayerStatus(State value)
	{
		this.mPlayerStatus = value;
		if (value == State.Stopped && currentPlayItem != null)
		{
			currentPlayItem.setIsPlaying(false);
			currentPlayItem = null;
		}
	}
	public State getPlayerStatus()
	{
		return this.mPlayerStatus;
	}
	/**
	 * Both cached fields are reset first, so a file with no ID3v2 tag, no picture, or a read that
	 * throws leaves them null; the exception is swallowed. Lyrics text is the quoted title,
	 * artist, album and composer, each on its own line when non-empty, followed by the lyrics.
	 */
	public Bitmap prepareAlbumArt() {
		this.currentAlbumArt = null;
		this.currentLyrics = null;
		if (currentPlayItem != null)
		{
			try
			{
				Mp3File file = new Mp3File(currentPlayItem.path);
		        if (file.hasId3v2Tag()) 
		        {
		            ID3v2 id3v2Tag = file.getId3v2Tag();
		            byte[] imageData = id3v2Tag.getAlbumImage();
		            if (imageData != null)
		            {
			            this.currentAlbumArt = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
		            }
		            
		            String lyrics = id3v2Tag.getLyrics();
		            if (lyrics != null && lyrics.length() > 0)
		            {
		            	StringBuilder info = new StringBuilder();
		    	        
		            	String tmp = id3v2Tag.getTitle();
		            	if (tmp != null && tmp.length() > 0)
						{
		            		info.append("\"" + tmp + "\"\n");
						}
		            	
		            	tmp = id3v2Tag.getArtist();
		            	if (tmp != null && tmp.length() > 0)
						{
		            		info.append(tmp + "\n");
						}
		            	
		            	tmp = id3v2Tag.getAlbum();
		            	if (tmp != null && tmp.length() > 0)
						{
		            		info.append(tmp + "\n");
						}
		            	
		            	tmp = id3v2Tag.getComposer();
		            	if (tmp != null && tmp.length() > 0)
						{
		            		info.append(tmp + "\n");
						}
		            	
		            	info.append("\n\n" + lyrics + "\n");
		            	info.append("\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n");
		            	this.currentLyrics = info.toString();
		            }
		        }
			}catch(Exception ex){}
			
			
			// Returns null when the tag had no image or the image bytes could not be decoded.
			return this.currentAlbumArt;
		}
		else
			return null;
	}
	public Bitmap getCurrentAlbumArt()
	{
		return this.currentAlbumArt;
	}

	public String getCurrentLyrics()
	{
		return this.currentLyrics;
	}
	/**
	 * Reads the file's tag on the calling thread before marking the status Playing, so
	 * getCurrentAlbumArt and getCurrentLyrics are ready once this returns.
	 */
	public void
	setCurrentPlayItem(MusicRetriever.Item item)
	{
		this.currentPlayItem = item;
		this.prepareAlbumArt();
		this.mPlayerStatus = State.Playing;
	}
	public MusicRetriever.Item
	getCurrentPlayItem()
	{
		return this.currentPlayItem;
	}

	public PlayList
	getPlayList(MusicRetriever.Item song)
	{
		return this.songs.get(song);
	}
	
	/**
	 * prepareSongList already sorts, but its sortItems call reads the old queue's size; this
	 * second sort runs after the new list is in mPlayQueue, so mRemainingCount matches the new
	 * queue and a fresh round starts.
	 */
	public void
	setForPlay(ArrayList<PlayList> playLists)
	{
		mPlayQueue = prepareSongList(playLists);
		sortItems(mPlayQueue);
	}
	/**
	 * Splits each built name on single spaces and keeps words longer than two characters; the set
	 * removes duplicates, and matching is case-sensitive.
	 */
	public Set<String> prepareSearchTokens(ArrayList<MusicRetriever.Item> items)
	{
		Set<String> tokens = new HashSet<String>();
		for(MusicRetriever.Item item: items)
		{
			String[] lst = item.fullName.split(" ");
			for(String s: lst)
			{
				if (s.length() > 2)
					tokens.add(s);
			}
		}
		return tokens;
	}
	public ArrayList<MusicRetriever.Item>
	prepareSongList(ArrayList<PlayList> cellList)
	{
		ArrayList<MusicRetriever.Item> items = new ArrayList<MusicRetriever.Item>();
		// A null or empty selection means every song in the library.
		if (cellList == null || cellList.size() == 0)
		{
			for (Map.Entry<MusicRetriever.Item, PlayList> entry : songs.entrySet()) 
			{
				MusicRetriever.Item item = entry.getKey();
				items.add(item);
			}
		}
		else
		{
			// A set merges songs owned by the chosen cells with songs merely listed in their song
			// strings, so a song found both ways appears once.
			Set<MusicRetriever.Item> lst = new HashSet<MusicRetriever.Item>();
			for (Map.Entry<MusicRetriever.Item, PlayList> entry : songs.entrySet()) 
			{
				MusicRetriever.Item item = entry.getKey();
				PlayList pl = entry.getValue();
				if (cellList.contains(pl))
				{
					lst.add(item);
				}
			}
			for(PlayList p: cellList)
			{
				if (p.getSongs().length() > 0)
				{
					// A song string holds paths each preceded by a double quote, e.g.
					// "\"/a.mp3\"/b.mp3" splits into "", "/a.mp3" and "/b.mp3"; the empty first
					// piece fails the length check, and paths with no library item are skipped.
					String[] songPaths = p.getSongs().split("\"");
					for(String path: songPaths)
					{
						if (path.length() > 0)
						{
							MusicRetriever.Item item = getItem(path);
							if (item != null)
							{
								lst.add(item);
							}
						}
					}
				}
			}
			items.addAll(lst);
		}
		
		sortItems(items);
		return items;
	}
	
	/**
	 * Moves to the next cell after the current index that owns songs and fills the queue with the
	 * songs whose owner has that id, in map order without sorting. It inspects at most
	 * cells.size() - 1 cells: with 3 cells at index 0 it checks 1 and 2, then returns null without
	 * revisiting 0.
	 */
	public ArrayList<MusicRetriever.Item>
	skipPlayListRoundRobin()
	{
		int count=0;
		do
		{
			roundRobinPlayListIndex = (roundRobinPlayListIndex + 1) % cells.size();
			PlayList p = cells.get(roundRobinPlayListIndex);
			
			count++;
			if (count >= cells.size())
				return null;
			
			if (p.getCount() != 0)
			{
				mPlayQueue.clear();
				for (Map.Entry<MusicRetriever.Item, PlayList> entry : songs.entrySet()) 
				{
					MusicRetriever.Item item = entry.getKey();
					if (p.getId() == entry.getValue().getId())
						mPlayQueue.add(item);
				}
				// Every entry of the new queue counts as unplayed.
				mRemainingCount = mPlayQueue.size();
				return mPlayQueue;
			}
		} while(true);
	}
	
	public int getCrossFade()
	{
		return this.crossFade;
	}

	public void setCrossFade(int value)
	{
		this.crossFade = value;
	}

	public int getAutoJump()
	{
		return this.autoJump;
	}

	public void setAutoJump(int value)
	{
		this.autoJump = value;
	}

	
	/**
	 * Returns null for a null path, otherwise the first library item whose path matches ignoring
	 * case.
	 */
	public Item
	getItem(String path)
	{
		Item result = null;
		if (path != null) {
			result = this.getItemBySongPath(path);
		}
		return result;
	}
	
	/**
	 * With a path, records that song as played without drawing anything. Without one, picks the
	 * next song in this order: repeat-one, a pending request, a single-item queue, then a draw.
	 * Shuffle example: queue [A,B,C,D] with 4 remaining; nextInt(4) gives 2, so C is removed,
	 * remaining becomes 3 and C is appended, giving [A,B,D,C] with the next draw taken from the
	 * first three.
	 */
	public Item
	getNextItem(String previousPath)
	{
		MusicRetriever.Item result = null;
		if (previousPath != null) {
			MusicRetriever.Item currentItem = this.getItemBySongPath(previousPath);
			int index = mPlayQueue.indexOf(currentItem);
			// An index below mRemainingCount means the item was still in the unplayed front part,
			// so one fewer remains. An item outside the queue (index -1) leaves the count as it is.
			if (index >= 0 && index < (mRemainingCount))
			{
				mRemainingCount--;
				// As with a drawn item, repeat-all restarts the round once fewer than 2 remain.
				if (mRemainingCount < 2 && mRepeatMode == RepeatMode.All)
					mRemainingCount = mPlayQueue.size();
			}
			// E.g. queue [A,B,C] and B chosen at index 1: A and B move to the end, giving [C,A,B],
			// so the next draw in order returns C.
			if (!mIsShuffleOn)
			{
				// Rotate the queue so the played item and those before it move to the end
				while(index >= 0)
				{
					Item normalItem = mPlayQueue.remove(0);
		    		mPlayQueue.add(normalItem);
		    		index--;
				}
			}
			
			// Null when the path matches no library item.
			result = currentItem;
		} 
		else 
		{
			// The most recent song is the last entry, since drawn, requested and rewound-to songs
			// end up at the back.
			if (mRepeatMode == RepeatMode.ONE)
			{
				if (mPlayQueue.size() == 0)
					return result;
				result = mPlayQueue.get(mPlayQueue.size() -1);
			}
			else if (mRequests.size() > 0) 
			{
				// A requested song is moved to the back like a drawn one; a request that is not in
				// the queue leaves the queue untouched.
				result = this.getNextRequest();
				int index = mPlayQueue.indexOf(result);
				if (index >= 0)
				{
		    		mPlayQueue.remove(index);
		    		mPlayQueue.add(result);
		    		if (index < mRemainingCount)
		    			mRemainingCount--;
		    		// As with a drawn item, repeat-all restarts the round once fewer than 2 remain,
		    		// the request itself, now last, left out of the front part.
		    		if (mRemainingCount < 2 && mRepeatMode == RepeatMode.All)
		    			mRemainingCount = mPlayQueue.size() - 1;
				}
			} 
			else if (mPlayQueue.size() == 1 && (mRepeatMode == RepeatMode.ONE || mRepeatMode == RepeatMode.All))
			{
				result = mPlayQueue.get(0);
			}
			else if (mPlayQueue.size() > 0)
			{
				// Without repeat-all the count reaches zero after a full round, and every later
				// call returns null until the queue is rebuilt or resorted.
				if (mRemainingCount == 0)
					return result;
				// Clamp keeps nextInt within the queue when it has shrunk below the count.
				if (mRemainingCount > mPlayQueue.size())
					mRemainingCount = mPlayQueue.size();
				if (mIsShuffleOn)
				{
					result = mPlayQueue.remove(mRandom.nextInt(mRemainingCount));
				}
				else
				{
					result = mPlayQueue.remove(0);
				}
				mRemainingCount--;
				// Checked after the removal and before the append: with 4 entries and 2 remaining,
				// the draw leaves 3 entries and 1 remaining, so the count resets to 3 and the song
				// just played, appended next, is left out of the new round's first draw.
				if (mRemainingCount < 2 && mRepeatMode == RepeatMode.All)
					mRemainingCount = mPlayQueue.size();
				mPlayQueue.add(result);

			}
		}
		return result;
	}
	
	public RepeatMode getRepeatMode()
	{
		return this.mRepeatMode;
	}
	public void setRepeatMode(RepeatMode r)
	{
		this.mRepeatMode = r;
	}
	
	public ArrayList<Item>
	getCurrentQueue()
	{
		return mPlayQueue;
	}
	
	/**
	 * Only while Playing or Paused and with at least two entries: the last entry, the current
	 * song, moves to the front and the new last entry is returned. E.g. [A,B,C] with C playing
	 * becomes [C,A,B] and B is returned; mRemainingCount is left unchanged.
	 */
	public Item
	processRewindRequest()
	{
		Item result = null;
		if ((mPlayerStatus == State.Playing || mPlayerStatus == State.Paused) && mPlayQueue.size() > 0)
		{
			if (mPlayQueue.size() > 1)
			{
				result = mPlayQueue.remove(mPlayQueue.size() - 1);
				mPlayQueue.add(0, result);
				result = mPlayQueue.get(mPlayQueue.size() - 1);
			}
		}
		return result;
	}
	
	public void setShuffle(boolean value)
	{
		this.mIsShuffleOn = value;
	}
	
	public boolean isShuffle()
	{
		return this.mIsShuffleOn;
	}
	
	/**
	 * Null when nothing is playing, since a HashMap returns null for an absent or null key.
	 */
	public PlayList getCurrentPlayList()
	{
		return this.songs.get(currentPlayItem);
	}
	/**
	 * Returns the song's previous cell, or null when nothing is current or playback is stopped.
	 */
	public PlayList moveCurrentSongToPlaylist(PlayList target)
	{
		if (currentPlayItem != null && mPlayerStatus != State.Stopped)
			return moveToPlaylist(target,currentPlayItem);
		else
			return null;
	}
	
	/**
	 * Three passes: songs owned by source move to target with counts adjusted; paths listed in
	 * source's song string are listed in target unless target already owns them; then any path
	 * target owns is dropped from target's list so no song is both owned and listed there.
	 * Source's own song string is left as it was.
	 */
	public void mergePlayLists(PlayList source, PlayList target)
	{
		// Items are collected first because removing and re-adding keys while iterating the entry
		// set would break the iterator.
		ArrayList<MusicRetriever.Item> itemsToAdd = new ArrayList<MusicRetriever.Item>();
		for(Iterator<Entry<Item, PlayList>> iterator = songs.entrySet().iterator(); iterator.hasNext(); )
		{
			Entry<MusicRetriever.Item, PlayList> entry = iterator.next();
			PlayList val = entry.getValue();
			if (val == source)
			{
				itemsToAdd.add(entry.getKey());
			}
		}
		
		for(MusicRetriever.Item item: itemsToAdd)
		{
			songs.remove(item);
			songs.put(item, target);
			target.increment();
			source.decrement();
		}

		String[] songList = source.getSongs().split("\"");
		// Starts at 1 to skip the empty piece before the first quote.
		for(int i=1; i < songList.length; i++)
		{
			MusicRetriever.Item item = getItem(songList[i]);
			PlayList list = songs.get(item);
			if (list != target)
			{
				target.addSong(songList[i]);
			}
		}
		
		for(Iterator<Entry<Item, PlayList>> it = songs.entrySet().iterator(); it.hasNext(); )
		{
			Entry<MusicRetriever.Item, PlayList> entry = it.next();
			PlayList pl = entry.getValue();
			if (pl == target)
			{
				target.removeSong(entry.getKey().getPath());
			}
		}
		this.mSaveRequired = true;
	}
	
	/**
	 * In copy mode the path is only added to target's song string, and ownership and the queue are
	 * untouched. Otherwise ownership moves, counts follow, and the song leaves the queue with the
	 * remaining count clamped. Both modes drop any pending request for the song, deselect it and
	 * return the previous owner.
	 */
	public PlayList
	moveToPlaylist(PlayList target, MusicRetriever.Item item)
	{
		PlayList source = songs.get(item);
		if (isCopyItems && checksum >= 0)
		{
			target.addSong(item.getPath());
		}
		else
		{
			songs.put(item, target);
			source.decrement();
			target.increment();
			
			// The song is now owned by target, so a listed copy there is removed to avoid counting
			// it twice.
			if (target.getSongs().contains(item.getPath()))
				target.removeSong(item.getPath());
			
			if (mPlayQueue.contains(item))
			{
				mPlayQueue.remove(item);
				if (mRemainingCount > mPlayQueue.size())
					mRemainingCount = mPlayQueue.size();
			}
		}
		if (this.mRequests.contains(item))
		{
			this.mRequests.remove(item);
		}
		item.setSelected(false);
		this.mSaveRequired = true;
		return source;
	}
	
	/**
	 * Returns null for an empty library.
	 */
	public Item
	getRandomItem()
	{
		if (mSongItems.size() <= 0)
			return null;
		else
			return mSongItems.get(mRandom.nextInt(mSongItems.size()));
	}
	
	/**
	 * Linear scan ignoring case; the first match wins.
	 */
	public Item
	getItemBySongPath(String path)
	{
		Item result = null;
		for(int i=0; i < this.mSongItems.size(); i++)
		{
			result = this.mSongItems.get(i);
			if (result.path.equalsIgnoreCase(path))
				return result;
		}
		return null;
	}
	
	public ArrayList<Item>
	getSongItems()
	{
		return this.mSongItems;
	}
	
	public ArrayList<PlayList>
	getPlayLists()
	{
		return this.cells;
	}

	/**
	 * The name "PlayList row,column" identifies the cell; an empty song string gives a count of 0.
	 */
	public PlayList addPlayList(int row, int column)
	{
		PlayList playList = new PlayList(cells.size() + 1, column, row, 0,0,"", "", "PlayList " + row + "," + column, "");
		cells.add(playList);
		return playList;
	}
	/**
	 * Adds cols cells on a new bottom row and rows+1 cells in a new right-hand column, so the new
	 * corner is added once. For a 30x20 grid that means row 30 with columns 0..19, and column 20
	 * with rows 0..30. Returns the last cell added, the new corner.
	 */
	public PlayList
	addExtraPlayLists()
	{
        int rows = 0;
        int cols = 0;

        PlayList playList =null;
        
		for(PlayList playlist : cells)
		{
			if (playlist.getRow() > rows)
				rows = playlist.getRow();
			if (playlist.getColumn() > cols)
				cols = playlist.getColumn();
		}
		// The largest 0-based row and column become grid sizes, e.g. maxima 29 and 19 give 30 rows
		// and 20 columns.
		rows++;
		cols++;
		for(int i=0; i < cols; i++)
			playList = addPlayList(rows, i);
		
		for(int i=0; i <= rows; i++)
			playList = addPlayList(i, cols);
		
		this.mSaveRequired = true;
		return playList;
	}
	/**
	 * Replaces the list reference; later changes to the passed list show up here.
	 */
	public void setPlayLists(ArrayList<PlayList> playLists)
	{
		this.cells = playLists;
	}
	
	
	/**
	 * Serves requests oldest first and clears the selection mark that addNextRequest set.
	 */
	public Item
	getNextRequest()
	{
		if (mRequests.size() == 0)
			return null;
		
		Item result = mRequests.remove(0);
		result.setSelected(false);
		return result; 
	}
	
	/**
	 * No duplicate check, so the same song can be queued more than once.
	 */
	public void
	addNextRequest(Item item)
	{
		item.setSelected(true);
		mRequests.add(item);
	}
	public void
	removeRequest(Item item)
	{
		item.setSelected(false);
		mRequests.remove(item);
	}
	
	/**
	 * Builds the display and search name: the sanitized file name, any title words it lacks, then
	 * " - artist", " - album", " - composer" and the year, with leading digits taken off as a
	 * track number. E.g. "/m/03 song_name.mp3" with artist "Band" and no year gives "03 song name
	 * - band", track 3, then "Song Name - Band ".
	 */
	public void processMetadata(MusicRetriever.Item item)
	{
		String fullName = item.getPath().substring(item.getPath().lastIndexOf('/') + 1);
		fullName = this.sanitize(fullName);
		String[] words = this.sanitize(item.getTitle()).split(" ");
		for(String word : words)
		{
			if (!fullName.contains(word))
				fullName += (" " + word);
		}
		
    	int year = item.getYear();
    	// A tag year outside 1900..2050 is replaced by the first matching four-digit run in the
    	// path, if any parses.
    	if (year < 1900 || year > 2050)
    	{
	        Matcher matcher = yearPattern.matcher(item.getPath());
	        if(matcher.find())
	        {
	        	try
	        	{
		            year = Integer.parseInt(matcher.group());
	        	}catch(Exception ex){}
	        }
    	}
        
        // Artist, album and composer are stored back in sanitized form before being added, so the
        // saved fields match the name's tokens.
        item.artist = this.sanitize(item.getArtist());
        fullName = this.addToken(fullName, item.getArtist());
        
        item.album = this.sanitize(item.album);
        fullName = this.addToken(fullName, item.getAlbum());
        
        item.composer = this.sanitize(item.composer);
        fullName = this.addToken(fullName, item.getComposer());
        
        // This range is strict, so a year of exactly 1900 or 2050 is kept on the item but not
        // added to the name.
        if (year > 1900 && year < 2050)
        {
        	String yearToken = "" + year;
        	// Removes the year wherever it appears so it is placed once, at the end.
        	fullName = fullName.replaceAll(yearToken, "");
        	fullName = this.addToken(fullName, yearToken);
        }
        
        Matcher matcher = numberPattern.matcher(fullName);
        if(matcher.find())
        {
            String trackNumber = matcher.group();
            // A track already set on the item wins; the digits are still removed from the name.
            if (item.getTrack() == 0) {
            	try
            	{
            		int track = Integer.parseInt(trackNumber);
            		item.track = track;
            	}catch(Exception ex){}
            }
            fullName = fullName.substring(trackNumber.length()).trim();
        }
        
        item.fullName = this.capitalize(fullName);
	}
	
	/**
	 * Appends " - token" unless the name already contains it as a substring; null or empty tokens
	 * are skipped.
	 */
	private String addToken(String fullName, String token)
	{
		if (token != null && token.length() != 0)
		{
			if (!fullName.contains(token))
				fullName += " - " + token;
		}
		return fullName;
	}
	
	/**
	 * Returns "" for null. Otherwise lowercases, blanks out URL-like and domain-like text and runs
	 * of listed punctuation, removes ".mp3", "artist", "title" and "<unknown>", collapses spaces,
	 * and replaces '|' and line separators, so fields built from it cannot hold the '|' that
	 * saveSongList uses between fields.
	 */
	private String sanitize(String value) 
	{
		if (value == null)
			return "";
		return value
		.toLowerCase()
		.replaceAll("\"(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]\"", " ")
		.replaceAll("www\\.[a-z0-9]+\\.[a-z0-9]+"," ")
		.replaceAll("http://[a-z0-9]+\\.[a-z0-9]+"," ")
		.replaceAll("(\\(|\\[)[a-z0-9]+\\.[a-z]+(\\)|\\])"," ")
		.replaceAll("[a-z0-9]+\\.(com|edu|net|org)", " ")
		.replaceAll("[-_\\(\\)\\[\\]\u00a9\\=\\!;]+"," ")
		.replaceAll("(\\.mp3|artist|title|<unknown>)"," ")
		.replaceAll("[ ]+", " ")
		.replace('|', ' ')
		.replaceAll(System.getProperty("line.separator")," ").trim().toLowerCase();
	}
	
	
	/**
	 * Pre-increment then modulo 11, so values cycle 0..10; e.g. from 1 it becomes 2 and returns
	 * length - 3. The result is an index into backGroundList.
	 */
	public int getNextIcon()
	{
		mCurrentColor = ++mCurrentColor % 11;
		return backGroundList.length - 1 - mCurrentColor; 
	}
	
	/**
	 * A null name gets a fresh icon each call and nothing is remembered; a named parent keeps the
	 * icon it first received.
	 */
	public int getNextFolderColor(String name)
	{
		int result = -1;
		if (name == null)
			result = getNextIcon();
		else
		{
			Integer icon = folderIcons.get(name);
			if (icon == null)
			{
				result = getNextIcon();
				folderIcons.put(name, result);
			}
			else
				result = icon.intValue();
		}
		
		return result;
	}
	
	/**
	 * The full folder path becomes the cell's name, which marks it as a folder cell through its
	 * '/'. Its icon is shared with sibling folders, and the parent's row is recorded for later
	 * siblings.
	 */
	public void prepareNewPlayList(PlayList pl, String folderName, String parentFolder)
	{
		pl.name = folderName;
		pl.icon = getNextFolderColor(new File(folderName).getParent());
		pl.title = makeTitle(new File(folderName).getName());
		folderRows.put(parentFolder, pl.getRow());
		folderPlayLists.put(folderName, pl);
		this.mSaveRequired = true;
	}
	
	/**
	 * Folder cells are those whose name contains '/'. Their full folder paths rebuild the lookup
	 * maps that addSong relies on, the parent folders' icons included.
	 */
	public void prepareFolderPlayLists(int songCount)
	{
		// Presizes only when empty, so songs already loaded are kept.
		if (this.songs.isEmpty())
			this.songs = new HashMap<Item, PlayList>(songCount);
		if (this.mSongItems.isEmpty())
			this.mSongItems = new ArrayList<Item>(songCount);
		
		folderRows.clear();
		folderPlayLists.clear();
        for(PlayList pl: cells)
    	{
    		if (pl.getName().contains("/"))
    		{
    			String parentFolder = new File(pl.getName()).getParent();
    			folderPlayLists.put(pl.getName(), pl);
    			folderRows.put(parentFolder, pl.getRow());
    			folderIcons.put(parentFolder, pl.getIcon());
    		}
    	}
	}
	/**
	 * A new song is processed, added to the library and placed in a cell; one already present only
	 * has its deletion mark cleared, which lets a rescan keep it.
	 */
	public void addSong(MusicRetriever.Item item)
	{
		String path  = item.path;
		if (songs.containsKey(item) == false)
        {
			try
			{
				// A metadata failure is ignored and the song is still added under whatever name it
				// has.
				this.processMetadata(item);
			}catch(Exception ex){}
			mSongItems.add(item);
            
        	String folderName = new File(path).getParent();
        	String parentFolder = new File(folderName).getParent();
    		// Cell choice, first match wins: the cell already holding this folder, an empty cell
    		// on the row used by sibling folders, an empty cell on a row no parent folder uses,
    		// any empty cell, and finally new cells from growing the grid.
    		PlayList newPl = folderPlayLists.get(folderName);
    		if (newPl == null)
    		{
	    		Integer row = folderRows.get(parentFolder);
	        	if (row != null)
	        	{
		        	for(int i=0; i < cells.size(); i++)
		        	{
		        		PlayList pl = cells.get(i);
		        		
		        		// Empty means a count of 0, so a named cell whose songs all left can be
		        		// reclaimed; cells are scanned in list order.
		        		if (pl.getCount() == 0 && pl.getRow() == row.intValue())
		        		{
		        			newPl = pl;
		        			prepareNewPlayList(newPl, folderName, parentFolder);
		        			break;
		        		}
		        	}
	        	}
    		}
    		
        	if (newPl == null)
        	{
        		for(int i=0; i < cells.size(); i++)
	        	{
	        		PlayList pl = cells.get(i);
	        		
	        		if (pl.getCount() == 0 && !folderRows.values().contains(pl.getRow()))
	        		{
	        			newPl = pl;
	        			prepareNewPlayList(newPl, folderName, parentFolder);
	        			break;
	        		}
	        	}
        	}
        	
        	if (newPl == null)
        	{
	        	for(int i=0; i < cells.size(); i++)
	        	{
	        		PlayList pl = cells.get(i);
	        		
	        		if (pl.getCount() == 0)
	        		{
	        			newPl = pl;
	        			prepareNewPlayList(newPl, folderName, parentFolder);
	        			break;
	        		}
	        	}
        	}

        	if (newPl == null)
        	{
	        	// Growing the grid always adds cells, so this returns the new corner cell.
	        	newPl = addExtraPlayLists();
	        	this.prepareNewPlayList(newPl, folderName, parentFolder);
        	}
        	if (newPl != null)
        	{
            	newPl.increment();
            	songs.put(item, newPl);
        	}
        }
        else
        {
        	// containsKey matched by equality, so the stored instance, not the passed one,
        	// receives the change.
        	MusicRetriever.Item existing = mSongItems.get(mSongItems.indexOf(item));
        	existing.markedForDeletion = false;
        }
		this.mSaveRequired = true;
	}
	

	/**
	 * Names up to 12 characters, or null, are returned as they are. Longer names keep their first
	 * 13 - n characters plus all but the first of n initials. E.g. "my_favourite_songs" gives
	 * initials "fs" from "_f" and "_s", so "my_favourit" + "s" = "my_favourits". With more than 13
	 * initials the end index is negative, and the catch leaves "folder".
	 */
	String makeTitle(String value)
	{
		String result = "folder";
		try
		{
			String initials = "";
			if (value != null && value.length() > 12)
			{
		        // Abbreviate long names using the starts of words, numbers and caps
		        Matcher matcher = capsPattern.matcher(value);
		        while(matcher.find())
		        {
		            String group = matcher.group();
		            char ch = group.charAt(0);
		            // For separator matches and non-digit three-letter matches the initial is the
		            // second character; for digit runs and capital-lowercase pairs it is the
		            // first.
		            if (group.startsWith("_") || group.startsWith("-") || group.startsWith(" ") || (group.length() > 2 && (ch < '0' || ch > '9')))
		            	initials += group.substring(1, 2);
		            else
		            	initials += group.substring(0, 1);
		        }
				
				int len = initials.length();
				result = value.substring(0, 12 + 1 - len) + (len > 1?initials.substring(1):"");
			}
			else
			{
				result = value;
			}
		}catch(Exception ex)
		{
		}
		
		return result; 
	}


	/**
	 * 0 sorts by name, 1 by album, track then name, 2 by date then name; any other value leaves
	 * the order as it is.
	 */
	int getSortOrder()
    {
    	return this.mSortOrder;
    }
    
    /**
     * Re-sorting the queue also resets the remaining count, so a new round starts.
     */
    void setSortOrder(int order)
    {
    	this.mSortOrder = order;
    	sortItems(mPlayQueue);
    }
    
    /**
     * Uppercases the first character of each space-separated word and adds a space after each, so
     * "song name" becomes "Song Name ".
     */
    public String capitalize(String str)  
    {  
            String[] words = str.split(" ");  
            StringBuffer sb=new StringBuffer();  
            for(String word:words){  
            sb.append(word.length()>1?word.substring(0, 1).toUpperCase()+word.substring(1):word.toUpperCase()).append(" ");  
           }  
        return sb.toString();  
    }
    
    
    /**
     * Whatever list is passed, the last step sets mRemainingCount to the current queue's size,
     * starting a fresh round.
     */
    void sortItems(ArrayList<MusicRetriever.Item> items)
    {
    	if (this.mSortOrder == 0)
    	{
    		Collections.sort(items, new Comparator<MusicRetriever.Item>() {
			    @Override
			    public int compare(MusicRetriever.Item o1, MusicRetriever.Item o2) {
			        return o1.getFullName().compareTo(o2.getFullName());
			    }
			});
    	}
    	else if (this.mSortOrder == 1)
    	{
    		Collections.sort(items, new Comparator<MusicRetriever.Item>() {
			    @Override
			    public int compare(MusicRetriever.Item o1, MusicRetriever.Item o2) {
			    	int result = o1.getAlbum().compareTo(o2.getAlbum());
			    	if (result == 0)
			    		result = o1.getTrack() - o2.getTrack();
			    	if (result == 0)
			    		result = o1.getFullName().compareTo(o2.getFullName());
			        return result;
			    }
			});
    	}
    	else if (this.mSortOrder == 2)
    	{
    		Collections.sort(items, new Comparator<MusicRetriever.Item>() {
			    @Override
			    public int compare(MusicRetriever.Item o1, MusicRetriever.Item o2) {
			    	int result = o1.getDate().compareTo(o2.getDate());
			    	if (result == 0)
			    		result = o1.getFullName().compareTo(o2.getFullName());
			        return result;
			    }
			});
    	}

    	mRemainingCount = mPlayQueue.size();
    }
    
    /**
     * Keeps the 20 most recent bitmaps and drops the oldest.
     */
    void addArtBitmap(Bitmap bitmap)
    {
    	recentArtPics.add(bitmap);
    	if (recentArtPics.size() > 20)
    	{
    		recentArtPics.remove(0);
    	}
    }
	
	/**
	 * Names the file by the current time in milliseconds with .png, so readSongList reloads it
	 * into privateIcons on the next start; the in-memory copy is registered under the same name.
	 */
	void saveBitmap(Bitmap bitmap)
	{
		FileOutputStream out = null;
		String filename = System.currentTimeMillis() + ".png";
		try
		{
			out = this.openFileOutput(filename, Context.MODE_PRIVATE);
			bitmap.compress(CompressFormat.PNG, 100, out);
			out.close();
			addBitmap(filename, bitmap);
			
			Toast.makeText(this.getApplicationContext(), "New icon is saved to your private collection.", Toast.LENGTH_LONG).show();
		} catch(Exception ex)
		{
			Toast.makeText(this.getApplicationContext(), "Exception:" + ex.getMessage(), Toast.LENGTH_LONG).show();
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (IOException e) {
				Toast.makeText(this.getApplicationContext(), "Exception:" + e.getMessage(), Toast.LENGTH_LONG).show();
			}
		}
		this.mSaveRequired = true;
	}
	
	/**
	 * Writes .songlist, .gridlist and .settings, each in its own try so one failure does not stop
	 * the others. Returns the error messages, each prefixed with a comma, or "" when all succeed;
	 * the save flag is cleared even after errors.
	 */
	public String saveSongList()
	{
        String result = "";
		try (BufferedWriter out = new BufferedWriter(new OutputStreamWriter(
				this.openFileOutput(".songlist", Context.MODE_PRIVATE))))
		{
			
			for (Map.Entry<MusicRetriever.Item, PlayList> entry : songs.entrySet()) 
			{
				Integer playListId = entry.getValue().getId();
				MusicRetriever.Item item = entry.getKey();
				// Fields: cell id, path, album, composer, artist, built name, duration, year,
				// track, date, then a trailing '|'; readSongList reads them by these positions,
				// and a missing date is written as a fixed default.
				out.write(playListId + "|" + item.getPath() + "|" + item.getAlbum() + "|" 
						+ item.getComposer() + "|" + item.getArtist() + "|" + item.getFullName() 
						+ "|" + item.getDuration() + "|" + item.getYear() + "|" + item.getTrack() + "|" 
						+ (item.getDate() == null ? "2015/01/01" : dateFormat.format(item.getDate())) + "|");
	        	out.newLine();
			}
		
		} catch (Exception ex) 
		{
			result += ("," + ex.getMessage());
			Log.i(TAG, "====Exception:" + ex.getMessage());
		}
		
		try (BufferedWriter out = new BufferedWriter(new OutputStreamWriter(
				this.openFileOutput(".gridlist", Context.MODE_PRIVATE))))
		{
			for(PlayList playList: cells)
			{
				// Fields: id, column, row, icon, count, title, icon path, song string, name; song
				// strings use '"' between paths, so they survive the '|' split on reading.
				out.write(playList.getId() + "|" + playList.getColumn() + "|" + playList.getRow()  
						+ "|" + playList.getIcon() + "|" + playList.getCount() + "|" + playList.getTitle() 
						+ "|" + playList.getIconPath() + "|" + playList.getSongs() + "|" + playList.getName());
				
	        	out.newLine();
			}
		}catch (Exception ex) 
		{
			result += ("," + ex.getMessage());
			Log.i(TAG, "====Exception:" + ex.getMessage());
		}
        
        try (BufferedWriter out = new BufferedWriter(new OutputStreamWriter(
        		this.openFileOutput(".settings", Context.MODE_PRIVATE))))
        {
			out.write("skin:" + skinBackground);
			out.newLine();
			out.write("helpStatus:" + helpStatus);
			out.newLine();
			out.write("isEqualizerEnabled:" + isEqualizerEnabled);
			out.newLine();
			out.write("bassBoost:" + this.bassBoost);
			out.newLine();
			out.write("presetEq:" + this.presetEq);
			out.newLine();
			out.write("virtualizerStrength:" + this.virtualizerStrength);
			out.newLine();
			out.write("leftVolume:" + this.leftVolume);
			out.newLine();
			out.write("rightVolume:" + this.rightVolume);
			out.newLine();
			// Band levels are joined with '|' inside the value; readSongList splits on ':' first
			// and then on '|'.
			String bandstr = "" + bands[0];
			for(int i=1; i < bands.length; i++)
				bandstr += ("|" + bands[i]);
			out.write("bands:" + bandstr);
			out.newLine();
		
        } catch (Exception ex) 
        {
			Log.i(TAG, "====Exception:" + ex.getMessage());
			result += ("," + ex.getMessage());
		}
		
		this.mSaveRequired = false;
		return result;
	}

	/**
	 * Rebuilds the default grid because cells is empty after the clear; the queue, requests,
	 * folder maps and trash cache are left as they are.
	 */
	public void eraseConfiguration()
	{
		this.cells.clear();
		this.songs.clear();
		this.mSongItems.clear();
		this.createEmptyPlayLists();
	}
	
	/**
	 * addSong clears the mark for each song it sees again, so marking all, adding each found file,
	 * then calling deleteAllMarkedForDeletion removes songs no longer found.
	 */
	public void markAllForDeletion()
	{
		for(Item item:this.mSongItems)
		{
			item.markedForDeletion = true;
		}
	}
	
	public void deleteAllMarkedForDeletion()
	{
		// Marked items are collected first so the library list is not changed while being
		// iterated.
		ArrayList<Item> items = new ArrayList<Item>();
		for(Item item: this.mSongItems)
		{
			if (item.markedForDeletion)
			{
				items.add(item);
			}
		}
		
		for(Item item: items)
		{
			this.mSongItems.remove(item);
			this.songs.remove(item);
			this.mSongItems.remove(item);
			
			// Removes the path from every cell's listed copies as well.
			for(PlayList p: cells)
			{
				p.removeSong(item.getPath());
			}
		}
		
		// Counts are rebuilt from scratch as listed paths plus owned songs; e.g. a cell listing
		// two paths and owning three songs ends with 5.
		for(PlayList p: cells)
		{
			String[] list = p.getSongs().split("\"");
			// Splitting on '"' yields one empty piece before the first path, hence the - 1; an
			// empty song string gives 0.
			p.count = list.length - 1;
		}
		
	    Iterator<Map.Entry<MusicRetriever.Item, PlayList>> it = songs.entrySet().iterator();
	    while (it.hasNext()) 
	    {
	    	Map.Entry<MusicRetriever.Item, PlayList> pair = it.next();
	        PlayList value = pair.getValue();
	        value.increment();
	    }
	}
	
	/**
	 * Linear search by id; null when no cell has it.
	 */
	public PlayList getPlayList(int id)
    {
        for(PlayList list: cells)
        {
            if (list.getId() == id)
                return list;
        }
        
        return null;
    }
	
	/**
	 * An exact name match wins. Otherwise the first empty cell is renamed to the name with icon 4
	 * and a shortened title, so a lookup can change the grid without setting the save flag; null
	 * only when no cell matches and none is empty.
	 */
	public PlayList getPlayList(String name)
    {
        for(PlayList list: cells)
        {
            if (list.getName().equals(name))
                return list;
        }
        
        for(PlayList list: cells)
        {
        	if (list.getCount() == 0)
        	{
        		list.setName(name);
        		list.setIcon(4);
        		list.setTitle(this.makeTitle(name));
        		return list;
        	}
        }
        
        return null;
    }
	
	// Checks whether the unlocker package is signed with the same key as this app
	public void evaluate()
	{

		// The package manager is reached through reflection and checkSignatures is called with
		// myName, which readSongList sets before calling this; a result of 0 is the platform's
		// signature-match value and sets checksum to 0.
		try {

			if (this.checksum != 0)
			{
				Method m1 = this.getClass().getMethod("getPackageManager");
				Object pm = m1.invoke(this);
	            Method m2 = pm.getClass().getMethod("checkSignatures", String.class,String.class);
	            Object result = m2.invoke(pm, this.myName, this.otherName);
	            if (new Integer(0).equals(result))
				{
					this.checksum = 0;
				}
			}
		} catch (Exception ex) 
		{
			Log.e(TAG, ex.getMessage());
			// On any failure the checksum instead depends on whether a fixed time value is still
			// in the future.
			evaluate(12009212L);
		}
		
		// Half the time the file-based check also runs; it does nothing when checksum is already
		// 0.
		if (mRandom.nextInt(2) == 1)
		{
			validate();
		}
	}
	
	/**
	 * Sets 0 when id, read as milliseconds, is later than now, else -1.
	 */
	private void evaluate(long id) {
		Time now = new Time();
		now.setToNow();
		
		checksum = id > now.toMillis(true) ? 0 : -1;
	}
	
	/**
	 * Only when no cells exist: 30 rows by 20 columns in row-major order, so id = row * 20 +
	 * column + 1, e.g. row 2, column 3 is id 44.
	 */
	private void createEmptyPlayLists()
	{
		if (this.cells.size() == 0)
        {
			int id = 1;
			for(int i=0; i < 30; i++)
			{
				for(int j=0; j < 20; j++)
				{
					this.cells.add(new PlayList(id++, j, i, 0, 0, "", "", "PL " + i + "," + j, ""));
				}
			}
        }
	}
	
	/**
	 * A cell named "Trash" wins at once; otherwise the last empty cell seen in list order is used,
	 * or a grown corner cell when none is empty. It is then named "Trash" with icon 7, and the
	 * choice is cached.
	 */
	public PlayList getTrashPlayList()
	{
		if (this.mTrashPlayList == null)
		{
			for(PlayList p: cells)
	        {
	            if (p.getName().equals("Trash"))
	            {
	            	this.mTrashPlayList =  p;
	                return this.mTrashPlayList;
	            }
	            if (p.getCount() == 0)
	            	this.mTrashPlayList = p;
	        }
			if (mTrashPlayList == null)
			{
				this.mTrashPlayList = this.addExtraPlayLists();
			}
			this.mTrashPlayList.setName("Trash");
			this.mTrashPlayList.setIcon(7);
		}
		return this.mTrashPlayList;
	}
	
	public void addToTrash(Item item)
	{
		PlayList trash = this.getTrashPlayList();
		// The trash entry is a new item carrying only path and names; the original stays in the
		// library with its own cell.
		Item trashed = new Item();
		trashed.path = item.path;
		trashed.fullName = item.fullName;
		trashed.title = item.title;
		// put returns the cell previously mapped to an equal key, which loses that song.
		PlayList source = this.songs.put(trashed, trash);
		if (source != null)
			source.decrement();
		trash.increment();
		this.mSaveRequired = true;
	}
	
	
	/**
	 * Keyed by private file name, as saveBitmap and readSongList register them.
	 */
	public void addBitmap(String filePath, Bitmap icon)
	{
		this.privateIcons.put(filePath, icon);
	}
	
	public Bitmap getBitmap(String filePath)
	{
		return this.privateIcons.get(filePath);
	}
	
	/**
	 * Runs only when checksum is non-zero. The first line of .mydata is read as a time in
	 * milliseconds, giving 2 while it is in the future and -1 after. When the file is missing,
	 * every private file is deleted, the grid and library are reset, a new time is written and
	 * checksum becomes 1; other errors are logged and leave checksum unchanged.
	 */
	private void validate() 
	{
		if (this.checksum != 0)
		{
			try
			{
				try
				{
					FileInputStream fos = openFileInput(".mydata");
					BufferedReader br = new BufferedReader(new InputStreamReader(fos));
					String line = br.readLine();
					long expiry = Long.parseLong(line);
					checksum = expiry > System.currentTimeMillis() ? 2 : -1;
				} catch(FileNotFoundException ex)
				{
					File dir = this.getFilesDir();
					String[] children = dir.list();
					for (String strFile:children)
					{
						this.deleteFile(strFile);
					}
					
					this.eraseConfiguration();
					
					FileOutputStream dataOut = this.openFileOutput(".mydata", Context.MODE_PRIVATE);
					BufferedWriter out = new BufferedWriter(new OutputStreamWriter(dataOut));
					out.write("" + (System.currentTimeMillis() + 1295978301L));
					out.newLine();
					out.close();
					checksum = 1;
				}
			} catch (Exception ex) 
			{
				Log.e(TAG, ex.getMessage());
			}
		}
	}
	
	/**
	 * String.split drops trailing empty pieces, so a missing trailing field comes back as "".
	 */
	public String getStringFromTokens(String[] tokens, int index)
	{
		return (index < tokens.length ? tokens[index]:"");
	}
	
	
	/**
	 * Missing or unparsable fields yield 0 and are logged.
	 */
	public int getIntFromTokens(String[] tokens, int index)
	{
		int result = 0;
		if (index < tokens.length)
		{
			try
			{
				result = Integer.parseInt(tokens[index]);
			}catch(Exception ex)
			{
				Log.e(TAG, tokens[index] + ":Parse Error:" + ex.getMessage());
			}
		}
		
		return result;
	}
	
	public long getLongFromTokens(String[] tokens, int index ) 
	{
		long value = 0;
		if (index < tokens.length)
		{
			try
			{
				value = Long.parseLong(tokens[index]);
			}catch(Exception ex)
			{
				Log.e(TAG, tokens[index] + ":Parse Error:" + ex.getMessage());
			}
		}
		return value;
	}

	/**
	 * parseBoolean does not throw; only "true", ignoring case, gives true.
	 */
	public boolean getBooleanFromTokens(String[] tokens, int index ) 
	{
		boolean value = false;
		if (index < tokens.length)
		{
			try
			{
				value = Boolean.parseBoolean(tokens[index]);
			}catch(Exception ex)
			{
				Log.e(TAG, tokens[index] + ":Parse Error:" + ex.getMessage());
			}
		}
		return value;
	}
	
	public short getShortFromTokens(String[] tokens, int index ) 
	{
		short value = 0;
		if (index < tokens.length)
		{
			try
			{
				value = Short.parseShort(tokens[index]);
			}catch(Exception ex)
			{
				Log.e(TAG, tokens[index] + ":Parse Error:" + ex.getMessage());
			}
		}
		return value;
	}
	public float getFloatFromTokens(String[] tokens, int index ) 
	{
		float value = 0;
		if (index < tokens.length)
		{
			try
			{
				value = Float.parseFloat(tokens[index]);
			}catch(Exception ex)
			{
				Log.e(TAG, tokens[index] + ":Parse Error:" + ex.getMessage());
			}
		}
		return value;
	}

	/**
	 * A missing or unparsable date falls back to a fixed default, so the result is non-null unless
	 * parsing that default fails too.
	 */
	public Date getDateFromTokens(String[] tokens, int index)
	{
		Date result = null;
		if (index < tokens.length)
		{
			try
			{
				result = dateFormat.parse(tokens[index]);
			}catch(Exception ex)
			{
				Log.e(TAG, tokens[index] + ":Parse Error:" + ex.getMessage());
			}
		}
		if (result == null)
		{
			try
			{
				result = dateFormat.parse("2015/01/01");
			}catch(Exception ex)
			{
			}
		}
		return result;
	}
	
	/**
	 * Order matters: the package name is set before the checks, which may wipe private files, then
	 * icons, grid, settings and songs are loaded. Each file has its own try, so a missing file
	 * only skips its part, and cells are appended to, not replaced. Returns true when at least one
	 * .songlist line was read.
	 */
	public boolean readSongList()
	{
		boolean foundSavedData = false;
		String line = "";
		try 
		{
			myName = this.getPackageName();
			
			evaluate();
			validate();
			
			File dir = this.getFilesDir();
			String[] children = dir.list();
			for (String strFile:children)
			{
				if(strFile.endsWith(".png"))
				{
					FileInputStream fos = openFileInput(strFile);
					Bitmap icon = BitmapFactory.decodeStream(fos);
					fos.close();
					this.privateIcons.put(strFile, icon);
				}
			}
			
			FileInputStream fos = openFileInput(".gridlist");
			BufferedReader br = new BufferedReader(new InputStreamReader(fos));

			while((line = br.readLine()) != null)
			{
				String[] tokens = line.split("\\|");
				// The saved count at position 4 is not used; the constructor counts listed paths,
				// and owned songs add to it in the .songlist loop below.
				cells.add(new PlayList(this.getIntFromTokens(tokens, 0), this.getIntFromTokens(tokens, 1),
						this.getIntFromTokens(tokens, 2), this.getIntFromTokens(tokens, 3), 0, 
						this.getStringFromTokens(tokens, 5), this.getStringFromTokens(tokens, 6), 
						this.getStringFromTokens(tokens, 8), this.getStringFromTokens(tokens, 7)));
			}
			br.close();
		} catch (Exception ex) 
		{
			Log.i(TAG, "====Exception:" + ex.getMessage());
		}
		
		try 
		{
			
			FileInputStream fos = openFileInput(".settings");
			BufferedReader br = new BufferedReader(new InputStreamReader(fos));

			while((line = br.readLine()) != null)
			{
				String[] tokens = line.split("\\:");
				if (tokens[0].equals("skin"))
				{
					this.skinBackground = this.getIntFromTokens(tokens, 1);
				}
				else if (tokens[0].equals("isEqualizerEnabled"))
				{
					this.isEqualizerEnabled = this.getBooleanFromTokens(tokens, 1);
				}
				else if (tokens[0].equals("bassBoost"))
				{
					this.bassBoost = this.getShortFromTokens(tokens, 1);
				}
				else if (tokens[0].equals("presetEq"))
				{
					this.presetEq = this.getShortFromTokens(tokens, 1);
				}
				else if (tokens[0].equals("virtualizerStrength"))
				{
					this.virtualizerStrength = this.getShortFromTokens(tokens, 1);
				}
				else if (tokens[0].equals("leftVolume"))
				{
					this.leftVolume = this.getFloatFromTokens(tokens, 1);
				}
				else if (tokens[0].equals("rightVolume"))
				{
					this.rightVolume = this.getFloatFromTokens(tokens, 1);
				}
				else if (tokens[0].equals("helpStatus"))
				{
					this.helpStatus = this.getIntFromTokens(tokens, 1);
				}
				else if (tokens[0].equals("bands"))
				{
					// The array length comes from the file, so it can differ from the default of
					// 5.
					String[] flds = tokens[1].split("\\|");
					bands = new short[flds.length];
					for(int i=0; i < flds.length; i++)
					{
						bands[i] = this.getShortFromTokens(flds, i);
					}
				}
			}
			br.close();
		} catch (Exception ex) 
		{
			Log.i(TAG, "====Exception:" + ex.getMessage());
			Log.i(TAG, "====Line:" + line);
		}
        
        // Creates the default grid only when .gridlist supplied no cells.
        this.createEmptyPlayLists();
        
		try 
		{
			FileInputStream fos = this.openFileInput(".songlist");
			BufferedReader br = new BufferedReader(new InputStreamReader(fos));

			while((line = br.readLine()) != null)
			{
				Log.i(TAG, "====Line:" + line);
				{
					foundSavedData = true;
					String[] tokens = line.split("\\|");
					// Names are taken as saved; processMetadata is not run again for restored
					// songs.
					Item item = new Item(0, this.getStringFromTokens(tokens, 3), this.getStringFromTokens(tokens, 4), " ", this.getStringFromTokens(tokens, 2), this.getStringFromTokens(tokens, 1), 
							this.getStringFromTokens(tokens, 5), this.getLongFromTokens(tokens, 6), this.getDateFromTokens(tokens, 9), this.getIntFromTokens(tokens, 7), this.getIntFromTokens(tokens, 8));
					
					// Any exception here, such as an id with no cell, ends the loop, so later
					// lines are not loaded.
					PlayList p = this.getPlayList(this.getIntFromTokens(tokens, 0));
					p.increment();
					this.songs.put(item, p);
					mSongItems.add(item);
				}
			}
			br.close();
		} catch (Exception ex) 
		{
			Log.i(TAG, "====Exception:" + ex.getMessage());
			Log.i(TAG, "====Line:" + line);
		}

		return foundSavedData;
	}
	
	public boolean isExternalStorageWritable() {
	    String state = Environment.getExternalStorageState();
	    // Writable only when fully mounted.
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        return true;
	    }
	    return false;
	}

	/* Checks if external storage is available to at least read */
	public boolean isExternalStorageReadable() {
	    // Read-only mounts also count as readable.
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state) ||
	        Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	        return true;
	    }
	    return false;
	}
	
	/**
	 * Returns the text only while that flag's bit is clear in helpStatus; a set bit or a value
	 * that is not one of the listed flags gives null.
	 */
	public String getHelp(int help)
	{
		String result = null;

		if ((this.helpStatus & help) != help)
		{
			switch(help)
			{
				case mainHelp:
					result = "Tap once on a cell to select/deselect.\n\nTap twice to clear all selections.\n\nLong press a cell to assign icon/title.\n\nPLAY: Select one or more cells and click on Play button\n\nLIST: To view list of items in selected cells, click on top left button.\n\nMOVE: Click on Rapid Move button to move currently playing song to different cell.\n\nUse arrow keys to move selected cells around the grid.\n\nUse scan button to get newly added files, folders or playlists onto the grid.\n\nExpand menu to do operations like Merge cells, add or remove columns or rows of grid.\n\n";
					break;
				case listHelp:
					result = "PLAY : Click a list item to play a song immediately.\n\nQUEUE: Check a list item to queue\n\nLIST: To see contents of a different cell, Long press grid cell\n\nLIST ALL: Long press an empty grid cell to display ALL songs on your device.\n\nTo move songs to different playlist:\n\nStep 1: Expand grid by clicking grid-arrow button\n\nStep 2: Check the checkboxes of items to be moved\n\nStep 3 : To move a list of cheked items to different playlist, 'Tap' a target grid cell\n\n";
					break;
				case detailsHelp:
					result = "Swipe Right to go to next song.\n\nSwipe Left to go to previous song.\n\nSwipe Down to rewind by few seconds.\n\nSwipe Up to forward by few seconds. Longer swipes forward further.\n\nDouble tap: pause/resume.\n\nLong Press: Stop or Play\n\nTo sort songs, use Title/Album Track/Date radio buttons\n\n";
					break;
				case iconHelp:
					result = "Step 1: Enter keywords and search for an image on web\n\nStep 2: Click on Camera button to pick a picture\n\nStep 3: Use Seekbar to resize view\n\nStep 4: Click on Capture button to make icon\n\nStep 5: Long press 'icon' button to save it\n\nUse back button to navigate back to previous page\n\nRepeat 1-5 steps to make more icons while you are in this screen.";
					break;
				case tagHelp:
					result =   "Enter text into the fields and click on Save button to set ID3V2 Tag\n\nYou can get the information online by clicking 'Artwork Maker' button\n\nIt searches web using keywords entered in text box next to 'Artwork Maker' button.\n\nOnce you are in Artwork Maker, You can also search for an image online and set as Album Cover.\n\nTo save data as ID3V1 tag, use 'Save V1' button. Note, you will lose album cover and composer information.";
					break;
				case artHelp:
					result = "Search in browser, select text on a webpage and click on one of the buttons like title, album etc to set corresponding metadata.\n\nSelect text for lyrics from webpage and click Lyrics. To add to lyrics click Lyrics++\n\nTo set an image for artwork:\n\nTo set an image for artwork, use camera, seekbar and capture buttons.\n\nOnce image is selected, long press image icon to change art work.\n\nOnce you are done selecting all information, go back to Tag Editor, and hit save.\n\n";
					break;
				case paletteHelp:
					result = "Select an icon and/or enter title and click save button.\n\nTo just change icon, long press an icon.\n\nClick on 'Icon Maker' button to create new icons from images on web.";
					break;
				case bgHelp:
					result = "Click on a pattern to change Galvino's skin.";
					break;
			}
		}
		return result;
	}
	
	
	public String getHelpTitle(int help)
	{
		String result = null;
		if ((this.helpStatus & help) != help)
		{
			switch(help)
			{
				case mainHelp:
					result = "Help - Grid View";
					break;
				case listHelp:
					result = "Help - List View";
					break;
				case detailsHelp:
					result = "Help - Play View";
					break;
				case iconHelp:
					result = "Help - Icon Maker";
					break;
				case tagHelp:
					result = "Help - Tag Editor";
					break;
				case artHelp:
					result = "Help - Artwork Maker";
					break;
				case paletteHelp:
					result = "Help - Icon Palette.";
					break;
				case bgHelp:
					result = "Help - Change Skin";
					break;
			}
		}
		return result;
	}
	
	/**
	 * Setting the bit hides that help, clearing it shows it again.
	 */
	public void resetHelp(int help, boolean setFlag)
	{
		if (setFlag)
			helpStatus |= help;
		else
			helpStatus &= (~help);
		this.mSaveRequired = true;
	}
	
	public void setSaveRequired()
	{
		mSaveRequired = true;
	}
	
	public boolean isSaveRequired()
	{
		return mSaveRequired;
	}
	
	public void saveIfRequired()
	{
		if (mSaveRequired)
			saveSongList();
	}

	/**
	 * The equalizer values below are written to and read from .settings.
	 */
	public boolean isEqualizerEnabled = false;
	
	public short bassBoost = 0;
	public short presetEq = 0;
	public short virtualizerStrength = 0;
	public float leftVolume = 1.0f;
	public float rightVolume = 1.0f;
	public short[] bands = new short[5];
	
	public boolean isEqualizerInitialized = false;
	/**
	 * Set in onCreate; getInstance is an instance method, so callers need an instance to reach it.
	 */
	private static MusicApplication singleton;
	public MusicApplication getInstance()
	{
		return singleton;
	}
	

	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		singleton = this;
	}
	
	@Override
	public void onLowMemory() 
	{
		super.onLowMemory();
	}
	
	@Override
	public void onTerminate() 
	{
		super.onTerminate();
	}

	/**
	 * One grid cell. Its song string lists copied songs as '"'-prefixed paths, and its count
	 * covers those listed paths plus the songs it owns, which MusicApplication adjusts through
	 * increment and decrement.
	 */
	public static class PlayList
	{
		private int id;
		private int column;
		private int row;
		private int icon;
		private int count=0;
		private String name;
		private String title="";
		private String iconPath="";
		private String songs=null;
		private boolean isSelected;
		public PlayList(int id, int column, int row, int icon, int count, String title, String iconPath, String name, String songs) 
		{
			this.id = id;
			this.column = column;
			this.row = row;
			this.icon = icon;
			this.name = name;
			this.title = title;
			this.iconPath = iconPath;
			this.songs = songs;
			
			// The song string must not be null; e.g. "\"a\"b" splits into three pieces and gives a
			// count of 2.
			String[] list = songs.split("\"");
			this.count = list.length - 1;
		}
		
		public void setId(int id) 
		{
			this.id = id;
		}
		public void setColumn(int col)
		{
			this.column = col; 
		}
		public void setRow(int row)
		{
			this.row = row; 
		}
		/**
		 * Choosing a built-in icon clears any custom icon path.
		 */
		public void setIcon(int icon) 
		{
			this.icon = icon;
			this.iconPath = "";
		}
		public void setName(String name)
		{
			this.name = name; 
		}
		public void setTitle(String title)
		{
			this.title = title; 
		}
		
		public void setIsSelected(boolean value)
		{
			this.isSelected = value; 
		}
		public void setIconPath(String iconPath) 
		{
			this.iconPath = iconPath; 
		}
		public void setSongs(String s)
		{
			this.songs = s;
		}
		
		/**
		 * An Integer selects a built-in icon index and clears the path; any other object's string
		 * becomes the icon path and the index becomes 0.
		 */
		public void setIcon(Object obj) 
		{
			if (obj instanceof Integer)
			{
				this.icon = (Integer)obj;
				this.iconPath = "";
			}
			else
			{
				this.iconPath = obj.toString();
				this.icon = 0;
			}
		}		
		
		public int getId() 
		{
			return id;
		}
		public int getColumn()
		{
			return column;
		}
		public int getRow()
		{
			return row;
		}
		public int getIcon() 
		{
			return icon;
		}
		public String getName() 
		{
			return name;
		}
		public String getTitle() 
		{
			return title;
		}
		
		public String getIconPath()
		{
			return iconPath;
		}
		
		public String getSongs()
		{
			return this.songs;
		}
		public int getCount() 
		{
			return count;
		}
		public boolean getIsSelected() 
		{
			return isSelected;
		}
		public void increment()
		{
			count++;
		}
		/**
		 * Containment is a substring check, so a path already inside the string is not added again
		 * and not counted.
		 */
		public void addSong(String path)
		{

			if (!this.songs.contains(path))
			{
				this.songs = this.songs + "\"" + path ;
				count++;
			}
		}
		public void removeSong(String path)
		{
			if (this.songs.contains(path))
			{
				// replace removes every occurrence, while the count drops by one.
				this.songs = this.songs.replace("\"" + path, "");
				count--;
			}
		}
		/**
		 * Never lets the count go below zero.
		 */
		public void decrement() 
		{
			if (count > 0)
				count--;
		}
	}
}
