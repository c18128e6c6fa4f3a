/*
 * Runs on the IntentService worker thread and loads one cache file into memory. AudioCacheMap.read
 * parses the file, and the result is registered with AudioCacheService under the same file name.
 * The outcome goes back as a local broadcast, whose action tells success from a missing file or
 * any other failure. The reply carries the file name and echoes the MERGE_AND_DELETE flag, so the
 * receiver knows which cache the reply is about and what to do next.
 */
package com.bravotra.aasongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME into a map, registers it with AudioCacheService and
 * replies LOADED, FILE_NOT_FOUND or ERROR, with FILENAME and MERGE_AND_DELETE as asked.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A service restarted by the system can get a null intent, and there is then nothing to
        // load.
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // The reply starts as LOADED and is replaced only when one of the catches below runs.
        String reply = "com.bravotra.aasongs.AudioCacheLoader.broadcast.LOADED";
        try {
            AudioCacheService.registerCache(filename, AudioCacheMap.read(getFileStreamPath(filename)));
        } catch (FileNotFoundException e) {
            reply = "com.bravotra.aasongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            reply = "com.bravotra.aasongs.AudioCacheLoader.broadcast.ERROR";
        }
        Intent replyIntent = new Intent(reply);
        replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        replyIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        // The flag is false when the request did not carry it.
        replyIntent.putExtra("com.bravotra.aasongs.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.bravotra.aasongs.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(replyIntent);
    }
}
