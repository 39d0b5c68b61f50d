package com.EvteVex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio68849_PlaylistManager extends IntentService {
	/**
	 * Kept in a field and written through on every change so broadcastError and onDestroy can read
	 * the latest state without touching preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // The status of the current playlist operation.
	private volatile Playlist.PlaylistFile playlistFile; // Utility object used to save or load the current playlist to/from a file.
	private volatile Playlist.PlaylistBuilder playlistBuilder; // Utility object used to build/add entries to the current playlist.
	/**
	 * Set from onStartCommand, which runs on the main thread while onHandleIntent runs on the
	 * worker thread, so it must stay volatile to be seen by the worker.
	 */
	private volatile boolean cancelled = false;
	/**
	 * Static so the loaded playlist outlives each service instance; a later EXPAND or SAVE intent
	 * reads what an earlier LOAD stored here.
	 */
	private static Playlist currentPlaylist; // The current playlist.
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/*** Intent actions understood by this class: ***/

	private static final String ACTION_PREFIX = "com.EvteVex.Audio68849.PlaylistManager.";

	/**
	 * Starts this service to load a new playlist and perform action.
	 * 
	 * @see IntentService
	 */
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	/**
	 * Starts this service to expand the currently loaded playlist.
	 * 
	 * @see IntentService
	 */
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	/**
	 * Starts this service to save the currently loaded playlist.
	 * 
	 * @see IntentService
	 */
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/**
	 * Cancels the currently loading or expanding playlist.
	 * 
	 * @see IntentService
	 */
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/*** Intent params understood by this class: ***/

	private static final String EXTRA_PREFIX = "com.EvteVex.PlaylistManager.";

	/**
	 *  An intent parameter key indicating the playlist ID (as a string).
	 */
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * An intent parameter key indicating the playlist files (as a string-array resource ID).
	 */
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

	/**
	 * An intent parameter key indicating the playlist titles (as a string-array resource ID).
	 */
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

	/**
	 * An intent parameter key indicating the playlist descriptions (as a string-array resource ID).
	 */
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	
	/**
	 * An intent parameter key indicating the playlist track types (as a string-array resource ID).
	 */
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	/**
	 * An intent parameter key indicating the file to use to load or save a playlist or playlist fragment.
	 */
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

	/**
	 * An optional parameter key indicating whether to save the playlist or not.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * An optional parameter key indicating how old a playlist file can be.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	/**
	 * An optional parameter key indicating the error status that occurred.
	 */
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/*** Intent broadcasts produced by this class: ***/

	private static final String BROADCAST_PREFIX = "com.EvteVex.Audio68849.PlaylistManager.broadcast."; 
	
	/**
	 *  A broadcast action indicating an attempt to save the playlist was successful.
	 */
	static final String BROADCAST_PLAYLIST_SAVED =
			BROADCAST_PREFIX + "PLAYLIST_SAVED";

	/**
	 *  A broadcast action indicating a playlist was successfully loaded.
	 */
	static final String BROADCAST_PLAYLIST_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_LOADED";

	/**
	 *  A broadcast action indicating an attempt to load playlist was unsuccessful.
	 */
	static final String BROADCAST_PLAYLIST_NOT_LOADED =
			BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	/**
	 *  A broadcast action indicating a playlist was successfully expanded.
	 */
	static final String BROADCAST_PLAYLIST_EXPANDED =
			BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	/**
	 *  A broadcast action indicating an error occurred.
	 */
	static final String BROADCAST_ERROR =
			BROADCAST_PREFIX + "ERROR";
	

	public Audio68849_PlaylistManager() {
		super("Audio68849_PlaylistManager");
	}
		
	/**
	 * Builds a LOAD intent with a max age of zero. Without that extra, onHandleIntent falls back
	 * to a 24 hour limit and may report the file as stale.
	 */
	static Intent createLoadIntent(Context context, String playlistFile) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio68849_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFile);
		// A maximum age of zero allows the playlist to be loaded, no matter how old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

    /**
     * Loads a playlist from a file.
     * 
     * @param filename the file to load the playlist from.
     * @param maxAge the maximum age the playlist can be, in milliseconds.
     * A value of zero indicates any age.
     * @return the loaded playlist, or null.
     */
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Null is returned for every outcome except a fresh, fully read playlist. The reason is
		// left in the status, which the caller puts into the NOT_LOADED broadcast.
		Playlist ret = null;
		playlistFile = new Playlist.PlaylistFile();
		if(playlistFile != null) {
			try {
				// The time is taken before loading, so the age is measured from when the request
				// started, not from when the file finished loading.
				long now = System.currentTimeMillis();
				playlistFile.open(this, filename);
				// A load that ended as finished or aborted returns null without changing the
				// status. The caller then checks playlistFile to tell a cancel from a failure.
				if(playlistFile.isCancelled() || playlistFile.hasError())
					return ret;
				// A negative age means the save time lies in the future, for example after a clock
				// change. It counts as stale whenever an age limit applies. For example, with
				// maxAge 86400000 and an age of 90000000 the file is stale.
				long age = now - playlistFile.lastModified;
				// Discard old data.
				if(maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return ret;
				}
				// The status is set to FRESH before AudioService is told, so a status read from
				// that callback already reports the load as done.
				ret = playlistFile.toPlaylist(this); 
				setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(ret);
			} catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		} 
		return ret;
	}

	/**
	 * Determines the status of the most recent playlist operation.
	 */ 
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN; // Default return value.
		SharedPreferences pref = context.getSharedPreferences("com.EvteVex.Audio68849.PlaylistManager",Context.MODE_PRIVATE);
		if(pref == null || !pref.contains("STATUS"))
			return ret;
		return PlaylistStatus.valueOf(pref.getString("STATUS",PlaylistStatus.UNKNOWN.name()));
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist current) {
		currentPlaylist = current;
	}

    /**
     * Saves the playlist to a file.
     * 
     * @param playlist the playlist to save.
     * @param file the file to save the playlist to.
     */
	private void savePlaylist(Playlist playlist, String file) {
	    // An empty or missing file name is rejected before any state is set to SAVING, so
	    // observers never see a save start that cannot happen.
	    if (playlist == null || file == null || "".equals(file)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(file, null);
	        return;
	    }
	    setStatus(PlaylistStatus.SAVING);
	    playlistFile = new Playlist.PlaylistFile(playlist);
	    if (playlistFile == null)
	        return;
	    try {
	        playlistFile.save(this, file);
	        setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(file);
	    } catch (IOException e) {
	        e.printStackTrace();
	        setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(file, null);
		}
	}

	/**
	 * Sets the status of the current playlist operation.
	 */ 
	private void setStatus(PlaylistStatus status) {
		// The field is set before the preference is written, so a broadcast built right after this
		// call carries the same status.
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String file) {
		// Create the intent object
		Intent intent = new Intent();

		// Set the action for the intent
		intent.setAction(Audio68849_PlaylistManager.BROADCAST_PLAYLIST_SAVED);

		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Add data to the intent - playlist file.
		intent.putExtra(Audio68849_PlaylistManager.EXTRA_FILENAME, file);

		// Send broadcast
		broadcastManager.sendBroadcast(intent);				
	}

	/**
	 * Save a property to shared preferences
	 * 
	 * @param key the preference key
	 * @param value the status to store
	 */
	private void saveStatus(String key, PlaylistStatus value) {
		SharedPreferences pref = getSharedPreferences("com.EvteVex.Audio68849.PlaylistManager",Context.MODE_PRIVATE);
		if (pref == null)
			return;

		SharedPreferences.Editor prefEd = pref.edit();
		if (prefEd == null)
			return;

		prefEd.putString(key, value.name());

		// commit writes synchronously, so a readStatus right after this returns the new value.
		prefEd.commit();
	}

	/**
	 * The current status goes into the broadcast, so setStatus must be called before this method.
	 * File and ID are added only when they are non-null.
	 */
	private void broadcastError(String file, String playlistId) {
		// Create the intent object
		Intent intent = new Intent();

		// Set the action for the intent
		intent.setAction(Audio68849_PlaylistManager.BROADCAST_ERROR);

		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// Add data to the intent - status.
		intent.putExtra(Audio68849_PlaylistManager.EXTRA_STATUS, status.name());
		if(file != null)
			intent.putExtra(Audio68849_PlaylistManager.EXTRA_FILENAME, file);
		if(playlistId != null)
			intent.putExtra(Audio68849_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);

		// Send broadcast
		broadcastManager.sendBroadcast(intent);				
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}


	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The file state is not forced to cancelled during a save, so an ongoing write is left to
		// finish.
		if(status != PlaylistStatus.SAVING && playlistFile != null &&
				(playlistFile.isLoading() || playlistFile.isSaving()))
			playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
		if(playlistBuilder != null &&
				(playlistBuilder.isRunning() || playlistBuilder.isActive()))
			playlistBuilder.cancel();
		super.onDestroy();
	}
	
	/**
	 * Called when this service is started by the system.
	 * The intent parameter provides information used to create
	 * and configure the playlist.
	 * 
	 * @param intent The <code>Intent</code> supplied to {@link Context#startService},
     *		  as given. This may be null if the service is being restarted after
     *		  its process has gone away, and it had previously returned anything
     *		  except {@link #START_STICKY_COMPATIBILITY}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// The intent can be null when the system restarts the service. There is then nothing to
		// do.
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Load the playlist file.
			setStatus(PlaylistStatus.LOADING);
			String file = intent.getStringExtra(EXTRA_FILENAME);
			// Applies only when the extra is missing; createLoadIntent always passes zero.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS); // Default is 24 hours 
			if (file == null || "".equals(file)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(file, null);
				return;
			}
			Playlist playlist = loadPlaylist(file, maxAge);
			// The cancel check runs before the result is looked at, so a cancelled load reports
			// CANCELLED_LOADING even if a playlist was returned.
			if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
				(playlistBuilder != null && playlistBuilder.isCancelled())) {
				// Loading the playlist was cancelled.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(file, null);
			} else if (playlist != null) {
		    	if (playlist != null) {
					// Create the intent object
					Intent broadcastIntent = new Intent();
		
					// Set the action for the intent
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Add data to the intent - current playlist ID, and loaded playlist file.
					setCurrentPlaylist(playlist);
					broadcastIntent.putExtra(EXTRA_FILENAME, file);
					// The current playlist is replaced before the broadcast is sent, so receivers
					// that call getCurrentPlaylist see the new one.
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
					
					// Send broadcast
					broadcastManager.sendBroadcast(broadcastIntent);				
		    	}
			} else {
				// Create the intent object
				Intent broadcastIntent = new Intent();

				// Set the action for the intent
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				
				// Add data to the intent - status, and loaded playlist file.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, file);
				
				// Send broadcast
				broadcastManager.sendBroadcast(broadcastIntent);				
				return;
			}
		} else if (ACTION_EXPAND.equals(action)) {
		    // Add the rest of the playlist.
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			Playlist current = getCurrentPlaylist();
			if (current != null) {
				String playlistId = current.playlistId;
				// A missing resource ID reads as 0, which getStringArray rejects with an
				// exception.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String file = intent.getStringExtra(EXTRA_FILENAME);
				// Saving happens only when asked for and the file name is not empty. A null name
				// still passes this test and is rejected later in savePlaylist.
				boolean save = !"".equals(file) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					// Expanding the playlist was cancelled.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, current.playlistId);
					return;
				} else {
			    if (current != null) {
			        // Build the playlist.
			    	Resources res = getResources();
			    	if(res != null) {
				        playlistBuilder = new Playlist.PlaylistBuilder(current.playlistId, current.title);
				        if(playlistBuilder != null) {
				            String[] files = res.getStringArray(filesResId);
				            String[] titles = res.getStringArray(titlesResId);
				            String[] descriptions = res.getStringArray(descriptionsResId);
				            String[] trackTypes = res.getStringArray(trackTypesResId);
				            					
							// The builder starts from the current playlist's entries, and the
							// arrays from resources are added to them.
							playlistBuilder.folder = current.folder;
							playlistBuilder.tag = current.tag;
							playlistBuilder.prefix = current.prefix;
							playlistBuilder.source = current.source;
							playlist = playlistBuilder.setItems(files, titles, descriptions, trackTypes).build();
				        } 
			    	} 
			    } 
				}
				// A builder that is finished after build means stop was called from a cancel, so
				// the result is thrown away.
				if (playlistBuilder != null && playlistBuilder.isCancelled()) {
					// Expanding the playlist was cancelled.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is given the expanded playlist; the current playlist is
                    // replaced only after this call.
                    AudioService.onPlaylistExpanded(playlist);
					if (playlist != null) {
						// Create the intent object
						Intent broadcastIntent = new Intent();

						// Set the action for the intent
						broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// Add data to the intent - playlist ID.
						setCurrentPlaylist(playlist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
						
						// Send broadcast
						broadcastManager.sendBroadcast(broadcastIntent);				
					}
					// Saving runs only after the EXPANDED broadcast, so receivers see the
					// expansion before any save status.
					if (save) {
						savePlaylist(playlist, file);
					}
				} else {
			        setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
			} else {
		        setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
		} else if (ACTION_SAVE.equals(action)) {
		    // Save the current playlist to a file.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand.
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// A cancel is handled here, on the main thread, because onHandleIntent handles intents
			// one at a time and would only reach it after the running job ends.
			if (ACTION_CANCEL.equals(action)) {
				// Cancel the current loading or expanding operation.
				cancelled = true;
				if(playlistFile != null)
					playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
				if(playlistBuilder != null)
					playlistBuilder.cancel();
				// The intent is still passed to super, so it is queued and reaches onHandleIntent,
				// where it does nothing.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
}
