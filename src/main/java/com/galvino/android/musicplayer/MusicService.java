package com.galvino.android.musicplayer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

public class MusicService extends Service implements MediaPlayer.OnCompletionListener,
		MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener, MusicFocusable,
		PrepareMusicRetrieverTask.MusicRetrieverPreparedListener, SensorEventListener {

	public final static String ACTION_STOP = "com.galvino.android.musicplayer.action.STOP";
	public final static String ACTION_PLAY = "com.galvino.android.musicplayer.action.PLAY";
	public final static String ACTION_PAUSE = "com.galvino.android.musicplayer.action.PAUSE";
	public final static String ACTION_RESUME = "com.galvino.android.musicplayer.action.RESUME";
	public final static String ACTION_SKIP = "com.galvino.android.musicplayer.action.SKIP";
	public final static String ACTION_REWIND = "com.galvino.android.musicplayer.action.REWIND";
	public final static String ACTION_TOGGLE_PLAYBACK = "com.galvino.android.musicplayer.action.TOGGLE_PLAYBACK";
	public final static String ACTION_SEEK = "com.galvino.android.musicplayer.action.SEEK";
	public final static String ACTION_URL = "com.galvino.android.musicplayer.action.URL";
	public final static String ACTION_SCAN = "com.galvino.android.musicplayer.action.SCAN";
	public final static String ACTION_PLAYTHIS = "com.galvino.android.musicplayer.action.PLAYTHIS";
	public final static String ACTION_SKIPPLMODE = "com.galvino.android.musicplayer.action.SKIPPLMODE";
	public final static String ACTION_EQUALIZER = "com.galvino.android.musicplayer.action.EQUALIZER";
	public final static String EQUALIZER_UPDATED = "com.galvino.android.musicplayer.action.EQUALIZER.UPDATE";
	public final static String MEDIA_LOADED = "com.galvino.android.musicplayer.action.MEDIA.LOADED";
	public final static String PLAYING = "com.galvino.android.musicplayer.action.PLAYING";
	public final static String STOPPED = "com.galvino.android.musicplayer.action.STOPPED";
	public final static String PAUSED = "com.galvino.android.musicplayer.action.PAUSED";
	final static String TAG = "GalvinoMusicPlayer";
	public final static String SCREENON = "com.galvino.android.musicplayer.action.SCREEN.ON";

	public final static float DUCK_VOLUME = 0.1f;
	// The currently active media player
	MediaPlayer mPlayer = null;

	// our media player focus helper
	AudioFocusHelper mAudioFocusHelper = null;

	enum PauseReason {
		UserRequest, FocusLoss, PowerOff, HeadPhone, None
	}

	enum AudioFocus {
		NoFocusNoDuck, NoFocusCanDuck, // we don't have focus, but can play at a
										// low volume
										// ("ducking")
		Focused
		// we have full audio focus
	}

	// What caused us to pause music
	PauseReason mPauseReason = PauseReason.UserRequest;

	// what is our current volume?
	AudioFocus mAudioFocus = AudioFocus.NoFocusNoDuck;

	// Application Settings
	MusicApplication mApp;

	// Current Player State
	enum State {
		Stopped, Playing, Paused
	}

	ComponentName mMediaButtonReceiverComponent;
	AudioManager mAudioManager;

	MusicRetriever mRetriever;
	RemoteControlClientCompat mRemoteControlClientCompat;

	// the id of the foreground notification
	final int NOTIFICATION_ID = 1;
	Notification mNotification = null;
	NotificationManager mNotificationManager;

	MusicRetriever.Item mSongItem = null;

	// Default album art we use for the notification and lock screen
	Bitmap mDummyAlbumArt;
	// Default logo if no Album art exists
	Bitmap mLogo;

	SettingsContentObserver mSettingsContentObserver;

	public MusicService() {
	}

	MediaPlayer createMediaPlayer() {
		MediaPlayer mp = new MediaPlayer();
		createEqualizer(mp);
		// We're using wake mode here to allow us to keep a partial
		// wake-lock while we're playing.
		// Prevents the phone from going to sleep mode.
		mp.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		mp.setOnPreparedListener(this);
		mp.setOnCompletionListener(this);
		mp.setOnErrorListener(this);
		return mp;
	}

	@Override
	public void onCreate() {
		Log.i(TAG, "debug: Creating service");

		mApp = (MusicApplication) getApplicationContext();
		// This first player only seeds the equalizer settings from its effects, and is not played.
		createMediaPlayer().release();
		mSettingsContentObserver = new SettingsContentObserver(this,
				new Handler());
		getApplicationContext().getContentResolver().registerContentObserver(
				android.provider.Settings.System.CONTENT_URI, true,
				mSettingsContentObserver);

		mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		// The library is retrieved only once per process, because the flags live on the
		// application object and outlive this service.
		if (!mApp.isMusicRetrieving && !mApp.isMusicAlreadyRetrieved) {
			mApp.isMusicRetrieving = true;
			mRetriever = new MusicRetriever(getContentResolver());
			(new PrepareMusicRetrieverTask(mRetriever, this, mApp, false)).execute();
		}

		// create the Audio Focus Helper, if the Audio Focus feature is
		// available (SDK 8 or above)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			mAudioFocusHelper = new AudioFocusHelper(getApplicationContext(),
					this);
		} else {
			// Without a focus helper, focus is treated as held permanently, and request and
			// abandon leave it unchanged.
			mAudioFocus = AudioFocus.Focused; // no focus feature, so we always
												// "have" audio focus
		}

		mDummyAlbumArt = BitmapFactory.decodeResource(getResources(),
				R.drawable.ic_launcher);
		mLogo = BitmapFactory.decodeResource(getResources(),
				R.drawable.smalllogo);

		this.mMediaButtonReceiverComponent = new ComponentName(this,
				MusicIntentReceiver.class);

		// Register the screen, power and headset event receivers
		registerReceiver(screenOffReceiver, new IntentFilter(
				Intent.ACTION_SCREEN_OFF));
		registerReceiver(screenOnReceiver, new IntentFilter(
				Intent.ACTION_SCREEN_ON));
		registerReceiver(powerOnOffReceiver, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));
		registerReceiver(userPresentReceiver, new IntentFilter(
				Intent.ACTION_USER_PRESENT));
		registerReceiver(headphonesReceiver, new IntentFilter(
				Intent.ACTION_HEADSET_PLUG));

		mySensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mySensorManager.registerListener(this,
				mySensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);

	}

	/**
	 * Called when we receive an Intent. When we receive an intent sent to us via
	 * startService(), this is the method that gets called. So here we react
	 * appropriately depending on the Intent's action, which specifies what is
	 * being requested of us.
	 */

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (action != null) {
				if (action.equals(ACTION_TOGGLE_PLAYBACK)) {
					processTogglePlaybackRequest();
				}

				else if (action.equals(ACTION_PLAY)) {
					processPlayRequest(null);
				}

				else if (action.equals(ACTION_PAUSE)) {
					// The "Reason" extra must be a PauseReason ordinal, and an out-of-range value
					// throws. Without it, the pause counts as a user request.
					processPauseRequest(PauseReason.values()[intent
							.getIntExtra("Reason",
									PauseReason.UserRequest.ordinal())]);
				}

				else if (action.equals(ACTION_RESUME)) {
					processResumeRequest();
				}

				else if (action.equals(ACTION_SKIP)) {
					processSkipRequest();
				}

				else if (action.equals(ACTION_STOP)) {
					processStopRequest();
				}

				else if (action.equals(ACTION_REWIND)) {
					processRewindRequest();
				}
				else if (action.equals(ACTION_SEEK)) {
					// Position in milliseconds. A missing extra seeks to the start.
					int seekamount = intent.getIntExtra("SeekAmount",0);
					processPlayerSeek(seekamount);
				}
				else if (action.equals(ACTION_URL)) {
					processAddRequest(intent);
				} else if (action.equals(ACTION_PLAYTHIS)) {
					processPlayRequest(intent.getStringExtra("SongPath"));
				}
				else if (action.equals(ACTION_SKIPPLMODE)) {
					processSkipPlMode();
				}
				
				else if (action.equals(ACTION_EQUALIZER)) {
					updateEqualizer(
							(EqualizerAction) intent.getSerializableExtra("Action"), 
							intent.getShortExtra("Value", (short) 0));
				} else if (action.equals(ACTION_SCAN)) {
					// Ignored while a scan is already running. onMusicRetrieverPrepared clears the
					// flag and broadcasts MEDIA_LOADED.
					if(!mApp.isMusicRetrieving) {
						mApp.isMusicJustScanned = false;
						mApp.isMusicRetrieving = true;
						mRetriever = new MusicRetriever(getContentResolver());
						(new PrepareMusicRetrieverTask(mRetriever, this, mApp, true)).execute();
					}
				}
			}
		}

		// Means we started the service, but don't want it to
		// restart in case it's killed.
		return START_NOT_STICKY;
	}

	void processTogglePlaybackRequest() {
		// Paused resumes, Stopped starts the next song, and Playing pauses.
		if (mApp.getPlayerStatus() == State.Paused) {
			processResumeRequest();
		} else if (mApp.getPlayerStatus() == State.Stopped) {
			processPlayRequest(null);
		} else {
			processPauseRequest(PauseReason.UserRequest);
		}
	}

	void processPlayRequest(String songPath) {
		// We request AudioFocus only on Play
		tryToGetAudioFocus();

		// Paused resumes the loaded player. Any other state loads songPath, or the next queued
		// item when songPath is null.
		if (mApp.getPlayerStatus() == State.Paused) {
			configAndStartMediaPlayer();
			mPauseReason = PauseReason.None;
		} else {
			playNextSong(songPath);
		}

		// A request that ended in a stop released the player, and the lock screen keeps STOPPED.
		if (mRemoteControlClientCompat != null && mPlayer != null) {
			mRemoteControlClientCompat
					.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
		}
	}

	void processResumeRequest() {
		if (mPlayer != null && !mPlayer.isPlaying()) {
			mPlayer.start();
			setPlayerStatus(State.Playing);
			if (mRemoteControlClientCompat != null) {
				mRemoteControlClientCompat
						.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
			}
		}
	}

	void processPauseRequest(PauseReason reason) {

		if (mPlayer != null && mPlayer.isPlaying()) {
			mPlayer.pause();
			// Status moves to Paused only from Playing. A fading-out song in mOldPlayer is stopped
			// rather than paused, so it is not resumed later.
			if (mApp.getPlayerStatus() == State.Playing) {
				setPlayerStatus(State.Paused);
			}
			// Only a pause that pauses records its reason, so a later plug-in resumes only its
			// own pause.
			mPauseReason = reason;
		}
		if(mOldPlayer != null && mOldPlayer.isPlaying()){
			mOldPlayer.stop();
		}
		if (mRemoteControlClientCompat != null) {
			mRemoteControlClientCompat
					.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
		}
		Log.e("===service", "Pause Request " + reason);

	}

	void processRewindRequest() {
		MusicRetriever.Item playingItem = mApp.processRewindRequest();
		if (playingItem != null)
			playNextSong(playingItem.path);
	}
	
	void processPlayerSeek(int msec) {
		// mPlayer must be non-null whenever the status is Playing or Paused.
		if(mApp.getPlayerStatus() == State.Playing || mApp.getPlayerStatus() == State.Paused) {
			mPlayer.seekTo(msec);
			if(mOldPlayer != null && mOldPlayer.isPlaying()){
				mOldPlayer.stop();
			}
		}
		
	}
	void processSkipRequest() {
		// Skipping is ignored while stopped.
		if (mApp.getPlayerStatus() == State.Playing
				|| mApp.getPlayerStatus() == State.Paused) {
			tryToGetAudioFocus();
			playNextSong(null);
		}
	}

	void processStopRequest() {
		processStopRequest(false);
	}

	void processStopRequest(boolean force) {

		setPlayerStatus(State.Stopped);
		relaxResources(true);
		giveUpAudioFocus();
		releaseEqualizers();
		// service is no longer necessary. Will be started again if needed.
		if (mRemoteControlClientCompat != null) {
			mRemoteControlClientCompat
					.setPlaybackState(RemoteControlClient.PLAYSTATE_STOPPED);
		}

		stopSelf();
	}

	
	/**
	 * Releases resources used by the service for playback. This includes the
	 * "foreground service" status and notification and possibly the
	 * MediaPlayer.
	 * 
	 * @param releaseMediaPlayer
	 *            Indicates whether the Media Player should also be released or
	 *            not
	 */
	void relaxResources(boolean releaseMediaPlayer) {
		// stop being a foreground service
		stopForeground(true);

		// Passing false keeps both players, so a cross-fading song survives loading the next one.
		if (releaseMediaPlayer) {
			// The timer stops first, so that it no longer polls the players released here.
			if (mTimer != null) {
				mTimer.cancel();
				mTimer = null;
			}
			if (mPlayer != null) {
				mPlayer.reset();
				mPlayer.release();
				mPlayer = null;
			}
			if(mOldPlayer != null) {
				mOldPlayer.reset();
				mOldPlayer.release();
				mOldPlayer = null;
			}
		}

	}

	/**
	 * Releases audio focus.
	 */
	void giveUpAudioFocus() {
		if (mAudioFocus == AudioFocus.Focused && mAudioFocusHelper != null
				&& mAudioFocusHelper.abandonFocus())
			mAudioFocus = AudioFocus.NoFocusNoDuck;
	}

	/**
	 * Reconfigures the player according to audio focus settings and
	 * starts/restarts it. This method starts/restarts the MediaPlayer
	 * respecting the current audio focus state. So if we have focus, it will
	 * play normally; if we don't have focus, it will either leave the
	 * MediaPlayer paused or set it to a low volume, depending on what is
	 * allowed by the current focus settings. This method assumes mPlayer !=
	 * null, so if you are calling it, you have to do so from a context where
	 * you are sure this is the case.
	 */
	void configAndStartMediaPlayer() {
		// Losing focus without ducking is recorded as FocusLoss, so onGainedAudioFocus knows it
		// may resume.
		if (mAudioFocus == AudioFocus.NoFocusNoDuck) {
			// If we don't have audio focus and can't duck, we pause the MediaPlayer
			
			mPauseReason = PauseReason.FocusLoss;
			setPlayerStatus(State.Paused);
			if (mPlayer.isPlaying()) {
				mPlayer.pause();
			}
			return;
		} else if (mAudioFocus == AudioFocus.NoFocusCanDuck) {
			// DUCK_VOLUME is one tenth of full volume on both channels.
			mPlayer.setVolume(DUCK_VOLUME, DUCK_VOLUME);
			// we'll be relatively quiet
		} else if (mApp.isEqualizerEnabled) {
			// With the equalizer on, the saved balance applies, as Enable gives it.
			mPlayer.setVolume(mApp.leftVolume, mApp.rightVolume);
		} else {
			mPlayer.setVolume(1.0f, 1.0f);
			// we can be loud
		}
		if (!mPlayer.isPlaying()) {
			mPlayer.start();
		}
		setPlayerStatus(State.Playing);
	}

	void processAddRequest(Intent intent) {
		// user wants to play a song directly by URL or path. The URL or path
		// comes in the "data" part of the Intent.
		if (mApp.getPlayerStatus() == State.Playing
				|| mApp.getPlayerStatus() == State.Paused || mApp.getPlayerStatus() == State.Stopped) {
			// The Intent must carry a data URI, and a missing one throws NullPointerException.
			Log.i(TAG, "Playing from URL/path: " + intent.getData().toString());
			tryToGetAudioFocus();
			playNextSong(intent.getData().toString());
		}

	}

	/**
	 * Tries to acquire audio focus.
	 */
	void tryToGetAudioFocus() {
		if (mAudioFocus != AudioFocus.Focused && mAudioFocusHelper != null
				&& mAudioFocusHelper.requestFocus())
			mAudioFocus = AudioFocus.Focused;
	}

	// Looks up the media store id of the item by its file path, if not known yet
	void fetchItemId(final MusicRetriever.Item item) {
		Cursor cur = null;
		if(item.getId()==0) {
			ContentResolver contentResolver = getContentResolver();
			Uri uri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
	
			try {
				cur = contentResolver
						.query(uri,
								null,
								android.provider.MediaStore.Audio.Media.IS_MUSIC
										+ " = 1 AND "
										+ android.provider.MediaStore.Audio.Media.DATA
										+ " = " + DatabaseUtils.sqlEscapeString(item.getPath()),
								null, null);
				if (cur != null) {
					// No matching row leaves the id at 0, which playNextSong treats as unplayable.
					if (!cur.moveToFirst())
						return;
		
					item.id = cur.getLong(cur
							.getColumnIndex(android.provider.MediaStore.Audio.Media._ID));
				}
			}
			finally{
				if(cur != null && !cur.isClosed()) {
					cur.close();
				}
			}
		}
		
	}

	void notifyCurrentlyPlaying(MusicRetriever.Item playrequest) { // while provided as
													// argument, assume this
													// item is mSongItem
		// Set the song item for application
		mApp.setCurrentPlayItem(playrequest);

		Bitmap art = mApp.getCurrentAlbumArt();
		try {
			setUpAsForeground(mSongItem.getFullName(),
					art != null ? art : mDummyAlbumArt);
		} catch (Exception e) {
		}

		// Exceptions from building the notification are swallowed so the media button and
		// lock-screen controls are still updated.
		MediaButtonHelper.registerMediaButtonEventReceiverCompat(mAudioManager,
				mMediaButtonReceiverComponent);

		if (mRemoteControlClientCompat == null) {
			// create a new RemoteControlClient
			Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON);
			intent.setComponent(mMediaButtonReceiverComponent);
			// Created once and reused for every later song. Only its state and metadata change.
			mRemoteControlClientCompat = new RemoteControlClientCompat(
					PendingIntent.getBroadcast(this, 0, intent, 0 // flags
					));
			RemoteControlHelper.registerRemoteControlClient(mAudioManager,
					mRemoteControlClientCompat);
		}

		mRemoteControlClientCompat
				.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);

		mRemoteControlClientCompat
				.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PAUSE
						| RemoteControlClient.FLAG_KEY_MEDIA_NEXT
						| RemoteControlClient.FLAG_KEY_MEDIA_STOP
						| RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS);

		// Update the remote controls
		mRemoteControlClientCompat
				.editMetadata(true)
				.putString(MediaMetadataRetriever.METADATA_KEY_TITLE,
						playrequest.getFullName())
				.putLong(
						MediaMetadataRetriever.METADATA_KEY_DURATION,
						playrequest.getDuration())
				.putBitmap(
						RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK,
						(art == null) ? mLogo : art).apply();

	}

	boolean loadItemIntoPlayer(MediaPlayer player, MusicRetriever.Item song) {
		try {
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			player.setDataSource(getApplicationContext(), song.getURI());

			// starts preparing the media player in the background. When it's
			// done, it will call
			// our OnPreparedListener (that is, the onPrepared() method on this
			// class, since we set
			// the listener to 'this').
			// Until the media player is prepared, we *cannot* call start() on
			// it!
			player.prepareAsync();
			return true;
		} catch (Exception ex) {
			Log.e("MusicService", "IOException playing next song: "
					+ ex.getMessage());
			ex.printStackTrace();
		}
		return false;
	}

	void playNextSong(String manualUrl) {
		relaxResources(false);
		// A null manualUrl takes the next queued item.
		MusicRetriever.Item playingItem = mApp.getNextItem(manualUrl);
		if(playingItem != null) {
			// Skip items whose media store id cannot be resolved
			fetchItemId(playingItem);
			String failpath = null;
			// An id of 0 means the media store has no row for this path. Such items are skipped
			// until a resolvable one is found. When the queue runs out first, or a tried song comes
			// back once every queued song has been tried (repeat ONE and All never run out),
			// playback is abandoned with a message.
			HashSet<MusicRetriever.Item> tried = new HashSet<MusicRetriever.Item>();
			while(playingItem.getId()==0) {
				failpath = playingItem.getPath();
				tried.add(playingItem);
				playingItem = mApp.getNextItem(null);
				if(playingItem != null && tried.contains(playingItem) && (mApp.getRepeatMode() == MusicApplication.RepeatMode.ONE
						|| tried.containsAll(mApp.getCurrentQueue())))
					playingItem = null;
				if(playingItem != null)
					fetchItemId(playingItem);
				else {
					Toast.makeText(MusicService.this, 
							"Failed to open media files. Check your storage and consider doing a scan to update library." ,
							Toast.LENGTH_LONG).show();
					return;
				}
			}
			if(failpath != null) {
				Toast.makeText(MusicService.this, 
						"Failed to load Song : " + failpath + ". Consider doing a scan to update library." ,
						Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(MusicService.this, 
					"End of Play..." ,
					Toast.LENGTH_LONG).show();
			processStopRequest(true);
			return;
		}
		// Only one item is flagged as playing at a time.
		if(mSongItem != null){
			mSongItem.setIsPlaying(false);
		}
		
		// Update with the new one
		mSongItem = playingItem;
		mSongItem.setIsPlaying(true);
		
		if(mPlayer == null)
			mPlayer = createMediaPlayer();
		else
			mPlayer.reset();
		
		// A failed setDataSource or prepareAsync moves on to the following item instead of
		// stopping.
		if(!loadItemIntoPlayer(mPlayer,playingItem)) {
			playNextSong(null);
		}
	}

	/** Called when media player is done playing current song. */
	@Override
	public void onCompletion(MediaPlayer player) {
		// The media player finished playing the current song, so we go ahead
		// and start the next.
		if(mApp.getCrossFade() == 0) {
			playNextSong(null);
		}
		else {
			// If we have a player and it is still playing then it must have been interrupted by cross fade functionality. 
			// Which means it is still playing. 
			// But if we didn't cross fade for this song, and an interrupt occurs, perhaps due to a call or gfx notification
			// we need to manually send a next song request from here
			if(player == mPlayer && !mPlayer.isPlaying())
				playNextSong(null);
		}
	}

	/** Called when media player is done preparing. */
	@Override
	public void onPrepared(MediaPlayer player) {
		configAndStartMediaPlayer();
		// Only a newly loaded song jumps ahead. The auto-jump setting is in half-second steps; for
		// example, a value of 4 starts playback 2000 ms into the song.
		mPlayer.seekTo(mApp.getAutoJump() * 500);
		// One timer at a time: the previous song's is cancelled, so its thread does not poll on.
		if (mTimer != null)
			mTimer.cancel();
		mTimer = new Timer();
		// Polls the position once a second, starting one second after start, to drive cross-fade.
		mTimer.scheduleAtFixedRate(new PlayerTimerTask(mPlayer.getDuration()), 1000,1000);
		notifyCurrentlyPlaying(this.mSongItem);
	}

	// The timer of the playing song's PlayerTimerTask
	Timer mTimer = null;

	// Watches the playing song and, with cross fade enabled, starts the next song
	// on the other player shortly before the current one ends.
	class PlayerTimerTask extends TimerTask {
		
		long duration;
		public PlayerTimerTask(long duration) {
			this.duration = duration;
		}

		@Override
		public void run() {
			if(mApp.getCrossFade() != 0) {
				// The duration stands in for the song this task was created for. When mPlayer
				// stops, is cleared, or holds a song of a different length, the task cancels
				// itself.
				if(mPlayer == null || !mPlayer.isPlaying() || mPlayer.getDuration() != duration) {
					cancel();
				}
				else {
					
					// Cross-fade starts once the time left is below the cross-fade setting in
					// seconds; for example, a setting of 5 starts the next song when fewer than
					// 5000 ms remain.
					if((duration - mPlayer.getCurrentPosition()) < ( mApp.getCrossFade() * 1000) ) {
						if(!(mOldPlayer == null || !mOldPlayer.isPlaying())) {
							if(mOldPlayer.getDuration() == duration) {
								//this means one instance of player is playing this song, but at the same time another one is playing it!!!!
								Log.e("MusicService", "Both players are playing!!! somebody swapped me! ouch!!");
							}
							else {
								//Other case is we queued the next song and then somebody queued another song to oldplayer! yuck!!
								Log.e("MusicService","somebody Queued another song to old player! yuck!!");
							}
						}
						else  {
							// this code runs on background thread, we need the UI thread to change mediaplayer objects.
							Handler h = new Handler(Looper.getMainLooper());
							h.post(new Runnable() {
								@Override
								public void run() {
									// The swap moves the ending song into mOldPlayer, where it
									// keeps playing. playNextSong then loads the next song into
									// the other instance, because relaxResources(false) does not
									// release players. This runs on the main thread so the player
									// fields are changed from one thread only.
									MediaPlayer temp = mPlayer;
									mPlayer = mOldPlayer;
									mOldPlayer = temp;
									playNextSong(null);
								}
								
							});
						}
					}
				}
			}
		}
		
	}

	/**
	 * Acts only below API 16, and relies on mNotification already set by setUpAsForeground.
	 */
	void updateNotification(String text) {
		Log.e("==Service","UpdateNotification");

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			// The PendingIntent to launch our activity if the user selects this
			// notification
			PendingIntent contentIntent = PendingIntent.getActivity(
					getApplicationContext(), 0, new Intent(
							getApplicationContext(), MainActivity.class),
					PendingIntent.FLAG_UPDATE_CURRENT);

			// Set the info for the views that show in the notification panel.
			mNotification.setLatestEventInfo(getApplicationContext(),
					"Galvino", text, contentIntent);
			mNotificationManager.notify(NOTIFICATION_ID, mNotification);
		}
	}

	void setUpAsForeground(String text, Bitmap art) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// The PendingIntent to launch our activity if the user selects this
			// notification
			Intent notificationIntent = new Intent(getApplicationContext(),
					MainActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(
					getApplicationContext(), 0, notificationIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

			RemoteViews notificationContentView = new RemoteViews(
					getApplicationContext().getPackageName(),
					R.layout.notification_layout);
			
			// Forward
			Intent intentff = new Intent(getApplicationContext(),
					MusicService.class);
			intentff.setAction(ACTION_SKIP);
			// All four buttons share request code 5. Their PendingIntents stay distinct only
			// because each Intent has a different action.
			PendingIntent pintentff = PendingIntent.getService(
					getApplicationContext(), 5, intentff, 0);
			notificationContentView.setOnClickPendingIntent(R.id.ff, pintentff);
			
			// Rewind
			Intent intentrew = new Intent(getApplicationContext(),
					MusicService.class);
			intentrew.setAction(ACTION_REWIND);
			PendingIntent pintentrew = PendingIntent.getService(
					getApplicationContext(), 5, intentrew, 0);
			notificationContentView.setOnClickPendingIntent(R.id.rew,
					pintentrew);
			
			// Pause
			Intent intentpause = new Intent(getApplicationContext(),
					MusicService.class);
			intentpause.setAction(ACTION_TOGGLE_PLAYBACK);
			PendingIntent pintentpause = PendingIntent.getService(
					getApplicationContext(), 5, intentpause, 0);
			notificationContentView.setOnClickPendingIntent(
					R.id.pause, pintentpause);
			
			// Stop
			Intent intentstop = new Intent(getApplicationContext(),
					MusicService.class);
			intentstop.setAction(ACTION_STOP);
			PendingIntent pintentstop = PendingIntent.getService(
					getApplicationContext(), 5, intentstop, 0);
			notificationContentView.setOnClickPendingIntent(R.id.stop, pintentstop);
			
			notificationContentView
					.setImageViewBitmap(R.id.icon, art);
			notificationContentView.setTextViewText(R.id.title, text);
			Notification.Builder builder = new Notification.Builder(getApplicationContext());
			builder.setContentIntent(contentIntent)
					.setSmallIcon(R.drawable.ic_stat_playing)
					.setLargeIcon(art)
					.setTicker(text).setWhen(System.currentTimeMillis())
					.setAutoCancel(true).setContentTitle("Galvino")
					.setContentText(text);

			mNotification = builder.build();
			mNotification.contentView = notificationContentView;
			startForeground(NOTIFICATION_ID, mNotification);

		} else {
			// The PendingIntent to launch our activity if the user selects this
			// notification
			PendingIntent contentIntent = PendingIntent.getActivity(
					getApplicationContext(), 0, new Intent(
							getApplicationContext(), MainActivity.class),
					PendingIntent.FLAG_UPDATE_CURRENT);

			mNotification = new Notification();
			mNotification.tickerText = text;
			mNotification.icon = R.drawable.ic_stat_playing;
			// largeIcon exists only from API 11.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mNotification.largeIcon = art;
			}
			// Marks the notification as ongoing so it cannot be swiped away while it is in the
			// foreground.
			mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
			// Set the info for the views that show in the notification panel.
			mNotification.setLatestEventInfo(getApplicationContext(),
					"Galvino", text, contentIntent);

			startForeground(NOTIFICATION_ID, mNotification);
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Toast.makeText(getApplicationContext(),
				"Media player error! Resetting.", Toast.LENGTH_SHORT).show();
		Log.e(TAG, "Error: what=" + what + ", extra="
				+ extra);
		// Set Player status to stopped.
		setPlayerStatus(State.Stopped);
		// Start playing again.
		processPlayRequest(null);
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	public void onGainedAudioFocus() {

		mAudioFocus = AudioFocus.Focused;

		// If we were playing when we lost focus, we need to resume playing.
		if (mApp.getPlayerStatus() == State.Paused
				&& mPauseReason == PauseReason.FocusLoss) {
			processResumeRequest();
		} else if (mApp.getPlayerStatus() == State.Playing) {
			configAndStartMediaPlayer();
		}
	}

	public void onLostAudioFocus(boolean canDuck) {
		mAudioFocus = canDuck ? AudioFocus.NoFocusCanDuck
				: AudioFocus.NoFocusNoDuck;

		// start/restart/pause media player with new focus settings
		if (mPlayer != null && mPlayer.isPlaying())
			configAndStartMediaPlayer(); 
	}

	@Override
	public void onMusicRetrieverPrepared() {
		mApp.isMusicAlreadyRetrieved = true;
		mApp.isMusicRetrieving = false;
		mApp.isMusicJustScanned=true;
		sendBroadcast(new Intent(MEDIA_LOADED));
	}

	/**
	 * Every status change is broadcast, so listeners track the player without binding.
	 */
	private void setPlayerStatus(State newState) {
		mApp.setPlayerStatus(newState);
		if(newState == State.Playing) {
			sendBroadcast(new Intent(PLAYING));
		}
		else if(newState == State.Stopped) {
			sendBroadcast(new Intent(STOPPED));
		}
		else if(newState == State.Paused) {
			sendBroadcast(new Intent(PAUSED));
		}
		
	}

	@Override
	public void onDestroy() {
		// Service is being killed, so make sure we release our resources

		getApplicationContext().getContentResolver()
				.unregisterContentObserver(mSettingsContentObserver);
		// Tears down everything onCreate set up. Each receiver registered there is unregistered
		// here.
		setPlayerStatus(State.Stopped);
		relaxResources(true);
		releaseEqualizers();
		giveUpAudioFocus();
		unregisterReceiver(screenOffReceiver);
		unregisterReceiver(screenOnReceiver);
		unregisterReceiver(powerOnOffReceiver);
		unregisterReceiver(userPresentReceiver);
		unregisterReceiver(headphonesReceiver);
		mySensorManager.unregisterListener(this);
		Log.e("===Service","OnDestroy");
	}

	public class LocalBinder extends Binder {
		/**
		 * Binding is in-process only, so clients get this instance directly.
		 */
		MusicService getService() {
			return MusicService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public int getCurrentPlayingPosition() {
		// Returns 0 while stopped, because no player is guaranteed to exist then.
		if (this.mApp.getPlayerStatus() == State.Playing
				|| this.mApp.getPlayerStatus() == State.Paused) {
			return mPlayer.getCurrentPosition();
		} else
			return 0;
	}

	private final IBinder mBinder = new LocalBinder();
	long lastScreenOn  = 0, lastSkipOperation = 0;
	boolean skipPlMode = false;

	boolean isScreenOff = false;
	
	// Turning the screen off shortly after turning it on skips to the next song
	private BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			isScreenOff = true;
			if (mApp.getPlayerStatus() == State.Playing) {
				// Turning the screen off within 4000 ms of turning it on is a skip gesture. For
				// example, on at 10.0 s and off at 12.5 s skips, but off at 14.5 s does not.
				if (System.currentTimeMillis() - lastScreenOn < 4000) {
					if (skipPlMode) {
						// Playlist skip mode expires when more than 30000 ms have passed since its
						// last use. Otherwise each gesture also rotates to the next playlist and
						// refreshes the timer.
						if ((System.currentTimeMillis() - lastSkipOperation) > 30000)
							skipPlMode = false;
						else {
							lastSkipOperation = System.currentTimeMillis();
							mApp.skipPlayListRoundRobin();
						}
					}
					processSkipRequest();
				}
			}
		}

	};

	private BroadcastReceiver screenOnReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			lastScreenOn = System.currentTimeMillis();
			isScreenOff = false;
		}

	};
	
	private BroadcastReceiver userPresentReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Lock screen finally open
			sendBroadcast(new Intent(MusicService.SCREENON));
		}

	};

	private BroadcastReceiver headphonesReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Pause on unplug, resume on plug if paused by unplugging
			int state = intent.getIntExtra("state", -1);
			// ACTION_HEADSET_PLUG reports 0 for unplugged and 1 for plugged. Plugging in resumes
			// only a pause that unplugging caused.
			switch (state) {
			case 0:
				processPauseRequest(PauseReason.HeadPhone);
				break;
			case 1:
				if (mPauseReason == PauseReason.HeadPhone && mApp.getPlayerStatus() == State.Paused)
					processResumeRequest();
				break;
			default:
				Log.e("********Headset", "I have no idea what the headset state is");
			}
		}

	};

	private void processSkipPlMode() {
		// Works only while the screen is off.
		if(isScreenOff) {
			// Screen gestures within the next 30 s also move on to the next cell.
			skipPlMode = true;
			lastSkipOperation = System.currentTimeMillis();
			mApp.skipPlayListRoundRobin();
			processSkipRequest();
		}
		
	}
	
	boolean lastPowerEventOn = false;
	private BroadcastReceiver powerOnOffReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current
			// charger state at once. That first delivery sets lastPowerEventOn.
			int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
			
			// Unplugged
			if(plugged == 0) {
				if(lastPowerEventOn && mApp.getPlayerStatus() == State.Playing)
					processPauseRequest(PauseReason.PowerOff);
				lastPowerEventOn = false;
			}
			
			// Only AC and USB count as plugged in. Plugging in resumes only a pause that
			// unplugging caused.
			if(plugged == BatteryManager.BATTERY_PLUGGED_AC 
				|| plugged == BatteryManager.BATTERY_PLUGGED_USB) {
				if(mPauseReason == PauseReason.PowerOff && mApp.getPlayerStatus() == State.Paused)
					processResumeRequest();
				lastPowerEventOn = true;
			}
		}

	};
	
	////////////////////////////////////////////////////////////////////
	// Device Shake handling
	////////////////////////////////////////////////////////////////////
	
	private boolean firstUpdate=true;
	private float xPreviousAccel;
    private float yPreviousAccel;
    private float zPreviousAccel;
    private float xAccel;
    private float yAccel;
    private float zAccel;
    private final float shakeThreshold=2.5f;
    private boolean shakeInitiated=false;
    
    SensorManager mySensorManager;
    
    private boolean isAccelerationChanged(){
        float deltaX = Math.abs(xPreviousAccel - xAccel);
        float deltaY = Math.abs(yPreviousAccel - yAccel);
        float deltaZ = Math.abs(zPreviousAccel - zAccel);
        
        // A shake needs at least two axes to change by more than 2.5 m/s² between consecutive
        // samples. A strong move along a single axis does not count.
        return  (deltaX > shakeThreshold && deltaY > shakeThreshold) ||
                (deltaX > shakeThreshold && deltaZ > shakeThreshold) ||
                (deltaY > shakeThreshold && deltaZ > shakeThreshold);
    }
    
    private void updateAccelParameters(float xNewAccel, float yNewAccel, float zNewAccel){
        // The first sample becomes its own previous value, so the first delta is zero and cannot
        // look like a shake.
        if(firstUpdate){
            xPreviousAccel = xNewAccel;
            yPreviousAccel = yNewAccel;
            zPreviousAccel = zNewAccel;
            firstUpdate = false;
        }
        else{
            xPreviousAccel = xAccel;
            yPreviousAccel = yAccel;
            zPreviousAccel = zAccel;
        }
        xAccel = xNewAccel;
        yAccel = yNewAccel;
        zAccel = zNewAccel;
    }
    
    private void executeShakeAction(){
        processSkipRequest();
    }
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	 @Override
	public void onSensorChanged(SensorEvent event) {
        updateAccelParameters(event.values[0], event.values[1], event.values[2]);

        //We are not currently tracking shake, lets set tracking to true when we measure acceleration
        if (!shakeInitiated && isAccelerationChanged()) {
                shakeInitiated = true;
        }
        // If we are currently tracking a shake and acceleration keeps changing we execute stuff
        else if(shakeInitiated && isAccelerationChanged()){
                executeShakeAction();
        }
        //We are tracking shake, but acceleration has stopped, set shake tracking to false
        else if(shakeInitiated && !isAccelerationChanged()){
                shakeInitiated = false;
        }

	}
	 
	////////////////////////////////////////////////////////////////
	// Equalizer Work starts Here
	////////////////////////////////////////////////////////////////

	enum EqualizerAction {
		Preset, Band, BassBoost, Virtualizer, Balance, Enable, None
	}

	ArrayList<Equalizer> equalizers = new ArrayList<Equalizer>();
	ArrayList<BassBoost> bassBoosters = new ArrayList<BassBoost>();
	ArrayList<Virtualizer> virtualizers = new ArrayList<Virtualizer>();
	MediaPlayer mOldPlayer = null;

	private void createEqualizer(MediaPlayer player) {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				// Each MediaPlayer gets its own effect set on its audio session. The lists
				// therefore hold one entry per live player, and updates loop over all of them.
				final Equalizer eq = new Equalizer(0,
						player.getAudioSessionId());
				final BassBoost b = new BassBoost(0,
						player.getAudioSessionId());
				final Virtualizer v = new Virtualizer(0,
						player.getAudioSessionId());
				equalizers.add(eq);
				bassBoosters.add(b);
				virtualizers.add(v);

				// The first player seeds the application settings from the device's default effect
				// values. Every later player has the saved settings applied instead.
				if (mApp.isEqualizerInitialized) {
					updateEqualizer(EqualizerAction.Enable, (short) 0);
					updateEqualizer(EqualizerAction.BassBoost, (short) 0);
					updateEqualizer(EqualizerAction.Virtualizer, (short) 0);
					for (short i = 0; i < mApp.bands.length; i++) {
						updateEqualizer(EqualizerAction.Band, i);
					}
				} else {
					saveEqualizers();
				}
			}
		} catch (Exception e) {
		}
	}

	private void saveEqualizers() {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				// Reads from the first effect set only, since all sets carry the same
				// settings.
				final Equalizer eq = equalizers.get(0);
				final BassBoost b = bassBoosters.get(0);
				final Virtualizer v = virtualizers.get(0);

				short num = eq.getNumberOfBands();
				short[] bands = new short[num];
				String[] bandNames = new String[num];
				for (short i = 0; i < num; i++) {
					bands[i] = eq.getBandLevel(i);
					// Band frequencies are in milliHertz.
					bandNames[i] = milliHzToString(eq.getBandFreqRange(i)[0]);
				}

				String[] presetNames = new String[eq.getNumberOfPresets()];
				for (short i = 0; i < eq.getNumberOfPresets(); i++) {
					presetNames[i] = eq.getPresetName(i);
				}

				mApp.range = eq.getBandLevelRange();
				mApp.virtualizerStrength = v.getRoundedStrength();
				mApp.bands = bands;
				mApp.bandNames = bandNames;
				mApp.bassBoost = b.getRoundedStrength();
				mApp.presetNames = presetNames;
				mApp.isEqualizerInitialized = true;
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Converts milliHertz to a label. For example, 60000 gives "60Hz" and 14000000 gives "14kHz".
	 * Values below 1000 give an empty string, and the kHz branch truncates, so 1500000 gives
	 * "1kHz".
	 */
	public String milliHzToString(int milliHz) {
		if (milliHz < 1000)
			return "";
		if (milliHz < 1000000)
			return (milliHz / 1000) + "Hz";
		return (milliHz / 1000000) + "kHz";
	}

	private void releaseEqualizers() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			for (Equalizer eq : equalizers) {
				eq.release();
			}
			for (BassBoost bb : bassBoosters) {
				bb.release();
			}

			for (Virtualizer vv : virtualizers) {
				vv.release();
			}
			// Cleared so that players created after a stop start a new set of effects.
			equalizers.clear();
			bassBoosters.clear();
			virtualizers.clear();
			Log.e("==Service","Equalizers given up...");
		}
	}

	private void updateEqualizer(EqualizerAction action, short value) {
		// Effect failures are swallowed, and playback continues without the change.
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				switch (action) {
				case Enable:
					for (Equalizer eq : equalizers) {
						eq.setEnabled(mApp.isEqualizerEnabled);
					}
					for (BassBoost bb : bassBoosters) {
						bb.setEnabled(mApp.isEqualizerEnabled);
					}
					for (Virtualizer vv : virtualizers) {
						vv.setEnabled(mApp.isEqualizerEnabled);
					}
					
					// While the equalizer is on, the saved left and right balance applies to both
					// players. Turning it off restores full volume.
					if(mApp.isEqualizerEnabled) {
						if(mPlayer != null) {
							mPlayer.setVolume(mApp.leftVolume,mApp.rightVolume);
						}
						if(mOldPlayer != null) {
							mOldPlayer.setVolume(mApp.leftVolume,mApp.rightVolume);
						}
					}
					else {
						if (mPlayer != null) {
							mPlayer.setVolume(1.0f, 1.0f);
						}
						if (mOldPlayer != null) {
							mOldPlayer.setVolume(1.0f, 1.0f);
						}
					}

					break;
				case Preset:
					for (Equalizer eq : equalizers) {
						eq.usePreset(mApp.presetEq);
						// Writes the preset's band levels back into the shared array in place, so
						// readers of mApp.bands see the preset values.
						short[] bands = mApp.bands;
						for (short i = 0; i < bands.length; i++) {
							bands[i] = eq.getBandLevel(i);
						}
						
					}
					break;
				case Band:
					for (Equalizer eq : equalizers) {
						// Here value is a band index, and its level comes from mApp.bands.
						eq.setBandLevel(value, mApp.bands[value]);
						
					}
					break;
				case BassBoost:
					for (BassBoost bb : bassBoosters) {
						bb.setStrength(mApp.bassBoost);
					}
					break;
				case Virtualizer:
					for (Virtualizer vv : virtualizers) {
						vv.setStrength(mApp.virtualizerStrength);
					}
					break;
				case Balance:
					if(mPlayer != null) {
						mPlayer.setVolume(mApp.leftVolume,mApp.rightVolume);
					}
					if(mOldPlayer != null) {
						mOldPlayer.setVolume(mApp.leftVolume,mApp.rightVolume);
					}
					
				case None:
				default:
					break;
				}
				
			}
		}

		catch (Exception e) {
		}

	}

}
