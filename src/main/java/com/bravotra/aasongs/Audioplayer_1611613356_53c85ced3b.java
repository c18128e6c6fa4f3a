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

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen: the tracks of the app's playlist in a grid. A tap downloads a track into the
 * audio cache and plays it; a long press shows its tags. Its parts $16 to $19 are their own files,
 * so this class has no anonymous classes, which javac would number into the same names.
 */
public class Audioplayer_1611613356_53c85ced3b extends AppCompatActivity {
    static final String PLAYLIST_FILENAME = "playlist.json";
    static final String AUDIO_CACHE_FILENAME = "audio_cache.json";
    static final int BASE_SPAN_COUNT = 2;
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final String EXTRA_PREFIX = "com.bravotra.aasongs.PlaylistManager.extra.";

    String lastFailedDownload;
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackYear = "";
    String trackComment = "";
    String trackPath = "";
    boolean trackInfoLoaded;
    private String trackInfoText = "";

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
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);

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
        Audioplayer_1611613356_53c85ced3b_PlaylistManager.setCurrentPlaylist(
                new Playlist(getPackageName(), getString(R.string.app_name)));
        Intent intent = new Intent(Audioplayer_1611613356_53c85ced3b_PlaylistManager.getActionPrefix() + "action.EXPAND",
                null, this, Audioplayer_1611613356_53c85ced3b_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.track_files);
        intent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.track_titles);
        intent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.track_descriptions);
        intent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.track_types);
        intent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
        startService(intent);
    }

    private void showCurrentPlaylist() {
        Playlist playlist = Audioplayer_1611613356_53c85ced3b_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
            adapter.setTracks(playlist.tracks);
        }
    }

    void onTrackClick(AudioItem track) {
        new Downloader(this, cacheManager).download(track.path,
                new Audioplayer_1611613356_53c85ced3b$16(this, track));
    }

    void onTrackLongClick(final AudioItem track) {
        showDialog(DIALOG_GETTING_TRACK_INFO);
        final AudioCacheManager manager = cacheManager;
        new Thread(() -> readTrackInfo(manager, track)).start();
    }

    /** Runs on a worker thread and hands the result to the main thread. */
    private void readTrackInfo(AudioCacheManager manager, AudioItem track) {
        if (manager == null || !manager.isDownloaded(track.path)) {
            runOnUiThread(new Audioplayer_1611613356_53c85ced3b$18(this, track));
            return;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(manager.getFilePath(track.path));
            final TrackInfo info = new TrackInfo(tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
            runOnUiThread(() -> new Audioplayer_1611613356_53c85ced3b$17(this, track).onTrackInfo(info));
        } catch (RuntimeException e) {
            runOnUiThread(new Audioplayer_1611613356_53c85ced3b$19(this));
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
        return value != null ? value : "";
    }

    /** Plays the downloaded file of the track, stopping a track that plays. */
    static void access$3300(Audioplayer_1611613356_53c85ced3b activity, AudioItem track, DownloadResult result) {
        if (activity.player != null) {
            activity.player.release();
        }
        activity.player = new MediaPlayer();
        try {
            activity.player.setDataSource(result.path);
            activity.player.prepare();
            activity.player.start();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Makes the text of dialog 2 from the track fields. */
    static void access$5100(Audioplayer_1611613356_53c85ced3b activity) {
        StringBuilder text = new StringBuilder();
        activity.appendLine(text, R.string.track_title, activity.trackTitle);
        activity.appendLine(text, R.string.track_artist, activity.trackArtist);
        activity.appendLine(text, R.string.track_album, activity.trackAlbum);
        activity.appendLine(text, R.string.track_year, activity.trackYear);
        activity.appendLine(text, R.string.track_path, activity.trackPath);
        activity.trackInfoText = text.toString();
    }

    private void appendLine(StringBuilder text, int labelId, String value) {
        if (value != null && value.length() > 0) {
            text.append(text.length() > 0 ? "\n" : "").append(getString(labelId, value));
        }
    }

    /** Forgets the previous track's info. */
    static void access$5300(Audioplayer_1611613356_53c85ced3b activity) {
        activity.trackInfoLoaded = false;
    }

    /** Removes dialog 2, so that showDialog(2) builds it with the new text. */
    static void access$5500(Audioplayer_1611613356_53c85ced3b activity) {
        activity.removeDialog(DIALOG_TRACK_INFO);
    }

    private class CacheConnection implements ServiceConnection {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder service) {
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
            holder.itemView.setOnClickListener(view -> onTrackClick(track));
            holder.itemView.setOnLongClickListener(view -> {
                onTrackLongClick(track);
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
