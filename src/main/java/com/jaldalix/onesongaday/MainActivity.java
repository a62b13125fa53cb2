package com.jaldalix.onesongaday;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class MainActivity extends AppCompatActivity {
    //Puede darte acceso al mediaplayer desde cualquier Activity
    static MediaPlayer mp=new MediaPlayer();
    final FirebaseDatabase database = FirebaseDatabase.getInstance();
    DatabaseReference myRef;
    // The song's listener, removed when the screen is destroyed.
    DatabaseReference songRef;
    ValueEventListener songListener;
    String dateServer;
    TextView title,author,date;
    ImageView image;
    CountDownTimer cdt;
    String url, yt, spf, sc,genre="Pop";
    Button playb,soundc,spoti,y;
    Button s1,s2,s3,s4,s5;
    //Esta línea es para la barra de progreso, es para la reproducción del audio
    ProgressBar pb,tmp,tmp2;
    //Estas 2 variables indican si se está reproduciendo una canción y si ha fallado la conexión.
    boolean playing=false,errored=false;
    Drawable drawable;
    //Donde lo que queremos guardar será Genre (que aquí puedo sacar la puntuación en caso necesario), Date (para ver si ha cambiado de day)
    SharedPreferences shp;
    //Variable para poder saber la puntuación del usuario.
    public int rate=0;
    //Hacemos esto para tener un contador para medir la Mediana
    int clasica,rock,pop,hiphop,electro,regue,rap,done=0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        title=findViewById(R.id.Title);
        author=findViewById(R.id.Author);
        image=findViewById(R.id.imageView);
        date=findViewById(R.id.day);
        //playing b = play button
        playb=findViewById(R.id.play_button);
        //pb = progress bar, para mostrar el progreso de reproducción.
        pb=findViewById(R.id.progressBar);
        tmp=findViewById(R.id.tmpbar);
        tmp2=findViewById(R.id.tmpbar2);
        soundc=findViewById(R.id.soundcloud);
        spoti=findViewById(R.id.spotify);
        y=findViewById(R.id.youtube);
        /*
        estos botones (s1 = star1) hacen alusión a las 5 estrellas para la valoración del usuario, es una puntuación del 1 al 5.
        La variable será rate
         */
        s1=findViewById(R.id.Star1);
        s2=findViewById(R.id.Star2);
        s3=findViewById(R.id.Star3);
        s4=findViewById(R.id.Star4);
        s5=findViewById(R.id.Star5);
        // Stars start dimmed. The link and play buttons are also unclickable until song data
        // enables them.
        s1.setAlpha(0.4f);
        s2.setAlpha(0.4f);
        s3.setAlpha(0.4f);
        s4.setAlpha(0.4f);
        s5.setAlpha(0.4f);
        //clickable = puede clickarse.
        spoti.setClickable(false);
        soundc.setClickable(false);
        y.setClickable(false);
        soundc.setAlpha(0.4f);
        spoti.setAlpha(0.4f);
        y.setAlpha(0.4f);
        playb.setAlpha(0.4f);
        playb.setClickable(false);
        //El audio se reproduce como música
        mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        shp = getApplicationContext().getSharedPreferences("UserData",MODE_PRIVATE);
        // Without any saved genre the first-run screen opens, and none of the daily selection
        // below runs.
        if(!shp.contains("Genre")){
            startActivity(new Intent(MainActivity.this, FirstDay.class));
        }else{
            //Ahora vamos a comprobar que hemos podido obtener el día actual
                ExecutorService executor = Executors.newSingleThreadExecutor();
                // Fetches the server date on one worker thread and waits up to 6 seconds for it.
                try {
                    executor.submit(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ReadWebPageEx rwp = new ReadWebPageEx();
                                dateServer = rwp.ReadWebPage();
                                done=1;
                            } catch (Exception e) {
                               e.printStackTrace();
                               // No answer from the server (no network, server down): the
                               // device's date is used, as after the time-out below.
                               dateServer = new SimpleDateFormat("dd-MM-yyyy").format(new Date());
                               done=2;
                            }
                        }
                    }).get(6, TimeUnit.SECONDS);
                } catch (InterruptedException | ExecutionException e) {
                    // The wait was cut short: the device's date as well, so that the loop below ends.
                    dateServer = new SimpleDateFormat("dd-MM-yyyy").format(new Date());
                    done=2;
                } catch (TimeoutException e) {
                    // After 6 seconds without an answer, the device's own date in the same
                    // dd-MM-yyyy form is used instead.
                    Date date= new Date();
                    SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
                    dateServer = dateFormat.format(date);
                    done=2;
                } finally {
                    executor.shutdown();
                }
            // Waits until one of the branches above sets done: 1 means the server date, 2 means
            // the device clock.
            while(done==0){

            }
            //Esta condición es para el día en caso de que ha cambiado
            if(!shp.getString("Date","00-00-0000").equals(dateServer)){

                SharedPreferences.Editor editor = shp.edit();
                editor.putString("Date",dateServer);
                editor.putInt("Voted",0);
                editor.putString("Genre", "");
                editor.putInt("Randomizer",-1);
                editor.apply();
            }
            //En caso de que todavía no haya género asignado para hoy
            if(shp.getString("Genre","").equals("")){
                hiphop=Median("HipHop");
                rock=Median("Rock");
                pop=Median("Pop");
                electro=Median("Electro");
                regue=Median("Reggaeton");
                rap=Median("Rap");
                clasica=Median("Clasica");
                //Generando un número de 7 categorías
                int min=0, max = hiphop+rock+pop+electro+regue+rap+clasica-1;
                Random random = new Random();
                int a = random.nextInt(max - min + 1) + min;
                //Ahora asignamos el género según lo que sea a.
                if(a<hiphop){
                    genre="HipHop";
                }else if(a<(hiphop+rock)){
                    genre="Rock";
                }else if(a<(hiphop+rock+pop)){
                    genre="Pop";
                }else if(a<(hiphop+rock+pop+electro)){
                    genre="Electro";
                }else if(a<(hiphop+rock+pop+electro+regue)){
                    genre="Reggaeton";
                }else if(a<(hiphop+rock+pop+electro+regue+rap)){
                    genre="Rap";
                }else{
                    genre="Clasica";
                }
                //Guardamos el género elegido para hoy
                SharedPreferences.Editor editor = shp.edit();
                editor.putString("Genre",genre);
                editor.apply();
            }
            SongDisplay();
            //Esta condición sirve para poder ver si el usuario ha votado e imprimir la valoración que ha dado al botón.
            if(shp.getInt("Voted",0)==0){
                s1.setAlpha(0.4f);
                s2.setAlpha(0.4f);
                s3.setAlpha(0.4f);
                s4.setAlpha(0.4f);
                s5.setAlpha(0.4f);
            }else if(shp.getInt("Voted",0)==1){
                s1.setAlpha(1.0f);
                s2.setAlpha(0.4f);
                s3.setAlpha(0.4f);
                s4.setAlpha(0.4f);
                s5.setAlpha(0.4f);
            }else if(shp.getInt("Voted",0)==2){
                s1.setAlpha(1.0f);
                s2.setAlpha(1.0f);
                s3.setAlpha(0.4f);
                s4.setAlpha(0.4f);
                s5.setAlpha(0.4f);
            }else if(shp.getInt("Voted",0)==3){
                s1.setAlpha(1.0f);
                s2.setAlpha(1.0f);
                s3.setAlpha(1.0f);
                s4.setAlpha(0.4f);
                s5.setAlpha(0.4f);
            }else if(shp.getInt("Voted",0)==4){
                s1.setAlpha(1.0f);
                s2.setAlpha(1.0f);
                s3.setAlpha(1.0f);
                s4.setAlpha(1.0f);
                s5.setAlpha(0.4f);
            }else{
                s1.setAlpha(1.0f);
                s2.setAlpha(1.0f);
                s3.setAlpha(1.0f);
                s4.setAlpha(1.0f);
                s5.setAlpha(1.0f);
            }


        }
    }

    //Elige la canción del día evitando las últimas 10 canciones que han salido.
    public void SongDisplay(){
        Date date= new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
        // The shown date comes from the device clock, not from dateServer.
        final String fDate = dateFormat.format(date);
        database.getReference().child(shp.getString("Genre","Pop")).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                // A genre without songs has nothing to draw from.
                if(snapshot.getChildrenCount()==0){
                    return;
                }
                // -1 means no song index is stored for today. Otherwise the stored index is
                // reused, so the song stays the same all day.
                if(shp.getInt("Randomizer",-1)==-1){

                    List<Integer> Last = CheckLastSongs(shp.getString("Genre","Pop")); //Últimas canciones guardadas en shared preference

                    //Este código agarra un número y lo checa con las últimas 10 canciones. En caso de que sea una de ellas,
                    // vuelve a agarrar otro numero random y los vuelve a checar.
                    // A genre of n songs, n up to ten, avoids only its last n-1.
                    int rand = new Random().nextInt((int) snapshot.getChildrenCount());
                    while (Last.subList(0, Math.min(10, (int) snapshot.getChildrenCount() - 1)).contains(rand)){
                        rand = new Random().nextInt((int) snapshot.getChildrenCount());
                    }


                    //Guardamos la canción elegida al principio de la lista.
                    LastSongs(shp.getString("Genre","Pop"),rand);
                    ReadData(fDate,rand);
                }else{
                    int rand=shp.getInt("Randomizer",-1);
                    ReadData(fDate,rand);
                }
            }

            @Override
            public void onCancelled(DatabaseError error) {

            }
        });
    }
    //Leeremos el Firebase.
    public void ReadData(final String fDate, final int x){
        if(errored){
            myRef = database.getReference().child(shp.getString("Genre","Pop"));
        }else{
            myRef = database.getReference().child(shp.getString("Genre","Pop"));
            myRef.addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot snapshot) {
                    int vote=0;
                    // Counts children in snapshot order up to the x-th one. The index is saved
                    // only when such a child exists.
                    for(DataSnapshot i : snapshot.getChildren()) {
                        if(vote!=x){
                            vote++;
                            continue;
                        }
                        DatabaseReference ref = i.getRef();
                        SharedPreferences.Editor editor = shp.edit();
                        editor.putInt("Randomizer",x);
                        editor.apply();

                        Reader(fDate,ref);

                        break;
                    }
                }
                @Override
                public void onCancelled(@NonNull DatabaseError error) {

                }
            });
        }
    }
    public void Reader(final String fdate, DatabaseReference myRef){
        // This listener stays registered, so the code runs again whenever the song node changes,
        // until the screen is destroyed.
        songRef = myRef;
        songListener = myRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot) {
                String TitleVal = snapshot.child("Title").getValue(String.class);
                String AuthorVal = snapshot.child("Author").getValue(String.class);
                String ImageVal = snapshot.child("Image").getValue(String.class);
                //Ahora se deben de habilitar en caso de tener una url específica.
                url=snapshot.child("Url").getValue(String.class);
                // Each link button stays dimmed and unclickable unless its child exists.
                if(snapshot.child("Youtube").exists()) {
                    yt = snapshot.child("Youtube").getValue(String.class);
                    y.setClickable(true);
                    y.setAlpha(1.0f);
                }
                if(snapshot.child("Spotify").exists()) {
                    spf = snapshot.child("Spotify").getValue(String.class);
                    spoti.setClickable(true);
                    spoti.setAlpha(1.0f);
                }
                if(snapshot.child("SoundCloud").exists()) {
                    sc = snapshot.child("SoundCloud").getValue(String.class);
                    soundc.setClickable(true);
                    soundc.setAlpha(1.0f);
                }

                title.setText(TitleVal);
                author.setText(AuthorVal);

                date.setText(fdate);
                final Resources res = getResources();
                drawable = res.getDrawable(R.drawable.circleprogress);
                //Ahora asignamos la imagen.

                Picasso.get().load(ImageVal).into(image, new Callback() {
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
                    // The player is shared by every instance: a screen opened again starts it anew.
                    mp.reset();
                    mp.setDataSource(url);
                    // Buffers off the UI thread; onPrepared lights the play button.
                    mp.prepareAsync();
                    mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            // Audio is available to play.
                            tmp.setVisibility(View.GONE);
                            pb.setProgress(0);
                            // The bar spans the 15000 ms preview, and the secondary progress fills
                            // it.
                            pb.setSecondaryProgress(15*1000);
                            pb.setMax(15*1000);
                            pb.setProgressDrawable(drawable);
                            playb.setClickable(true);
                            playb.setAlpha(1.0f);
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {

            }
        });
    }


    public void PlaySong(View view) {

        if(!playing){
            mp.start();
            playing=true;
            playb.setBackgroundResource(R.drawable.ic_stop_black_24dp);
            // Plays a 15-second preview that ticks every millisecond. Progress shows elapsed time,
            // so 4000 ms left shows 11000 of 15000.
            cdt = new CountDownTimer(15*1000, 1) {
                public void onTick(long millisUntilFinished) {
                    pb.setProgress((15000-(int)millisUntilFinished));
                }
                public void onFinish() {
                    pb.setProgress(0);
                    playb.setBackgroundResource(R.drawable.ic_play_arrow_black_24dp);
                    // Rewinds so the next play starts from the beginning.
                    mp.pause();
                    mp.seekTo(0);
                    playing=false;
                }
            }.start();

        }else{
            playb.setBackgroundResource(R.drawable.ic_play_arrow_black_24dp);
            mp.pause();
            mp.seekTo(0);
            pb.setProgress(0);
            // cdt is always set here, because playing becomes true only after the timer is built.
            cdt.cancel();
            playing=false;
        }
    }


    public void Spotify(View view) {
        Uri uri = Uri.parse(spf);
        startActivity(new Intent(Intent.ACTION_VIEW,uri));
    }

    public void Youtube(View view) {
        Uri uri = Uri.parse(yt);
        startActivity(new Intent(Intent.ACTION_VIEW,uri));
    }

    public void SoundCloud(View view) {
        Uri uri = Uri.parse(sc);
        startActivity(new Intent(Intent.ACTION_VIEW,uri));
    }
    //Resetear la reproducción a 0 cuando se pausa el app
    @Override
    protected void onPause() {
        // Leaving the screen stops a playing preview and its timer, and rewinds to the start.
        if(mp!=null){
            if(mp.isPlaying()){
                mp.pause();
                mp.seekTo(0);
                pb.setProgress(0);
                cdt.cancel();
                playb.setBackgroundResource(R.drawable.ic_play_arrow_black_24dp);
                playing=false;
            }
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if(songListener!=null){
            songRef.removeEventListener(songListener);
        }
        super.onDestroy();
    }
    //Codigo para los botones en relación a la votación que dió el usuario
    public void Star1(View view) {
        // rate must be set before SharedPrefManager, which reads the field.
        rate=1;
        s1.setAlpha(1.0f);
        s2.setAlpha(0.4f);
        s3.setAlpha(0.4f);
        s4.setAlpha(0.4f);
        s5.setAlpha(0.4f);
        SharedPrefManager(shp.getString("Genre","Pop"));
        AnimateButton(1);
    }

    public void Star2(View view) {
        rate=2;
        s1.setAlpha(1.0f);
        s2.setAlpha(1.0f);
        s3.setAlpha(0.4f);
        s4.setAlpha(0.4f);
        s5.setAlpha(0.4f);
        SharedPrefManager(shp.getString("Genre","Pop"));
        AnimateButton(2);
    }

    public void Star3(View view) {
        rate=3;
        s1.setAlpha(1.0f);
        s2.setAlpha(1.0f);
        s3.setAlpha(1.0f);
        s4.setAlpha(0.4f);
        s5.setAlpha(0.4f);
        SharedPrefManager(shp.getString("Genre","Pop"));
        AnimateButton(3);
    }

    public void Star4(View view) {
        rate=4;
        s1.setAlpha(1.0f);
        s2.setAlpha(1.0f);
        s3.setAlpha(1.0f);
        s4.setAlpha(1.0f);
        s5.setAlpha(0.4f);
        SharedPrefManager(shp.getString("Genre","Pop"));
        AnimateButton(4);
    }

    public void Star5(View view) {
        rate=5;
        s1.setAlpha(1.0f);
        s2.setAlpha(1.0f);
        s3.setAlpha(1.0f);
        s4.setAlpha(1.0f);
        s5.setAlpha(1.0f);
        SharedPrefManager(shp.getString("Genre","Pop"));
        AnimateButton(5);
    }
    /**
     * Keeps five ratings per genre, with slot 1 the newest. The first vote of the day shifts the
     * slots down and drops slot 5. Later votes that day only overwrite slot 1. Voted stores
     * today's rating so the stars can be redrawn.
     */
    private void SharedPrefManager(final String Genre){
        SharedPreferences.Editor editor = shp.edit();
        if(shp.getInt("Voted",0)==0){
            editor.putInt(Genre+"5", shp.getInt(Genre+"4",5));
            editor.putInt(Genre+"4", shp.getInt(Genre+"3",5));
            editor.putInt(Genre+"3", shp.getInt(Genre+"2",5));
            editor.putInt(Genre+"2", shp.getInt(Genre+"1",5));
            editor.putInt(Genre+"1",rate);
        }else{
            //Si ya ha votado hoy, solo va a cambiar el 1.
            editor.putInt(Genre+"1",rate);
        }
        editor.putInt("Voted",rate);
        editor.apply();
    }
    /**
     * Keeps the last ten song indexes per genre, with slot 1 the newest. Slot 10 drops off, and
     * unset slots read -1.
     */
    private void LastSongs(final String Genre, final int last){
        SharedPreferences.Editor editor = shp.edit();
        editor.putInt("LastVote"+Genre+"10", shp.getInt("LastVote"+Genre+"9",-1));
        editor.putInt("LastVote"+Genre+"9", shp.getInt("LastVote"+Genre+"8",-1));
        editor.putInt("LastVote"+Genre+"8", shp.getInt("LastVote"+Genre+"7",-1));
        editor.putInt("LastVote"+Genre+"7", shp.getInt("LastVote"+Genre+"6",-1));
        editor.putInt("LastVote"+Genre+"6", shp.getInt("LastVote"+Genre+"5",-1));
        editor.putInt("LastVote"+Genre+"5", shp.getInt("LastVote"+Genre+"4",-1));
        editor.putInt("LastVote"+Genre+"4", shp.getInt("LastVote"+Genre+"3",-1));
        editor.putInt("LastVote"+Genre+"3", shp.getInt("LastVote"+Genre+"2",-1));
        editor.putInt("LastVote"+Genre+"2", shp.getInt("LastVote"+Genre+"1",-1));
        editor.putInt("LastVote"+Genre+"1",last);
        editor.apply();
    }
    /**
     * Returns all ten slots in order, including -1 for unset ones.
     */
    private List<Integer> CheckLastSongs(final String Genre){
        List<Integer> Last = new ArrayList<Integer>();
        Last.add(shp.getInt("LastVote"+Genre+"1",-1));
        Last.add(shp.getInt("LastVote"+Genre+"2",-1));
        Last.add(shp.getInt("LastVote"+Genre+"3",-1));
        Last.add(shp.getInt("LastVote"+Genre+"4",-1));
        Last.add(shp.getInt("LastVote"+Genre+"5",-1));
        Last.add(shp.getInt("LastVote"+Genre+"6",-1));
        Last.add(shp.getInt("LastVote"+Genre+"7",-1));
        Last.add(shp.getInt("LastVote"+Genre+"8",-1));
        Last.add(shp.getInt("LastVote"+Genre+"9",-1));
        Last.add(shp.getInt("LastVote"+Genre+"10",-1));


        return Last;
    }

    private int Median(final String Genre){
        // Rounded mean of the genre's five stored ratings, where unset slots count as 5, so a
        // never-rated genre weighs 5. Example: 5, 4, 3, 5, 5 sum to 22, and 22/5 = 4.4 rounds to
        // 4. Stored ratings are 1 to 5, so the result is always 1 to 5.
        return Math.round((shp.getInt(Genre+"1",5)+shp.getInt(Genre+"2",5)+shp.getInt(Genre+"3",5)+shp.getInt(Genre+"4",5)+shp.getInt(Genre+"5",5))/5f);
    }

    public void AnimateButton(final int a){
        final Animation bounceAnim;

        bounceAnim = AnimationUtils.loadAnimation(this, R.anim.bounce);

        // Passing in the amplitude and frequency arguments

        MyBounceInterpolator b = new MyBounceInterpolator(0.2, 20);



        bounceAnim.setInterpolator(b);

        // One animation instance is shared by the stars lit for rating a. Values outside 1 to 4
        // animate all five.
        switch (a){
            case 1:
                s1.startAnimation(bounceAnim);
                break;
            case 2:
                s1.startAnimation(bounceAnim);
                s2.startAnimation(bounceAnim);
                break;
            case 3:
                s1.startAnimation(bounceAnim);
                s2.startAnimation(bounceAnim);
                s3.startAnimation(bounceAnim);
                break;
            case 4:
                s1.startAnimation(bounceAnim);
                s2.startAnimation(bounceAnim);
                s3.startAnimation(bounceAnim);
                s4.startAnimation(bounceAnim);
                break;
            default:
                s1.startAnimation(bounceAnim);
                s2.startAnimation(bounceAnim);
                s3.startAnimation(bounceAnim);
                s4.startAnimation(bounceAnim);
                s5.startAnimation(bounceAnim);
                break;
        }
    }
}
