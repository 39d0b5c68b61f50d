/*
 * Runs on a background worker to load a playlist from a file, expand the current playlist into
 * full track lists from string-array resources, and save a playlist, reporting each outcome
 * through local broadcasts. Callers send ACTION_LOAD, ACTION_EXPAND or ACTION_SAVE intents, which
 * onHandleIntent handles one at a time, while ACTION_CANCEL is acted on in onStartCommand so it
 * can reach a job already running. The static currentPlaylist links the steps: a successful load
 * or expand stores it, and expand and save read it, so they need an earlier load or
 * setCurrentPlaylist. Every step records a PlaylistStatus in shared preferences, where other
 * components poll it through readStatus and the is... helpers.
 */
package com.EvteVex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio69034_PlaylistManager extends IntentService {
	public static final String ACTION_PREFIX 
			= "com.EvteVex.Audio69034.PlaylistManager.";
	public static final String ACTION_LOAD 
			= ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE 
			= ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND
			= ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL
			= ACTION_PREFIX + "action.CANCEL";
	
	public static final String BROADCAST_ERROR 
			= ACTION_PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED
			= ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED
			= ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED
			= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED
			= ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	public static final String EXTRA_FILENAME
			= "com.EvteVex.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS
			= "com.EvteVex.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID
			= "com.EvteVex.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING 
			= "com.EvteVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID 
			= "com.EvteVex.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID
			= "com.EvteVex.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID 
			= "com.EvteVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; 
	public static final String EXTRA_TRACK_TYPES_RES_ID 
			= "com.EvteVex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS
			= "com.EvteVex.PlaylistManager.extra.STATUS";

	/**
	 * Preferences file and key that hold the last status name, shared between setStatus on the
	 * service side and readStatus for callers.
	 */
	private static final String PLAYLISTMANAGER_PREFS 
			= "com.EvteVex.Audio69034.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	
	/**
	 * Static so it outlives each service instance; written by broadcastPlaylistLoaded,
	 * broadcastPlaylistExpanded and setCurrentPlaylist, and read by expand and save.
	 */
	private static Playlist currentPlaylist;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
	 * cancel them on the main thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	/**
	 * Only ever set to true, so for the rest of this instance's life any LOAD or EXPAND it handles
	 * reports cancellation.
	 */
	private volatile boolean cancelled;
	
	public Audio69034_PlaylistManager() {
		super("Audio69034_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager
				= android.support.v4.content.LocalBroadcastManager
						.getInstance(this);
	} // onCreate
	
	@Override
	public void onDestroy() {
		// A file operation is marked cancelled only when the recorded status is not SAVING; the
		// builder is cancelled whenever it is running or active.
		if (status != PlaylistStatus.SAVING 
				&& playlistFile != null
				&& (playlistFile.isLoading() 
							|| playlistFile.isSaving())) {
			playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
		} // if not saving && playlistFile.isLoading(), etc
		if (playlistBuilder != null
				&& (playlistBuilder.isRunning()
							|| playlistBuilder.isActive())) {
			playlistBuilder.cancel();
		} // if playlistBuilder
		super.onDestroy();
	} // onDestroy

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			String filename 
					= intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day when the extra is absent; createLoadIntent passes 0, which
			// switches the age check off in loadPlaylist.
			long maxAgeMillis
					= intent.getLongExtra(
							EXTRA_MAX_AGE_MILLISECS, 
							DateUtils.DAY_IN_MILLIS);
			// A null or empty filename ends the load with ERROR_LOADING before any file is
			// touched.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			} // if filename invalid
				
			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Cancellation is checked after the load and wins over a loaded playlist, so that
			// playlist is not broadcast, although loadPlaylist has already passed it to
			// AudioService.onPlaylistLoaded.
			if (cancelled
					|| (playlistFile != null 
								&& playlistFile.isCancelled())
					|| (playlistBuilder != null
								&& playlistBuilder.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} // if cancelled
			else if (playlist != null) {
				broadcastPlaylistLoaded(filename, playlist);
			} // if playlist loaded from file
			else {
				// Covers STALE, NOT_FOUND and ERROR_LOADING; receivers tell them apart by
				// EXTRA_STATUS.
				broadcastPlaylistNotLoaded(filename);
			} // else not loaded from file
			return;
		} // if ACTION_LOAD

		//------------------------------------------------------------

		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			

			Playlist playlist = null;
			// Copied into a local so a concurrent setCurrentPlaylist cannot swap the playlist
			// partway through the expansion.
			final Playlist unexpandedPlaylist = currentPlaylist;
			if (unexpandedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			} // if no playlist to expand
			
			final String expandedPlaylistId
					= unexpandedPlaylist.playlistId;
			// All four ids come from the intent and default to 0, so the caller must supply each
			// of them.
			final int filesResId
					= intent.getIntExtra(EXTRA_FILES_RES_ID, 
									0);
			final int titlesResId
					= intent.getIntExtra(EXTRA_TITLES_RES_ID,
									0);
			final int descrResId
					= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
									0);
			final int typesResId
					= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 
									0);
			final String filename
					= intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename disables the save whatever the flag says; a null filename passes
			// this test, and savePlaylist then rejects it with ERROR_SAVING.
			final boolean saveAfterExpanding
					= !"".equals(filename) 
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, 
									false);
			
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, expandedPlaylistId);
				return;
			} // if cancelled
			else if (unexpandedPlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					playlistBuilder
							= new Playlist.PlaylistBuilder(
											unexpandedPlaylist.playlistId, 
											unexpandedPlaylist.title);
			
					if (playlistBuilder != null) {
						String[] files 
								= resources
								.getStringArray(filesResId);
						String[] titles 
								= resources
								.getStringArray(titlesResId);
						String[] descr 
								= resources
								.getStringArray(descrResId);
						String[] types 
								= resources
								.getStringArray(typesResId);
												
						// The builder gets only the id and title, so folder, tag, prefix and
						// source are copied over to keep them on the expanded playlist.
						playlistBuilder.folder
								= unexpandedPlaylist.folder;
						playlistBuilder.tag
								= unexpandedPlaylist.tag;
						playlistBuilder.prefix
								= unexpandedPlaylist.prefix;
						playlistBuilder.source
								= unexpandedPlaylist.source;
						playlist = playlistBuilder.setItems(
									files, titles, descr, types).build();
					} // if playlistBuilder
				} // if resources
			} // if unexpandedPlaylist

			// Catches a cancel that arrived while build was running, since onStartCommand cancels
			// the builder directly.
			if ((playlistBuilder != null
							&& playlistBuilder.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, expandedPlaylistId);
			} // if cancelled
			else if (playlist != null) {
				// Order matters: status first, then AudioService, then the broadcast, which stores
				// the result as currentPlaylist before any save.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				broadcastPlaylistExpanded(playlist);
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				} // if save after expanding
			} // if playlist expanded
			else  {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, expandedPlaylistId);
			} // else if could not expand
			return;
		} // if ACTION_EXPAND
	
		//------------------------------------------------------------

		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			
			// Saves whatever is current; savePlaylist reports ERROR_SAVING if it is null or the
			// filename is missing.
			Playlist playlist = currentPlaylist;
			String filename 
					= intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
			return;		
		} // if ACTION_SAVE
		
	
		//------------------------------------------------------------


		else if (ACTION_CANCEL.equals(action)) {
			// The real cancel work happens earlier in onStartCommand; by the time this queued
			// intent is handled there is nothing left to do.
			return;
		} // ACTION_CANCEL
	} // onHandleIntent
	
	@Override
	public int onStartCommand(
			Intent intent, 
			int flags, 
			int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// the job in progress instead of waiting behind it; stopSelf then leads to onDestroy,
		// which cancels file or builder work again if still active.
		if (intent != null 
				&& ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
			} // if playlistFile
			if (playlistBuilder != null) {
				playlistBuilder.cancel();
			} // if playlistBuilder
			stopSelf();
		} // if ACTION_CANCEL
		
		return super.onStartCommand(intent, flags, startId);
	} // onStartCommand(Intent, int, int)



	//------------------------------------------------------------
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				// Taken before opening so the age is measured from when the load began, not from
				// when reading finished.
				long now = System.currentTimeMillis();
				playlistFile.open(this, filename);
				if (!playlistFile.isCancelled()
						&& !playlistFile.hasError()) {
					// Example: with the one-day default of 86,400,000 ms and a file written two
					// hours ago, the age is 7,200,000 ms, within the limit, so FRESH; a limit of 0
					// or less accepts any age, and a negative age (file time ahead of the clock)
					// counts as STALE.
					long ageMillis = now - playlistFile.lastModified;
					if (maxAgeMillis <= 0
							|| (ageMillis >= 0 // clock gone backwards?
								&& ageMillis <= maxAgeMillis)) {
						playlist = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} // if haven't passed expiration date
					else {
						setStatus(PlaylistStatus.STALE);
					} // else if playlist file expired
				} // if opened playlist
			} // try read playlist from filename 
			catch (FileNotFoundException e) {
				// Caught ahead of IOException because it is a subclass; a missing file is reported
				// as NOT_FOUND rather than as a read error.
				setStatus(PlaylistStatus.NOT_FOUND);				
			} // if file not found 
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);				
			} // catch 
		} // if playlistFile
		return playlist;
	} // loadPlaylist

	private void savePlaylist(Playlist playlist, String filename) {
		// The single-pass loop lets break skip to the shared failure tail below, while success
		// returns early after broadcasting.
		do {
			if (playlist == null 
					|| filename == null || "".equals(filename)) {
				break;
			} // if no playlist or filename

			setStatus(PlaylistStatus.SAVING);
			
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null) {
				return;
			} // if could not create PlaylistFile from playlist

			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			} // if saved
			catch (IOException e) {
				e.printStackTrace();
			} // if could not save playlistFile
		} while (false); // do (only once - structured flow)
		
		// if reach here, did not save playlist
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	} // savePlaylist
	
	private void setStatus(PlaylistStatus status) {
		// Kept in the field for broadcast extras and persisted so other processes' components and
		// later instances can read it.
		this.status = status;
		writeStatus(PREFS_STATUS, status);
	} // setStatus
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs
				= context.getSharedPreferences(
							PLAYLISTMANAGER_PREFS,
							Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS)) {
			// A missing key gives UNKNOWN; a stored name that is not a PlaylistStatus constant
			// makes valueOf throw IllegalArgumentException.
			status = PlaylistStatus.valueOf(
							prefs.getString(
									PREFS_STATUS, 
									PlaylistStatus.UNKNOWN.name()));
		} // if status saved to shared preferences
		return status;
	} // readStatus

	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs
				= getSharedPreferences(
							PLAYLISTMANAGER_PREFS,
							Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before the broadcast
				// that usually follows setStatus.
				editor.commit();
			} // if editor
		} // if prefs
	} // writeStatus
	
	private void broadcastError(
			String filename,
			String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status names which failure happened, for example CANCELLED_EXPANDING versus
		// ERROR_EXPANDING.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		} // if filename
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		} // if playlistId
		broadcastManager.sendBroadcast(intent);
	} // broadcastError

	private void broadcastPlaylistLoaded(
			String filename,
			Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Stored before sending so a receiver that calls getCurrentPlaylist sees the playlist
			// named in the broadcast.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
			broadcastManager.sendBroadcast(intent);
		} // if playlist
	} // broadcastPlaylistLoaded
	
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	} // broadcastPlaylistNotLoaded
	
	private void broadcastPlaylistExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
			broadcastManager.sendBroadcast(intent);
		} // if playlist
	} // broadcastPlaylistExpanded
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	} // broadcastPlaylistSaved
	
	//------------------------------------------------------------

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	} // getActionPrefix
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	} // getCurrentPlaylist
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	} // setCurrentPlaylist
	
	static Intent createLoadIntent(Context context, String filename) {
		final Uri uri = null;
		Intent intent = new Intent(ACTION_LOAD, uri, context, 
				Audio69034_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the expiry check, so an existing file loads whatever its age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	} // createLoadIntent
	
	static boolean isLoadingOrExpanding(
			ContextWrapper context) {
		// Reads the persisted status rather than the field, so it works from any context without a
		// running service and reflects only the last status written.
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING; 
	} // isLoadingOrExpanding
	
	static boolean isExpanding(
			ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	} // isExpanding

	static boolean isSavingOrExpanding(
			ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING; 
	} // isSavingOrExpanding


} // Audio69034_PlaylistManager
