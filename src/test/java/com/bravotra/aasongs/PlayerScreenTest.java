/*
 * Drives the main player screen through its views and dialogs. Each test starts the activity and
 * waits through Host.until for the adapter to hold four tracks and the cache manager to be set. It
 * then acts through clicks, long clicks, the menu and the settings screen. Helpers look up a track
 * by adapter position and its URL in the track_files array, so positions follow that array's
 * order. play() waits for a new player in STARTED state and checks that it reads the cached file.
 * trackInfoAfterLongPress() waits for the progress dialog to give way to the info dialog.
 */
package com.bravotra.aasongs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    /**
     * Replaced in the middle of a test that simulates a restart. tearDown closes whichever Host is
     * current.
     */
    private Host host;
    private ActivityController<Audioplayer_1611613356_53c85ced3b> controller;
    private Audioplayer_1611613356_53c85ced3b activity;

    @Before
    public void setUp() throws Exception {
        // The server is started for every test, so taps download from it.
        host = new Host().serve();
    }

    @After
    public void tearDown() {
        host.close();
    }

    private void start() throws Exception {
        // setup() takes the activity through create, start and resume, and makes it visible.
        controller = Robolectric.buildActivity(Audioplayer_1611613356_53c85ced3b.class).setup();
        activity = controller.get();
        // Four is the number of titles the screen shows. The cacheManager check also waits for the
        // cache binding, which play() and trackUrl-based checks rely on.
        host.until(() -> activity.adapter.getItemCount() == 4 && activity.cacheManager != null);
    }

    private List<String> shownTitles() {
        List<String> titles = new ArrayList<>();
        // Reads only the laid-out children, so this is the visible order of titles.
        for (int i = 0; i < activity.trackList.getChildCount(); i++)
            titles.add(((TextView) activity.trackList.getChildAt(i).findViewById(R.id.track_title)).getText().toString());
        return titles;
    }

    private View track(int position) {
        // The holder is looked up by adapter position, which works only once the list has laid
        // that position out.
        return activity.trackList.findViewHolderForAdapterPosition(position).itemView;
    }

    private String trackUrl(int position) {
        return activity.getResources().getStringArray(R.array.track_files)[position];
    }

    private void play(int position) throws Exception {
        // Keeps the old player, so the wait ends only when the click made a new one, not while a
        // player from an earlier play is still started.
        MediaPlayer before = activity.player;
        track(position).performClick();
        host.until(() -> activity.player != before && shadowOf(activity.player).getState() == ShadowMediaPlayer.State.STARTED);
        // The player must read the path the cache manager gives for the URL, not the URL itself.
        assertEquals(DataSource.toDataSource(activity.cacheManager.getFilePath(trackUrl(position))),
                shadowOf(activity.player).getDataSource());
    }

    private String trackInfoAfterLongPress(int position) throws Exception {
        track(position).performLongClick();
        // The progress dialog is already the latest one right after the long press, before any
        // waiting.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        host.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The message is still readable after the dialog is dismissed. Dismissing clears the way
        // for the next long press in the same test.
        dialog.dismiss();
        return shadowOf((AlertDialog) dialog).getMessage().toString();
    }

    private static RecyclerView settingsList(Intent intent) {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // The settings fragment sits in android.R.id.content, and its list view holds the
        // preference rows.
        return ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(android.R.id.content)).getListView();
    }

    @Test
    public void firstStartExpandsAndSavesThePlaylistNextStartLoadsIt() throws Exception {
        start();
        // The first start finds no saved playlist, so the app expands the track arrays and saves
        // them. The wait ends once the status reads SAVED.
        host.until(() -> Audioplayer_1611613356_53c85ced3b_PlaylistManager.readStatus(new ContextWrapper(host.app)) == PlaylistStatus.SAVED);
        assertEquals("[Dawn, Noon, Dusk, Night]", shownTitles().toString());

        // Closing, then building a Host without serve(), simulates a process restart: statics are
        // cleared but files remain. The second start must load the saved playlist, reported FRESH,
        // with no server running.
        host.close();
        host = new Host();
        start();
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1611613356_53c85ced3b_PlaylistManager.readStatus(new ContextWrapper(host.app)));
        assertEquals("[Dawn, Noon, Dusk, Night]", shownTitles().toString());
    }

    @Test
    public void aTapDownloadsAndPlaysThenPlaysFromTheCacheAndAFailureIsRemembered() throws Exception {
        start();
        play(0);
        MediaPlayer first = activity.player;
        play(0);
        assertEquals("[/dawn.wav audio/*]", host.requests.toString());
        // The first player is released once the second play replaces it.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertNull(activity.lastFailedDownload);

        // The server now answers 404 for this track, so the tap ends with its URL recorded as the
        // last failed download.
        host.missing.add("/noon.wav");
        track(1).performClick();
        host.until(() -> trackUrl(1).equals(activity.lastFailedDownload));

        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the tap fails at once. The assertion below therefore needs no
        // waiting.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        track(2).performClick();
        assertEquals(trackUrl(2), activity.lastFailedDownload);
    }

    @Test
    public void aLongPressShowsTheTrackInfo() throws Exception {
        start();
        play(0);
        String path = activity.cacheManager.getFilePath(trackUrl(0));
        // Metadata is keyed by the cached file path, the same path the player was given.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Day");
        assertEquals("Title: Dawn\nArtist: Ann\nAlbum: Day\nPath: " + trackUrl(0), trackInfoAfterLongPress(0));
        // Track 1 was never played or given metadata, so only its title and path appear.
        assertEquals("Title: Noon\nPath: " + trackUrl(1), trackInfoAfterLongPress(1));

        // The retriever now throws for this path, and the screen must answer with a toast instead
        // of a dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());
        track(0).performLongClick();
        host.until(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    @Config(qualifiers = "land")
    public void theGridTakesTheColumnsOfTheSetting() throws Exception {
        // In landscape the grid starts with 3 columns. Removing the list from its parent and
        // adding it back must keep that count.
        start();
        GridLayoutManager grid = (GridLayoutManager) activity.trackList.getLayoutManager();
        assertEquals(3, grid.getSpanCount());
        ViewGroup parent = (ViewGroup) activity.trackList.getParent();
        parent.removeView(activity.trackList);
        parent.addView(activity.trackList);
        assertEquals(3, grid.getSpanCount());

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // The main activity is paused and stopped while settings is in front, then restarted and
        // resumed. On return it must pick up the toggled setting and show 2 columns.
        controller.pause().stop();
        // Tapping the first preference row toggles adaptive columns.
        settingsList(settings).getChildAt(0).performClick();
        controller.restart().resume();
        host.until(() -> ((GridLayoutManager) activity.trackList.getLayoutManager()).getSpanCount() == 2);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theSettingWrapsItsTitleAndATapTogglesIt() throws Exception {
        View item = settingsList(new Intent(host.app, SettingsActivity.class)).getChildAt(0);
        assertTrue(((TextView) item.findViewById(android.R.id.title)).getLineCount() > 1);
        // Adaptive columns start enabled, and each tap flips the setting once.
        assertTrue(DisplayUtils.isAdaptiveColumnsEnabled(host.app));
        item.performClick();
        assertFalse(DisplayUtils.isAdaptiveColumnsEnabled(host.app));
        item.performClick();
        assertTrue(DisplayUtils.isAdaptiveColumnsEnabled(host.app));
    }
}
