/*
 * Shows a list of audio tracks with a play, pause, previous, next and seek control bar, and drives
 * playback through a bound AudioService. The track list is either built at once from four resource
 * arrays or, when expandable, obtained from Audio68849_PlaylistManager through LOAD, EXPAND and
 * SAVE intents. PlaylistManagerReceiver handles their result broadcasts by swapping in the new
 * playlist, reconciling it with the service's playlist and refreshing the list. onStart binds the
 * service and registers the three receivers, onStop undoes both, and AudioServiceReceiver updates
 * the controls only while the service plays this activity's playlist. Per-track context menu
 * entries lead to track info (progress dialog 3, then info dialog 2), sharing, cache actions, or
 * setting a track as a ringtone, notification or alarm sound after the write-settings and storage
 * permission steps, while shuffle and repeat modes are saved in shared preferences and read back
 * before any playlist or service value.
 */
package com.EvteVex;

import android.Manifest;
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
import android.support.v4.content.ContextCompat;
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
 * An activity to display a list playlist, with additional controls.
 */
public class Audio68849 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.ItemMenuListener {
    /**
     * An instance of a parent checker that can be used to check a list of parents and find the
     * first reachable ancestor.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

    private static boolean firstRun = true;

    /**
     * Vertical scroll offset of the track info dialog's scroll view. onSaveInstanceState reads it
     * from the live view while dialog 2 is showing, onCreate restores it, onTrackInfoReady resets
     * it to 0 for new info, and onPrepareDialog scrolls back to it.
     */
    int trackInfoScrollY;
    /**
     * These six strings are written by showTrackInfo, read by onPrepareDialog for dialog 2, and
     * carried across recreation under the TrackInfo bundle keys. A null or empty value hides that
     * section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. Group 6 of the context menu sets it before showDialog(3),
     * and onPrepareDialog for dialog 3 starts the fetch from it. It is cleared when the result
     * arrives or the progress dialog is cancelled, and it is saved as a parcelable so that a
     * recreated activity resumes the fetch.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info fetch, kept so that the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose metadata fetch failed while the player was neither playing
     * nor paused. isNewHtml returns false for it, so dialog 3 shows empty info at once instead of
     * fetching again. It is saved under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * -1 means the id has not been looked up yet. onCreate fills it once, and both share paths
     * pass it to AppUtils.getFallbackName when no track text is available.
     */
    int fallbackNameId = -1;
    /**
     * Background colour of the music controls panel, taken from the toolbar swatch.
     */
    private int toolbarColor;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * These two fields carry a set-as request across the permission dialogs and the system
     * settings screen. Code 1 is a ringtone, 2 a notification sound and 3 an alarm sound, and the
     * second field holds the track position. Both are -1 when nothing is pending, and every exit
     * path resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single Toast that showToast reuses.
     */
    private Toast toast = null;
    private Playlist playlist;
    /**
     * Last text given to setTrackTitle, recorded even when the view is missing. Several paths
     * compare it with the no_track string to decide whether to overwrite the title, and it is
     * saved and restored across recreation.
     */
    private String statusText;
    /**
     * When true, the next service connection or refreshList starts track 0. onCreate resets it to
     * false, and each consumer clears it once it has been handled.
     */
    private boolean restartPending;
    /**
     * Active and inactive tints for the control bar. applyThemeColors replaces both, and the
     * shuffle and repeat indicators switch between them to show on and off.
     */
    private int tintColor = 0xDFFFFFFF;
    private int secondaryTintColor = 0xDFFFFFFF;
    /**
     * Set from the binder in onServiceConnected and dropped in onDestroy. Almost every use checks
     * it for null, because the service may not be connected yet.
     */
    private AudioService audioService;
    /**
     * serviceBound is set on connect, and bindingInProgress is set when bindService is called.
     * onStart binds only when both are false, and onStop unbinds when either is true, then clears
     * both.
     */
    private boolean serviceBound = false;
    private boolean bindingInProgress = false;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private TextView titleView;
    /**
     * Each flag gates both the context menu entry and its handler. shareMenuEnabled gates the
     * toolbar share item instead.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * True when the resource track list goes through the playlist manager (load, expand and save)
     * instead of being built directly in onCreate. It is saved across recreation and checked again
     * in onRestart and onStop.
     */
    private boolean playlistExpandable;
    private View trackInfoView;
    /**
     * Set when startProgressIndicator runs before the options menu exists. onCreateOptionsMenu
     * then starts the spinner on the refresh item.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. Only the expandable-playlist paths in
     * onCreate set it true.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Phase of the paused-time blink. Each BlinkTimer tick shows the time view when this is true
     * and hides it when false, then flips the value, so the text is visible on every second tick.
     */
    private boolean blinkState = false;
    /**
     * Started when playback of this playlist is paused. stopBlinking stops it and forces the text
     * visible, because the timer may stop during the hidden phase.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((blinkState) ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Polls the service position once a second while playing. It reposts itself only while
     * isPlaying is true, so pausing or stopping ends the loop, and refreshPlaybackUi starts it
     * again. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;
            if (null != seekBar) {
                int pos = audioService.getPosition();
                if (-1 != pos) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormat.format(pos));
                }
                else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };
    /**
     * Created with the no-argument constructor while the activity is constructed, so its runnables
     * run on the main thread. It moves task callbacks onto that thread and defers dialog changes.
     */
    private final Handler uiHandler = new Handler();
    /**
     * True while dialog 2 is meant to be visible. onPrepareDialog fills dialog 2 only when this is
     * set, and the dialog's OK and cancel clear it. It is saved, and when restored, onCreate
     * passes 0 instead of one day as the playlist load's maximum age.
     */
    boolean showingTrackInfo;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * Track index from the AutoPlayTrack intent extra, or -1 for none. It waits until both the
     * playlist and the service exist, and then onServiceConnected or refreshList handles it and
     * clears it.
     */
    private int pendingAutoPlayTrack = -1;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    private LoadingTask cacheInfo;
    /**
     * Connection for AudioService. Binding starts in onStart or playTrack and ends in onStop.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            // The code treats serviceRef.get() as able to return null, so the steps below check
            // audioService again.
            LocalBinder binder = (LocalBinder) iBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            // Redraws first, so the controls show whatever the service was already doing before
            // any playlist is handed over.
            refreshPlaybackUi();
            if (null != audioService) {
                // Resumes the paused-time blink when the service was left paused on this playlist.
                if (isPlayingThisPlaylist()
                        && (AudioService.PlaybackState.Paused == audioService.getState())) {
                    if (null != blinkTimer)
                        blinkTimer.start();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks takes this playlist without starting playback.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPendingPlay(false);
                }
                else if (playlist.sameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setPendingPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
                // An auto-play request wins over a restart, and both are cleared afterwards, so
                // each is carried out only once.
                if (pendingAutoPlayTrack >= 0) {
                    playTrack(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    restartPending = false;
                }
                else if (restartPending) {
                    playTrack(0);
                    restartPending = false;
                }
            }
            // The indicators are redrawn from the saved modes, which getShuffleMode and
            // getRepeatMode prefer over playlist and service values.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService. On connect it selects the shared cache file
     * audio_cache.dat and then calls mergeAndDelete with this activity's own cache file name. On
     * disconnect it clears the bound flag and cacheInfo.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            LocalBinder binder = (LocalBinder) iBinder;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.selectFile("audio_cache.dat");
            cacheService.mergeAndDelete("Audio68849_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheInfo = null;
        }
    };
    private CacheSyncTask cacheSyncTask;

    /**
     * Builds the share line for a track. With a title, any artist, album and year present go in
     * parentheses joined by commas: title Song, artist Band and year 1999 give Song (Band, 1999),
     * and an album alone gives Song (Album). A stream then gets a space and its URI. With no title
     * the URI alone is used, and a null item or empty URI gives an empty label. The label is
     * inserted into the listening_to string.
     */
    private String describeTrack(AudioItem audioItem) {
        String trackLabel = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = ((artist != null) && (artist.length() > 0));
                boolean haveAlbum = ((album != null) && (album.length() > 0));
                boolean haveYear = ((year != null) && (year.length() > 0));
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum)
                            title += ", " + album;
                        if (haveYear)
                            title += ", " + year;
                    }
                    else if (haveAlbum) {
                        title += album;
                        if (haveYear)
                            title += ", " + year;
                    }
                    else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (audioItem.isStream()) {
                    if (title.length() > 0)
                        title += " ";
                    title += audioItem.uri;
                }
                trackLabel = title;
            }
            else {
                String trackSrc = audioItem.uri;
                if ((trackSrc != null) && (trackSrc.length() > 0))
                    trackLabel = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, trackLabel);
    }

    /**
     * Second step of set-as, after the write-settings check. It records the request first. If the
     * permission is missing and a rationale is wanted, an explanation is shown whose OK button
     * requests WRITE_EXTERNAL_STORAGE; if it is missing without a rationale, the request goes out
     * at once. Either request uses the set-as code as its request code, so
     * onRequestPermissionsResult finishes the job. When the permission is already held, setTrackAs
     * runs immediately.
     */
    private void handleStoragePermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(Audio68849.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio68849.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // One listener serves both buttons, and which tells them apart.
                                // Anything other than the positive button drops the pending
                                // request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio68849.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(Audio68849.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else {
            // request codes 1, 2 and 3 set a ringtone, notification sound and alarm sound
            int setAsType = 0;
            // A setAsType of 0 marks an unknown code, and such a code does nothing. None of the
            // three RingtoneManager types is 0, so the marker cannot clash with a real type.
            switch (requestCode) {
                case 1:
                    setAsType = RingtoneManager.TYPE_RINGTONE;
                    break;
                case 2:
                    setAsType = RingtoneManager.TYPE_NOTIFICATION;
                    break;
                case 3:
                    setAsType = RingtoneManager.TYPE_ALARM;
                    break;
            }
            if (setAsType != 0)
                setTrackAs(trackIndex, setAsType);
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist.
     */
    private void requestPlaylistLoad(long maxAgeMillisecs) {
        // The manager replies with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
        // PlaylistManagerReceiver, and a not-loaded reply leads to expandPlaylist. The maximum age
        // comes from the caller: onCreate passes one day or 0, and onRestart passes one day.
        Intent intent = new Intent("com.EvteVex.Audio68849.PlaylistManager.action.LOAD",
                null, this, Audio68849_PlaylistManager.class);
        intent.putExtra("com.EvteVex.PlaylistManager.extra.FILENAME", "Audio68849_playlist.json");
        intent.putExtra("com.EvteVex.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Fills the fields read by onPrepareDialog for dialog 2. Artist, album and year come from a
     * file's tags, so those rows stay hidden for a stream. Only a live stream shows the statistics.
     */
    private void showTrackInfo(AudioItem item, final TrackInfo metadata) {
        // Metadata counts as present only when it is neither null nor the shared TrackInfo.empty()
        // instance, which is compared by reference. The metadata title follows the item title
        // after a blank line, and the listener statistics are joined one per line.
        if ((metadata != null) && (metadata != TrackInfo.empty())) {
            String lineSep = System.getProperty("line.separator");
            trackInfoTitle = metadata.getTitle();
            if (trackInfoTitle.length() > 0)
                trackInfoTitle = item.title + lineSep + lineSep + trackInfoTitle;
            else
                trackInfoTitle = item.title;
            trackInfoShoutcast = getString((metadata.status != 0) ?
                    R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSep + getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners) + lineSep + getString(R.string.metadata_peak_listeners,
                    metadata.peakListeners) + lineSep + getString(R.string.metadata_max_listeners,
                    metadata.maxListeners) + lineSep + getString(R.string.metadata_bitrate,
                    metadata.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Statistics are dropped for anything that is not a live stream, even when the fetch
        // returned them.
        if (!item.streamType.isLive())
            trackInfoShoutcast = "";
        // Null metadata, as after an asset open failure, leaves artist, album and year empty, so
        // their sections are hidden.
        trackInfoArtist = (metadata != null) ? metadata.artist : "";
        trackInfoAlbum = (metadata != null) ? metadata.album : "";
        trackInfoYear = (metadata != null) ? metadata.year : "";
        trackInfoDescription = item.description;
    }

    /**
     * Completion path for every info fetch. The task state is cleared at once, and the dialog work
     * is posted to the main thread. There the progress dialog is removed, the fields are filled,
     * the scroll is reset, and showingTrackInfo is set before showDialog(2), because
     * onPrepareDialog fills dialog 2 only while that flag is true.
     */
    private void onTrackInfoReady(final AudioItem item, final TrackInfo metadata) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the managed progress dialog, so the next showDialog(3)
                    // builds it again through onCreateDialog.
                    removeDialog(3);
                    showTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * With shuffle off, the indicator shows the shuffle icon in the inactive tint; with shuffle
     * on, it keeps the icon and takes the active tint. Nothing happens when the indicator is not
     * in the layout.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Applies the mode to the activity playlist, shuffling it when shuffle is turned on, and then
     * to the service's playlist. The service's list is shuffled only when its content differs from
     * the activity's, so a list held by both is shuffled once. The mode is saved as PLAYLIST_MODE,
     * and a non-empty message is toasted; the menu callers pass null and get no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.playbackOrder = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = ((audioService != null) ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.playbackOrder = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean doShuffle = (playlist == null) || (!servicePlaylist.sameContentAs(playlist));
                if (doShuffle)
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0))
            showToast(toastMessage);
    }

    /**
     * ONE_TRACK uses the repeat-one icon, and every other mode uses the repeat icon. Both
     * repeating modes get the active tint, and OFF gets the inactive one.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatModeIndicator = findViewById(R.id.indicator_repeat);
        if (repeatModeIndicator != null) {
            switch (mode) {
                case ONE_TRACK:
                    repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatModeIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    repeatModeIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeIndicator.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatModeIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatModeIndicator.setColorFilter(secondaryTintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * Sets the mode on the service and on the activity playlist when each is present, redraws the
     * indicator, and saves REPEAT_MODE, which getRepeatMode reads before either of those. A null
     * or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0))
            showToast(toastMessage);
    }

    /**
     * Both buttons share askListener, which must switch on which. Back or a touch outside the
     * dialog goes to cancelListener instead, so callers clear pending state in both places.
     */
    private void showPermissionDialog(String permissionMessage,
                                      DialogInterface.OnClickListener askListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        android.app.AlertDialog.Builder
                builder = new android.app.AlertDialog.Builder(this)
                .setMessage(permissionMessage)
                .setPositiveButton(android.R.string.ok, askListener)
                .setNegativeButton(android.R.string.cancel, askListener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * The pause button is visible only while the service is playing and the playlist is this
     * activity's; every other case shows the play button. Each button is looked up only if it is
     * not cached yet.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean show = false;
        if (isPlaying && isPlayingThisPlaylist()) {
            show = true;
        }
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URI other than the last failed one. With no failure recorded, any
     * non-null URI counts as new.
     */
    private boolean isNewHtml(String html) {
        return ((html != null) && (!html.equals(lastBadHtml)));
    }

    /**
     * First step of set-as on Android 6 and later when the app cannot write system settings. The
     * explanation's OK button opens the system write-settings screen with request code 50, and
     * onActivityResult for 50 checks again and continues with handleStoragePermission for the
     * stored request. Cancel or back drops the request.
     */
    private void showWriteSettingsDialog(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.EvteVex"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Shows a toast with text, creating the toast if needed or changing any existing toast's text.
     * @param text The text to show.
     */
    private void showToast(String text) {
        // Null or empty text shows nothing. One Toast instance is kept and only its text is
        // replaced, so repeated calls reuse the same toast.
        if ((text != null) && (text.length() > 0)) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * -1 means the tint is derived from the toolbar theme's text colour; if the theme attribute
     * does not resolve, the previous tint stays. Opaque white is also -1 as an int, so it cannot
     * be passed as an explicit colour. The inactive tint comes from the theme with the active tint
     * as its base, or equals the active tint when there is no theme. Both tints are then applied
     * to every control-bar view that is found.
     */
    private void applyThemeColors(int tintColor) {
        if (tintColor == -1) {
            int attributeResourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attributeResourceId != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, attributeResourceId));
                this.tintColor = tintColor;
            }
        }
        else
            this.tintColor = tintColor;
        secondaryTintColor = this.tintColor;
        int attributeResourceId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (attributeResourceId != 0) {
            secondaryTintColor = ThemeUtils.getInactiveColor(
                    ThemeUtils.createThemedContext(this, attributeResourceId), this.tintColor);
        }
        ImageView playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(this.tintColor);
        TextView currentTimeView = findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor(this.tintColor);
        ImageView prevButton = findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        ImageView nextButton = findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setColorFilter(this.secondaryTintColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatModeIndicator = findViewById(R.id.indicator_repeat);
        if (repeatModeIndicator != null)
            repeatModeIndicator.setColorFilter(this.secondaryTintColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeView = findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setTextColor(this.tintColor);
    }

    /**
     * Checks run in order, and each failure ends with a long toast: external storage is mounted, a
     * playlist exists, the position is valid, the track is not a live stream, and ringtones need a
     * phone radio. SetRingtoneService then receives the item, the playlist folder and the type,
     * and its outcome comes back as a broadcast to SetRingtoneReceiver. The type must be one of
     * the three RingtoneManager types, because getSetAsLabel throws on any other.
     */
    private void setTrackAs(int position, int setAsType) {
        boolean mediaAvail = isExternalStorageMounted();
        String setAsLabel;
        if (mediaAvail) {
            if (playlist == null) {
                String noPlaylist = getString(R.string.error_no_playlist);
                Toast.makeText(this, noPlaylist, Toast.LENGTH_LONG).show();
                return;
            }
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (item == null) {
                String noItemSelected = getString(R.string.error_could_not_get_selected_item);
                Toast.makeText(this, noItemSelected, Toast.LENGTH_LONG).show();
                return;
            }
            if (item.streamType.isLive()) {
                setAsLabel = getSetAsLabel(setAsType);
                String unableToSet = getString(R.string.unable_to_set_live_stream, setAsLabel);
                Toast.makeText(this, unableToSet, Toast.LENGTH_LONG).show();
                return;
            }

            boolean isPhone = hasPhoneRadio();
            if (!isPhone && setAsType == RingtoneManager.TYPE_RINGTONE) {
                String unableToSetRingtone = getString(R.string.unable_to_set_ringtone_on_wifi);
                Toast.makeText(this, unableToSetRingtone, Toast.LENGTH_LONG).show();
                return;
            }

            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.EvteVex.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.EvteVex.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.EvteVex.SetRingtoneService.RINGTONE_TYPE", setAsType);
            startService(intent);
        }
        else {
            setAsLabel = getSetAsLabel(setAsType);
            String unableToSet = getString(R.string.unable_to_set_no_external_storage, setAsLabel);
            Toast.makeText(this, unableToSet, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String total) {
        if (null == totalTimeView)
            totalTimeView = findViewById(R.id.time_total);
        if (null != totalTimeView)
            totalTimeView.setText(total);
    }

    /**
     * Playback needs both the adapter item and a connected service; without them only the local
     * current index moves, which is why auto-play requests wait in pendingAutoPlayTrack. The
     * playlist is handed to the service, and the play action is sent with startService, so
     * playback runs as a started service and outlives the binding. If the service is not bound
     * yet, the same intent is also used to bind; once bound, the UI is refreshed directly.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;

            audioService.setPendingPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.EvteVex.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Forces setTrackTitle to look up the title view again.
            titleView = null;
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else
                refreshPlaybackUi();
        }
    }

    private void setCurrentTimeText(String current) {
        if (null == currentTimeView)
            currentTimeView = findViewById(R.id.time_current);
        if (null != currentTimeView) {
            currentTimeView.setText(current);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the title survives until a view
     * exists or the state is saved.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null)
            titleView = findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * Requests the playlist service to expand (fill in) the current playlist.
     */
    private void expandPlaylist() {
        // Builds an empty template playlist with this activity's id, current modes and owner
        // class, and stores it in the manager's static slot before EXPAND is sent with the four
        // track resource arrays and the JSON file name. PlaylistManagerReceiver later reads the
        // result from the same slot on PLAYLIST_EXPANDED. The refresh spinner runs until that
        // broadcast arrives or an ERROR_EXPANDING status is reported.
        Intent intent = new Intent("com.EvteVex.Audio68849.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio68849_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.playlistId = "Audio68849/playlist_0";
        builder.creationMode = Playlist.CreationMode.AUTOMATIC;
        builder.playbackOrder = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = this.getClass().getName();
        Playlist inputPlaylist = builder.build();
        Audio68849_PlaylistManager.setCurrentPlaylist(inputPlaylist);

        intent.putExtra("com.EvteVex.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio68849_track_files);
        intent.putExtra("com.EvteVex.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio68849_track_titles);
        intent.putExtra("com.EvteVex.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio68849_track_descriptions);
        intent.putExtra("com.EvteVex.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio68849_track_types);
        intent.putExtra("com.EvteVex.PlaylistManager.extra.FILENAME", "Audio68849_playlist.json");
        intent.putExtra("com.EvteVex.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startProgressIndicator();
    }

    /**
     * Refresh the list of items being shown, and start any pending playback.
     */
    private void refreshList() {
        // The first call creates the adapter with this activity as both click listener and
        // item-menu listener; later calls only swap its playlist. In both cases the saved scroll
        // position is restored. A pending playback starts only if the service is stopped, or
        // paused on another playlist, so anything playing, or this playlist paused, is left alone.
        // The request is cleared even when it is not carried out. Without a playlist or a service,
        // pending requests wait for onServiceConnected.
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter =
                    new AudioListAdapter(this, this, this,
                            playlist, R.layout.audio_list_row_audio68849);
            recyclerView.setAdapter(adapter);
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListPosition();

        if ((playlist != null) && (audioService != null)) {
            if (pendingAutoPlayTrack >= 0) {
                boolean samePlaylist = playlist.sameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && (!samePlaylist)))
                    playTrack(pendingAutoPlayTrack);
                pendingAutoPlayTrack = -1;
            }
            else if (restartPending) {
                boolean samePlaylist = playlist.sameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && (!samePlaylist)))
                    playTrack(0);
            }
            else
                return;
            restartPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        // The mode preferences live in a file shared by name. The list position uses
        // getPreferences instead, which is a file private to this activity class.
        return getSharedPreferences("com.EvteVex.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved mode comes first. getString defaults to OFF, so a preference that was never saved
     * still yields OFF, and the playlist, service and OFF fallbacks are reached only when getPrefs
     * returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: a never-saved preference yields SEQUENTIAL, and the playlist
     * and service values are used only when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.playbackOrder;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getPlaybackOrder();
            }
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException when the stored string is not a RepeatMode
     * constant name.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null) ?
            Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) :
            null;
    }

    /**
     * Enum.valueOf throws IllegalArgumentException when the stored string is not a ShuffleMode
     * constant name.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return (prefs != null) ?
            Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) :
            null;
    }

    /**
     * Scrolls to the index that saveListPosition stored, or to 0 when nothing was saved.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int i = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(i);
        }
    }

    /**
     * Stores the first fully visible row, or 0 when the layout manager reports -1 because no row
     * is fully visible. It also stores the playlist's player state and current index. onPause and
     * the refresh action call it.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == -1) {
                i = 0;
            }
            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", i);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.currentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Compares the activity playlist with the service's playlist through sameAs. The result is
     * false when either the service or the playlist is missing, and the receivers and the playback
     * UI ignore the service unless it is true.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) &&
            (playlist != null) &&
            (playlist.sameAs(audioService.getPlaylist()));
    }

    /**
     * Before Android 6, write-settings access is granted at install time, so it is treated as
     * available.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else
            return true;
    }

    /**
     * Return true if the device has a phone radio, false otherwise.
     * @return True if the device has a phone radio, false otherwise.
     */
    private boolean hasPhoneRadio() {
        // A missing TelephonyManager counts as a phone, so the ringtone entries stay enabled in
        // that case.
        TelephonyManager telManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telManager == null) || (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks if external storage is available for read and write
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Swaps the refresh item's view for a progress layout. When there is no menu yet,
     * progressWhenReady defers the swap to onCreateOptionsMenu.
     */
    private void startProgressIndicator() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.menu_item_progress);
            progressWhenReady = false;
        }
        else
            progressWhenReady = true;
    }

    private void stopProgressIndicator() {
        // Restores the refresh item and drops any deferred start.
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        progressWhenReady = false;
    }

    /**
     * Refresh the playback UI.
     * <P>This updates the seek bar, the play and pause buttons, the track title and the time
     * texts. Playback state is only shown when the audio service is playing this activity's
     * playlist.
     */
    private void refreshPlaybackUi() {
        // The seek bar is looked up on every call because onStop clears the field. A layout
        // without a seek bar skips the whole refresh.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null)
            return;

        // When the service is absent or plays another playlist, the controls are reset to no_track
        // and 0:00, blinking stops, and the list is redrawn.
        if ((audioService == null) || (!isPlayingThisPlaylist())) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
            return;
        }
        seekBar.setEnabled(true);
        // The title is replaced only when it is missing or shows no_track, so a now-playing text
        // from the service is kept. A position or duration of -1 shows 0:00. If the service is
        // playing, the once-a-second progress loop starts.
        if (audioService.hasTrack()) {
            int duration = audioService.getDuration();
            seekBar.setMax(duration);
            if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))))
                setTrackTitle(audioService.getTitle());
            int pos = audioService.getPosition();
            if (-1 != pos) {
                seekBar.setProgress(pos);
                setCurrentTimeText(TimeFormat.format(pos));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            pos = audioService.getDuration();
            if (-1 != pos) {
                setTotalTimeText(TimeFormat.format(pos));
            } else
                setTotalTimeText("0:00");
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
        else
            seekBar.setProgress(0);
        // A new listener is installed on each refresh. Only user drags act on it: they seek only
        // when the service plays this playlist, and the time text follows the drag whenever the
        // service is connected.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser)
                    return;
                if (audioService != null) {
                    if (isPlayingThisPlaylist())
                        audioService.seekTo(progress);
                    setCurrentTimeText(TimeFormat.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Save the current playlist of items available to be played, in JSON format.
     */
    private void savePlaylist() {
        // The playlist reaches the manager through its static slot, which is set just before SAVE
        // is sent, not through the intent.
        Intent intent = new Intent("com.EvteVex.Audio68849.PlaylistManager.action.SAVE",
                null, this, Audio68849_PlaylistManager.class);
        intent.putExtra("com.EvteVex.PlaylistManager.extra.FILENAME", "Audio68849_playlist.json");
        Audio68849_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the service's current track
     * when the service already plays a playlist with the same identity.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // If the service holds no playlist, the new one is handed over as it is. Otherwise, when
        // the service's playlist is not identicalTo the activity playlist but has the same
        // identity, the service's current track is located in the new list. Callers have just
        // assigned newPlaylist to playlist before calling. If the identities differ, the method
        // returns and the service keeps its own list.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.identicalTo(playlist)) {
                    if (!servicePlaylist.sameAs(newPlaylist))
                        return;
                    // The service playlist's index is kept when it still points at the service's
                    // current item; otherwise the item is searched for in the new list, first by
                    // item and then by file URI. Example: if index 2 of the service list no longer
                    // matches the current item, and that item sits at position 5 of the new list,
                    // indexOf gives 5. If nothing matches, index stays -1, isValidIndex rejects
                    // it, and the new list keeps its own current index.
                    int index = servicePlaylist.currentIndex();
                    if ((index == -1) ||
                            (!AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfFile(currentItem.uri);
                        }
                        else
                            index = -1;
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The service's playback state is copied to the new playlist before it is handed
                // to the service.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void stopBlinking() {
        // Nothing happens when the time view was never looked up.
        if ((null != blinkTimer) &&
            (null != currentTimeView)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored; any other row starts playing that track.
        if (position < 0)
            return;
        this.playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemMenu(ContextMenu contextMenu, int position) {
        // Each entry's group id names the action and its item id carries the track position, which
        // onContextItemSelected decodes. The groups are 6 for info, 1 for ringtone (only on a
        // phone), 2 for notification sound, 3 for alarm sound and 4 for share. A missing playlist
        // or an invalid position adds nothing.
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasPhoneRadio())
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by showWriteSettingsDialog. If
        // access is now granted and a request is pending, the flow moves on to the storage
        // permission step; otherwise the request is dropped. super runs in every case.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                        handleStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio68849_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;
        int viewId = view.getId();
        // Play hands the activity playlist to the service and starts its current index, or 0 when
        // there is no playlist. Nothing happens before the service connects.
        if (R.id.play == viewId) {
            if (null != audioService) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null)
                    trackIndex = playlist.currentIndex();
                i.putExtra("com.EvteVex.extra.TRACK_INDEX", trackIndex);
                i.putExtra("com.EvteVex.extra.PLAYER_TYPE", 0);
                startService(i);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else
        if (R.id.pause == viewId) {
            if (null != audioService)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        else
        if (R.id.stop == viewId) {
            if (null != audioService)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        else
        if (R.id.prev == viewId) {
            // When the service plays another list or none, previous and next only move the
            // activity playlist's cursor and redraw the rows; nothing starts playing.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else
        if (R.id.next == viewId) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.TrackAdvance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else
        if (R.id.indicator_shuffle == viewId) {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and toasts the new
            // state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else
        if (R.id.indicator_repeat == viewId) {
            // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting
            // each step.
            switch (getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the track position that onCreateItemMenu set. -1 marks an item not built
        // that way, and such items go to the super class.
        int position = menuItem.getItemId();
        if (position == -1)
            return super.onContextItemSelected(menuItem);
        Intent intent;
        int groupId = menuItem.getGroupId();
        intent = null;
        switch (groupId) {
            // Shows the progress dialog, whose onPrepareDialog starts the fetch from
            // pendingTrackInfoItem.
            case 6:
                // get current track metadata and use it to display info
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        pendingTrackInfoItem = item;
                        showDialog(3);
                    }
                }
                break;

            case 1:
                // Write-settings access is checked before storage permission. Either route ends in
                // setTrackAs with the matching type.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(1, position);
                    } else
                        showWriteSettingsDialog(1, position);
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(2, position);
                    }
                    else
                        showWriteSettingsDialog(2, position);
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(3, position);
                    }
                    else
                        showWriteSettingsDialog(3, position);
                }
                break;

            case 4:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String track = describeTrack(audioItem);
                            // If the description comes back empty, the fallback name fills the
                            // listening_to string instead.
                            String shareText = track.length() == 0 ?
                                    getString(R.string.listening_to, AppUtils.getFallbackName(this, fallbackNameId)) :
                                    track;

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            String noSelectedItem = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, noSelectedItem, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        String noPlaylist = getString(R.string.error_no_playlist);
                        Toast.makeText(this, noPlaylist, Toast.LENGTH_LONG).show();
                    }
                    if (null != intent) {
                        startActivity(intent);
                    }
                }
                break;

            case 11:
                // Download and then play, only for a downloadable item that is not a live stream.
                // The play intent names the track, the playlist id, the manager's action prefix
                // and the title. It also carries a PendingIntent that asks the manager to load the
                // saved JSON playlist.
                if (null != playlist) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((null != audioItem) && (audioItem.isDownloadable()) && (!audioItem.streamType.isLive())) {
                        int requestCode = IdGenerator.next();

                        Playlist target = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.EvteVex.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.EvteVex.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.EvteVex.extra.PLAYER_TYPE", 0);
                        if (target != null)
                            playIntent.putExtra("com.EvteVex.extra.PLAYLIST_ID", target.playlistId);
                        playIntent.putExtra("com.EvteVex.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio68849_PlaylistManager.getActionPrefix());
                        if ((title != null) && (!title.isEmpty()))
                            playIntent.putExtra("com.EvteVex.extra.TITLE", title);

                        // create intent to request the playlist manager service
                        Intent playlistManagerIntent =
                                Audio68849_PlaylistManager.createLoadIntent(
                                        this, "Audio68849_playlist.json");
                        PendingIntent playlistManagerPendingIntent = PendingIntent.getService(
                                this /* Context */,
                                IdGenerator.next(),
                                playlistManagerIntent, 0);
                        playIntent.putExtra("com.EvteVex.extra.PLAYLIST_LOAD_INTENT",
                                playlistManagerPendingIntent);

                        // Each PendingIntent takes a fresh IdGenerator request code. Extras are
                        // not part of PendingIntent matching, so with flags 0 a shared code would
                        // return an earlier PendingIntent with its old extras. A bound cache
                        // service receives the call directly; otherwise a DOWNLOAD intent with
                        // AUTOPLAY carries it.
                        PendingIntent pendingIntent = PendingIntent.getService(
                                this /* Context */,
                                requestCode,
                                playIntent, 0);
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            }
                            else {
                                intent = new Intent("com.EvteVex.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.EvteVex.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.EvteVex.extra.AUTOPLAY", true);
                                intent.putExtra("com.EvteVex.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            String unableToStartAudioService = getString(R.string.error_unable_to_start_audio_service);
                            Toast.makeText(this, unableToStartAudioService, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                // Download only, with no autoplay. When the cache service is not bound, the
                // DOWNLOAD intent is built here and started after the if.
                if (null != playlist) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.streamType.isLive())) {
                        if (cacheService != null)
                            cacheService.downloadFile(audioItem.uri);
                        else {
                            intent = new Intent("com.EvteVex.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.EvteVex.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.EvteVex.extra.AUTOPLAY", false);
                        }
                    }
                }
                if (null != intent)
                    startService(intent);
                break;

            case 13:
                // Cancelling a download needs a bound cache service.
                if ((null != playlist) && (cacheService != null)) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.uri);
                }
                break;

            case 14:
            case 15:
                // Groups 14 and 15 both play the track.
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause and stop act only when the service plays this playlist and canModify
                // allows the position. startIndex is reset and pending play is cleared first.
                if ((null != audioService) && (null != playlist) &&
                        playlist.sameAs(audioService.getPlaylist()) &&
                        playlist.canModify(position)) {
                    audioService.startIndex = 0;
                    audioService.setPendingPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                }
                if (null != intent) {
                    startService(intent);
                }
                break;

            case 17:
                if ((null != audioService) && (null != playlist) &&
                        playlist.sameAs(audioService.getPlaylist()) &&
                        playlist.canModify(position)) {
                    audioService.startIndex = 0;
                    audioService.setPendingPlay(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                }
                if (null != intent) {
                    startService(intent);
                }
                break;

            case 18:
                // Rewinds to 0. When the service plays this playlist and the position may be
                // changed, playback seeks to 0 and the cached position is reset. Otherwise only
                // the cached position is reset, which needs a bound cache service. The rows are
                // redrawn when something changed.
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    if (playlist.sameAs(audioService.getPlaylist()) && (playlist.canModify(position))) {
                        audioService.startIndex = 0;
                        audioService.setPendingPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setPlaybackPosition(playlist.getFileName(position), 0);
                        changed = true;
                    }
                    else {
                        if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getFileName(position), 0);
                            changed = true;
                        }
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 19:
                // Deletes the cached file, either directly or through a DELETE intent when the
                // cache service is not bound.
                if (null != playlist) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null)
                            cacheService.deleteCachedFile(audioItem.uri);
                        else {
                            intent = new Intent("com.EvteVex.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.EvteVex.extra.FROM_URI", audioItem.uri);
                        }
                    }
                }
                if (null != intent)
                    startService(intent);
                break;

            default:
                // not handled here, so let the super activity try it
                return super.onContextItemSelected(menuItem);
        }

        // handled so return true
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // localBroadcastManager must exist before onStart registers the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio68849_activity_title);

        // The control bar is inflated into the stub first, so that the play, pause and other
        // lookups below find their views. NO_ID keeps the id declared on the inflated layout's
        // root.
        ViewStub stub = findViewById(R.id.music_controls);
        if (null != stub) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (null == inflatedView)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);
        ImageButton repeatModeIndicator = findViewById(R.id.indicator_repeat);
        if (repeatModeIndicator != null)
            repeatModeIndicator.setOnClickListener(this);

        // recyclerView and layoutManager must be set here, before refreshList or playTrack use
        // them.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // AppUtils.getFallbackNameId is used only while the name id is still the -1 default.
        if (fallbackNameId == -1)
            fallbackNameId = AppUtils.getFallbackNameId(this);

        boolean restoringTrackInfo;
        // Track info state is restored. restoringTrackInfo is also true when a fetch was pending,
        // which makes the load below pass 0 as its maximum age.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (null != pendingTrackInfoItem)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // A track to play on arrival; it waits in pendingAutoPlayTrack until the service and
            // playlist are both ready.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        restartPending = false;
        // When the manager is idle, expandable lists are requested with requestPlaylistLoad, and
        // fixed lists are built here from the four resource arrays and shown at once. When the
        // manager is busy, its result arrives through PlaylistManagerReceiver, and this method
        // only starts the spinner if the manager is expanding.
        boolean managerBusy = Audio68849_PlaylistManager.isLoadingOrExpanding(this);
        if (!managerBusy) {
            playlistExpandable =
                    Playlist.isExpandable(
                            this, R.array.Audio68849_track_types, R.array.Audio68849_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // a saved playlist up to one day old is reused unless track info is being restored
                requestPlaylistLoad((!showingTrackInfo && !restoringTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.playlistId = "Audio68849/playlist_0";
                Playlist.PlaylistBuilder resourceBuilder =
                    playlistBuilder.addTracks(this,
                                    R.array.Audio68849_track_files,
                                    R.array.Audio68849_track_titles,
                                    R.array.Audio68849_track_descriptions,
                                    R.array.Audio68849_track_types);
                resourceBuilder.creationMode = Playlist.CreationMode.AUTOMATIC;
                resourceBuilder.playbackOrder = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // On a fresh start the expandable flag is computed again; after recreation the saved
            // value is kept.
            if (null == savedInstanceState) {
                playlistExpandable =
                        Playlist.isExpandable(
                                this, R.array.Audio68849_track_types, R.array.Audio68849_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio68849_PlaylistManager.isExpanding(this)) {
                startProgressIndicator();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // ads
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.showAd(this, contentAdLayout);

        // The rotation is read from the default display of the window manager.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display)
            lastRotation = display.getRotation();
        // -1 makes applyThemeColors take its tints from the toolbar theme until a swatch arrives.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                // trackInfoView is kept so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position. OK and cancel both clear
                // showingTrackInfo, so onPrepareDialog stops filling the dialog and the saved
                // state no longer marks it as showing.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                dialog = new android.app.AlertDialog.Builder(this).setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case 3: {
                // Indeterminate progress while info is fetched. Cancelling aborts the task, clears
                // the pending item and removes the dialog.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater =  getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is pinned to the action bar with the share icon, or removed when sharing
        // is off.
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set, and a spinner requested
        // earlier starts now.
        if (needRefreshAction) {
            // show refresh menu item if we can load new data ourselves
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                startProgressIndicator();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int statusBarSwatchColor) {
        // -1 means there is no toolbar swatch, and the control panel keeps its background. The
        // status-bar swatch then becomes the tint, where -1 means theme colours.
        if (toolbarSwatchColor != -1) {
            toolbarColor = toolbarSwatchColor;
            LinearLayout controlsPanel = findViewById(R.id.music_controls);
            if (controlsPanel != null)
                controlsPanel.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(statusBarSwatchColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.showAd(this, contentAdLayout);
    }

    @Override
    public void onDestroy() {
        // Cancels the fetch and the blinking and drops the service reference; unbinding already
        // happened in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        if (null != blinkTimer)
            blinkTimer.stop();
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = true;
        switch (item.getItemId()) {
            case R.id.share:
                String statusMessage = "";
                // Share text comes from the service's current track when it has one, whichever
                // playlist that track belongs to, with the URI appended for streams. Otherwise it
                // comes from this playlist's current item through describeTrack. With neither, the
                // fallback name fills the listening_to string.
                if ((audioService != null) && (audioService.hasTrack())) {
                    String title = audioService.getTitle();
                    if ((title != null) && (title.length() > 0) &&  (!title.equals(getString(R.string.no_track))))
                        statusMessage = getString(R.string.listening_to, title);

                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && audioItem.isStream()) {
                        if (statusMessage.length() > 0)
                            statusMessage += " ";
                        statusMessage += audioItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.currentIndex() != -1)) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    statusMessage = describeTrack(audioItem);
                }
                String textToShare = statusMessage.length() == 0 ?
                        getString(R.string.listening_to, AppUtils.getFallbackName(this, fallbackNameId)) :
                        statusMessage;

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, textToShare);
                startActivity(intent);
                break;

            // The shuffle choices also pass to super, while the repeat choices go to super only
            // when there is no playlist.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                retValue = super.onOptionsItemSelected(item);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                retValue = super.onOptionsItemSelected(item);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    retValue = super.onOptionsItemSelected(item);
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    retValue = super.onOptionsItemSelected(item);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    retValue = super.onOptionsItemSelected(item);
                break;

            case R.id.refresh:
                // The position is saved first, so refreshList can scroll back once the expanded
                // playlist arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                retValue = true;
                break;

            default:
                retValue = super.onOptionsItemSelected(item);
        }

        return retValue;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onPause() {
        // Saves the list position so that the next refreshList can restore it.
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Fills the dialog only when the info is meant to be shown and the view exists.
                // Each of the five sections (artist, album, year, listener statistics and
                // description) is shown with its heading and divider when its text is non-empty,
                // and hidden otherwise. The title falls back to track_has_no_title.
                if ((showingTrackInfo) && (trackInfoView != null)) {
                    TextView title = trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        String s = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title);
                        title.setText(s);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artist != null) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artist != null) artist.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (album != null) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (album != null) album.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (year != null) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (year != null) year.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcast != null) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcast != null) shoutcast.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView description = trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (description != null) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted, so the scroll happens after the view has handled the
                                // newly set text.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (description != null) description.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                if (pendingTrackInfoItem != null) {
                    final AudioItem item = pendingTrackInfoItem;
                    // A live stream gets its metadata fetched unless its URI is the last one that
                    // failed; in that case empty info is shown at once.
                    if (item.streamType.isLive()) {
                        if (isNewHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            MetadataFetchTask task =
                                new MetadataFetchTask(
                                    new TrackInfoTaskListener() {
                                        @Override
                                        public void taskDidComplete(TrackInfo metadata) {
                                            // A failure is stored only when the player is neither
                                            // playing nor paused; a success clears it.
                                            if ((metadata != null) && (metadata != TrackInfo.empty()))
                                                lastBadHtml = null;
                                            else if ((audioService != null) && !audioService.isPlaying() && !audioService.isPaused())
                                                lastBadHtml = item.uri;
                                            onTrackInfoReady(item, metadata);
                                        }
                                    });
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                        else {
                            onTrackInfoReady(item, TrackInfo.empty());
                        }
                    }
                    else {
                        // For a file, a bundled asset is read through a file descriptor, and
                        // anything else goes to RemoteInfoTask with its URI.
                        pendingTrackInfoItem = item;
                        final TrackInfoTaskListener taskListener = new TrackInfoTaskListener() {
                            @Override
                            public void taskDidComplete(TrackInfo metadata) {
                                onTrackInfoReady(item, metadata);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(taskListener);
                            trackInfoTask = task;
                            try {
                                String trackFilename = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // Example: folder audio and file a.mp3 give audio/a.mp3; a null or
                                // empty folder uses the file name alone.
                                String assetPath =
                                        ((folder == null) || ("".equals(folder))) ?
                                                trackFilename : folder + "/" + trackFilename;
                                AssetFileDescriptor fd = getAssets().openFd(assetPath);
                                task.execute(fd);
                            } catch (IOException e) {
                                // If the asset cannot be opened, the dialog is completed with null
                                // metadata, so only the title and description appear.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        public void run() {
                                            onTrackInfoReady(item, null);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            RemoteInfoTask task = new RemoteInfoTask(taskListener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                }
                else {
                    // With no pending item, as after a cancel, the progress dialog is removed on a
                    // later turn of the main loop instead of inside this prepare call.
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        // Ticks the submenu entries that match the current modes. A repeat mode outside the three
        // known ones falls to the OFF entry.
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu shuffleModeSubMenu = shuffleModeMenu.getSubMenu();
            if (shuffleModeSubMenu != null) {
                MenuItem current;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                current = shuffleModeSubMenu.findItem(
                    (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (current != null) {
                    current.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu repeatModeSubMenu = repeatModeMenu.getSubMenu();
            if (repeatModeSubMenu != null) {
                MenuItem current;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuId;
                switch (repeatMode) {
                    default:
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                }
                current = repeatModeSubMenu.findItem(menuId);
                if (current != null) {
                    current.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1, 2 and 3 map to the ringtone, notification and alarm types. A denial or
        // empty result does nothing, and the pending state is always cleared afterwards.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed, based on the status the manager last recorded.
        // EXPANDED expands again, SAVED requests a load with a one-day maximum age, and any other
        // status changes nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus = Audio68849_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else
            if (playlistStatus == PlaylistStatus.SAVED)
                requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the configuration is being retained; onPause clears the mark.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved only when it is set, so a restore reads null otherwise.
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while dialog 2 is shown; otherwise the
        // last value is saved. These keys must match the reads in onCreate, including
        // LastBad7Html.
        if ((showingTrackInfo) && (trackInfoView != null)) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        // Binds once with the START action. The two flags keep a repeated onStart from binding
        // twice while a bind is still pending.
        if ((!serviceBound) && (!bindingInProgress)) {
            bindingInProgress = true;
            Intent intent = new Intent("com.EvteVex.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.EvteVex.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, which matches the unregistering
        // and nulling in onStop.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.EvteVex.broadcast.STATE_CHANGED");
            filter.addAction("com.EvteVex.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.EvteVex.broadcast.POSITION_CHANGED");
            filter.addAction("com.EvteVex.broadcast.TRACK_CHANGED");
            filter.addAction("com.EvteVex.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.EvteVex.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.EvteVex.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.EvteVex.Audio68849.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.EvteVex.Audio68849.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.EvteVex.Audio68849.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.EvteVex.Audio68849.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.EvteVex.Audio68849.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Redraws with whatever service state is known. Before the connection this shows the reset
        // state, and onServiceConnected redraws again.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved here unless the manager is already saving or expanding.
        if (playlistExpandable) {
            if (!Audio68849_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind that is still pending.
        if (serviceBound || bindingInProgress) {
            unbindService(playerConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // The view fields are cleared so that the next refresh looks them up again.
        titleView = null;
        seekBar = null;
        stopProgressIndicator();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private static String getEventName() {
        // Returns audio_event.
        String eventName = "Audio".toLowerCase();
        eventName += "_event";

        return eventName;
    }

    /**
     * Returns the "Set as..." text based on the ringtone type.
     * @param type A valid ringtone type.
     * @return The "Set as..." text based on the ringtone type.
     * @throws IllegalArgumentException
     */
    private String getSetAsLabel(int type) {
        int stringResourceId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                stringResourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringResourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(stringResourceId);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.EvteVex.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else
            if ("com.EvteVex.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.EvteVex.Audio68849.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isServicePlaying is computed before the playlist is replaced. It is true when
                // the service has no playlist or holds one matching the old activity playlist, and
                // such a service is then given the new list.
                boolean isServicePlaying = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) || (audioService.getPlaylist().sameAs(playlist))));
                // The modes are read before the replacement and written onto the loaded playlist,
                // so the saved shuffle and repeat settings win over the loaded ones.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio68849_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The merged playlist is saved back through the manager.
                    savePlaylist();
                    if (isServicePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (null != audioService) {
                        if (isPlayingThisPlaylist() &&
                            (AudioService.PlaybackState.Paused == audioService.getState())) {
                            if (null != blinkTimer)
                                blinkTimer.start();
                        }
                    }
                }
            }
            else
            if ("com.EvteVex.Audio68849.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding from the resource arrays.
                expandPlaylist();
            }
            else
            if ("com.EvteVex.Audio68849.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as for a load, but without saving or a playback refresh. The
                // spinner stops even when no playlist came back.
                boolean isServicePlaying = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) || (audioService.getPlaylist().sameAs(playlist))));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio68849_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playbackOrder = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isServicePlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopProgressIndicator();
            }
            else
            if ("com.EvteVex.Audio68849.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else
            if ("com.EvteVex.Audio68849.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be a PlaylistStatus constant name, or valueOf throws. Only
                // ERROR_EXPANDING acts, and it stops the spinner.
                String statusString = intent.getStringExtra("com.EvteVex.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopProgressIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service plays this activity's playlist.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.EvteVex.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.EvteVex.extra.STATE");
                intent.getIntExtra("com.EvteVex.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; a missing or unknown value
                // makes valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Preparing:
                        // Preparing shows the service's title and the pause button, stops blinking
                        // and resets the time to 0:00.
                        if (audioService != null)
                            setTrackTitle(audioService.getTitle());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (null != seekBar)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // Stopped resets the seek bar and time, shows the play button, and blanks
                        // the title unless it already shows no_track.
                        if (seekBar == null)
                            seekBar = findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing runs a full refresh, which also restarts the progress loop.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // Paused shows the play button and blinks the current time.
                        updatePlayPauseButtons(false);
                        if (null != blinkTimer)
                            blinkTimer.start();
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after any state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            if ("com.EvteVex.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in milliseconds and defaults to 0 when the extra is missing.
                    int currentTimeMsec = intent.getIntExtra("com.EvteVex.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentTimeMsec);
                    setCurrentTimeText(TimeFormat.format(currentTimeMsec));
                }
            }
            else
            if ("com.EvteVex.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.EvteVex.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While stopped, a real text is blanked when the
                // title currently shows something other than no_track.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                    if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else
            if ("com.EvteVex.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else
            if ("com.EvteVex.broadcast.ERROR".equals(action)) {
                // The error message replaces the track title.
                String errorMessage = intent.getStringExtra("com.EvteVex.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Synchronizes the cache states of the playlist items with the cache files and the player
     * service.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        /**
         * Activity whose playlist and services are read from the background thread.
         */
        Audio68849 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            // Becomes true on any cache-state change; onPostExecute redraws the rows only then.
            boolean result = false;
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                // Without accessible cache storage, every completed or downloaded entry counts as
                // missing its file.
                boolean cachePresent = NetworkState.isCacheAccessible();
                boolean isConnected = NetworkState.isAvailable();
                if (activity.audioService != null) {
                    // The service's current item is used only when the service plays this
                    // playlist; otherwise AudioItem.empty() stands in.
                    boolean sameList = activity.playlist.sameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = sameList ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop stops at the next item after the task is cancelled.
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String src = item.uri;
                            boolean sameTrack = item.matches(currentItem);

                            // sync any items that are cached
                            if (activity.cacheService.containsItem(src)) {
                                CacheItem ci = activity.cacheService.getCacheItem(src);
                                // A completed entry whose file is missing loses its completed
                                // mark.
                                if (ci.completed) {
                                    boolean cacheGood = false;
                                    if ((cachePresent) &&
                                        (activity.cacheService != null) &&
                                        (ci.fileName != null) &&
                                        (ci.fileName.length() > 0)) {
                                        String cacheFullPath = activity.cacheService.getFilePath(ci.fileName);
                                        File cacheFile = new File(cacheFullPath);
                                        cacheGood = cacheFile.exists();
                                    }
                                    if (!cacheGood) {
                                        activity.cacheService.setItemCompleted(src, false);
                                        result = true;
                                    }
                                }
                                else {
                                    CacheItem.CacheItemState cacheState = ci.state;
                                    // A DOWNLOADED entry is marked completed when its file exists,
                                    // and is set to NONE otherwise.
                                    if (cacheState == CacheItem.CacheItemState.DOWNLOADED) {
                                        boolean cacheGood = false;
                                        if ((cachePresent) &&
                                            (activity.cacheService != null) &&
                                            (ci.fileName != null) &&
                                            (ci.fileName.length() > 0)) {
                                            String cacheFullPath = activity.cacheService.getFilePath(ci.fileName);
                                            File cacheFile = new File(cacheFullPath);
                                            cacheGood = cacheFile.exists();
                                        }
                                        if (cacheGood)
                                            activity.cacheService.setItemCompleted(src, true);
                                        else {
                                            activity.cacheService.setItemStatus(
                                                    src, CacheItem.CacheItemState.NONE);
                                        }
                                        result = true;
                                    }
                                }

                                // When the device is online, queued entries for downloadable
                                // non-live items are downloaded again. Otherwise, entries marked
                                // PLAYING or STREAMING are set to STOPPED unless they are the
                                // service's current track in this playlist.
                                CacheItem.CacheItemState cacheItemState = ci.state;
                                // Restart cache for this item if automatically caching
                                if ((isConnected) && (cacheItemState == CacheItem.CacheItemState.QUEUED)) {
                                    if (item.isDownloadable() && (!item.streamType.isLive())) {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                }
                                // running items should be marked stopped
                                else if ((cacheItemState == CacheItem.CacheItemState.PLAYING) ||
                                        (cacheItemState == CacheItem.CacheItemState.STREAMING)) {
                                    // If this is the same track the audio service is using,
                                    // we will leave it alone, otherwise mark it as stopped.
                                    if ((!sameList) || (!sameTrack)) {
                                        activity.cacheService.setItemStatus(src, CacheItem.CacheItemState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // mirror the player state on the track the player is using
                            if ((sameList) && (sameTrack)) {
                                // The service's current track mirrors the player: STREAMING or
                                // PLAYING, according to isStreaming, while playing, and PAUSED
                                // while paused. A stopped player leaves the entry as it is.
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheItemState state =
                                            activity.audioService.isStreaming() ?
                                                CacheItem.CacheItemState.STREAMING :
                                                CacheItem.CacheItemState.PLAYING;
                                    activity.cacheService.setItemStatus(src, state);
                                    result = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(src, CacheItem.CacheItemState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a connected service, only the file checks run.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {

                        AudioItem item = activity.playlist.getItem(i);

                        // sync any items that are cached
                        if (item != null) {
                            String src = item.uri;
                            if (activity.cacheService.containsItem(src)) {
                                CacheItem ci = activity.cacheService.getCacheItem(src);
                                if (ci.completed) {
                                    boolean cacheGood = false;
                                    if ((cachePresent) &&
                                        (activity.cacheService != null) &&
                                        (ci.fileName != null) &&
                                        (ci.fileName.length() > 0)) {
                                        String cacheFullPath = activity.cacheService.getFilePath(ci.fileName);
                                        File cacheFile = new File(cacheFullPath);
                                        cacheGood = cacheFile.exists();
                                    }
                                    if (!cacheGood) {
                                        activity.cacheService.setItemCompleted(src, false);
                                        result = true;
                                    }
                                }
                                else {
                                    CacheItem.CacheItemState cacheState = ci.state;
                                    if (cacheState == CacheItem.CacheItemState.DOWNLOADED) {
                                        boolean cacheGood = false;
                                        if ((cachePresent) &&
                                            (activity.cacheService != null) &&
                                            (ci.fileName != null) &&
                                            (ci.fileName.length() > 0)) {
                                            String cacheFullPath = activity.cacheService.getFilePath(ci.fileName);
                                            File cacheFile = new File(cacheFullPath);
                                            cacheGood = cacheFile.exists();
                                        }
                                        if (cacheGood)
                                            activity.cacheService.setItemCompleted(src, true);
                                        else {
                                            activity.cacheService.setItemStatus(
                                                src, CacheItem.CacheItemState.NONE);
                                        }
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return result;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws only when the task was not cancelled and something changed.
            if ((!isCancelled()) && ((Boolean)result)) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
