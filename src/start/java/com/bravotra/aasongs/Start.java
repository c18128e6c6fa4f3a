/*
 * Runs the whole app in one Robolectric JUnit method. A Python track server is started as a child
 * process, and the activity is built inside a Host. The run waits until the track list fills and
 * cacheManager is set, then prints each title, taps the first track, waits for playback and saves
 * the drawn screen as a PNG. The server process is destroyed in finally, whether the run passes or
 * fails.
 */
package com.bravotra.aasongs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * Starts aasongs as its users would, under Robolectric as the Android host: the track server
 * stand-in of stubs/ runs, the launcher activity starts, the host does the system's part only
 * (Host), and the titles that the screen shows are printed; the first track is tapped, and a PNG
 * of the screen is written to target/aasongs-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // The server gets Host.PORT so both sides use the same port; redirectErrorStream merges
        // stderr, so the readLine below also sees an error.
        Process server = new ProcessBuilder("python3", "stubs/track_server.py", String.valueOf(Host.PORT))
                .redirectErrorStream(true).start();
        try (Host host = new Host()) {
            // readLine blocks until the server prints its first line, which holds the run until
            // the server has started or quit.
            System.out.println(new BufferedReader(new InputStreamReader(server.getInputStream())).readLine());
            Audioplayer_1611613356_53c85ced3b activity = Robolectric.buildActivity(Audioplayer_1611613356_53c85ced3b.class).setup().get();
            // Both conditions are needed below: the tap uses the first row, and getFilePath uses
            // cacheManager.
            host.until(() -> activity.trackList.getChildCount() > 0 && activity.cacheManager != null);
            for (int i = 0; i < activity.trackList.getChildCount(); i++) {
                TextView title = activity.trackList.getChildAt(i).findViewById(R.id.track_title);
                System.out.println("track: " + title.getText());
            }

            activity.trackList.getChildAt(0).performClick();
            host.until(() -> activity.player != null && activity.player.isPlaying());
            System.out.println("playing: " + activity.adapter.tracks.get(0).title + " from "
                    + activity.cacheManager.getFilePath(activity.adapter.tracks.get(0).path));

            View screen = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File png = new File("target/aasongs-screen.png");
            try (OutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen: " + png.getAbsolutePath());
        } finally {
            server.destroy();
        }
    }
}
