package com.galvino.android.musicplayer;

import android.os.AsyncTask;

/**
 * Loads the music library in the background and tells the listener on the main thread when it
 * is done. A forced scan marks every known song first and drops those the scan did not find.
 */
public class PrepareMusicRetrieverTask extends AsyncTask<Void, Void, Void> {
	MusicRetriever mRetriever;
	MusicRetrieverPreparedListener mListener;
	MusicApplication mApp;
	boolean mForceScan;

	public PrepareMusicRetrieverTask(MusicRetriever retriever,
			MusicRetrieverPreparedListener listener, MusicApplication app, boolean forceScan) {
		mRetriever = retriever;
		mListener = listener;
		mApp = app;
		mForceScan = forceScan;
	}

	@Override
	protected Void doInBackground(Void... params) {
		if (mForceScan)
			mApp.markAllForDeletion();
		mRetriever.prepare(mApp, mForceScan);
		if (mForceScan)
			mApp.deleteAllMarkedForDeletion();
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		mListener.onMusicRetrieverPrepared();
	}

	public interface MusicRetrieverPreparedListener {
		public void onMusicRetrieverPrepared();
	}
}
