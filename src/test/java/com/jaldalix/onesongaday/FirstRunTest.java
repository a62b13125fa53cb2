/*
 * Robolectric tests of the first run. With no saved genre MainActivity hands over to FirstDay,
 * which plays one song from each of the seven genres in turn; each star rating fills that genre's
 * five slots and moves on, and after the last genre MainActivity starts. Each test reinstalls the
 * Host pieces and the eleven-song catalogue; the preview test reuses DailySongTest.checkPreview
 * with FirstDay's player.
 */
package com.jaldalix.onesongaday;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** The first run and its walk through the seven genres. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
    /**
     * The text shown after the genre before it has been rated; start7 follows the seventh genre.
     */
    private static final int[] START_TEXTS = {R.string.start1, R.string.start2, R.string.start3,
            R.string.start4, R.string.start5, R.string.start6};

    @Before
    public void setUp() throws Exception {
        Host.install();
        Host.catalogue();
    }

    @Test
    public void withoutSavedGenreMainActivityOpensFirstDay() {
        // Robolectric gives each test empty preferences, so no genre is saved.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(FirstDay.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void walkRatesEachGenreInOrderThenOpensMainActivity() throws Exception {
        Host.slowStream();
        FirstDay day = Robolectric.buildActivity(FirstDay.class).setup().get();
        // Picasso loads the cover off the main thread, so this waits in real time; the cover
        // address on port 1 fails, leaving the warning icon.
        Host.idleUntilCover(day);
        Button play = day.findViewById(R.id.play_button);
        assertEquals(View.GONE, day.findViewById(R.id.tmpbar2).getVisibility());
        ImageView cover = day.findViewById(R.id.imageView);
        assertEquals(R.drawable.ic_warning_black_24dp, shadowOf(cover.getDrawable()).getCreatedFromResId());
        TextView dayText = day.findViewById(R.id.day);
        Button[] stars = {day.findViewById(R.id.Star1), day.findViewById(R.id.Star2),
                day.findViewById(R.id.Star3), day.findViewById(R.id.Star4), day.findViewById(R.id.Star5)};
        for (int g = 0; g < 7; g++) {
            String genre = day.genres[g];
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertTrue(play.isClickable());
            assertTrue(((TextView) day.findViewById(R.id.Title)).getText().toString().startsWith(genre + " "));
            if (g > 0) {
                assertEquals(day.getString(START_TEXTS[g - 1]), dayText.getText().toString());
            }
            // Ratings cycle 1..5 and repeat, so g = 5 gives 1 and g = 6 gives 2.
            int rating = g % 5 + 1;
            stars[rating - 1].performClick();
            // A genre's first rating fills all five of its slots with that same value.
            for (int slot = 1; slot <= 5; slot++) {
                assertEquals(rating, day.shp.getInt(genre + slot, 0));
            }
            for (Button star : stars) {
                assertFalse(star.isClickable());
            }
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
            // Half a second after a vote the next song is still in its 5 s buffering, so play must
            // be unclickable.
            assertFalse(play.isClickable()); // until the next song is prepared
        }
        assertEquals(day.getString(R.string.start7), dayText.getText().toString());
        // After the seventh rating Date holds "0" and MainActivity is not started yet; it starts
        // within the next 5 s.
        assertEquals("0", day.shp.getString("Date", null));
        assertNull(shadowOf(day).getNextStartedActivity());
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(MainActivity.class.getName(), shadowOf(day).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void genreWithoutSongsShowsNone() throws Exception {
        // An empty catalogue has no genres, so there is no title and Randomizer is -1.
        Host.catalogue(new JSONObject());
        FirstDay day = Robolectric.buildActivity(FirstDay.class).setup().get();
        shadowOf(getMainLooper()).idle();
        assertEquals("", ((TextView) day.findViewById(R.id.Title)).getText().toString());
        assertEquals(-1, day.shp.getInt("Randomizer", 0));
    }

    @Test
    public void previewPlaysInFirstDay() {
        Host.slowStream();
        ActivityController<FirstDay> controller = Robolectric.buildActivity(FirstDay.class).setup();
        shadowOf(getMainLooper()).idle();
        DailySongTest.checkPreview(controller.get(), FirstDay.mp2, controller::pause);
    }
}
