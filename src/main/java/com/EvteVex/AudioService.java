package com.EvteVex;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

/**
 * Started and bound service that plays the tracks of one playlist with a MediaPlayer. The screens
 * bind to it (LocalBinder), hand it their playlist and send it the actions named by the get*Action
 * methods; it answers with local broadcasts (category DEFAULT): STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED,
 * POSITION_CHANGED, TRACK_CHANGED and ERROR. The service state is kept in the playlist's
 * playerState as well. Everything runs on the main thread.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState {
		Preparing, Playing, Paused, Stopped
	}

	private static final String TAG = "AudioService";

	static final String ACTION_START = "com.EvteVex.audio.action.START";
	static final String ACTION_PLAY = "com.EvteVex.audio.action.PLAY";
	static final String ACTION_PAUSE = "com.EvteVex.audio.action.PAUSE";
	static final String ACTION_STOP = "com.EvteVex.audio.action.STOP";
	static final String ACTION_PREVIOUS = "com.EvteVex.audio.action.PREVIOUS";
	static final String ACTION_NEXT = "com.EvteVex.audio.action.NEXT";

	static final String BROADCAST_STATE_CHANGED = "com.EvteVex.broadcast.STATE_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.EvteVex.broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = "com.EvteVex.broadcast.POSITION_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = "com.EvteVex.broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = "com.EvteVex.broadcast.ERROR";

	static final String EXTRA_TRACK_INDEX = "com.EvteVex.extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = "com.EvteVex.extra.PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = "com.EvteVex.extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.EvteVex.extra.PLAYLIST_LOAD_INTENT";
	static final String EXTRA_STATE = "com.EvteVex.extra.STATE";
	static final String EXTRA_NOW_PLAYING_TEXT = "com.EvteVex.extra.NOW_PLAYING_TEXT";
	static final String EXTRA_SEEK_POSITION = "com.EvteVex.extra.SEEK_POSITION";
	static final String EXTRA_ERROR_MESSAGE = "com.EvteVex.extra.ERROR_MESSAGE";

	/**
	 * The running service, set in onCreate and cleared in onDestroy, so that the static playlist
	 * callbacks of the playlist managers reach it. They call from their worker thread.
	 */
	private static volatile AudioService runningService;

	/**
	 * The track to play when a pending play is started by the arrival of its playlist. The screens
	 * set it to 0 when they hand over their own playlist.
	 */
	public int startIndex;
	/**
	 * True while a play request waits for its playlist (pendingPlaylistId) to be loaded by its
	 * playlist manager.
	 */
	private boolean pendingPlay;
	private String pendingPlaylistId;

	private Playlist playlist;
	/**
	 * The item the player holds, or null when no track is loaded.
	 */
	private AudioItem currentItem;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	private int playerType;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The handler uses the main looper, so the playlist hand-over from worker threads runs on the
	 * main thread, like everything else here.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Hands a playlist just loaded by a playlist manager to the running service.
	 */
	public static void onPlaylistLoaded(Playlist loaded) {
		handOver(loaded);
	}

	/**
	 * Hands a playlist just expanded by a playlist manager to the running service.
	 */
	public static void onPlaylistExpanded(Playlist expanded) {
		handOver(expanded);
	}

	private static void handOver(final Playlist newPlaylist) {
		// The service is read once, so the check and the post use the same service.
		final AudioService service = runningService;
		if ((service != null) && (newPlaylist != null)) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					service.takePlaylist(newPlaylist);
				}
			});
		}
	}

	/**
	 * Takes the new playlist when the service plays, or waits for, the playlist with its id: it
	 * keeps the playing track current in it, and starts the pending play at startIndex.
	 */
	private void takePlaylist(Playlist newPlaylist) {
		// Awaited when a play waits for a playlist with exactly this id.
		boolean awaited = pendingPlay && (newPlaylist.playlistId != null)
				&& newPlaylist.playlistId.equals(pendingPlaylistId);
		// Apart from an awaited playlist, only a new copy of the held playlist (sameAs) is taken;
		// anything else is ignored.
		if ((!awaited) && ((playlist == null) || (!playlist.sameAs(newPlaylist))))
			return;
		// The playing track stays current if the new list holds it (same uri and kind); otherwise
		// the new list keeps its own index.
		if (currentItem != null) {
			int index = newPlaylist.indexOf(currentItem);
			if (newPlaylist.isValidIndex(index))
				newPlaylist.setCurrentIndex(index);
		}
		// The adapter reads playerState, so the new list takes over the current state.
		newPlaylist.playerState = state;
		playlist = newPlaylist;
		if (awaited) {
			pendingPlay = false;
			// play reads this.playlist, so it runs only after the playlist is replaced.
			play(startIndex);
		}
	}

	// Service lifecycle

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		runningService = this;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		// The field is cleared only if it still points here, so a newer instance stays registered.
		if (runningService == this)
			runningService = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The service returns START_NOT_STICKY, so the system does not restart it with a null
		// intent.
		String action = intent.getAction();
		// Without the extra, the previous player type is kept.
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		if (ACTION_PLAY.equals(action))
			playRequested(intent);
		else if (ACTION_PAUSE.equals(action))
			pause();
		else if (ACTION_STOP.equals(action))
			stopPlayback();
		else if (ACTION_PREVIOUS.equals(action))
			previous();
		else if (ACTION_NEXT.equals(action))
			next();
		return START_NOT_STICKY;
	}

	// Actions

	/**
	 * A PLAY for another playlist than the one held (sent by a finished download while its screen
	 * is gone) asks that playlist's manager to load it and waits. Otherwise a paused track is
	 * resumed when it is the one asked for, and any other track is played from the start. A
	 * TRACK_INDEX of -1 (no current track) plays the first one.
	 */
	private void playRequested(Intent intent) {
		// -1 (no current track) becomes 0.
		int index = Math.max(intent.getIntExtra(EXTRA_TRACK_INDEX, 0), 0);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		if ((playlistId != null) && ((playlist == null) || (!playlistId.equals(playlist.playlistId)))) {
			startIndex = index;
			pendingPlaylistId = playlistId;
			// startIndex and the id are stored before the load is asked for. onPlaylistLoaded then
			// reaches takePlaylist, which starts the play.
			setPendingPlay(true);
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			if (loadIntent != null) {
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					Log.w(TAG, "The playlist load intent was cancelled", e);
				}
			}
			return;
		}
		if (playlist == null)
			return;
		// Only a paused track that is the same entry (isSame) is resumed; any other track is
		// played from the start.
		if ((state == PlaybackState.Paused) && (currentItem != null)
				&& AudioItem.isSame(playlist.getItem(index), currentItem))
			resume();
		else
			play(index);
	}

	/**
	 * Opens the playlist's track at index and prepares it asynchronously; onPrepared starts it.
	 * An asset is opened from the playlist's folder, a remote track by its URL.
	 */
	private void play(int index) {
		AudioItem item = playlist.getItem(index);
		// An index with no item changes nothing, not even the current index.
		if (item == null)
			return;
		playlist.setCurrentIndex(index);
		// Only one MediaPlayer exists at a time.
		releasePlayer();
		// currentItem is set before the data source, so fail() can name the track.
		currentItem = item;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				// Folder "lists" and uri "a.mp3" give "lists/a.mp3".
				String path = ((playlist.folder != null) && (playlist.folder.length() > 0)) ?
						playlist.folder + "/" + item.uri : item.uri;
				AssetFileDescriptor fd = getAssets().openFd(path);
				player.setDataSource(fd);
				// The player keeps its own copy of the descriptor, so it is closed once the data
				// source is set.
				fd.close();
			}
			else
				player.setDataSource(item.uri);
		} catch (IOException e) {
			Log.w(TAG, "Unable to open " + item.uri, e);
			fail();
			return;
		}
		// TRACK_CHANGED goes out before the state turns to Preparing.
		broadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
		setState(PlaybackState.Preparing);
		Intent textIntent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, getTitle());
		broadcast(textIntent);
		// Prepared asynchronously, so a remote track does not block the main thread; onPrepared or
		// onError follows.
		player.prepareAsync();
	}

	private void pause() {
		// A preparing or stopped track is not paused.
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void resume() {
		// Reached only for a paused track, so player is not null.
		player.start();
		setState(PlaybackState.Playing);
	}

	private void previous() {
		// A track is played only when the playlist reports that the index moved.
		if ((playlist != null) && playlist.previous())
			play(playlist.currentIndex());
	}

	private void next() {
		if ((playlist != null) && playlist.advance(Playlist.TrackAdvance.MANUAL))
			play(playlist.currentIndex());
	}

	/**
	 * Releases the track and reports Stopped. Nothing is left to play, so the started service
	 * stops; it lives on while a screen is bound.
	 */
	private void stopPlayback() {
		releasePlayer();
		currentItem = null;
		setState(PlaybackState.Stopped);
		stopSelf();
	}

	/**
	 * The current track cannot be played: playback stops (Stopped is reported first, so that the
	 * screens show the error text after clearing the title) and an ERROR names the track.
	 */
	private void fail() {
		// The name is read before stopPlayback clears currentItem. fail runs only while a track is
		// loaded.
		String name = ((currentItem.title != null) && (currentItem.title.length() > 0)) ?
				currentItem.title : currentItem.uri;
		stopPlayback();
		Intent errorIntent = newBroadcast(BROADCAST_ERROR);
		errorIntent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play, name));
		broadcast(errorIntent);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	// MediaPlayer callbacks

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		setState(PlaybackState.Playing);
	}

	/**
	 * The next track follows the playlist's repeat mode and playback order; at the end of the
	 * playlist with nothing more to play, playback stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// When the playlist cannot advance, the service stops.
		if ((playlist != null) && playlist.advance(Playlist.TrackAdvance.COMPLETED))
			play(playlist.currentIndex());
		else
			stopPlayback();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.w(TAG, "MediaPlayer error " + what + ", " + extra);
		fail();
		// Returning true marks the error as handled, so MediaPlayer does not call onCompletion
		// after it.
		return true;
	}

	// Broadcasts

	private Intent newBroadcast(String action) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	private void broadcast(Intent intent) {
		broadcastManager.sendBroadcast(intent);
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null)
			playlist.playerState = newState;
		Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, newState.name());
		// The player type is sent along, so the screens can tell which player changed state.
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcast(intent);
	}

	// Bound calls

	public PlaybackState getState() {
		return state;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist newPlaylist) {
		playlist = newPlaylist;
	}

	public void setPendingPlay(boolean pending) {
		pendingPlay = pending;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean isPreparing() {
		return state == PlaybackState.Preparing;
	}

	/**
	 * True when the loaded track is a live stream.
	 */
	public boolean isStreaming() {
		return (currentItem != null) && currentItem.streamType.isLive();
	}

	/**
	 * True while a track is loaded: preparing, playing or paused.
	 */
	public boolean hasTrack() {
		return player != null;
	}

	private boolean isStarted() {
		return (state == PlaybackState.Playing) || (state == PlaybackState.Paused);
	}

	/**
	 * The playing position in ms, or -1 when no track is playing or paused.
	 */
	public int getPosition() {
		// While preparing, the position counts as unknown.
		return isStarted() ? player.getCurrentPosition() : -1;
	}

	/**
	 * The length of the track in ms, or -1 when it is unknown (no track playing or paused, or a
	 * live stream).
	 */
	public int getDuration() {
		// MediaPlayer gives -1 when a live stream has no duration.
		return isStarted() ? player.getDuration() : -1;
	}

	/**
	 * The title of the loaded track, "" when there is none.
	 */
	public String getTitle() {
		return ((currentItem != null) && (currentItem.title != null)) ? currentItem.title : "";
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/**
	 * Moves the playing or paused track to ms and reports the new position.
	 */
	public void seekTo(int ms) {
		if (isStarted()) {
			// The requested position is reported at once, before the seek completes.
			player.seekTo(ms);
			Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
			intent.putExtra(EXTRA_SEEK_POSITION, ms);
			broadcast(intent);
		}
	}

	/**
	 * The repeat mode is the playlist's, which decides the next track on completion.
	 */
	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null)
			playlist.repeatMode = mode;
	}

	public Playlist.RepeatMode getRepeatMode() {
		// Without a playlist, the defaults are OFF and SEQUENTIAL.
		return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getPlaybackOrder() {
		return (playlist != null) ? playlist.playbackOrder : Playlist.ShuffleMode.SEQUENTIAL;
	}
}
