/*
 * Shows the playlist's tracks in a grid and plays them. onCreate registers for playlist
 * broadcasts, binds the cache service and asks the playlist manager to load the saved playlist.
 * When no saved playlist is found, the base playlist is built from resource arrays and saved. A
 * tap hands the track's URL to a Downloader and plays the result. A long press reads the
 * downloaded file's tags on a worker thread and shows them in a managed dialog on the main thread.
 */
package com.bravotra.aasongs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: the tracks of the app's playlist in a grid. A tap downloads a track into the
 * audio cache and plays it; a long press shows its tags.
 */
public class Audioplayer_1611613356_53c85ced3b extends AppCompatActivity {
    /**
     * The file the playlist is loaded from and saved to.
     */
    static final String PLAYLIST_FILENAME = "playlist.json";
    /**
     * The cache file that the screen switches the service to once bound.
     */
    static final String AUDIO_CACHE_FILENAME = "audio_cache.json";
    static final int BASE_SPAN_COUNT = 2;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final String EXTRA_PREFIX = "com.bravotra.aasongs.PlaylistManager.extra.";

    /**
     * Holds the file name from the last download that failed with ERROR_NOT_STARTED or
     * ERROR_FAILED.
     */
    String lastFailedDownload;
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackYear = "";
    String trackComment = "";
    String trackPath = "";
    /**
     * Set once the track fields hold a track's info, and cleared by forgetTrackInfo.
     */
    boolean trackInfoLoaded;
    private String trackInfoText = "";

