/*
 * Runs as a foreground IntentService and writes one registered cache map back to its file. The map
 * is found through AudioCacheService.getCache by the FILENAME extra. A missing map is treated like
 * a failed write. The notification is removed before the SAVED or ERROR reply is broadcast with
 * the file name.
 */
package com.bravotra.aasongs;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to that file in the app's
 * storage and replies SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification that the saver and the updater show while started in the foreground. */
    static Notification savingNotification(Context context) {
        // The saver and the updater post under the same notification id. With setOnlyAlertOnce,
        // posting it again does not alert the user again.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // Started with startForegroundService, so it must go to the foreground.
        startForeground(R.id.audio_save_notification, savingNotification(this));
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String reply = "com.bravotra.aasongs.AudioCacheSaver.broadcast.SAVED";
        try {
            // An unregistered name goes down the same ERROR path as a failed write.
            if (map == null) {
                throw new IOException("No cache registered as " + filename);
            }
            map.write(getFileStreamPath(filename));
        } catch (IOException e) {
            e.printStackTrace();
            reply = "com.bravotra.aasongs.AudioCacheSaver.broadcast.ERROR";
        }
        // Passing true removes the notification, so it does not stay after the work is done.
        stopForeground(true);
        Intent replyIntent = new Intent(reply);
        replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
        replyIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(replyIntent);
    }
}
