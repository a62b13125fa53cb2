/*
 * Robolectric tests of MainActivity's daily song. Each test writes saved state into the "UserData"
 * preferences, points ReadWebPageEx.url at a loopback server or a closed port, opens the activity
 * and runs the main looper, then checks the preferences and the views. setUp resets Picasso and
 * the media player shadows and writes the eleven-song catalogue before every test, so a test that
 * needs other songs calls Host.catalogue again before opening. checkPreview is shared with
 * FirstRunTest, which passes FirstDay and its own player.
 */
package com.jaldalix.onesongaday;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** Today's song, its preview, its links out and its rating. */
@RunWith(RobolectricTestRunner.class)
public class DailySongTest {
    /**
     * Uses the same pattern as ReadWebPageEx, so it matches the day the activity takes from the
     * device clock when no server answers.
     */
    private static final String TODAY = new SimpleDateFormat("dd-MM-yyyy").format(new Date());
    private SharedPreferences shp;

    @Before
    public void setUp() throws Exception {
        Host.install();
        Host.catalogue();
        // Port 1 on loopback refuses the connection, so ReadWebPage throws and the device date is
        // used unless a test starts its own server.
        ReadWebPageEx.url = "http://127.0.0.1:1/"; // the date server is down unless a test starts one
        shp = RuntimeEnvironment.getApplication().getSharedPreferences("UserData", Context.MODE_PRIVATE);
    }

    /**
     * setup() takes the activity through create, start and resume; idling afterwards runs the
     * catalogue callbacks that DatabaseReference posts to the main looper, so the views are filled
     * before any assertion.
     */
    private MainActivity open() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        return main;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void serverDateAsSavedKeepsTheDaysSong() throws Exception {
        // Port 0 picks a free port, bound to loopback only.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread answer = new Thread(() -> {
                try (Socket socket = server.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    // Reads header lines until the blank line that ends the request, so the reply
                    // comes only after the whole request has arrived.
                    while (!request.readLine().isEmpty()) {
                    }
                    // The Date header is 1 Feb 2020, the same day as the saved "01-02-2020";
                    // Content-Length 0 and Connection close let the client finish reading.
                    socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nDate: Sat, 01 Feb 2020 12:00:00 GMT\r\n"
                            + "Content-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
            answer.start();
            ReadWebPageEx.url = "http://127.0.0.1:" + server.getLocalPort() + "/";
            // Saved state says the song of 01-02-2020 is Rap song 3, already voted 2; with the
            // server agreeing on that day, nothing may be redrawn.
            shp.edit().putString("Date", "01-02-2020").putString("Genre", "Rap").putInt("Voted", 2)
                    .putInt("Randomizer", 3).apply();
            MainActivity main = open();
            // Waits for the reply to be written before the server socket closes.
            answer.join();
            assertEquals("Rap", shp.getString("Genre", null));
            assertEquals(2, shp.getInt("Voted", 0));
            // Catalogue titles are genre + " " + index, so Randomizer 3 shows "Rap 3".
            assertEquals("Rap 3", text(main, R.id.Title));
        }
    }

    @Test
    public void serverDownTakesDeviceDateAndDrawsANewSongNotOneOfTheLastTen() {
        // The saved day is old and the server is down, so the device date starts a new day.
        SharedPreferences.Editor editor = shp.edit().putString("Date", "01-02-2020").putString("Genre", "Rap")
                .putInt("Voted", 3).putInt("Randomizer", 3);
        // LastVote slots 1..10 hold songs 0..9 in every genre, so of the eleven songs only s10 was
        // not among the last ten.
        for (String genre : new FirstDay().genres) {
            for (int slot = 1; slot <= 10; slot++) {
                editor.putInt("LastVote" + genre + slot, slot - 1);
            }
        }
        editor.apply();
        MainActivity main = open();
        String genre = shp.getString("Genre", "");
        assertTrue(genre, Arrays.asList(new FirstDay().genres).contains(genre));
        assertEquals(TODAY, shp.getString("Date", null));
        assertEquals(0, shp.getInt("Voted", -1));
        // The new draw is 10; it goes into slot 1 and the old slot 1 value 0 moves to slot 2,
        // pushing the rest down by one.
        assertEquals(10, shp.getInt("Randomizer", -1));
        assertEquals(10, shp.getInt("LastVote" + genre + 1, -1));
        assertEquals(0, shp.getInt("LastVote" + genre + 2, -1));
        assertEquals(genre + " 10", text(main, R.id.Title));
        assertEquals("Author 10", text(main, R.id.Author));
        assertEquals(TODAY, text(main, R.id.day));
    }

    @Test
    public void interruptedWaitTakesDeviceDate() throws Exception {
        // The server accepts but never answers, and the accepting thread interrupts the test
        // thread, which is the one opening the activity; the test expects the device date to be
        // used.
        shp.edit().putString("Date", "01-02-2020").putString("Genre", "Rap").apply();
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Thread waiting = Thread.currentThread();
            // An array lets the lambda hand the accepted socket back so it can be closed after the
            // activity opens.
            Socket[] client = new Socket[1];
            new Thread(() -> {
                try {
                    client[0] = server.accept(); // and no answer
                    waiting.interrupt();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }).start();
            ReadWebPageEx.url = "http://127.0.0.1:" + server.getLocalPort() + "/";
            MainActivity main = open();
            client[0].close();
            assertEquals(TODAY, shp.getString("Date", null));
            assertEquals(TODAY, text(main, R.id.day));
        }
    }

