/*
 * Runs a first-day walkthrough that plays one random song from each genre in `genres`, in order,
 * and asks the user to rate it. SongDisplay reads the current genre node from Firebase and picks a
 * child index. ReadData walks the children to that index, and Reader listens on that song's node
 * to fill the title, author and cover and to prepare the shared MediaPlayer for a 15 second
 * preview. A star tap stores the rating, locks the stars and, through AnimateButton, either
 * advances currentGenre and calls SongDisplay again or, after the last genre, opens MainActivity.
 * The genre and the chosen index pass between these steps through the "UserData" SharedPreferences
 * keys "Genre" and "Randomizer".
 */
package com.jaldalix.onesongaday;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class FirstDay extends AppCompatActivity {
    TextView title;
    TextView author;
    ImageView image;
    TextView date;
    Button playb;
    ProgressBar pb;
    ProgressBar tmp;
    ProgressBar tmp2;
    Button s1;
    Button s2;
    Button s3;
    Button s4;
    Button s5;
    /**
     * True while a preview runs; PlaySong uses it to choose between starting and stopping, and
     * each stop path sets it back to false.
     */
    boolean playing = false;
    boolean errored = false;
    /**
     * Static, so one player is shared by every instance of this screen; each song resets it before
     * setting a new data source.
     */
    static MediaPlayer mp2 = new MediaPlayer();
    final FirebaseDatabase database = FirebaseDatabase.getInstance();
    SharedPreferences shp;
    DatabaseReference myRef;
    // The song on screen's listener; the next song's Reader or onDestroy removes it.
    DatabaseReference songRef;
    ValueEventListener songListener;
    /**
     * Timer of the running preview, created in PlaySong; the stop paths cancel it.
     */
    CountDownTimer cdt;
    /**
     * Progress drawable loaded in Reader and applied to pb once the player is prepared.
     */
    Drawable drawable;
    /**
     * Stars chosen for the current song, 1 to 5, set by the Star methods before SharedPrefManager
     * saves it.
     */
    public int rate = 0;
    /**
     * Index into genres of the genre being rated; it starts at 0 and rises by one after each
     * rating, up to genres.length - 1, which is 6.
     */
    int currentGenre = 0;
    /**
     * The order here is the order the walkthrough plays genres; each name is also the Firebase
     * child key that is read and the prefix of the rating keys.
     */
    String[] genres = {"Pop", "Clasica", "Rock", "Rap", "Electro", "HipHop", "Reggaeton"};
    String url;
    /**
     * Banner animation for the date view; it stays null until the first rating, and changeText
     * only starts it for genres 1 to 6.
     */
    Animation anim = null;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.first_day);
        title = findViewById(R.id.Title);
        author = findViewById(R.id.Author);
        image = findViewById(R.id.imageView);
        date = findViewById(R.id.day);
        playb = findViewById(R.id.play_button);
        pb = findViewById(R.id.progressBar);
        tmp = findViewById(R.id.tmpbar);
        tmp2 = findViewById(R.id.tmpbar2);

        s1 = findViewById(R.id.Star1);
        s2 = findViewById(R.id.Star2);
        s3 = findViewById(R.id.Star3);
        s4 = findViewById(R.id.Star4);
        s5 = findViewById(R.id.Star5);
        // Stars and the play button start dimmed, and play stays unclickable until a song is
        // prepared.
        s1.setAlpha(0.4f);
        s2.setAlpha(0.4f);
        s3.setAlpha(0.4f);
        s4.setAlpha(0.4f);
        s5.setAlpha(0.4f);
        playb.setAlpha(0.4f);

        playb.setClickable(false);
        mp2.setAudioStreamType(AudioManager.STREAM_MUSIC);
        shp = getApplicationContext().getSharedPreferences("UserData", MODE_PRIVATE);
        SharedPreferences.Editor editor = shp.edit();
        // Resets the walkthrough to the first genre with no song chosen, so each launch of this
        // screen begins with a fresh random Pop song.
        editor.putString("Genre", genres[currentGenre]);
        editor.putInt("Randomizer", -1);
        editor.apply();

        SongDisplay();
    }

    public void SongDisplay() {

        final String fDate = new SimpleDateFormat("dd-MM-yyyy").format(new Date());

        // One-time read of the whole genre node, used here only to count its songs.
        database.getReference().child(shp.getString("Genre", "Pop")).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(final DataSnapshot dataSnapshot) {

            // A genre without songs has nothing to draw from.
            if (dataSnapshot.getChildrenCount() == 0) {
                return;
            }
            // Pick a random song of the genre unless one was already chosen
            if (shp.getInt("Randomizer", -1) == -1) {
                Random r = new Random();
                // The index falls in [0, childCount).
                final int result = r.nextInt((int) dataSnapshot.getChildrenCount());
                // Records the picked index under "LastVote" + genre + "1" before loading that
                // song.
                LastSongs(shp.getString("Genre", "Pop"), result);
                    ReadData(fDate, result);

                } else {
                    // A stored index is reused instead of drawing a new one.
                    ReadData(fDate, shp.getInt("Randomizer", -1));
                }
            }


            @Override
            public void onCancelled(DatabaseError databaseError) {
            }

        });
    }

    /**
     * Turns an index into a song reference by reading the genre node again and counting children
     * in snapshot order, which is key order, so the same index maps to the same song while the
     * node is unchanged. If position is not below the child count, the loop ends without calling
     * Reader.
     */
    public void ReadData(String fDate, int position){
        if (errored) {
            myRef = database.getReference().child(shp.getString("Genre", "Pop"));
        } else {
            myRef = database.getReference().child(shp.getString("Genre", "Pop"));
            myRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    int i = 0;
                    for (DataSnapshot x : dataSnapshot.getChildren()) {
                        if (i == position) {
                            SharedPreferences.Editor editor = shp.edit();
                            // Saves the index that was actually found, so a later SongDisplay with
                            // Randomizer set reuses it.
                            editor.putInt("Randomizer", position);
                            editor.apply();
                            // x.getRef() points at the song's own node, which Reader then watches.
                            Reader(fDate, x.getRef());
                            break;
                        } else {
                            i++;
                        }
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }

            });

        }
    }
  

    /**
     * This listener is not single-shot, so it runs again whenever the song node changes, until the
     * next song replaces it.
     */
    public void Reader(final String fDate, DatabaseReference myRef){

      if (songListener != null) {
        songRef.removeEventListener(songListener);
      }
      // songRef has to be kept with songListener, because removing a listener needs the reference
      // it was added to.
      songRef = myRef;
      songListener = myRef.addValueEventListener(new ValueEventListener() {

      @Override
      public void onDataChange(DataSnapshot dataSnapshot) {

        // Title, Author, Image and Url are child keys of the song node; getValue returns null for
        // a child that is absent.
        String songTitle = dataSnapshot.child("Title").getValue(String.class);
        String songAuthor = dataSnapshot.child("Author").getValue(String.class);
        String songImage = dataSnapshot.child("Image").getValue(String.class);
        url = dataSnapshot.child("Url").getValue(String.class);
        title.setText(songTitle);
        author.setText(songAuthor);

        final Resources res = getResources();
        drawable = res.getDrawable(R.drawable.circleprogress);
        // Loads the cover asynchronously; either outcome hides the tmp2 spinner, and a failure
        // shows a warning icon instead.
        Picasso.get().load(songImage).into(image, new Callback() {
          @Override
          public void onSuccess() {
          tmp2.setVisibility(View.GONE);
          }

          @Override
          public void onError(Exception e) {
          tmp2.setVisibility(View.GONE);
          image.setImageDrawable(res.getDrawable(R.drawable.ic_warning_black_24dp));
          }
        });

          try {
            // A screen made anew (turning the phone) finds the shared player still prepared.
            mp2.reset();
            mp2.setDataSource(url);
            // Buffers off the UI thread; onPrepared enables play.
            mp2.prepareAsync();
            // Sets pb to a 15000 scale, matching the preview length in PlaySong, so progress
            // equals elapsed milliseconds; only then does play become clickable.
            mp2.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
              @Override
              public void onPrepared(MediaPlayer mediaPlayer) {
                tmp.setVisibility(View.GONE);
                pb.setProgress(0);
                pb.setSecondaryProgress(15000);
                pb.setMax(15000);
                pb.setProgressDrawable(drawable);
                playb.setClickable(true);
                playb.setAlpha(1.0f);
              }
            });
          } catch (IOException e) {
            // If setDataSource throws, prepareAsync is skipped and no onPrepared follows, so
            // nothing here enables the play button.
            e.printStackTrace();
          }
        // Each newly shown song gets dimmed, clickable stars again, undoing the lock AnimateButton
        // applied after the previous rating.
        s1.setAlpha(0.4f);
        s2.setAlpha(0.4f);
        s3.setAlpha(0.4f);
        s4.setAlpha(0.4f);
        s5.setAlpha(0.4f);
        s1.setClickable(true);
        s2.setClickable(true);
        s3.setClickable(true);
        s4.setClickable(true);
        s5.setClickable(true);
        changeText();
      }

      @Override
      public void onCancelled(DatabaseError databaseError) {
      }
      });

    }

    /**
     * Toggles a 15 second preview: the first tap starts the player and a timer, and a second tap
     * stops early, rewinds to 0 and cancels the timer.
     */
    public void PlaySong(View view) {

        if (!playing){
            mp2.start();
            playing = true;
            playb.setBackgroundResource(R.drawable.ic_stop_black_24dp);

            // Plays a 15 second preview, filling the progress bar as it goes
            cdt = new CountDownTimer(15000, 1) {
                public void onTick(long millisUntilFinished) {
                    // Progress is elapsed time: with 4000 ms left, the bar shows 11000 of 15000.
                    pb.setProgress(15000-(int) millisUntilFinished);
                }

                // The player is paused and rewound rather than stopped, so it stays prepared and
                // the next tap can start it again.
                public void onFinish() {
                    pb.setProgress(0);
                    playb.setBackgroundResource(R.drawable.ic_play_arrow_black_24dp);
                    mp2.pause();
                    mp2.seekTo(0);
                    playing = false;
                }
            }.start();
        } else {
            playb.setBackgroundResource(R.drawable.ic_play_arrow_black_24dp);
            mp2.pause();
            mp2.seekTo(0);
            pb.setProgress(0);
            cdt.cancel();
            playing = false;
        }
    }

    /**
     * Leaving the screen ends a running preview the same way the stop tap does, so on return the
     * icon shows play and the bar is empty.
     */
    protected void onPause() {
        if ((mp2 != null) && mp2.isPlaying()){
            mp2.pause();
            mp2.seekTo(0);
            pb.setProgress(0);
            cdt.cancel();
            playb.setBackgroundResource(R.drawable.ic_play_arrow_black_24dp);
            playing = false;
        }
        super.onPause();

    }

    /**
     * Drops the Firebase listener so that later changes to the song node no longer reach this
     * screen's views.
     */
    protected void onDestroy() {
        if (songListener != null) {
            songRef.removeEventListener(songListener);
        }
        super.onDestroy();
    }

    /**
     * Each Star method makes itself and the stars before it fully opaque, stores its number as
     * rate, saves it, and hands off to AnimateButton.
     */
    public void Star1(View v) {
        rate = 1;
        s1.setAlpha(1.0f);
        s2.setAlpha(0.4f);
        s3.setAlpha(0.4f);
        s4.setAlpha(0.4f);
        s5.setAlpha(0.4f);
        SharedPrefManager(shp.getString("Genre", "Pop"));
        AnimateButton(1);
    }

    public void Star2(View v) {
        rate = 2;
        s1.setAlpha(1.0f);
        s2.setAlpha(1.0f);
        s3.setAlpha(0.4f);
        s4.setAlpha(0.4f);
        s5.setAlpha(0.4f);
        SharedPrefManager(shp.getString("Genre", "Pop"));
        AnimateButton(2);
    }

    public void Star3(View v) {
        rate = 3;
        s1.setAlpha(1.0f);
        s2.setAlpha(1.0f);
        s3.setAlpha(1.0f);
        s4.setAlpha(0.4f);
        s5.setAlpha(0.4f);
        SharedPrefManager(shp.getString("Genre", "Pop"));
        AnimateButton(3);
    }

    public void Star4(View v) {
        rate = 4;
        s1.setAlpha(1.0f);
        s2.setAlpha(1.0f);
        s3.setAlpha(1.0f);
        s4.setAlpha(1.0f);
        s5.setAlpha(0.4f);
        SharedPrefManager(shp.getString("Genre", "Pop"));
        AnimateButton(4);
    }

    public void Star5(View v) {
        rate = 5;
        s1.setAlpha(1.0f);
        s2.setAlpha(1.0f);
        s3.setAlpha(1.0f);
        s4.setAlpha(1.0f);
        s5.setAlpha(1.0f);
        SharedPrefManager(shp.getString("Genre", "Pop"));
        AnimateButton(5);
    }

    private void SharedPrefManager(String g) {
        SharedPreferences.Editor editor = shp.edit();
        // Writes the same rate under five keys, the genre name followed by 1 to 5; for "Rock"
        // rated 4, the keys "Rock1" through "Rock5" all become 4.
        editor.putInt(g + 5, rate);
        editor.putInt(g + 4, rate);
        editor.putInt(g + 3, rate);
        editor.putInt(g + 2, rate);
        editor.putInt(g + 1, rate);
        editor.apply();
    }

    /**
     * For genre "Rap" and index 3 this stores "LastVoteRap1" = 3; each new pick in the same genre
     * overwrites it.
     */
    private void LastSongs(String g, int i) {
        SharedPreferences.Editor editor = shp.edit();
        editor.putInt("LastVote" + g + 1, i);
        editor.apply();
    }

    /**
     * Bounces the first n stars, with n from 1 to 5 and any other n treated as 5. It then locks
     * all stars so only one rating is taken per song, and moves the walkthrough on.
     */
    void AnimateButton(int n){
        Animation myAnim = AnimationUtils.loadAnimation(this,R.anim.bounce);
        MyBounceInterpolator interpolator = new MyBounceInterpolator(0.2, 20);
        myAnim.setInterpolator(interpolator);

        switch (n){
            case 1:
                s1.startAnimation(myAnim);
                break;
            case 2:
                s1.startAnimation(myAnim);
                s2.startAnimation(myAnim);
                break;
            case 3:
                s1.startAnimation(myAnim);
                s2.startAnimation(myAnim);
                s3.startAnimation(myAnim);
                break;
            case 4:
                s1.startAnimation(myAnim);
                s2.startAnimation(myAnim);
                s3.startAnimation(myAnim);
                s4.startAnimation(myAnim);
                break;
            default:
                s1.startAnimation(myAnim);
                s2.startAnimation(myAnim);
                s3.startAnimation(myAnim);
                s4.startAnimation(myAnim);
                s5.startAnimation(myAnim);
        }

        s1.setClickable(false);
        s2.setClickable(false);
        s3.setClickable(false);
        s4.setClickable(false);
        s5.setClickable(false);

        // The banner animation is built once, on the first rating, before changeText first needs
        // it.
        if (currentGenre == 0){
            anim = AnimationUtils.loadAnimation(this,R.anim.bounce);
            MyBounceInterpolator interpolator2 = new MyBounceInterpolator(0.1, 15);
            anim.setInterpolator(interpolator2);
        }

        // This branch runs after the last entry in `genres` is rated.
        if (currentGenre >= genres.length - 1){
            // Last genre rated: finish the first-day flow and go to the main screen
            date.setText(R.string.start7);
            date.startAnimation(anim);
            playb.setClickable(false);
            if ((mp2 != null) && mp2.isPlaying()){
                playb.setBackgroundResource(R.drawable.ic_play_arrow_black_24dp);
                mp2.pause();
                mp2.seekTo(0);
                pb.setProgress(0);
                cdt.cancel();
                playing = false;
            }
            // Returns the shared player to its idle state whether or not it was playing, so no
            // song stays loaded when the walkthrough ends.
            mp2.reset();

            final SharedPreferences.Editor editor = shp.edit();
            editor.putString("Date", "0");
            editor.apply();

            Handler mHandler = new Handler();
            // The 5000 ms delay leaves the final banner and its animation on screen before
            // MainActivity starts.
            mHandler.postDelayed(new Runnable () {
                public void run() {
                    Intent intent = new Intent(FirstDay.this, MainActivity.class);
                    FirstDay.this.startActivity(intent);
                }
            }, 5000);

        } else {
            Handler mHandler = new Handler();
            // A 500 ms delay lets the star bounce show before the song is swapped.
            mHandler.postDelayed(new Runnable () {
                public void run() {
                    if ((mp2 != null) && mp2.isPlaying()){
                        playb.setBackgroundResource(R.drawable.ic_play_arrow_black_24dp);
                        mp2.pause();
                        mp2.seekTo(0);
                        pb.setProgress(0);
                        cdt.cancel();
                        playing = false;
                    }
                    // Reset is needed before Reader can set the next song's data source on the
                    // same player.
                    mp2.reset();
                    // Nothing to play until the next song is prepared.
                    playb.setClickable(false);
                    playb.setAlpha(0.4f);
                    SharedPreferences.Editor editor = shp.edit();
                    // This branch runs only before the last genre, so the increment never goes
                    // past the last index.
                    currentGenre++;
                    // Clearing Randomizer makes SongDisplay draw a new random index in the next
                    // genre.
                    editor.putString("Genre", genres[currentGenre]);
                    editor.putInt("Randomizer", -1);
                    editor.apply();
                    SongDisplay();
                }
            }, 500);
        }
    }

    /**
     * Shows the banner string for genre index 1 to 6 with the bounce animation; index 0 matches no
     * case, so the first song leaves the date text as the layout set it.
     */
    void changeText() {
        switch (currentGenre) {
            case 1:
                date.setText(R.string.start1);
                date.startAnimation(anim);
                break;
            case 2:
                date.setText(R.string.start2);
                date.startAnimation(anim);
                break;
            case 3:
                date.setText(R.string.start3);
                date.startAnimation(anim);
                break;
            case 4:
                date.setText(R.string.start4);
                date.startAnimation(anim);
                break;
            case 5:
                date.setText(R.string.start5);
                date.startAnimation(anim);
                break;
            case 6:
                date.setText(R.string.start6);
                date.startAnimation(anim);
                break;
        }
    }

}
