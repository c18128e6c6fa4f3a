/*
 * Checks the playlist managers' started-service protocol. A test starts an intent whose action is
 * the prefix plus "action." and a name, with extras under the shared EXTRA key. Host.until
 * delivers it and runs the loopers, and the answer arrives as a local broadcast whose STATUS extra
 * tells the outcome. The managers' static methods, such as setCurrentPlaylist, getCurrentPlaylist
 * and readStatus, are reached by reflection through call(), so one test body serves either class.
 * got is cleared before each run so that find() sees only that run's broadcasts.
 */
package com.bravotra.aasongs;

import static com.bravotra.aasongs.Host.find;
import static org.junit.Assert.*;

import android.app.Service;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

/** Runs over both PlaylistManagers: each has the same jobs under its own action prefix. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * One extra key prefix is shared by both managers, unlike the action prefix.
     */
    private static final String EXTRA = "com.bravotra.aasongs.PlaylistManager.extra.";
    private final Class<? extends Service> manager;
    private final String prefix;
    private Host host;
    private List<Intent> got;

    public PlaylistManagerTest(Class<? extends Service> manager, String prefix) {
        this.manager = manager;
        this.prefix = prefix;
    }

    /**
     * The class name labels each parameterized run.
     */
    @Parameters(name = "{0}")
    public static List<Object[]> managers() {
        // Each manager exposes its prefix through a differently named static method, so both are
        // read here.
        return Arrays.asList(
                new Object[]{Audioplayer_1611613356_53c85ced3b_PlaylistManager.class,
                        Audioplayer_1611613356_53c85ced3b_PlaylistManager.getActionPrefix()},
                new Object[]{Audioplayer_1611560769_07537d0ba1_PlaylistManager.class,
                        Audioplayer_1611560769_07537d0ba1_PlaylistManager.actionPrefix()});
    }

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // The receiver is registered before any intent is sent, so no broadcast is missed. ERROR
        // is included because the failure cases report through it.
        got = host.record(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
                prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.ERROR");
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** Calls the manager's static method of that name. */
    private Object call(String name, Object... args) throws Exception {
        // Matches by name alone and uses the first declared method with that name. The null target
        // means it must be static.
        for (Method method : manager.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private Intent intent(String action, String filename) {
        // The explicit component lets Host resolve the service class. FILENAME may be null, as the
        // CANCEL and SAVE cases pass it.
        return new Intent(prefix + "action." + action, null, host.app, manager).putExtra(EXTRA + "FILENAME", filename);
    }

    /** Starts the intent and waits for the broadcast; returns its STATUS extra. */
    private String run(Intent intent, String broadcast) throws Exception {
        // Clearing first keeps a broadcast from an earlier run from satisfying the wait.
        got.clear();
        host.app.startService(intent);
        return await(broadcast);
    }

    private String await(String broadcast) throws Exception {
        // Once the wait ends, the broadcast is found again to read its STATUS extra.
        host.until(() -> find(got, prefix + "broadcast." + broadcast) != null);
        return find(got, prefix + "broadcast." + broadcast).getStringExtra(EXTRA + "STATUS");
    }

    private PlaylistStatus status() throws Exception {
        return (PlaylistStatus) call("readStatus", new ContextWrapper(host.app));
    }

    @Test
    public void savesAndLoadsAPlaylist() throws Exception {
        Playlist playlist = new Playlist("mix", "Mix");
        playlist.tracks.add(new AudioItem("One", Host.url("1.wav"), "first", "audio/wav"));
        // SAVE writes the current playlist, so it is set first.
        call("setCurrentPlaylist", playlist);
        run(intent("SAVE", "p.json"), "PLAYLIST_SAVED");
        assertEquals(PlaylistStatus.SAVED, status());

        // The cast makes the varargs array hold one null argument, rather than making the array
        // itself null.
        call("setCurrentPlaylist", (Object) null);
        run((Intent) call("createLoadIntent", host.app, "p.json"), "PLAYLIST_LOADED");
        assertEquals("mix", find(got, prefix + "broadcast.PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = (Playlist) call("getCurrentPlaylist");
        assertEquals("Mix", loaded.name);
        assertEquals(Host.url("1.wav"), loaded.tracks.get(0).path);
        // A playlist that has just been loaded reads as FRESH.
        assertEquals(PlaylistStatus.FRESH, status());

        // Sleeping 5 ms makes the saved file older than the 1 ms MAX_AGE_MILLISECS, so the load
        // refuses it as STALE.
        Thread.sleep(5);
        assertEquals("STALE", run(intent("LOAD", "p.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L), "PLAYLIST_NOT_LOADED"));
        assertEquals("NOT_FOUND", run(intent("LOAD", "none.json"), "PLAYLIST_NOT_LOADED"));
        // An empty filename is answered with an ERROR broadcast rather than NOT_FOUND.
        assertEquals("ERROR_LOADING", run(intent("LOAD", ""), "ERROR"));
    }

    @Test
    public void expandsWithTheTrackArraysAndSaves() throws Exception {
        call("setCurrentPlaylist", new Playlist("base", "Base"));
        got.clear();
        // Expands the current playlist with the four resource arrays, then saves it because
        // SAVE_AFTER_EXPANDING is true.
        host.app.startService(intent("EXPAND", "e.json")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        // SAVED is awaited as the last step, and EXPANDED must already be recorded by then.
        host.until(() -> find(got, prefix + "broadcast.PLAYLIST_SAVED") != null);
        assertNotNull(find(got, prefix + "broadcast.PLAYLIST_EXPANDED"));
        Playlist expanded = (Playlist) call("getCurrentPlaylist");
        // Expansion keeps the id of the playlist it started from.
        assertEquals("base", expanded.id);
        // The expanded playlist must be the very object AudioService holds, not a copy.
        assertSame(expanded, AudioService.playlist);
        String[] files = host.app.getResources().getStringArray(R.array.track_files);
        assertEquals(files.length, expanded.tracks.size());
        assertEquals(files[3], expanded.tracks.get(3).path);
        assertEquals(host.app.getResources().getStringArray(R.array.track_titles)[3], expanded.tracks.get(3).title);
        // The save went to the app's private file under the requested name.
        assertTrue(host.app.getFileStreamPath("e.json").exists());
    }

    @Test
    public void reportsWhatItCannotDo() throws Exception {
        call("setCurrentPlaylist", (Object) null);
        // With no current playlist, both expanding and saving report an error.
        assertEquals("ERROR_EXPANDING", run(intent("EXPAND", "e.json"), "ERROR"));
        assertEquals("ERROR_SAVING", run(intent("SAVE", "e.json"), "ERROR"));
        call("setCurrentPlaylist", new Playlist("base", "Base"));
        // Even with a playlist set, a null filename fails to save, and the failure is recorded as
        // the status.
        assertEquals("ERROR_SAVING", run(intent("SAVE", null), "ERROR"));
        assertEquals(PlaylistStatus.ERROR_SAVING, status());
    }

    @Test
    public void cancelsALoadOrAnExpansionUnderWay() throws Exception {
        call("setCurrentPlaylist", new Playlist("base", "Base"));
        // Created first so that its worker thread exists for workerOf.
        host.service(manager);
        ShadowLooper worker = Host.workerOf(manager);
        for (String action : new String[]{"LOAD", "EXPAND"}) {
            got.clear();
            // CANCEL reaches the service while its worker holds the job.
            worker.pause();
            // Both starts are queued and delivered together while the worker is paused, so the job
            // cannot begin before unPause.
            host.app.startService(intent(action, "p.json"));
            host.app.startService(intent("CANCEL", null));
            host.deliverStartedServices();
            worker.unPause();
            // The status names the job that was cancelled: CANCELLED_LOADING for LOAD and
            // CANCELLED_EXPANDING for EXPAND.
            assertEquals(action.equals("LOAD") ? "CANCELLED_LOADING" : "CANCELLED_EXPANDING", await("ERROR"));
        }
    }
}