    @Test
    public void genreOfTenSongsOrFewerGivesItsOldestAndAnEmptyOneNothing() throws Exception {
        JSONObject rap = new JSONObject();
        // Five Rap songs s0..s4 with only a title and a stream link.
        for (int i = 0; i < 5; i++) {
            rap.put("s" + i, new JSONObject().put("Title", "Rap " + i).put("Url", "song:Rap" + i));
        }
        Host.catalogue(new JSONObject().put("Rap", rap));
        SharedPreferences.Editor editor = shp.edit().putString("Date", TODAY).putString("Genre", "Rap");
        // All five songs fill the recent slots, slot 5 holding song 4; the test expects that
        // oldest entry to be shown.
        for (int slot = 1; slot <= 5; slot++) {
            editor.putInt("LastVoteRap" + slot, slot - 1);
        }
        editor.apply();
        assertEquals("Rap 4", text(open(), R.id.Title));
        // Pop has no node in this catalogue; the title must stay empty and Randomizer keep its -1.
        shp.edit().putString("Genre", "Pop").putInt("Randomizer", -1).apply();
        assertEquals("", text(open(), R.id.Title));
        assertEquals(-1, shp.getInt("Randomizer", 0));
    }

    /** The preview, in either activity: play, stop, the end of the 15 s, and leaving the screen. */
    static void checkPreview(Activity activity, MediaPlayer player, Runnable leave) {
        Button play = activity.findViewById(R.id.play_button);
        ProgressBar bar = activity.findViewById(R.id.progressBar);
        // With Host.slowStream each song buffers for 5 s, so play stays unclickable until the 5 s
        // idle below.
        assertFalse(play.isClickable()); // the screen is shown while the song buffers
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(play.isClickable());
        assertEquals(1f, play.getAlpha(), 0f);
        play.performClick();
        assertTrue(player.isPlaying());
        assertEquals(R.drawable.ic_stop_black_24dp, shadowOf(play.getBackground()).getCreatedFromResId());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Progress is in milliseconds; after 5 s of playing it lies near 5000, with room for the
        // looper's steps.
        assertTrue(bar.getProgress() >= 4000 && bar.getProgress() <= 6000);
        play.performClick();
        assertStopped(play, bar, player);
        play.performClick();
        // 16 s passes the 15 s preview, so playback must have stopped and reset by itself.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertStopped(play, bar, player);
        play.performClick();
        // Leaving while playing must also stop and rewind.
        leave.run();
        assertStopped(play, bar, player);
    }

    private static void assertStopped(Button play, ProgressBar bar, MediaPlayer player) {
        // The shadow player finishes its seek to 0 through the main looper, so position and bar
        // are checked only after idling.
        shadowOf(getMainLooper()).idle(); // the player completes its seek on the looper
        assertFalse(player.isPlaying());
        assertEquals(0, player.getCurrentPosition());
        assertEquals(0, bar.getProgress());
        assertEquals(R.drawable.ic_play_arrow_black_24dp, shadowOf(play.getBackground()).getCreatedFromResId());
    }

    @Test
    public void previewPlaysInMainActivity() {
        shp.edit().putString("Date", TODAY).putString("Genre", "Pop").apply();
        // Called after setUp's install, replacing its zero-buffer media info with the 5 s one.
        Host.slowStream();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(getMainLooper()).idle();
        checkPreview(controller.get(), MainActivity.mp, controller::pause);
    }

    @Test
    public void onlyTheSongsLinksLightAndOpen() {
        // Catalogue songs carry only a Spotify link, so YouTube and SoundCloud must be dimmed to
        // 0.4 and unclickable.
        shp.edit().putString("Date", TODAY).putString("Genre", "Electro").putInt("Randomizer", 4).apply();
        MainActivity main = open();
        Button spotify = main.findViewById(R.id.spotify);
        assertTrue(spotify.isClickable());
        assertEquals(1f, spotify.getAlpha(), 0f);
        for (int id : new int[] {R.id.youtube, R.id.soundcloud}) {
            assertFalse(main.findViewById(id).isClickable());
            assertEquals(0.4f, main.findViewById(id).getAlpha(), 0f);
        }
        spotify.performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://spotify.test/Electro4"), view.getData());
    }

    @Test
    public void ratingShiftsSlotsOnceADayAndStarsShowItAgain() {
        // Rock's five rating slots hold 1..5 before the vote.
        SharedPreferences.Editor editor = shp.edit().putString("Date", TODAY).putString("Genre", "Rock");
        for (int slot = 1; slot <= 5; slot++) {
            editor.putInt("Rock" + slot, slot);
        }
        editor.apply();
        MainActivity main = open();
        main.findViewById(R.id.Star4).performClick();
        assertNotNull(main.findViewById(R.id.Star4).getAnimation());
        // The first vote of the day goes into slot 1 and shifts the others down, dropping the
        // oldest value 5.
        assertEquals(Arrays.asList(4, 1, 2, 3, 4), slots("Rock"));
        main.findViewById(R.id.Star2).performClick();
        // A second vote the same day only replaces slot 1 instead of shifting again.
        assertEquals(Arrays.asList(2, 1, 2, 3, 4), slots("Rock"));
        assertEquals(2, shp.getInt("Voted", 0));
        MainActivity again = open();
        // Reopening shows the saved vote: stars up to 2 lit at alpha 1, star 3 dimmed to 0.4.
        assertEquals(1f, again.findViewById(R.id.Star2).getAlpha(), 0f);
        assertEquals(0.4f, again.findViewById(R.id.Star3).getAlpha(), 0f);
    }

    /**
     * Reads the genre's slots 1..5, with 0 where one is not set.
     */
    private List<Integer> slots(String genre) {
        List<Integer> slots = new ArrayList<>();
        for (int slot = 1; slot <= 5; slot++) {
            slots.add(shp.getInt(genre + slot, 0));
        }
        return slots;
    }
}
