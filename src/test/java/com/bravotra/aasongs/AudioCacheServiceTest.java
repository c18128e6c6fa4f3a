/*
 * Exercises AudioCacheService against the server that Host.serve starts. It covers downloading
 * into the cache and answering from it, refused and unconnected downloads, cancelling a stalled
 * download, deleting, saving and loading the map, switching and merging map files, and the
 * least-recently-used limit of AudioCacheMap. setUp records the broadcasts of interest in got.
 * Each step clears got first and then waits for the action it expects, so find sees only that
 * step's broadcasts.
 */
package com.bravotra.aasongs;

import static com.bravotra.aasongs.AudioCacheService.*;
import static com.bravotra.aasongs.Host.find;
import static com.bravotra.aasongs.Host.url;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The action FileDownloader broadcasts on ERROR, written out in full because its
     * BROADCAST_PREFIX is private.
     */
    private static final String FAILED = "com.bravotra.aasongs.FileDownloader.broadcast.ERROR";
    private Host host;
    private AudioCacheService service;
    private List<Intent> got;

    @Before
    public void setUp() throws Exception {
        host = new Host().serve();
        service = host.cache;
        got = host.record(BROADCAST_DOWNLOADED, BROADCAST_ALREADY_IN_CACHE, BROADCAST_ERROR, BROADCAST_DELETED,
                BROADCAST_SAVED, BROADCAST_LOADED, BROADCAST_STATUS_CHANGED, FAILED);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Clearing got first keeps a DOWNLOADED from an earlier step from satisfying this wait.
     */
    private void download(String name) throws Exception {
        got.clear();
        assertTrue(service.downloadFile(url(name)));
        host.until(() -> find(got, BROADCAST_DOWNLOADED) != null);
    }

    private void waitFor(String action) throws Exception {
        host.until(() -> find(got, action) != null);
    }

    @Test
    public void downloadsIntoTheCacheThenAnswersFromIt() throws Exception {
        service.switchTo("one");
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        assertTrue(service.download(url("a.wav"), false, true, play));
        // The status is QUEUED right after download returns, so the fetch happens later and not
        // inside the call.
        assertEquals(CacheItem.CacheStatus.QUEUED, service.getItem(url("a.wav")).status);
        host.until(() -> find(got, BROADCAST_DOWNLOADED) != null);

        String path = service.getFilePath(url("a.wav"));
        assertEquals(path, find(got, BROADCAST_DOWNLOADED).getStringExtra("com.bravotra.aasongs.extra.TO_PATH"));
        // The cached path is the cache directory joined with the item's file name, and it keeps
        // the URL's .wav extension.
        assertEquals(new File(service.getAudioCacheDir(), service.getFileName(url("a.wav"))).getPath(), path);
        assertTrue(path.endsWith(".wav"));
        assertEquals("RIFF/a.wav", new String(Files.readAllBytes(new File(path).toPath()), "UTF-8"));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(url("a.wav")).status);
        assertTrue(service.isDownloaded(url("a.wav")));
        assertEquals("[/a.wav audio/*]", host.requests.toString());
        // By now the PendingIntent passed to download has been sent; it is the first broadcast
        // that the shadow app recorded.
        assertEquals("play", shadowOf(host.app).getBroadcastIntents().get(0).getAction());

        got.clear();
        assertTrue(service.downloadFile(url("a.wav")));
        waitFor(BROADCAST_ALREADY_IN_CACHE);
        // A second downloadFile for a cached URL is answered with ALREADY_IN_CACHE and makes no
        // new request, and the service leaves the foreground.
        assertEquals(1, host.requests.size());
        assertTrue(shadowOf(service).isForegroundStopped());

        // Each status change is broadcast.
        got.clear();
        // setProgressWithStatus also works for a URL that was never downloaded: b.wav gets an item
        // with progress 10.
        service.setProgressWithStatus(url("b.wav"), 10, CacheItem.CacheStatus.QUEUED);
        waitFor(BROADCAST_STATUS_CHANGED);
        assertEquals(url("b.wav"), got.get(0).getStringExtra("com.bravotra.aasongs.extra.FILE"));
        assertEquals("QUEUED", got.get(0).getStringExtra(EXTRA_STATUS));
        assertEquals(10, service.getItem(url("b.wav")).progress);
    }

    @Test
    public void refusedFailedAndUnconnectedDownloads() throws Exception {
        host.missing.add("/missing.wav");
        // page.html is refused for its text/html type, and missing.wav gets a 404 because
        // Host.missing lists its path. Both end with item status ERROR and a message that names
        // the cause.
        for (String name : new String[]{"page.html", "missing.wav"}) {
            got.clear();
            assertTrue(service.downloadFile(url(name)));
            waitFor(FAILED);
            host.until(() -> service.getItem(url(name)).status == CacheItem.CacheStatus.ERROR);
            assertTrue(find(got, FAILED).getStringExtra(EXTRA_ERROR_MESSAGE).contains(name.endsWith("html") ? "text/html" : "404"));
            assertFalse(service.isDownloaded(url(name)));
        }

        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, downloadFile returns false at once and adds no item for the URL.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(service.downloadFile(url("c.wav")));
        assertFalse(service.isInCache(url("c.wav")));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelsADownloadWhileTheServerStalls() throws Exception {
        service.downloadFile(url("stall.wav"));
        // Waiting for both DOWNLOADING and a recorded request places the cancel inside the stalled
        // read, where the loop sees it at the next read timeout.
        host.until(() -> service.getItem(url("stall.wav")).status == CacheItem.CacheStatus.DOWNLOADING
                && !host.requests.isEmpty());
        service.cancelDownload(url("stall.wav"));
        host.until(() -> service.getItem(url("stall.wav")).status == CacheItem.CacheStatus.CANCELLED);
        assertFalse(service.isDownloaded(url("stall.wav")));
        // The partial file is gone, along with the downloaded flag.
        assertFalse(new File(service.getFilePath(url("stall.wav"))).exists());
    }

    @Test
    public void deletesACachedFileOrReportsWhyNot() throws Exception {
        download("a.wav");
        String path = service.getFilePath(url("a.wav"));
        assertTrue(service.deleteCached(url("a.wav")));
        waitFor(BROADCAST_DELETED);
        assertFalse(new File(path).exists());
        assertFalse(service.isDownloaded(url("a.wav")));

        download("b.wav");
        File file = new File(service.getFilePath(url("b.wav")));
        // A folder that is not empty cannot be deleted.
        assertTrue(file.delete() && file.mkdir() && new File(file, "x").createNewFile());
        got.clear();
        // deleteCached still returns true; the failure arrives as BROADCAST_ERROR, and the item
        // stays downloaded.
        assertTrue(service.deleteCached(url("b.wav")));
        waitFor(BROADCAST_ERROR);
        assertEquals("Unable to delete file " + file, find(got, BROADCAST_ERROR).getStringExtra(EXTRA_ERROR_MESSAGE));
        assertTrue(service.isDownloaded(url("b.wav")));
    }

    @Test
    public void savesAndLoadsTheMap() throws Exception {
        service.switchTo("saved");
        download("a.wav");
        waitFor(BROADCAST_SAVED);
        got.clear();
        // After the save, the status is set again, and a SAVE_CACHE with ONLY_IF_CHANGED still
        // produces a BROADCAST_SAVED for the file "saved".
        Thread.sleep(5);
        service.setStatus(url("a.wav"), CacheItem.CacheStatus.DOWNLOADED);
        host.app.startService(new Intent(CACHE_SERVICE_SAVE_CACHE).setClass(host.app, AudioCacheService.class)
                .putExtra("com.bravotra.aasongs.extra.ONLY_IF_CHANGED", true));
        waitFor(BROADCAST_SAVED);
        assertEquals("saved", find(got, BROADCAST_SAVED).getStringExtra(EXTRA_FILENAME));

        // A new process reads the saved map back.
        host.close();
        host = new Host();
        service = host.cache;
        got = host.record(BROADCAST_LOADED, BROADCAST_ERROR);
        service.switchTo("saved");
        waitFor(BROADCAST_LOADED);
        assertTrue(service.isDownloaded(url("a.wav")));
        assertTrue(new File(service.getFilePath(url("a.wav"))).exists());

        // With the file deleted, LOAD_CACHE broadcasts ERROR and no LOADED.
        assertTrue(host.app.getFileStreamPath("saved").delete());
        got.clear();
        host.app.startService(new Intent(CACHE_SERVICE_LOAD_CACHE).setClass(host.app, AudioCacheService.class));
        waitFor(BROADCAST_ERROR);
        assertNull(find(got, BROADCAST_LOADED));
    }

    @Test
    public void switchesBetweenFiles() throws Exception {
        service.switchTo("first");
        download("a.wav");
        // Switching saves the old map under its own name and starts from an empty one; switching
        // back brings a.wav back as downloaded.
        service.switchTo("second");
        waitFor(BROADCAST_SAVED);
        assertEquals("first", find(got, BROADCAST_SAVED).getStringExtra(EXTRA_FILENAME));
        assertTrue(AudioCacheMap.read(host.app.getFileStreamPath("first")).isDownloaded(url("a.wav")));
        assertFalse(service.isInCache(url("a.wav")));
        service.switchTo("first");
        assertTrue(service.isDownloaded(url("a.wav")));
    }

    @Test
    public void mergesASavedFileOnce() throws Exception {
        AudioCacheMap other = new AudioCacheMap(8, null);
        other.setDownloadedFlag(url("b.wav"), true);
        other.write(host.app.getFileStreamPath("other"));
        service.switchTo("main");
        download("a.wav");

        got.clear();
        service.loadAndMerge("other");
        waitFor(BROADCAST_LOADED);
        // The merged file is deleted after loading, and the map then holds the items of both maps.
        host.until(() -> !host.app.getFileStreamPath("other").exists());
        assertTrue(service.isDownloaded(url("a.wav")) && service.isDownloaded(url("b.wav")));
        // Once the queued service starts are delivered, a second merge of the now missing file
        // starts no service at all.
        host.deliverStartedServices();
        service.loadAndMerge("other");
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void storesADownloadThatEndsAfterASwitchInItsOwnFile() throws Exception {
        service.switchTo("x");
        assertTrue(service.downloadFile(url("a.wav")));
        // The switch comes before the download ends; the finished download is written into x's
        // file and not into y's map.
        service.switchTo("y");
        host.until(() -> find(got, BROADCAST_DOWNLOADED) != null && find(got, BROADCAST_SAVED) != null);
        assertFalse(service.isInCache(url("a.wav")));
        assertTrue(AudioCacheMap.read(host.app.getFileStreamPath("x")).isDownloaded(url("a.wav")));
    }

    @Test
    public void aFullMapDropsItsLeastRecentlyUsedItemAndItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(2, (fromUri, toPath, success) -> deleted.add(fromUri + " " + success));
        File file = new File(map.getCacheDir(), "a.wav");
        assertTrue(file.getParentFile().mkdirs() && file.createNewFile());
        map.setFileName("a", "a.wav");
        map.setDownloadedFlag("a", true);
        map.setStatus("b", CacheItem.CacheStatus.READY);
        // Reading a makes it more recent than b, so adding c pushes b out; adding d then pushes
        // out a, which is older than c. Only a had a downloaded file, so the listener reports only
        // a, with success true, and a.wav is deleted.
        map.getItem("a");
        map.setStatus("c", CacheItem.CacheStatus.READY);
        assertTrue(map.isInCache("a") && !map.isInCache("b"));
        map.setStatus("d", CacheItem.CacheStatus.READY);
        assertEquals("[a true]", deleted.toString());
        assertFalse(file.exists());
    }
}
