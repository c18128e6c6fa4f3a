/*
 * Runs as a foreground IntentService and records a finished download in a named cache file. The
 * map registered under that name is preferred, so the in-memory cache changes too. Otherwise the
 * map is read from the file, or a new empty map is made when no file exists. The item is updated
 * and the whole map is written back, then a SAVED or ERROR broadcast reports the result.
 */
package com.bravotra.aasongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Stores a finished download in a cache file that is not the current one: SET_DOWNLOADED marks
 * KEY downloaded, with the file of PATH, in the map of AUDIO_CACHE_FILENAME (the registered one,
 * else the one read from its file), writes that file and replies SAVED with KEY, PATH, AUTOPLAY
 * and AUTOPLAY_INTENT, or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored before the service goes to the foreground.
        if (intent == null || !"com.bravotra.aasongs.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        startForeground(R.id.audio_save_notification, AudioCacheSaver.savingNotification(this));
        String filename = intent.getStringExtra("com.bravotra.aasongs.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.bravotra.aasongs.extra.KEY");
        String path = intent.getStringExtra("com.bravotra.aasongs.extra.PATH");
        String reply = "com.bravotra.aasongs.AudioCacheUpdater.broadcast.SAVED";
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(file);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error: the first download recorded for this file
                    // starts a new map.
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // Only the last part of PATH is stored, because getFilePath joins it with the cache
            // folder. A PATH ending in audio_cache/abc.mp3 stores "abc.mp3".
            map.setFileName(key, new File(path).getName());
            map.setDownloadedFlag(key, true);
            // setStatus notifies the map's statusListener. A map just read or made here has none.
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            map.write(file);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            reply = "com.bravotra.aasongs.AudioCacheUpdater.broadcast.ERROR";
        }
        stopForeground(true);
        // The request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT) go back with the reply.
        Intent replyIntent = new Intent(reply).putExtras(intent);
        replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(replyIntent);
    }
}
