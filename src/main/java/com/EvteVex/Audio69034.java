/*
 * Shows one fixed list of audio tracks with a transport bar (play, pause, previous, next, seek
 * bar, shuffle and repeat toggles) and drives a bound AudioService that does the playback. The
 * playlist is either built at once from four string-array resources or, when Playlist.isExpandable
 * says so, loaded or expanded by the Audio69034_PlaylistManager service, which answers with local
 * broadcasts handled by PlaylistManagerReceiver. onStart binds the service and registers three
 * receivers; onStop saves the playlist, unbinds and unregisters them, so service updates reach the
 * screen only between those calls. Row context menus set ringtones after two permission steps,
 * share text, open a track info dialog or drive the cache service. Shuffle and repeat choices are
 * stored in shared preferences and pushed to both the local and the service playlist.
 */
package com.EvteVex;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener and the adapter's row-click and row-menu listener, so
 * onClick is reached from the transport buttons while onItemClick and onCreateItemMenu are reached
 * from list rows.
 */
public class Audio69034 extends AndromoActivity
    implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.ItemMenuListener {

    /**
     * Each receiver is created and registered in onStart and unregistered and set back to null in
     * onStop; the null checks in onStart keep a receiver from being registered twice.
     */
    private Audio69034.PlaylistManagerReceiver playlistReceiver;
    private Audio69034.SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop, so a background sync does not keep running against an
     * activity that is no longer visible.
     */
    private Audio69034.CacheSyncTask cacheSyncTask;
    /**
     * The playlist shown in the list. It can be swapped for the service's own instance in
     * onServiceConnected or for the manager's result in PlaylistManagerReceiver, so code must read
     * this field each time rather than keep a copy.
     */
    private Playlist playlist;
    protected RecyclerView audioList;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private LoadingTask loadingTask;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean configRetained;
    /**
     * True when the track resources have to be expanded by the playlist manager; it is kept in the
     * saved state and decides whether onStop saves the playlist and onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * When false, onCreateOptionsMenu removes the refresh item and no spinner can be shown.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Asks for track 0 to start once both a playlist and the service exist; refreshList or
     * onServiceConnected, whichever can act first, consumes it.
     */
    private boolean autoPlayPending;
    /**
     * Remembers that a spinner was requested before the menu existed; onCreateOptionsMenu shows it
     * once refreshMenuItem has been found.
     */
    private boolean progressWhenReady;

    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 for none; it takes priority
     * over autoPlayPending and is set back to -1 once used.
     */
    private int autoPlayTrack = -1;

    /**
     * Tints the transport controls. A color of -1 means none was given: the text color of the
     * toolbar theme is used when that theme attribute resolves, otherwise accentColor keeps its
     * earlier value. iconColor, a dimmer color derived from the accent under that theme, is used
     * only for the shuffle and repeat indicators so their off state looks inactive.
     */
    private void applyColorTheme(int color) {
        if (color == -1) {
            int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, theme));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        // The indicators get the accent color first so they still have a color when the toolbar
        // theme attribute does not resolve.
        iconColor = accentColor;
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            iconColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, theme), accentColor);
        }
        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleTextView = findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(accentColor);
        }
        TextView currentTimeText = findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(accentColor);
        }
        ImageView prevView = findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeText = findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(accentColor);
        }
    }

    /**
     * Scrolls to the index stored by saveScrollPosition, or to the top when none is stored. These
     * preferences come from getPreferences and are private to this activity, unlike the named file
     * used for shuffle and repeat.
     */
    private void restoreScrollPosition() {
        SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            int position = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition gives -1 (RecyclerView.NO_POSITION) when no
            // row is fully on screen, e.g. an empty list or a row taller than the list; 0 is
            // stored instead so a restore never scrolls to -1.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // Player state and current track are stored with the scroll index only when a
                    // playlist exists.
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before this returns
                    // to onPause or the refresh action.
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and holds the same playlist as this one per
     * Playlist.sameAs; the bar, the buttons and the broadcast receiver use this to choose between
     * showing the service's state and showing idle.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean isSame = false;
        if (audioService != null && playlist != null
            && playlist.sameAs(audioService.getPlaylist())) {
            isSame = true;
        }
        return isSame;
    }

    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so true is
     * returned; from then on Settings.System.canWrite decides, and false sends ringtone requests
     * through requestWriteSettingsPermission.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * False only when a TelephonyManager exists and reports PHONE_TYPE_NONE, as on a Wi-Fi-only
     * tablet; a missing manager counts as telephony. The ringtone menu entry and setAsRingtone
     * depend on it.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Swaps the refresh item for a progress layout. When the menu does not exist yet,
     * progressWhenReady is set so onCreateOptionsMenu can show the spinner later; once shown, the
     * flag is cleared.
     */
    private void showRefreshAction() {
        boolean progress = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.menu_item_progress);
            progress = false;
        }
        progressWhenReady = progress;
    }

    /**
     * Restores the plain refresh item and drops any deferred spinner request, so a later
     * onCreateOptionsMenu does not show progress again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressWhenReady = false;
    }

    /**
     * The playlist reaches the manager through its static setter, while the intent carries only
     * the SAVE action and the file name; the setter runs before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
            "com.EvteVex.Audio69034.PlaylistManager.action.SAVE", null, this, Audio69034_PlaylistManager.class);
        intent.putExtra("com.EvteVex.PlaylistManager.extra.FILENAME", "Audio69034_playlist.json");
        Audio69034_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Besides stopping the timer, the time view is forced visible because the blinker may have
     * left it INVISIBLE mid-cycle.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Read by the blinker before it flips, so successive ticks alternate INVISIBLE and VISIBLE
     * starting from INVISIBLE.
     */
    private boolean blinkVisible = false;

    /**
     * Tick action run while the blinker is started; it is started when the service is paused on
     * this playlist and stopped on play, stop and preparing.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                    blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Filled from the binder in onServiceConnected and cleared in onDestroy; almost every playback
     * action checks it for null, since it stays null until binding completes.
     */
    private AudioService audioService;
    /**
     * serviceBound becomes true in onServiceConnected, bindRequested as soon as bindService is
     * called; together they keep onStart and playTrack from binding twice while a connection is
     * pending, and onStop unbinds if either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds the service in serviceRef, dereferenced with get(); the code below
            // checks the result for null before use.
            audioService = (AudioService) ((LocalBinder) service).serviceRef.get();
            serviceBound = true;
            // The bar is redrawn first so the seek bar, times and title show whatever the service
            // was already doing before this activity bound.
            refreshPlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist()
                && audioService.getState() == AudioService.PlaybackState.Paused
            ) {
                startBlinking();
            }
            // Reconciles playlists. A service with no playlist or an empty one adopts this
            // activity's playlist without playing. If the service already holds the same playlist,
            // this activity takes the service's instance so both share current index and state,
            // and the adapter is pointed at it. A different non-empty playlist in the service is
            // left as it is.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPendingPlay(false);
                } else {
                    if (playlist.sameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setPendingPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) audioList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // An explicit AutoPlayTrack wins over the generic request; both are cleared after
                // starting so a later rebind does not replay. Unlike refreshList, this path plays
                // whatever the service's state.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else {
                    if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
            // The indicators are redrawn after the playlist swap above.
            updateShuffleIndicator(getPlaybackOrder());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheBound;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((LocalBinder) service).serviceRef.get();
            cacheBound = true;
            // selectFile is given the shared cache file before mergeAndDelete is called with this
            // activity's own cache file name.
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio69034_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // A disconnect also drops loadingTask.
            loadingTask = null;
        }
    };

    /**
     * Builds the analytics event name "audio_event".
     */
    private static String getEventName() {
        return ("Audio".toLowerCase() + "_event");
    }

    /**
     * True when the URI differs from lastBadHtml; onPrepareDialog uses it to skip a fetch for a
     * live stream that last returned nothing and show empty info straight away. A null URI counts
     * as not new.
     */
    private boolean isNewHtml(String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * Resolves the name through the cache service and checks the file on disk; an unbound cache
     * service or a null or empty name gives false, which CacheSyncTask treats as a missing file.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
            && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Texts for the track info dialog, filled by fillStreamTrackInfo and restored from the saved
     * state; onPrepareDialog hides each section whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; set by the Track info menu entry and consumed by
     * onPrepareDialog for DIALOG_PROGRESS. It is saved in the instance state so a fetch
     * interrupted by rotation is restarted.
     */
    AudioItem pendingInfoItem;
    /**
     * Running metadata task, kept so cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Inflated in onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * Live-stream URI whose last fetch returned nothing while the service was neither playing nor
     * paused; set back to null after a successful fetch and carried across rotation in the saved
     * state.
     */
    volatile String lastBadHtml;
    /**
     * Vertical offset of the info dialog's scroll view, 0 for each newly shown track and restored
     * by onPrepareDialog after rotation.
     */
    int trackInfoScrollY;
    /**
     * True while the info dialog is open; cleared by its OK and cancel handlers. onCreate reads
     * the saved value to choose the max age it passes to the playlist load.
     */
    boolean showingTrackInfo;

    /**
     * Creates the adapter on first use or hands the current playlist to the existing one, then
     * restores the scroll index. Deferred autoplay is only handled when both playlist and service
     * exist; otherwise the request stays for onServiceConnected.
     */
    private void refreshList() {
        if (audioList == null) {
            return;
        }
        if (audioList.getAdapter() == null) {
            // The activity is passed as context, click listener and item menu listener, together
            // with this activity's row layout.
            audioList.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio69034));
        } else {
            final AudioListAdapter adapter = (AudioListAdapter) audioList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        // Autoplay only starts a track when the service is stopped, or when it is paused on a
        // different playlist. It never interrupts a paused session of this same playlist. Either
        // way, the pending request is consumed.
        if (playlist != null && audioService != null) {
            boolean samePlaylist;
            if (autoPlayTrack >= 0) {
                samePlaylist = playlist.sameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                    || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The launch request is cleared even when nothing was started, e.g. while the
                // service is playing, so it is not retried on a later refresh.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                samePlaylist = playlist.sameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                    || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Turns a RingtoneManager type into its display string for error toasts; any other value
     * throws, e.g. TYPE_ALL (7) gives "Invalid type: 7".
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
    }

    /**
     * Stream info adds the server's current title and listener and bitrate statistics, which only
     * a live stream shows. Artist, album and year come from a file's tags; a stream has none.
     */
    private void fillStreamTrackInfo(AudioItem item, TrackInfo info) {
        String shoutcast;
        // TrackInfo.empty() is compared by reference, so it works as a shared marker for no info:
        // with it or with null, the item's own title is used and the server block stays empty.
        if (info != null && info != TrackInfo.empty()) {
            String separator = System.getProperty("line.separator");
            // A server title is added after a blank line, e.g. item title "Radio" and server title
            // "Now: Song" give "Radio", an empty line, then "Now: Song".
            trackInfoTitle = info.getTitle().length() > 0
                ? item.title + separator + separator + info.getTitle() : item.title;
            // Builds a five-line block: online or offline from status (non-zero means online),
            // current and unique listeners, peak listeners, maximum listeners and bitrate, each
            // from its own string resource.
            shoutcast = getString(info.status != 0
                ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator
                + getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + separator
                + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + separator
                + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + separator
                + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        // The block is kept only for live streams; artist, album and year are copied whenever info
        // is non-null, including the empty marker.
        trackInfoShoutcast = item.streamType.isLive() ? shoutcast : "";
        trackInfoArtist = info != null ? info.artist : "";
        trackInfoAlbum = info != null ? info.album : "";
        trackInfoYear = info != null ? info.year : "";
        trackInfoDescription = item.description;
    }

    /**
     * Called by the fetch listeners and error paths. The task references are cleared at once; the
     * UI work is posted to the handler, which closes the progress dialog, fills the fields and
     * opens the info dialog on the main thread whatever thread finished the task.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        infoTask = null;
        pendingInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_PROGRESS);
                    fillStreamTrackInfo(item, info);
                    // Each newly shown track starts at the top of the dialog.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Empties the info fields, so that no row of a previous track is shown.
     */
    void clearTrackInfo() {
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    /**
     * Drops the info dialog, so that the next showDialog builds its view anew from the fields.
     */
    void updateTrackInfoView() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Marks the fetch as done: the fields now hold the info, which is shown from the top.
     */
    void applyTrackInfo() {
        infoTask = null;
        pendingInfoItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * Installs a freshly loaded or expanded playlist in the service while keeping the service's
     * place. If the service holds a playlist that is neither this activity's instance nor the same
     * playlist as the target, the method returns and the service is untouched. Otherwise the
     * current index is carried over, the service's playback state copied and the target installed
     * with startIndex 0.
     */
    private void syncPlaylistWithService(Playlist targetPlaylist) {
        if (audioService != null && targetPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                // Both callers assign the target to playlist first, so this tests whether the
                // service already holds that very instance; then the index search is skipped and
                // only the state is copied.
                if (!audioServicePlaylist.identicalTo(playlist)) {
                    if (!audioServicePlaylist.sameAs(targetPlaylist)) {
                        return;
                    }
                    int index = audioServicePlaylist.currentIndex();
                    // Find the service's current item in the new playlist when its index no longer matches
                    if (index == -1 || !AudioItem.isSame(audioServicePlaylist.getItem(index),
                        audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            // Looks up by item first, then by file URI; if both give -1,
                            // isValidIndex rejects it and the target's index stays as it was.
                            index = targetPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = targetPlaylist.indexOfFile(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (targetPlaylist.isValidIndex(index)) {
                        targetPlaylist.setCurrentIndex(index);
                    }
                }
                // The state is copied even when the index is unchanged, so the target reports the
                // service's Playing or Paused state.
                targetPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist, in which case the target goes in as
            // it is.
            audioService.setPlaylist(targetPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Pending ringtone request (1 ringtone, 2 notification, 3 alarm, the same numbers as the
     * context menu groups) and its track, both -1 when none; every path that ends a request resets
     * both.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Looked up once in onCreate and used to build share text when nothing else is available; -1
     * means not looked up yet.
     */
    int fallbackNameId = -1;
    /**
     * Starting colors, replaced when applyColorTheme runs from onCreate or onToolbarSwatchReady.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;
    private int toolbarColor;
    /**
     * Last text put into the title view, also saved in the instance state; several paths compare
     * it with the no-track string to decide whether the service's title may replace it.
     */
    private String statusText;
    /**
     * Switches for the row menu entries and the toolbar share action; they start true and nothing
     * in this class changes them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted here run
     * on the UI thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    private static boolean firstRun = true;

    /**
     * statusText is recorded before the view is touched, so the text survives in the saved state
     * even when the title view is absent. The view is looked up lazily because onStop and
     * playTrack set the field to null.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Same lazy lookup as setTrackTitle.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Same lazy lookup as setTrackTitle.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Polls the service once a second while it plays: it writes the seek bar and time, then
     * reposts itself only while the service is still playing, so the loop ends on its own after
     * pause or stop. A position of -1 means unknown; the seek bar clamps it to its minimum and the
     * time shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    // Posted on the seek bar; after onStop sets seekBar to null, the next run
                    // skips this block and the loop ends.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Redraws the whole bar. The seek bar is looked up again because onStop clears the field. With
     * no service, or one playing another playlist, everything returns to idle and the list is
     * redrawn so no row is marked current; otherwise max, position, times and title come from the
     * service and polling starts if it plays.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = audioList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's title replaces the shown one only when nothing meaningful is
                    // shown yet, so a text set by a broadcast is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTitle());
                    }

                    int position = audioService.getPosition();
                    // A position of -1 shows 0:00 and puts the bar at 0.
                    String time = (position != -1) ? TimeFormat.format(position) : "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                    } else {
                        seekBar.setProgress(0);
                    }

                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    setTotalTime((duration != -1) ? TimeFormat.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is set on every refresh. Only user drags seek, and only while the
                // service plays this playlist; otherwise the thumb and time label move without
                // affecting playback.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean show;

        // Pause shows only when the caller reports playing and the service holds this playlist, so
        // while another playlist plays this bar still shows play.
        show = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the four track resource arrays. A playlist
     * built without tracks, carrying id, mode, order, repeat and owner, goes through the static
     * setter first; the resource ids, file name and save-after-expanding flag go in the intent.
     * The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.EvteVex.Audio69034.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio69034_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Audio69034/playlist_1";
        builder.creationMode = Playlist.CreationMode.AUTOMATIC;
        builder.playbackOrder = getPlaybackOrder();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio69034_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.EvteVex.PlaylistManager.extra.FILES_RES_ID", R.array.Audio69034_track_files);
        intent.putExtra("com.EvteVex.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio69034_track_titles);
        intent.putExtra("com.EvteVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio69034_track_descriptions);
        intent.putExtra("com.EvteVex.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio69034_track_types);
        intent.putExtra("com.EvteVex.PlaylistManager.extra.FILENAME", "Audio69034_playlist.json");
        intent.putExtra("com.EvteVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * One Toast is reused so quick successive mode changes replace the text instead of queueing
     * toasts; null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Reads the stored repeat mode name, OFF when none is stored; valueOf throws
     * IllegalArgumentException for a name that matches no constant. null comes back only without
     * preferences, which is what makes getRepeatMode use its fallbacks.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences sharedPreferences = getPrefs();
        Playlist.RepeatMode repeatMode = null;

        if (sharedPreferences != null) {
            String repeatModeName = sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        return repeatMode;
    }

    /**
     * Precedence: stored preference, then the playlist's mode, then the service's, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return repeatMode;
    }

    /**
     * Same precedence as getRepeatMode: stored preference, playlist, service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode playbackOrder = getSavedPlaybackOrder();

        if (playbackOrder == null) {
            if (playlist != null) {
                playbackOrder = playlist.playbackOrder;
            } else {
                if (audioService != null) {
                    playbackOrder = audioService.getPlaybackOrder();
                } else {
                    playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return playbackOrder;
    }

    /**
     * Sets the mode on the service whatever playlist it holds and on the local playlist, redraws
     * the indicator, stores the name with commit and shows the message when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getPrefs();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; the
     * cancel listener covers back press and taps outside the dialog.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener okClickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, okClickListener)
            .setNegativeButton(android.R.string.cancel, okClickListener)
            .setOnCancelListener(cancelListener);

        Dialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Reads the stored order name, SEQUENTIAL when none is stored; null only without preferences.
     * valueOf throws for an unknown name.
     */
    private Playlist.ShuffleMode getSavedPlaybackOrder() {
        Playlist.ShuffleMode playbackOrder = null;
        SharedPreferences sharedPreferences = getPrefs();

        if (sharedPreferences != null) {
            String playlistMode = sharedPreferences.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name());
            playbackOrder = Playlist.ShuffleMode.valueOf(playlistMode);
        }

        return playbackOrder;
    }

    /**
     * SHUFFLE tints the icon in the accent color and keeps its drawable; every other order resets
     * the drawable and uses the dimmer icon color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playbackOrder) {
        ImageButton shuffleIndicatorButton = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorButton == null) {
            return;
        }

        switch (playbackOrder) {
            case SEQUENTIAL:
                shuffleIndicatorButton.setImageDrawable(
                    getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicatorButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                shuffleIndicatorButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                shuffleIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicatorButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Updates the local and the service playlist. Switching to shuffle reshuffles the local one;
     * the service's one is shuffled only with no local playlist or when sameContentAs reports
     * different content, so a service playlist matching the local one keeps the order just
     * produced. The choice is stored and the optional message shown.
     */
    private void setPlaybackOrder(Playlist.ShuffleMode playbackOrder, String description) {
        if (playlist != null) {
            playlist.playbackOrder = playbackOrder;
            if (playbackOrder == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = playbackOrder;

            if (playbackOrder == Playlist.ShuffleMode.SHUFFLE) {
                boolean needsShuffle = (playlist == null) || !servicePlaylist.sameContentAs(playlist);
                if (needsShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(playbackOrder);
        SharedPreferences sharedPreferences = getPrefs();

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playbackOrder.name());
                editor.commit();
            }
        }

        if (description != null && description.length() > 0) {
            showToast(description);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon and ALL_TRACKS the repeat icon, both in the accent color;
     * OFF and any other value use the repeat icon in the dimmer icon color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicatorView = findViewById(R.id.indicator_repeat);
        if (repeatIndicatorView == null) {
            return;
        }

        switch (repeatMode) {
            case OFF:
                repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicatorView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                int primaryColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
                repeatIndicatorView.setColorFilter(primaryColor);
                repeatIndicatorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicatorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIndicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicatorView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Named preference file holding REPEAT_MODE and PLAYLIST_MODE; its name is not tied to this
     * class, so any activity opening the same name reads the same values.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.EvteVex.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid position, item not a live
     * stream, and telephony for the ringtone type. Each failure shows a long toast and returns. On
     * success the item, the playlist's folder and the type go to SetRingtoneService, whose answer
     * comes back as a broadcast to SetRingtoneReceiver.
     */
    private void setAsRingtone(int position, int type) {
        if (!isExternalStorageMounted()) {
            String message = getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(type));

            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if (playlist.isValidIndex(position)) {
            audioItem = playlist.getItem(position);
        }

        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.streamType.isLive()) {
            String message = getString(R.string.unable_to_set_live_stream,
                getRingtoneTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        // Notification and alarm sounds stay allowed on devices without a phone.
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.EvteVex.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.EvteVex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.EvteVex.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    /**
     * Second permission step after the write-settings check: storage write access. Code and track
     * are saved first so onRequestPermissionsResult can finish after the system prompt. Without
     * access, an explanation dialog is shown when Android asks for a rationale, otherwise the
     * request goes out directly; either way the ringtone is set later. With access, the type is
     * chosen now and the saved request cleared.
     */
    private void checkPermissionAndSetRingtone(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        // Check if permission is granted
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Check if we should show rationale
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The ringtone code is also the permission request code, so
                                    // cases 1 to 3 in onRequestPermissionsResult map back to the
                                    // type.
                                    ActivityCompat.requestPermissions(Audio69034.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                    return;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    permissionRequestCode = -1;
                                    permissionTrackIndex = -1;
                                    return;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                        }
                    });
            } else {
                // Directly request permission without rationale dialog
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }

            return;
        }

        // Permission is granted, proceed with setting ringtone
        switch (requestCode) {
            // Codes match the context menu groups: 1 ringtone, 2 notification, 3 alarm; any other
            // code sets nothing.
            case 1:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }

        // Reset request data
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Builds share text for one item inside the listening_to string. Without a title the URI is
     * used; with one, each non-empty artist, album and year is added in parentheses separated by
     * commas, and streams get their URI appended. Example: title "Song", artist "Band", no album,
     * year "1999" and stream URI u give "Song (Band, 1999) u". A null item, or one with neither
     * title nor URI, gives the format with an empty argument.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                // Check if any metadata is present
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    // Build metadata string with title
                    final char OPEN_PAREN = '(';
                    final char CLOSE_PAREN = ')';
                    final String SEPARATOR = ", ";

                    String metadataString = title + " " + OPEN_PAREN;

                    // Add artist if available
                    if (hasArtist) {
                        metadataString += artist;

                        // Add album if available
                        if (hasAlbum) {
                            metadataString += SEPARATOR + album;
                        }

                        // Add year if available
                        if (hasYear) {
                            metadataString += SEPARATOR + year;
                        }
                    } else {
                        // No artist, but has album
                        if (hasAlbum) {
                            metadataString += album;

                            // Add year if available
                            if (hasYear) {
                                metadataString += SEPARATOR + year;
                            }
                        } else {
                            // No artist or album, just add year
                            if (hasYear) {
                                metadataString += year;
                            }
                        }
                    }

                    metadataString += CLOSE_PAREN;
                    title = metadataString;
                }

                // Add URL for streams
                if (item.isStream()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                nowPlayingText = title;
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Compares with the literal value of Environment.MEDIA_MOUNTED; a read-only mount reports
     * another state and counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        boolean mounted = false;
        String externalStorageState = Environment.getExternalStorageState();
        if ("mounted".equals(externalStorageState)) {
            mounted = true;
        }
        return mounted;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio69034_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return Audio69034.navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the UI and chooses how the playlist is obtained: it inflates the controls, wires the
     * buttons, sets up the list, restores dialog and menu state from the bundle and reads
     * AutoPlayTrack. With the manager idle, expandable resources are loaded through the manager
     * while others are built and shown at once; with the manager busy, the activity waits for its
     * broadcast and shows the spinner while it expands.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio69034_activity_title);
        ViewStub controlsStub = findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the id from its own layout instead of receiving a
            // new one.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        audioList = findViewById(R.id.recycler);
        // With fixed size, adapter changes do not make the RecyclerView re-measure itself.
        audioList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        audioList.setLayoutManager(layoutManager);
        if (fallbackNameId == -1) {
            fallbackNameId = AppUtils.getFallbackNameId(this);
        }
        // Becomes true when the info dialog was open or a fetch was running before recreation.
        boolean trackInfoPending;
        if (bundle != null) {
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // Keys match those written in onSaveInstanceState.
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingInfoItem = bundle.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // At this point only an explicit AutoPlayTrack can autoplay; the generic request starts
        // off.
        autoPlayPending = false;
        if (!Audio69034_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio69034_track_types,
                R.array.Audio69034_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The MAX_AGE_MILLISECS extra is one day normally and 0 when the info dialog was
                // open or loading.
                loadPlaylistIfStale(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.playlistId = "Audio69034/playlist_1";
                Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this, R.array.Audio69034_track_files,
                    R.array.Audio69034_track_titles,
                    R.array.Audio69034_track_descriptions,
                    R.array.Audio69034_track_types);
                trackBuilder.creationMode = Playlist.CreationMode.AUTOMATIC;
                trackBuilder.playbackOrder = getPlaybackOrder();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                // Non-expandable resources are built synchronously, so the list can be filled at
                // once.
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            // Without a bundle the flags were never restored, so they are worked out here; with
            // one, the restored values stay.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio69034_track_types, R.array.Audio69034_track_files);
            }
            if (Audio69034_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Hardware volume keys change music volume while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 makes applyColorTheme derive the accent from the toolbar theme.
        applyColorTheme(-1);
    }

    /**
     * Dispatches by view id through nested checks; unknown ids return without effect. Play
     * installs this playlist in the service and starts its current index, 0 without a playlist.
     * Pause and stop go to the service as intents. Previous and next go to the service only while
     * it plays this playlist; otherwise they move the local cursor and redraw the list without
     * playing. The indicators cycle their modes.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int clickedViewId = view.getId();

        if (clickedViewId != R.id.play) {
            if (clickedViewId != R.id.pause) {
                if (clickedViewId != R.id.stop) {
                    if (clickedViewId != R.id.prev) {
                        if (clickedViewId != R.id.next) {
                            if (clickedViewId != R.id.indicator_shuffle) {
                                if (clickedViewId != R.id.indicator_repeat) {
                                    return;
                                }

                                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                                // each step with a confirming toast.
                                Playlist.RepeatMode currentMode = getRepeatMode();
                                switch (currentMode) {
                                    case OFF:
                                        String message = getString(R.string.repeating_current_song);
                                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                                        break;
                                    case ONE_TRACK:
                                        message = getString(R.string.repeating_all_songs);
                                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                                        break;
                                    case ALL_TRACKS:
                                        message = getString(R.string.repeat_is_off);
                                        setRepeatMode(Playlist.RepeatMode.OFF, message);
                                        break;
                                    default:
                                        break;
                                }
                                return;
                            }

                            // Any order other than SEQUENTIAL counts as shuffled and switches back
                            // to SEQUENTIAL.
                            if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                                String message = getString(R.string.audio_shuffle_is_on);
                                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, message);
                            } else {
                                String message = getString(R.string.audio_shuffle_is_off);
                                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, message);
                            }
                            return;
                        } else {
                            if (isPlayingCurrentPlaylist()) {
                                Intent intent = new Intent(audioService.getNextAction(), null,
                                    this, audioService.getClass());
                                startService(intent);
                            } else if (playlist != null) {
                                // Counted as a manual advance of the cursor; nothing starts
                                // playing.
                                playlist.advance(Playlist.TrackAdvance.MANUAL);
                                RecyclerView.Adapter adapter = audioList.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            return;
                        }
                    } else {
                        if (isPlayingCurrentPlaylist()) {
                            Intent intent = new Intent(audioService.getPreviousAction(), null,
                                this, audioService.getClass());
                            startService(intent);
                        } else if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = audioList.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        return;
                    }
                } else {
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                        startService(intent);
                    }
                }
            } else {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
            }
        } else {
            if (audioService != null) {
                // Play always replaces the service's playlist with this one, which switches away
                // from any other playlist it held.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
                int trackIndex = (playlist != null) ? playlist.currentIndex() : 0;

                intent.putExtra("com.EvteVex.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.EvteVex.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
    }

    /**
     * Ids for the showDialog calls, handled by onCreateDialog and onPrepareDialog.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_PROGRESS = 3;

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as -1 for a row that is no longer bound, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist cursor; then, if the adapter has an item there and audioService is set,
     * installs this playlist and sends a play intent for the index. If the connection has not
     * completed, the same intent is used to bind so onServiceConnected redraws; otherwise the bar
     * is redrawn now. The title view is cleared so the next update looks it up again.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter) audioList.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setPendingPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.EvteVex.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            titleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Each entry's item id is the row position and its group id the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share), which onContextItemSelected reads back. The info entry
     * appears only for an existing item, the ringtone entry only with telephony.
     */
    @Override
    public final void onCreateItemMenu(ContextMenu menu, int pos) {
        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(pos)) {
            return;
        }

        AudioItem item = playlist.getItem(pos);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, pos, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(1, pos, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            menu.add(2, pos, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(3, pos, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled) {
            menu.add(4, pos, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Keeps or removes share per showShareAction and refresh per needRefreshAction. Keeping
     * refreshMenuItem lets showRefreshAction swap in the spinner later; a request made earlier is
     * honoured through progressWhenReady.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles row menu choices: the item id is the row position, the group id the action. Ringtone
     * groups need the write-settings grant before the storage step; share builds text for the row;
     * 6 opens the info fetch; 11 to 19 cover cache downloads, playback, reset and deletion. Every
     * handled group returns true; unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int pos = menuItem.getItemId();
        // -1 means the item carries no row position, so the base class handles it.
        if (pos == -1) {
            return super.onContextItemSelected(menuItem);
        }

        Intent intent;
        boolean applies;

        switch (menuItem.getGroupId()) {
            case 1:
                if (!ringtoneMenuEnabled) {
                    break;
                }
                // Without the write-settings grant the user is sent to the system screen and
                // onActivityResult resumes with the saved code and track.
                if (canWriteSettings()) {
                    checkPermissionAndSetRingtone(1, pos);
                    break;
                } else {
                    requestWriteSettingsPermission(1, pos);
                    break;
                }
            case 2:
                if (!notificationMenuEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    checkPermissionAndSetRingtone(2, pos);
                    break;
                } else {
                    requestWriteSettingsPermission(2, pos);
                    break;
                }
            case 3:
                if (!alarmMenuEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    checkPermissionAndSetRingtone(3, pos);
                    break;
                } else {
                    requestWriteSettingsPermission(3, pos);
                    break;
                }
            case 4:
                if (shareMenuEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(pos);
                        if (selectedItem != null) {
                            String message = buildNowPlayingText(selectedItem);
                            // Falls back to the app's fallback name when the built text is empty.
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                    AppUtils.getFallbackName(this, fallbackNameId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(pos);
                    if (selectedItem != null) {
                        pendingInfoItem = selectedItem;
                        // Showing the progress dialog starts the fetch, since onPrepareDialog
                        // reads pendingInfoItem.
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;
            // Download then play: a play intent for this row is wrapped in a PendingIntent, along
            // with a second PendingIntent that reloads the saved playlist file, and handed to the
            // cache service so playback starts after the download. Each PendingIntent gets a new
            // IdGenerator request code so an earlier one is not reused. With no bound cache
            // service the same request goes out as a DOWNLOAD intent.
            case 11:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(pos);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.streamType.isLive()) {
                        int requestCode = IdGenerator.next();
                        Playlist selectedPlaylist = playlist;
                        String title = selectedItem.title;
                        intent = new Intent("com.EvteVex.audio.action.PLAY", null,
                            this, AudioService.class);
                        intent.putExtra("com.EvteVex.extra.TRACK_INDEX", pos);
                        intent.putExtra("com.EvteVex.extra.PLAYER_TYPE", 0);
                        if (selectedPlaylist != null) {
                            intent.putExtra("com.EvteVex.extra.PLAYLIST_ID", selectedPlaylist.playlistId);
                        }
                        intent.putExtra("com.EvteVex.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio69034_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.EvteVex.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio69034_PlaylistManager.createLoadIntent(this,
                            "Audio69034_playlist.json");
                        intent.putExtra("com.EvteVex.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode,
                            intent, 0);
                        if (autoplayIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(selectedItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.EvteVex.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.EvteVex.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.EvteVex.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.EvteVex.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only: AUTOPLAY is false, through the bound cache service when present or an
            // intent otherwise; live streams and non-downloadable items are skipped.
            case 12:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(pos);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.streamType.isLive()) {
                        if (cacheService == null) {
                            intent = new Intent("com.EvteVex.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.EvteVex.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.EvteVex.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.downloadFile(selectedItem.uri);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(pos);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(pos);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the service holds this playlist and canModify
                // allows the row; the start index and pending play are reset first.
                applies = false;
                if (audioService != null && playlist != null) {
                    applies = playlist.sameAs(audioService.getPlaylist()) && playlist.canModify(pos);
                }
                if (applies) {
                    audioService.startIndex = 0;
                    audioService.setPendingPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                applies = false;
                if (audioService != null && playlist != null) {
                    applies = playlist.sameAs(audioService.getPlaylist()) && playlist.canModify(pos);
                }
                if (applies) {
                    audioService.startIndex = 0;
                    audioService.setPendingPlay(false);
                    intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Rewind: when the service holds this playlist and the row can be modified, it seeks
            // to 0 and the cached position is cleared; otherwise only the cached position is
            // cleared if a cache service is bound. The list is redrawn only when something
            // changed.
            case 18:
                applies = false;
                if (audioService != null && playlist != null) {
                    boolean canModify = playlist.sameAs(audioService.getPlaylist()) && playlist.canModify(pos);
                    if (canModify) {
                        audioService.startIndex = 0;
                        audioService.setPendingPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getFileName(pos), 0);
                        }
                        applies = true;
                    } else if (cacheService != null) {
                        cacheService.setPlaybackPosition(playlist.getFileName(pos), 0);
                        applies = true;
                    }
                    if (applies) {
                        RecyclerView.Adapter adapter = audioList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the row's cached file, through the bound service when present or a DELETE
            // intent otherwise.
            case 19:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(pos);
                    if (selectedItem != null) {
                        if (cacheService == null) {
                            intent = new Intent("com.EvteVex.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.EvteVex.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCachedFile(selectedItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.showAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata fetch so its callback does not open a dialog on a finished activity,
     * stops the blinker and drops the service reference.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * Refresh saves the scroll index before expanding so refreshList can return there. Share
     * prefers the service's title plus a stream's URI, then the playlist's current item, then the
     * fallback name. Shuffle entries leave handled false, so they also reach the base class;
     * repeat entries count as handled only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;

        switch (menuItem.getItemId()) {
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
                String message = "";
                // Without a loaded track in the service, the playlist's current item is described
                // instead; index -1 means none.
                if (audioService == null || !audioService.hasTrack()) {
                    if (playlist == null || playlist.currentIndex() == -1) {
                        message = "";
                    } else {
                        message = buildNowPlayingText(playlist.getCurrentItem());
                    }
                } else {
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null && item.isStream()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + item.uri;
                    }
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to,
                        AppUtils.getFallbackName(this, fallbackNameId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            default:
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(menuItem);
        }

        return handled;
    }

    /**
     * Stores scroll index, player state and current track each time the activity leaves the
     * foreground, and clears the flag set by onRetainCustomNonConfigurationInstance.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        configRetained = false;
    }

    /**
     * Background pass that reconciles the cache service's per-URI records with files on disk and
     * with the audio service. Completed records lacking an accessible file become incomplete;
     * DOWNLOADED records become completed or reset to NONE; queued items start downloading when
     * the network allows; stale PLAYING or STREAMING marks become STOPPED; the current item gets
     * PLAYING, STREAMING or PAUSED. It returns whether any record changed so onPostExecute can
     * redraw.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Read on the worker thread without a null check, so it must be assigned before execute.
         */
        Audio69034 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean hasChanges = false;

            if (currentPlaylist != null && activity.cacheService != null) {
                boolean cacheAccessible = NetworkState.isCacheAccessible();
                boolean downloadAllowed = NetworkState.isAvailable();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.sameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is what rows are
                    // matched against, so no row counts as current.
                    AudioItem currentPlayingItem = isCurrentPlaylist
                        ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistSize = activity.playlist.size();

                    // isCancelled is checked on each row so the cancel in onStop ends the loop
                    // early.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;
                        boolean isCurrentItem = item.matches(currentPlayingItem);

                        if (activity.cacheService.containsItem(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);

                            if (cacheItem.completed) {
                                // A completed record stays completed only while the cache is
                                // accessible and its file exists.
                                if (!(cacheAccessible && activity.isCachedFilePresent(cacheItem.fileName))) {
                                    activity.cacheService.setItemCompleted(url, false);
                                    hasChanges = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheItemState.DOWNLOADED) {
                                if (cacheAccessible && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.cacheService.setItemCompleted(url, true);
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheItemState.NONE);
                                }
                                hasChanges = true;
                            }

                            // Handle downloads
                            CacheItem.CacheItemState state = cacheItem.state;
                            // Queued items start only with the network available and only if
                            // downloadable and not live.
                            if (downloadAllowed && state == CacheItem.CacheItemState.QUEUED) {
                                if (item.isDownloadable() && !item.streamType.isLive()) {
                                    activity.cacheService.downloadFile(item.uri);
                                }
                            } else if ((state == CacheItem.CacheItemState.PLAYING
                                || state == CacheItem.CacheItemState.STREAMING)
                                && (!isCurrentPlaylist || !isCurrentItem)) {
                                activity.cacheService.setItemStatus(url, CacheItem.CacheItemState.STOPPED);
                                hasChanges = true;
                            }
                        }

                        // Handle current playing item
                        if (isCurrentPlaylist && isCurrentItem) {
                            CacheItem.CacheItemState newState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newState = CacheItem.CacheItemState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheItemState.PLAYING;
                                }
                            } else {
                                // A current item that is neither playing nor paused keeps its
                                // record; continue skips the update.
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                newState = CacheItem.CacheItemState.PAUSED;
                            }
                            activity.cacheService.setItemStatus(url, newState);
                            hasChanges = true;
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; play marks are left
                    // alone.
                    int playlistSize = activity.playlist.size();

                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;
                        if (activity.cacheService.containsItem(url)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                            if (cacheItem.completed) {
                                if (cacheAccessible && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setItemCompleted(url, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheItemState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheAccessible && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.cacheService.setItemCompleted(url, true);
                                } else {
                                    activity.cacheService.setItemStatus(url, CacheItem.CacheItemState.NONE);
                                }
                            }
                            hasChanges = true;
                        }
                    }
                }
            }

            return hasChanges;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The cast relies on doInBackground always returning a Boolean; the list is redrawn
            // only when not cancelled and something changed.
            Boolean hasChanges = (Boolean) result;

            // Only refresh UI if we weren't cancelled, have changes, and have a list
            if (!isCancelled() && hasChanges && activity.audioList != null) {
                RecyclerView.Adapter adapter = activity.audioList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * For an expandable playlist, the ad is refreshed and the manager's last status read: EXPANDED
     * starts a new expansion, SAVED a load with a one-day max age, any other status nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio69034_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Asks the manager to load the JSON file with the given max age in milliseconds; the answer
     * arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which the receiver answers by expanding
     * the resources.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.EvteVex.Audio69034.PlaylistManager.action.LOAD", null, this,
            Audio69034_PlaylistManager.class);
        loadIntent.putExtra("com.EvteVex.PlaylistManager.extra.FILENAME", "Audio69034_playlist.json");
        loadIntent.putExtra("com.EvteVex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // 50 is the request code used when requestWriteSettingsPermission opens the system
            // screen. With the grant now present and a request saved, the storage step continues;
            // without it the saved request is dropped. The case has no break, so the result then
            // also goes to the base class.
            case 50:
                if (canWriteSettings()) {
                    if ((this.permissionRequestCode != -1) && (this.permissionTrackIndex != -1)) {
                        checkPermissionAndSetRingtone(this.permissionRequestCode, this.permissionTrackIndex);
                    }
                } else {
                    this.permissionRequestCode = -1;
                    this.permissionTrackIndex = -1;
                }
            default:
                super.onActivityResult(requestCode, resultCode, data);
                return;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the ringtone codes reused as permission request codes; a grant in the
        // first slot sets the saved track as that type.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The saved request is cleared for every code, including ones passed to the base class.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Saves the request and explains it; OK opens the system write-settings screen for this
     * package with request code 50, while negative, back or cancel drop the saved request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.EvteVex"));
                        startActivityForResult(intent, 50);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                        return;
                }
            }
        }
                , new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Stays true from here until the next onPause.
        this.configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes what onCreate reads back under the same keys: the pending info item when set, the
     * dialog flag and texts, the info dialog's live scroll offset while it shows, the spinner
     * flags, expandability and the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if ((this.showingTrackInfo) && (this.trackInfoView != null)) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the service unless a bind is done or pending, registers the three local receivers
     * unless present, then redraws the bar. bindService only binds, so the START action is not
     * delivered to the service as a command.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if ((!serviceBound) && (!bindRequested)) {
            bindRequested = true;
            Intent startIntent = new Intent("com.EvteVex.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.EvteVex.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter serviceFilter = new IntentFilter("com.EvteVex.broadcast.STATE_CHANGED");
            serviceFilter.addAction("com.EvteVex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            serviceFilter.addAction("com.EvteVex.broadcast.POSITION_CHANGED");
            serviceFilter.addAction("com.EvteVex.broadcast.TRACK_CHANGED");
            serviceFilter.addAction("com.EvteVex.broadcast.ERROR");
            serviceFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.EvteVex.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.EvteVex.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                "com.EvteVex.Audio69034.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.EvteVex.Audio69034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.EvteVex.Audio69034.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.EvteVex.Audio69034.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.EvteVex.Audio69034.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds when bound or pending, unregisters every receiver and drops cached views
     * and the spinner; onStart redoes the binding and registration.
     */
    @Override
    public void onStop() {
        super.onStop();
        if ((playlistExpandable) && (!Audio69034_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            this.bindRequested = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch, so the background is left as it is; the text color then goes to
        // applyColorTheme, where -1 again means derive from the theme.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout controlsLayout = findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColorTheme(textColor);
    }

    /**
     * DIALOG_TRACK_INFO inflates a new view and keeps it in trackInfoView for onPrepareDialog; OK
     * and cancel clear showingTrackInfo. DIALOG_PROGRESS leaves the switch to build the
     * indeterminate dialog below, whose cancel stops the running fetch. Other ids go to the base
     * class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            default:
                return super.onCreateDialog(id);
            case DIALOG_TRACK_INFO:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case DIALOG_PROGRESS:
        }
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                // Acts only while a fetch runs; once showTrackInfo has cleared infoTask,
                // cancelling does nothing here.
                if (infoTask != null) {
                    infoTask.cancel(true);
                    infoTask = null;
                    pendingInfoItem = null;
                    removeDialog(DIALOG_PROGRESS);
                }
            }
        });
        return progressDialog;
    }

    /**
     * Runs each time a dialog is shown. The info dialog is filled from the text fields, hiding
     * heading, rule and text of each empty section. The progress dialog starts the fetch for the
     * pending item: live streams query server metadata unless the URI is lastBadHtml, assets read
     * their file descriptor, other items are fetched remotely; each result goes through
     * showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Handle track info dialog preparation
            if (showingTrackInfo && trackInfoView != null) {
                // Set title
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A title always shows, falling back to the no-title string.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                // Handle artist information
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                // Handle album information
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                // Handle year information
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                // Handle Shoutcast information
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                // Handle description
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Scroll to the previous position
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            final AudioItem infoItem = pendingInfoItem;
            if (infoItem != null) {
                if (infoItem.streamType.isLive()) {
                    if (isNewHtml(infoItem.uri)) {
                        pendingInfoItem = infoItem;
                        TrackInfoTaskListener streamListener = new TrackInfoTaskListener() {
                            @Override
                            public final void taskDidComplete(TrackInfo info) {
                                // Success clears lastBadHtml; an empty result while the service is
                                // neither playing nor paused records the URI so the next request
                                // skips the fetch.
                                if (info != null && info != TrackInfo.empty()) {
                                    lastBadHtml = null;
                                } else if (audioService != null) {
                                    AudioService.PlaybackState state = audioService.getState();
                                    if ((state != AudioService.PlaybackState.Playing) && (state != AudioService.PlaybackState.Paused)) {
                                        lastBadHtml = infoItem.uri;
                                    }
                                }
                                showTrackInfo(infoItem, info);
                            }
                        };
                        MetadataFetchTask shoutcastTask = new MetadataFetchTask(streamListener);
                        infoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{infoItem.uri});
                        return;
                    }
                    // A URI recorded as bad shows empty info without a network call.
                    showTrackInfo(infoItem, TrackInfo.empty());
                    return;
                }
                pendingInfoItem = infoItem;
                TrackInfoTaskListener fileListener = new TrackInfoTaskListener() {
                    @Override
                    public final void taskDidComplete(TrackInfo info) {
                        showTrackInfo(infoItem, info);
                    }
                };
                if (infoItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                    infoTask = assetTask;
                    try {
                        String uri = infoItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset paths get the playlist folder as prefix when it is non-empty, e.g.
                        // folder "music" and uri "a.mp3" give "music/a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(infoItem, TrackInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteTask = new RemoteInfoTask(fileListener);
                infoTask = remoteTask;
                remoteTask.execute(new String[]{infoItem.uri});
                return;
            }
            // With no pending item there is nothing to fetch, so the progress dialog is removed on
            // the next handler turn.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_PROGRESS);
                    }
                });
            }
        }
    }

    /**
     * Checks the entries matching the current modes each time the menu opens; any order other than
     * SEQUENTIAL checks the on entry, and any repeat mode other than ONE_TRACK or ALL_TRACKS
     * checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem checkedItem = shuffleMenu.findItem(getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL
                    ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = repeatMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Mirrors service broadcasts in the bar and ignores all of them while the service plays
     * another playlist. STATE_CHANGED sets buttons, blinking and position per state and redraws
     * the list; POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED and ERROR replace
     * the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only react while the service plays this activity's playlist
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.EvteVex.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.EvteVex.extra.STATE");
                intent.getIntExtra("com.EvteVex.extra.PLAYER_TYPE", 0);

                // valueOf throws for a null or unknown state name.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopping clears a real title but leaves the no-track text in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused makes the time blink until play, stop or preparing stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = audioList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.EvteVex.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.EvteVex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            } else if ("com.EvteVex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String displayText = intent.getStringExtra("com.EvteVex.extra.NOW_PLAYING_TEXT");

                // A non-empty text that arrives while the service is stopped and a real title is
                // shown clears the title instead; a null or empty text shows the no-track string.
                if (displayText != null && displayText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        displayText = "";
                    }
                } else {
                    displayText = getString(R.string.no_track);
                }

                setTrackTitle(displayText);
            } else if ("com.EvteVex.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("com.EvteVex.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.EvteVex.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error broadcasts; it reads the
     * action and changes no state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.EvteVex.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.EvteVex.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED and EXPANDED adopt the manager's current playlist, reapply the stored repeat and
     * shuffle modes, reconcile with the service and redraw; LOADED also saves it again and
     * restarts blinking when paused. NOT_LOADED falls back to expanding the resources, and an
     * ERROR with status ERROR_EXPANDING hides the spinner as EXPANDED does.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.EvteVex.Audio69034.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced: the service counts as playing this
                // playlist when it has none or its playlist is sameAs the old local one.
                boolean isPlayingCurrent = false;
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (audioServicePlaylist == null || audioServicePlaylist.sameAs(playlist)) {
                        isPlayingCurrent = true;
                    }
                }

                // Modes are read before the swap so the stored values, or the old playlist's,
                // carry over to the new playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playbackOrder = getPlaybackOrder();
                Playlist loadedPlaylist = Audio69034_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;

                    syncPlaylistWithService(playlist);
                    refreshList();
                    updateShuffleIndicator(getPlaybackOrder());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();

                    // isPlayingCurrent can only be true with a non-null service, so audioService
                    // is set here.
                    if (isPlayingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.EvteVex.Audio69034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.EvteVex.Audio69034.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingCurrent = false;
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (audioServicePlaylist == null || audioServicePlaylist.sameAs(playlist)) {
                        isPlayingCurrent = true;
                    }
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playbackOrder = getPlaybackOrder();
                Playlist expandedPlaylist = Audio69034_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = playbackOrder;

                    syncPlaylistWithService(playlist);
                    refreshList();
                    updateShuffleIndicator(getPlaybackOrder());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlayingCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshAction();
            } else if ("com.EvteVex.Audio69034.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to update
            } else if ("com.EvteVex.Audio69034.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.EvteVex.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // valueOf throws if the status name matches no constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Its onReceive takes no action.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
