package com.jaldalix.onesongaday;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

import org.json.JSONObject;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/** The host's part that a phone does for the app, for the start and the tests. */
final class Host {
    private Host() {
    }

    /**
     * Installs the manifest's Picasso provider and lets Robolectric's MediaPlayer play any source as
     * a 30 s track, refusing calls in the wrong state as a phone's does. Picasso starts anew, as in
     * a new process: Robolectric empties the loopers between tests, and an earlier test's loads
     * would never be delivered.
     */
    static void install() throws ReflectiveOperationException {
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
        Robolectric.setupContentProvider(PicassoProvider.class);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        shadowOf(MainActivity.mp).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        shadowOf(FirstDay.mp2).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
    }

    /** Each song's stream takes 5 s to buffer, as over a slow phone network (longer than the stars' bounce). */
    static void slowStream() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 5000));
    }

    /**
     * Points the catalogue stand-in at a file of the tests' own: eleven songs s00..s10 a genre, song
     * i of Rock titled "Rock i", with a cover that fails at once and a Spotify link alone.
     */
    static void catalogue() throws Exception {
        JSONObject root = new JSONObject();
        for (String genre : new String[] {"Pop", "Clasica", "Rock", "Rap", "Electro", "HipHop", "Reggaeton"}) {
            JSONObject songs = new JSONObject();
            for (int i = 0; i <= 10; i++) {
                songs.put(String.format("s%02d", i), new JSONObject().put("Title", genre + " " + i)
                        .put("Author", "Author " + i).put("Image", "http://127.0.0.1:1/" + i + ".jpg")
                        .put("Url", "song:" + genre + i).put("Spotify", "https://spotify.test/" + genre + i));
            }
            root.put(genre, songs);
        }
        catalogue(root);
    }

    static void catalogue(JSONObject root) throws Exception {
        File file = File.createTempFile("catalogue", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), root.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("firebase.database", file.getPath());
    }

    /** Runs the main looper in small steps until the cover has loaded or failed (tmpbar2 hidden), 10 s at most. */
    static void idleUntilCover(Activity activity) throws InterruptedException {
        shadowOf(getMainLooper()).idle();
        View spinner = activity.findViewById(R.id.tmpbar2);
        for (int i = 0; i < 200 && spinner.getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