    /**
     * Null until the service connects and again after it disconnects. readTrackInfo treats null as
     * "not downloaded".
     */
    AudioCacheManager cacheManager;
    MediaPlayer player;
    RecyclerView trackList;
    final TrackAdapter adapter = new TrackAdapter();
    private final PlaylistReceiver playlistReceiver = new PlaylistReceiver();
    private final CacheConnection cacheConnection = new CacheConnection();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audioplayer);
        trackList = findViewById(R.id.track_list);
        trackList.setAdapter(adapter);

        String prefix = Audioplayer_1611613356_53c85ced3b_PlaylistManager.getActionPrefix();
        IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load starts, so the reply to that load cannot be
        // missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

        // Binding is asynchronous, so a tap before onServiceConnected passes a null manager to
        // Downloader.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        startService(Audioplayer_1611613356_53c85ced3b_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new layout manager takes the columns of the current settings.
        trackList.setLayoutManager(new ColumnGridLayoutManager(this, BASE_SPAN_COUNT));
    }

    @Override
    protected void onDestroy() {
        // This undoes what onCreate registered and bound, and frees the player.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        if (player != null) {
            player.release();
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.audioplayer, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_TRACK_INFO) {
            // A managed dialog keeps the message it was created with. That is why the text is
            // rebuilt first and the old dialog removed before showDialog.
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        if (id == DIALOG_GETTING_TRACK_INFO) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /** Makes the base playlist current and asks for its tracks from the arrays of res/values. */
    private void expandBasePlaylist() {
        // The new playlist starts empty. The EXPAND request below fills it, and the resulting
        // PLAYLIST_EXPANDED broadcast makes PlaylistReceiver show it.
        Audioplayer_1611613356_53c85ced3b_PlaylistManager.setCurrentPlaylist(
                new Playlist(getPackageName(), getString(R.string.app_name)));
        Intent intent = new Intent(Audioplayer_1611613356_53c85ced3b_PlaylistManager.getActionPrefix() + "action.EXPAND",
                null, this, Audioplayer_1611613356_53c85ced3b_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.track_files);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.track_titles);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.track_descriptions);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.track_types);
        // Saving after expanding writes PLAYLIST_FILENAME, so the next start loads the saved
        // playlist and does not take the NOT_FOUND path.
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
        startService(intent);
    }

    private void showCurrentPlaylist() {
        Playlist playlist = Audioplayer_1611613356_53c85ced3b_PlaylistManager.getCurrentPlaylist();
        // Nothing is shown while the manager has no current playlist.
        if (playlist != null) {
            adapter.setTracks(playlist.tracks);
        }
    }

    void onTrackClick(AudioItem track) {
        new Downloader(this, cacheManager).download(track.path,
                new TrackDownloadListener(track));
    }

    void onTrackLongClick(final AudioItem track) {
        showDialog(DIALOG_GETTING_TRACK_INFO);
        // The field is copied so that the worker thread keeps one reference, even if a disconnect
        // later sets the field to null.
        final AudioCacheManager manager = cacheManager;
        new Thread(() -> readTrackInfo(manager, track)).start();
    }

    /** Runs on a worker thread and hands the result to the main thread. */
    private void readTrackInfo(AudioCacheManager manager, AudioItem track) {
        // Tracks that are not downloaded show only their title and path, because there is no local
        // file to read.
        if (manager == null || !manager.isDownloaded(track.path)) {
            runOnUiThread(new UntaggedTrackInfoDisplay(track));
            return;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(manager.getFilePath(track.path));
            final TrackInfo info = new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
            runOnUiThread(() -> new TrackInfoDisplay(track).onTrackInfo(info));
        } catch (RuntimeException e) {
            runOnUiThread(new TrackInfoFailure());
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException e) {
                // Nothing is left to free.
            }
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // A tag that is missing from the file becomes "", so the info fields never hold null.
        return value != null ? value : "";
    }

    /** Plays the downloaded file of the track, stopping a track that plays. */
    private void play(DownloadResult result) {
        // Only one player exists at a time. The one that is playing is released before the new one
        // is made.
        if (player != null) {
            player.release();
        }
        player = new MediaPlayer();
        try {
            player.setDataSource(result.path);
            player.prepare();
            player.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Makes the text of the track info dialog from the track fields. */
    private void updateTrackInfoText() {
        // Empty values are skipped. With title "A", artist "" and path "p", the text is the title
        // line and the path line separated by one newline.
        StringBuilder text = new StringBuilder();
        appendLine(text, R.string.track_title, trackTitle);
        appendLine(text, R.string.track_artist, trackArtist);
        appendLine(text, R.string.track_album, trackAlbum);
        appendLine(text, R.string.track_year, trackYear);
        appendLine(text, R.string.track_path, trackPath);
        trackInfoText = text.toString();
    }

    private void appendLine(StringBuilder text, int labelId, String value) {
        if (value != null && value.length() > 0) {
            // The newline goes before every line except the first, so the text never starts or
            // ends with a blank line.
            text.append(text.length() > 0 ? "\n" : "").append(getString(labelId, value));
        }
    }

    /** Forgets the previous track's info. */
    private void forgetTrackInfo() {
        trackInfoLoaded = false;
    }

    /** Removes the track info dialog, so that showDialog builds it with the new text. */
    private void removeTrackInfoDialog() {
        removeDialog(DIALOG_TRACK_INFO);
    }

    private class TrackDownloadListener implements Downloader.DownloadListener {
        private final AudioItem track;

        TrackDownloadListener(AudioItem track) {
            this.track = track;
        }

        @Override
        public final void onDownloadResult(DownloadResult result) {
            play(result);
        }

        @Override
        public final void onDownloadError(String fileName, int errorCode) {
            // Remember the file name for these error codes
            if (errorCode == Downloader.ERROR_NOT_STARTED ||
                errorCode == Downloader.ERROR_FAILED) {
                // Other error codes leave the previous value in place.
                lastFailedDownload = fileName;
            }
        }
    }

    private class TrackInfoDisplay implements TrackInfoListener {
        private final AudioItem track;

        TrackInfoDisplay(AudioItem track) {
            this.track = track;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // The progress dialog is removed before the track info dialog is shown.
            removeDialog(DIALOG_GETTING_TRACK_INFO);
            // The fields are overwritten below, which is why the flag is cleared first.
            forgetTrackInfo();
            // Set new track info
            trackTitle = track.title;
            // A null info leaves artist, album and year as empty strings, never null.
            if (info != null) {
                trackArtist = info.artist;
                trackAlbum = info.album;
                trackYear = info.year;
            } else {
                trackArtist = "";
                trackAlbum = "";
                trackYear = "";
            }
            trackComment = "";
            trackPath = track.path;
            updateTrackInfoText();
            // Here the flag is set before the old dialog is removed; UntaggedTrackInfoDisplay sets
            // it after.
            trackInfoLoaded = true;
            removeTrackInfoDialog();
            showDialog(DIALOG_TRACK_INFO);
        }
    }

    private class UntaggedTrackInfoDisplay implements Runnable {
        private final AudioItem track;

        UntaggedTrackInfoDisplay(AudioItem track) {
            this.track = track;
        }

        @Override
        public final void run() {
            // Fills the same fields as the TrackInfoListener path but with empty metadata, keeping
            // only title and path.
            removeDialog(DIALOG_GETTING_TRACK_INFO);
            forgetTrackInfo();
            removeTrackInfoDialog();

            // Set track info
            trackTitle = track.title;
            trackArtist = "";
            trackAlbum = "";
            trackYear = "";
            trackComment = "";
            trackPath = track.path;
            updateTrackInfoText();
            trackInfoLoaded = true;
            showDialog(DIALOG_TRACK_INFO);
        }
    }

    private class TrackInfoFailure implements Runnable {
        @Override
        public final void run() {
            // The progress dialog is removed, and no info dialog is shown.
            removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(Audioplayer_1611613356_53c85ced3b.this, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }
    }

    private class CacheConnection implements ServiceConnection {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is assumed to be the service's LocalBinder. Any other binder makes this
            // cast throw ClassCastException.
            cacheManager = ((LocalBinder<AudioCacheService>) service).getService();
            // Downloads are kept in this screen's own cache file.
            cacheManager.switchTo(AUDIO_CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheManager = null;
        }
    }

    private class PlaylistReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only NOT_FOUND builds the base playlist. Other NOT_LOADED statuses leave the grid as
            // it is. LOADED and EXPANDED both show the current playlist.
            if (action.endsWith("PLAYLIST_NOT_LOADED")) {
                if (PlaylistStatus.NOT_FOUND.name().equals(intent.getStringExtra(EXTRA_PREFIX + "STATUS"))) {
                    expandBasePlaylist();
                }
            } else {
                showCurrentPlaylist();
            }
        }
    }

    private class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;

        TrackHolder(View view) {
            super(view);
            title = view.findViewById(R.id.track_title);
        }
    }

    class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        final List<AudioItem> tracks = new ArrayList<>();

        void setTracks(List<AudioItem> newTracks) {
            // The tracks are copied into the adapter's own list. Later changes to the playlist's
            // list are not shown until setTracks runs again.
            tracks.clear();
            tracks.addAll(newTracks);
            notifyDataSetChanged();
        }

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_track, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            final AudioItem track = tracks.get(position);
            holder.title.setText(track.title);
            // Holders are recycled, so the listeners are set again on every bind to capture the
            // track now at this position.
            holder.itemView.setOnClickListener(view -> onTrackClick(track));
            holder.itemView.setOnLongClickListener(view -> {
                onTrackLongClick(track);
                // Returning true consumes the long press, so no click follows it.
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
