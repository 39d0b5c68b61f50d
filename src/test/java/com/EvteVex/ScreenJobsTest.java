/*
 * Drives each of the two audio list screens through a user's jobs under Robolectric, once per
 * entry of the parameter table: opening, playback, repeat and shuffle, track info, sharing, sound
 * settings, list position and refresh. Each test opens its screen through a fresh ServiceHost,
 * which binds it to one AudioService and runs the services it starts. After every user action the
 * test calls host.pump() or host.pass(), so posted work, started services and timed playback
 * settle before anything is asserted. Helpers lay out the list to reach row views, build context
 * and options menus by hand, and poll for the track info dialog, while the titles array fixes the
 * expected row count and order.
 */
package com.EvteVex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import streamserver.StreamServer;

/**
 * What a user does on both screens, run as a user runs it: open, tap, menus, dialogs.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h360dp")
public class ScreenJobsTest {
    /**
     * Each entry holds the label used in test names, the screen class, and the expected row titles
     * in list order; tests that use titles.length - 1 target the last row, which the remote and
     * live stream tests expect to be the network entry.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][]{
                {"Audio68849", Audio68849.class, new String[]{"Morning Tone", "Evening Tone", "Live Radio"}},
                {"Audio69034", Audio69034.class,
                        new String[]{"Episode One", "Episode Two", "remote_episode.wav", "Remote Episode"}},
        });
    }

    /**
     * The screen class under test; open() always targets it whatever intent is passed.
     */
    private final Class<? extends Activity> screen;
    private final String[] titles;
    /**
     * Rebuilt before every test, so each test gets its own AudioService and its own record of
     * started services.
     */
    private ServiceHost host;
    /**
     * Replaced by each call to open(), so a test that reopens the screen must first destroy the
     * old controller.
     */
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    /**
     * The name argument only labels the run and is not kept.
     */
    public ScreenJobsTest(String name, Class<? extends Activity> screen, String[] titles) {
        this.screen = screen;
        this.titles = titles;
    }

    /**
     * The host must exist before the activity, because it registers the AudioService binder that
     * the screen binds to when it starts.
     */
    @Before
    public void open() {
        host = new ServiceHost();
        open(new Intent());
    }

    /**
     * setup() takes the activity through create, start and resume; the pump afterwards delivers
     * the bind and whatever the screen posted while loading, so the list is filled before any
     * assertion.
     */
    private void open(Intent intent) {
        controller = Robolectric.buildActivity(screen, intent.setClass(host.app, screen)).setup();
        activity = controller.get();
        host.pump();
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private RecyclerView list() {
        return view(R.id.recycler);
    }

    /**
     * A RecyclerView here has no children until it is measured and laid out, so this forces an
     * exact 1000 by 4000 pixel layout that is tall enough for these short lists; a position
     * without a bound holder makes the next line throw NullPointerException.
     */
    private View row(int position) {
        RecyclerView list = list();
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    /** Opens the row's context menu and picks the item with the given title. */
    private void contextMenu(int position, int titleId) {
        // Building the menu this way asks the row and its parents to fill it, as a long press
        // would; items are matched by shown title, so an absent item fails with the title in the
        // message.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(titleId))) {
                activity.onContextItemSelected(menu.getItem(i));
                host.pump();
                return;
            }
        }
        throw new AssertionError("no context menu item " + activity.getString(titleId));
    }

    /**
     * Calls create and then prepare, as the framework does, so checked states set while preparing
     * are present; the menu is new on each call, so get a fresh one after state changes.
     */
    private Menu optionsMenu() {
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /**
     * findItem returns null for an id the menu lacks, and the selection call receives that null.
     */
    private void option(Menu menu, int id) {
        activity.onOptionsItemSelected(menu.findItem(id));
        host.pump();
    }

    /**
     * The 200 ms pass covers the 100 ms preparation that ServiceHost gives every medium, so
     * playback has begun when this returns.
     */
    private void play(int position) {
        row(position).performClick();
        host.pump();
        host.pass(200);
    }

    /** Waits for the track info dialog, which follows the progress dialog. */
    private Dialog waitForTrackInfo() throws InterruptedException {
        // The info loads off the main thread, so each round sleeps 20 ms of real time and then
        // advances the looper 10 ms so results posted back are delivered; about 2 seconds in all.
        // Checking for title_text skips the progress dialog that is shown first.
        for (int i = 0; i < 100; i++) {
            Dialog dialog = ShadowDialog.getLatestDialog();
            if ((dialog != null) && dialog.isShowing() && (dialog.findViewById(R.id.title_text) != null))
                return dialog;
            Thread.sleep(20);
            host.pass(10);
        }
        throw new AssertionError("no track info shown");
    }

    private Intent nextStartedActivity() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void openShowsTitleControlsAndRows() {
        assertEquals(activity.getString(screen == Audio68849.class ?
                R.string.Audio68849_activity_title : R.string.Audio69034_activity_title), activity.getTitle());
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals(View.GONE, view(R.id.pause).getVisibility());
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
        assertEquals(titles.length, list().getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], rowTitle(i));
        // Only the second screen keeps a playlist status, which must read SAVED once opening has
        // finished.
        if (screen == Audio69034.class)
            assertEquals(PlaylistStatus.SAVED, Audio69034_PlaylistManager.readStatus(activity));
    }

    @Test
    public void playPauseResumeNextAndStop() {
        play(0);
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals(View.GONE, view(R.id.play).getVisibility());
        assertEquals(titles[0], text(R.id.track_title));
        // The total comes from the 10000 ms duration that ServiceHost gives every medium, shown as
        // 0:10.
        assertEquals("0:10", text(R.id.time_total));

        view(R.id.pause).performClick();
        host.pump();
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        // 600 ms is taken to land in the hidden phase of the blinking current time.
        host.pass(600);
        assertEquals("the time blinks while paused", View.INVISIBLE, view(R.id.time_current).getVisibility());

        view(R.id.play).performClick();
        host.pass(600);
        assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
        assertEquals("the time is steady while playing", View.VISIBLE, view(R.id.time_current).getVisibility());

        view(R.id.next).performClick();
        // 200 ms again covers the next track's 100 ms preparation.
        host.pass(200);
        assertEquals(titles[1], text(R.id.track_title));
        assertEquals(1, host.audioService.getPlaylist().currentIndex());

        // After stop the title is empty, not the no_track text shown at opening.
        option(optionsMenu(), R.id.stop);
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void repeatAllPlaysTheFirstTrackAfterTheLast() {
        // From the cycle checked in repeatIndicatorCyclesAndTheChoiceIsSaved, OFF then ONE_TRACK
        // then ALL_TRACKS, two clicks select ALL_TRACKS.
        view(R.id.indicator_repeat).performClick();
        view(R.id.indicator_repeat).performClick();
        play(titles.length - 1);
        // 10500 ms outlasts the 10000 ms last track plus the next preparation, so the playlist has
        // wrapped to index 0.
        host.pass(10500);
        assertEquals(0, host.audioService.getPlaylist().currentIndex());
        assertEquals(titles[0], text(R.id.track_title));
    }

    @Test
    public void aTrackThatFailsToOpenShowsTheErrorAsTitle() {
        // The uri is read from the adapter so the failure is registered for exactly the data
        // source the player will open.
        String uri = ((AudioListAdapter) list().getAdapter()).getItem(titles.length - 1).uri;
        // ShadowMediaPlayer throws this IOException when that source is set, which stands for a
        // track that cannot be opened.
        ShadowMediaPlayer.addException(DataSource.toDataSource(uri), new IOException("cannot open"));
        play(titles.length - 1);
        assertTrue(text(R.id.track_title).length() > 0);
        assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
    }

    /**
     * Returns the first row whose background is a ColorDrawable of the row_current color, or -1 if
     * no row is marked.
     */
    private int highlightedRow() {
        int marked = activity.getResources().getColor(R.color.row_current);
        for (int i = 0; i < titles.length; i++) {
            if (row(i).getBackground() instanceof ColorDrawable
                    && ((ColorDrawable) row(i).getBackground()).getColor() == marked)
                return i;
        }
        return -1;
    }

    @Test
    public void prevAndNextWithoutAPlayingPlaylistOnlyMoveTheRow() {
        // Without a playlist, next and prev have nothing to play, so only the highlight is
        // expected to move, and the service stays stopped with no playlist.
        host.audioService.setPlaylist(null);
        int before = highlightedRow();
        view(R.id.next).performClick();
        host.pump();
        assertEquals(before + 1, highlightedRow());
        view(R.id.prev).performClick();
        host.pump();
        assertEquals(before, highlightedRow());
        assertNull(host.audioService.getPlaylist());
        assertTrue(host.audioService.isStopped());
    }

    @Test
    public void autoPlayTrackPlaysOnceThePlaylistIsThere() {
        // The old screen is destroyed first, so the reopened one is the only one bound to the
        // service.
        controller.pause().stop().destroy();
        // AutoPlayTrack is a row index; 1 selects the second title.
        open(new Intent().putExtra("AutoPlayTrack", 1));
        host.pass(200);
        assertTrue(host.audioService.isPlaying());
        assertEquals(titles[1], text(R.id.track_title));
    }

    @Test
    public void repeatIndicatorCyclesAndTheChoiceIsSaved() {
        ImageButton repeat = view(R.id.indicator_repeat);
        // Expected icon and saved mode for the first, second and third click; ALL_TRACKS and OFF
        // share an icon, so only the saved REPEAT_MODE tells them apart.
        int[] drawables = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp,
                R.drawable.ic_repeat_black_24dp};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF};
        for (int i = 0; i < modes.length; i++) {
            repeat.performClick();
            assertEquals(drawables[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
            assertEquals(modes[i].name(), activity.getSharedPreferences("com.EvteVex.AudioActivity",
                    Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
        }
        // A fourth click wraps from OFF back to ONE_TRACK, the state the reopened screen must
        // restore.
        repeat.performClick();
        view(R.id.indicator_shuffle).performClick();
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());

        // Reopening checks that the repeat choice survives through the preferences, and the
        // shuffle choice through the service's playback order.
        controller.pause().stop().destroy();
        open(new Intent());
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(((ImageButton) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getPlaybackOrder());
    }

    @Test
    public void trackInfoOfAnAssetShowsTitleAndDescriptionAndSurvivesRotation() throws Exception {
        contextMenu(0, R.string.audio_context_menu_track_info);
        Dialog dialog = waitForTrackInfo();
        assertEquals(titles[0], ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.description_text).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());

        // Android shows a managed dialog again after the rotation; Robolectric leaves that to the test.
        controller.recreate();
        activity = controller.get();
        host.pump();
        activity.showDialog(2);
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(titles[0], ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());

        // Rotated while the info of the next row loads, before the playlist is back.
        dialog.dismiss();
        List<Runnable> held = new ArrayList<>();
        // Held AsyncTask jobs do not run, so the info load started on the next line is still
        // pending when the activity is recreated.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        contextMenu(1, R.string.audio_context_menu_track_info);
        controller.recreate();
        activity = controller.get();
        activity.showDialog(3);
        // Running the held jobs only after recreate checks that the result reaches the new
        // activity and not the destroyed one.
        held.forEach(Runnable::run);
        host.pump();
        assertEquals(titles[1], ((TextView) waitForTrackInfo().findViewById(R.id.title_text)).getText().toString());
    }

    /**
     * MODE_ERRORED denies and MODE_ALLOWED grants the write settings operation for this app's uid
     * and package.
     */
    private void setCanWriteSettings(boolean allowed) {
        shadowOf(activity.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void trackInfoOfTheRemoteRowAsksTheStreamServer() throws Exception {
        // The retriever reports the artist Host for the remote file's URL, which only the second
        // screen shows.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("http://localhost:8000/remote_episode.wav"),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Host");
        // The server on port 8000 serves files from the app's assets; finally stops it, so the
        // port is free for the next test even after a failed assertion.
        StreamServer server = new StreamServer(8000, new File("src/main/assets"));
        server.start();
        try {
            contextMenu(titles.length - 1, R.string.audio_context_menu_track_info);
            Dialog dialog = waitForTrackInfo();
            TextView title = dialog.findViewById(R.id.title_text);
            TextView shoutcastText = dialog.findViewById(R.id.shoutcast_text);
            assertTrue(title.getText().toString().startsWith(titles[titles.length - 1]));
            // The first screen's last row is a live stream, whose dialog shows the server status
            // and a 128 kbit/s bitrate line.
            if (screen == Audio68849.class) {
                assertTrue(shoutcastText.getText().toString().startsWith(activity.getString(R.string.metadata_status_online)));
                assertTrue(shoutcastText.getText().toString().contains(activity.getString(R.string.metadata_bitrate, 128)));
            } else {
                assertEquals("a remote file has no server lines", View.GONE, shoutcastText.getVisibility());
                assertEquals("Host", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void notificationSoundAfterTheWriteSettingsScreen() {
        // Registering the recording provider under the media authority makes the app's insert land
        // in media.rows.
        SetRingtoneServiceTest.MediaProvider media =
                Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaProvider.class, MediaStore.AUTHORITY);
        // With writing denied, picking the item first shows a dialog, and its positive button
        // opens the write settings screen for a result.
        setCanWriteSettings(false);
        contextMenu(0, R.string.audio_context_menu_notification_sound);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // The grants come before the result is delivered, so the screen's retry finds both write
        // settings and storage allowed.
        setCanWriteSettings(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        host.pump();
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION);
        // On failure the latest toast becomes the assertion message.
        assertNotNull(ShadowToast.getTextOfLatestToast(), sound);
        assertEquals(titles[0], media.rows.get(0).getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(new File(media.rows.get(0).getAsString(MediaStore.MediaColumns.DATA)).exists());
    }

    /**
     * Builds the row's context menu as contextMenu does, but only reports whether an item with
     * that title is present.
     */
    private boolean hasContextItem(int position, int titleId) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(titleId)))
                return true;
        }
        return false;
    }

    @Test
    public void ringtoneNeedsAPhoneRadioAndAlarmSoundAsksForStorage() {
        assertTrue(hasContextItem(0, R.string.audio_context_menu_ringtone));
        // A device without a phone radio must not offer the ringtone item.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(hasContextItem(0, R.string.audio_context_menu_ringtone));

        contextMenu(1, R.string.audio_context_menu_alarm_sound);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Without storage permission the screen asks with request code 3 and starts no service
        // until the request is answered.
        assertEquals(3, request.requestCode);
        assertNull(shadowOf(host.app).getNextStartedService());
        // A granted answer must start SetRingtoneService with the alarm type; the 0 default makes
        // a missing extra fail the check.
        activity.onRequestPermissionsResult(3, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent service = shadowOf(host.app).getNextStartedService();
        assertEquals(RingtoneManager.TYPE_ALARM, service.getIntExtra("com.EvteVex.SetRingtoneService.RINGTONE_TYPE", 0));

        // The first screen's third row is a live stream, which cannot become an alarm sound even
        // with storage granted.
        if (screen == Audio68849.class) {
            shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            contextMenu(2, R.string.audio_context_menu_alarm_sound);
            assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.alarm_sound)),
                    ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void shareFromRowAndOptionsMenu() {
        contextMenu(0, R.string.audio_context_menu_share);
        Intent share = nextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // startsWith, because the row's share text may go on after the title; the options menu
        // share is checked exactly.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to " + titles[0]));

        play(1);
        option(optionsMenu(), R.id.share);
        assertEquals("Listening to " + titles[1], nextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theListPositionIsRestoredAfterAPause() {
        // Scrolling to the last row leaves a first visible position above 0, which the pause must
        // save under listIndex.
        list().scrollToPosition(titles.length - 1);
        host.pump();
        controller.pause().stop();
        int saved = activity.getPreferences(Context.MODE_PRIVATE).getInt("listIndex", 0);
        assertTrue(saved > 0);
        controller.destroy();
        // The fresh screen must scroll back to the saved position on its own.
        open(new Intent());
        assertEquals(saved, ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void goToCurrentTrackShowsItsToast() {
        option(optionsMenu(), R.id.goto_current_track);
        // Nothing is playing yet, so the screen answers with the no_current_track toast.
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsAgainWithProgressMeanwhile() {
        Menu menu = optionsMenu();
        MenuItem refresh = menu.findItem(R.id.refresh);
        // Only the second screen has a refresh item; the first returns early after checking it is
        // absent.
        if (screen == Audio68849.class) {
            assertNull("a plain playlist has no refresh", refresh);
            return;
        }
        activity.onOptionsItemSelected(refresh);
        // The action view is the progress shown while the list is expanded again, and it must be
        // gone once the pump has finished the work.
        assertNotNull("progress while expanding", refresh.getActionView());
        host.pump();
        assertNull(refresh.getActionView());
        assertEquals(titles.length, list().getAdapter().getItemCount());
    }
}
