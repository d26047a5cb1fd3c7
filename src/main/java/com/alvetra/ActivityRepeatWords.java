/*
 * Runs a picture quiz over the words of the current course's library: one English word is shown
 * with four images and translations, and the learner taps the picture that belongs to it. onCreate
 * loads the words, wires the buttons and calls init. init wraps the word index, puts the right
 * answer at a random slot, fills three distinct distractors and adds the time since the previous
 * init to today's lesson report. Text-to-speech is set up in steps: a data-check intent returns in
 * onActivityResult, which creates the engine, and onInit then picks an English locale. Words are
 * spoken on Play, or on every new word while the menu's auto-volume toggle is on.
 */
package com.alvetra;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.alvetra.data.Config;
import com.alvetra.data.LessonReport;
import com.alvetra.data.SchemaHelper;
import com.alvetra.data.Word;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class ActivityRepeatWords extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, TextToSpeech.OnInitListener, TextToSpeechListener {

    private TextView tvNameEn;
    private TextView tvCounter;
    /**
     * Translation captions under the four answer images; entry n of init's random list goes to
     * tv(n+1).
     */
    private TextView tv1, tv2, tv3, tv4;

    /**
     * Points label in the drawer header, refreshed in onStart so it is reread each time the
     * activity becomes visible.
     */
    private TextView tvPoints;

    private String courseUuid;

    /**
     * Words of the current course's library, loaded once in onCreate; every index used by init,
     * volume and the quiz must stay within it.
     */
    private List<Word> listWords = new ArrayList<>();
    /**
     * Index of the shown word; buttons and right answers move it freely, and init wraps it back
     * into range before it is used.
     */
    private int wordCounter = 0;
    /**
     * Slot 0–3 where init placed the correct word; checkAnswer compares the tapped image's slot
     * against it.
     */
    private int correctPosition;

    /**
     * Static, so it is shared by all instances and replaced each time onCreate runs.
     */
    private static SchemaHelper dbConnector;

    /**
     * Null until the TTS data check passes, and set back to null by onInit when no English locale
     * is available; speak treats null as unable to speak.
     */
    public TextToSpeech tts;
    /**
     * When true, init speaks each new word; flipped by autoVolume from the menu.
     */
    private boolean isAutoVolume = false;

    private RoundedImageView iv1;
    private RoundedImageView iv2;
    private RoundedImageView iv3;
    private RoundedImageView iv4;

    /**
     * Request code for the TTS data check; onActivityResult only acts on results that carry it.
     */
    public int MY_DATA_CHECK_CODE = 0;

    /**
     * Time of the previous init call, or of the end of onCreate, used to measure the time spent
     * per word.
     */
    private long prevTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any exception during setup is only printed, so the screen stays with whatever was set up
        // before the failure.
        try {
            dbConnector = new SchemaHelper(getApplicationContext());
            setContentView(R.layout.activity_repeat_words);
            Toolbar toolbar = findViewById(R.id.activity_repeat_words_toolbar);
            setSupportActionBar(toolbar);
            setTitle(R.string.repeat_words);

            DrawerLayout drawer = findViewById(R.id.activity_repeat_words_drawer_layout);
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                    this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawer.addDrawerListener(toggle);
            toggle.syncState();

            NavigationView navigationView = findViewById(R.id.activity_repeat_words_nav_view);
            navigationView.setNavigationItemSelectedListener(this);

            // Config supplies the header rating and the current course here, and in init the user
            // and the translation language.
            Config config = dbConnector.getConfig();
            View hView = navigationView.getHeaderView(0);
            TextView tv = hView.findViewById(R.id.nav_header_activity_lessons_rating);
            tv.setText(getResources().getString(R.string.rate) + ": " + config.getRating() + getResources().getString(R.string.position));
            tvPoints = hView.findViewById(R.id.nav_header_activity_lessons_points);

            courseUuid = config.getCourseUuid();
            listWords = dbConnector.getWordsInLibrary(courseUuid, true, true);

            tvNameEn = findViewById(R.id.activity_repeat_words_tv_name_en);
            tvCounter = findViewById(R.id.activity_repeat_words_tv_counter);

            Button btnPrev = findViewById(R.id.activity_repeat_words_btn_prev);
            Button btnNext = findViewById(R.id.activity_repeat_words_btn_next);
            Button btnPlay = findViewById(R.id.activity_repeat_words_btn_play);
            // Shared handler for the four images; it maps each view id to its slot 0–3 so that
            // checkAnswer can compare it with correctPosition.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.activity_repeat_words_img_1: {
                            checkAnswer(0);
                            break;
                        }
                        case R.id.activity_repeat_words_img_2: {
                            checkAnswer(1);
                            break;
                        }
                        case R.id.activity_repeat_words_img_3: {
                            checkAnswer(2);
                            break;
                        }
                        case R.id.activity_repeat_words_img_4: {
                            checkAnswer(3);
                            break;
                        }
                    }
                }
            };

            tv1 = findViewById(R.id.activity_repeat_words_tv_1);
            tv2 = findViewById(R.id.activity_repeat_words_tv_2);
            tv3 = findViewById(R.id.activity_repeat_words_tv_3);
            tv4 = findViewById(R.id.activity_repeat_words_tv_4);

            iv1 = findViewById(R.id.activity_repeat_words_img_1);
            iv1.setOnClickListener(onClickListener);
            iv2 = findViewById(R.id.activity_repeat_words_img_2);
            iv2.setOnClickListener(onClickListener);
            iv3 = findViewById(R.id.activity_repeat_words_img_3);
            iv3.setOnClickListener(onClickListener);
            iv4 = findViewById(R.id.activity_repeat_words_img_4);
            iv4.setOnClickListener(onClickListener);

            // Four words are the minimum for one correct answer plus three different distractors
            // in init's selection loop, so with fewer words the quiz is not started and a dialog
            // is shown instead.
            if (listWords.size() >= 4) {
                btnPlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        volume();
                    }
                });

                btnPrev.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // May go to -1; init wraps it to the last word.
                        wordCounter--;
                        init();
                    }
                });

                btnNext.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        wordCounter++;
                        init();
                    }
                });

                // Runs before prevTime is set, while it is still 0, so the huge gap fails init's
                // 60-second test and no time is booked for this first draw.
                init();

                // check for TTS data
                Intent checkTTSIntent = new Intent();
                // The result comes back in onActivityResult, which creates the engine only if
                // voice data is present.
                checkTTSIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
                startActivityForResult(checkTTSIntent, MY_DATA_CHECK_CODE);
            } else {
                // show message about no words
                final Dialog dialog = new Dialog(ActivityRepeatWords.this);
                dialog.setContentView(R.layout.dialog_question);
                TextView text = dialog.findViewById(R.id.dialog_error_title);
                text.setText(getResources().getString(R.string.library_empty));
                Button dialogBtn = dialog.findViewById(R.id.dialog_error_btn_ok);
                dialogBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Dismissing also opens the lessons screen, since this screen has nothing
                        // to quiz.
                        ActivityLessons.startActivity(getApplicationContext());
                    }
                });
                dialog.show();
                tvNameEn.setText("");
            }

            // Resets the timer after setup, so time on the first word counts from here.
            prevTime = System.currentTimeMillis();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * position is the tapped slot 0–3. A right answer advances to the next word and redraws, which
     * also books elapsed time through init; a wrong one only shows a toast and keeps the same word
     * and layout so the learner can try again.
     */
    private void checkAnswer(int position) {
        // With fewer than four words no quiz was started, so a tap answers nothing
        if (listWords.size() < 4) return;

        if (position == correctPosition) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.right), Toast.LENGTH_SHORT).show();
            wordCounter++;
            init();
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_right), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Redraws the quiz for wordCounter and books time, in this order: fetch today's report, wrap
     * the index, show the word and counter, build four answers with the correct one at a random
     * slot, load images and translations, speak if auto-volume is on, then add the elapsed
     * seconds.
     */
    private void init() {
        Config config = dbConnector.getConfig();

        // The report is looked up by user, the library label and today's date as yyyy-MM-dd, so
        // time on this screen within one day adds up in the same report.
        LessonReport lessonReport = dbConnector.getLessonReport(
                config.getUserUuid(),
                getResources().getString(R.string.library),
                new SimpleDateFormat("yyyy-MM-dd").format(new Date()));

        // Wraps in both directions: with 10 words, Prev from index 0 gives -1, which becomes 9;
        // Next from 9 gives 10, which becomes 0.
        if (wordCounter < 0) {
            wordCounter = listWords.size() - 1;
        } else if (wordCounter >= listWords.size()) {
            wordCounter = 0;
        }

        Word wordCurrent = listWords.get(wordCounter);

        tvNameEn.setText(wordCurrent.getNameEn());
        // Shown one-based, e.g. index 0 of 10 reads 1/10.
        tvCounter.setText((wordCounter + 1) + "/" + listWords.size());

        // A value from 0 to 3 inclusive.
        correctPosition = new Random().nextInt(4);
        Word w;
        List<Word> listRandom = new ArrayList<>();
        // The current word is added exactly when the list has grown to correctPosition entries, so
        // it lands at that index; e.g. with correctPosition 2, two distractors come first, then
        // the word, then one more. Distractors are drawn at random and redrawn until they differ,
        // by equals, from the current word and from those already chosen.
        while (listRandom.size() < 4) {
            if (correctPosition == listRandom.size()) {
                listRandom.add(wordCurrent);
            } else {
                w = listWords.get(new Random().nextInt(listWords.size()));
                if (!w.equals(wordCurrent) && !listRandom.contains(w)) {
                    listRandom.add(w);
                }
            }
        }

        if (listRandom.size() == 4) {
            // image 1
            String photoName = listRandom.get(0).getUuid().replace(" ", "_") + ".jpg";
            String imgPath = getApplicationContext().getFilesDir() + File.separator + "AlveTraPhoto" + File.separator + photoName;
            if ((new File(imgPath)).exists()) {
                iv1.setImageBitmap(BitmapFactory.decodeFile(imgPath));
            } else {
                iv1.setImageBitmap(null);
            }

            // Language 0 selects the getNameUa translation; any other value selects getNameRu.
            if (config.getLanguage() == 0) {
                tv1.setText(listRandom.get(0).getNameUa());
            } else {
                tv1.setText(listRandom.get(0).getNameRu());
            }

            // image 2
            photoName = listRandom.get(1).getUuid().replace(" ", "_") + ".jpg";
            imgPath = getApplicationContext().getFilesDir() + File.separator + "AlveTraPhoto" + File.separator + photoName;
            if ((new File(imgPath)).exists()) {
                iv2.setImageBitmap(BitmapFactory.decodeFile(imgPath));
            } else {
                iv2.setImageBitmap(null);
            }

            if (config.getLanguage() == 0) {
                tv2.setText(listRandom.get(1).getNameUa());
            } else {
                tv2.setText(listRandom.get(1).getNameRu());
            }

            // image 3
            photoName = listRandom.get(2).getUuid().replace(" ", "_") + ".jpg";
            imgPath = getApplicationContext().getFilesDir() + File.separator + "AlveTraPhoto" + File.separator + photoName;
            if ((new File(imgPath)).exists()) {
                iv3.setImageBitmap(BitmapFactory.decodeFile(imgPath));
            } else {
                iv3.setImageBitmap(null);
            }

            if (config.getLanguage() == 0) {
                tv3.setText(listRandom.get(2).getNameUa());
            } else {
                tv3.setText(listRandom.get(2).getNameRu());
            }

            // image 4
            photoName = listRandom.get(3).getUuid().replace(" ", "_") + ".jpg";
            imgPath = getApplicationContext().getFilesDir() + File.separator + "AlveTraPhoto" + File.separator + photoName;
            if ((new File(imgPath)).exists()) {
                iv4.setImageBitmap(BitmapFactory.decodeFile(imgPath));
            } else {
                iv4.setImageBitmap(null);
            }

            if (config.getLanguage() == 0) {
                tv4.setText(listRandom.get(3).getNameUa());
            } else {
                tv4.setText(listRandom.get(3).getNameRu());
            }
        } else {
            tv1.setText("");
            tv2.setText("");
            tv3.setText("");
            tv4.setText("");
        }

        // Speaks the new word right after it is drawn.
        if (isAutoVolume) {
            volume();
        }

        long current = System.currentTimeMillis();
        // Only gaps under a minute count, so idle time is not booked; e.g. 25,700 ms adds 25
        // seconds because integer division drops the fraction, while a 90-second gap adds nothing.
        // The int cast stays in range because the gap is below 60,000 ms here. prevTime moves
        // either way, so the next interval starts now.
        if (current - prevTime < 60 * 1000) {
            int seconds = ((int) (current - prevTime)) / 1000;

            lessonReport.setSeconds(lessonReport.getSeconds() + seconds);
            dbConnector.save(lessonReport);
        }
        prevTime = current;
    }

    /**
     * Speaks the shown word; this relies on init having already wrapped wordCounter into range,
     * and an empty list has nothing to speak.
     */
    private void volume() {
        if (listWords.size() == 0) return;

        String nameEn = listWords.get(wordCounter).getNameEn();
        // A three-character name with a space in the middle is cut to its first character, e.g. "x
        // y" becomes "x".
        if (nameEn.length() == 3) {
            if (nameEn.substring(1,2).equals(" ")) {
                nameEn = nameEn.substring(0, 1);
            }
        }
        speak(nameEn);
    }

    /**
     * NEW_TASK lets callers start it from a non-activity context, such as the application context
     * used by the empty-library dialog.
     */
    public static void startActivity(Context context) {
        Intent intent = new Intent(context, ActivityRepeatWords.class);
        //set flag
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        //start activity
        context.startActivity(intent);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Drawer selections are handed to ActivityLessons' shared handler with the application
        // context.
        return ActivityLessons.onNavigationItemSelected(getApplicationContext(), item.getItemId());
    }

    @Override
    public void onInit(int status) {
        // Locales are tried in the order English, UK, US, and only an exact LANG_AVAILABLE answer
        // is accepted; the first match also gets speech rate 0.6, slower than the normal 1.0.
        if (status == TextToSpeech.SUCCESS) {
            if (tts != null) {
                if (tts.isLanguageAvailable(Locale.ENGLISH) == TextToSpeech.LANG_AVAILABLE) {
                    tts.setLanguage(Locale.ENGLISH);
                    tts.setSpeechRate(0.6f);
                } else if (tts.isLanguageAvailable(Locale.UK) == TextToSpeech.LANG_AVAILABLE) {
                    tts.setLanguage(Locale.UK);
                    tts.setSpeechRate(0.6f);
                } else if (tts.isLanguageAvailable(Locale.US) == TextToSpeech.LANG_AVAILABLE) {
                    tts.setLanguage(Locale.US);
                    tts.setSpeechRate(0.6f);
                } else {
                    // With no usable English locale the engine is shut down and dropped, so later
                    // speak calls show the error toast.
                    tts.shutdown();
                    tts = null;
                }
            }
        } else if (status == TextToSpeech.ERROR) {
            Toast.makeText(this, R.string.error_speak, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MY_DATA_CHECK_CODE) {
            // On a pass the engine is created with this activity as its init listener, so onInit
            // runs once it is ready; otherwise the system installer is opened and tts stays null.
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                // the user has the necessary data - create the TTS
                tts = new TextToSpeech(this, this, "com.google.android.tts");
            } else {
                // no data - install it now
                Intent installTTSIntent = new Intent();
                installTTSIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                startActivity(installTTSIntent);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void speak(String text) {
        // Null means the engine was never created or found no English locale.
        if (tts != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // QUEUE_FLUSH drops anything still being spoken, so quick taps speak only the
                // latest word. The four-argument overload exists from Lollipop on; older versions
                // use the three-argument form.
                tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
            } else {
                tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
            }
        } else {
            Toast.makeText(this, R.string.error_speak, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        // Don't forget to shutdown!
        if (tts != null) {
            // Stops any speech first, then releases the engine's resources.
            tts.stop();
            tts.shutdown();
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        Config config = dbConnector.getConfig();
        // Points are reread on every start so the header shows the current total.
        tvPoints.setText(config.getPoints() + " " + getResources().getString(R.string.points_2));

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_library, menu);
        // Reuses the library screen's menu but hides its show, hide and filter items; only the
        // volume pair applies here.
        menu.findItem(R.id.menu_library_action_show_english).setVisible(false);
        menu.findItem(R.id.menu_library_action_show_ukr).setVisible(false);
        menu.findItem(R.id.menu_library_action_hide_english).setVisible(false);
        menu.findItem(R.id.menu_library_action_hide_ukr).setVisible(false);
        menu.findItem(R.id.menu_library_action_show_learned_words).setVisible(false);
        menu.findItem(R.id.menu_library_action_show_all_words).setVisible(false);
        final MenuItem itemVolumeOn = menu.findItem(R.id.menu_library_action_volume_on);
        final MenuItem itemVolumeOff = menu.findItem(R.id.menu_library_action_volume_off);

        // Exactly one volume item is visible: volume_on while auto-volume is on, volume_off while
        // it is off. autoVolume calls invalidateOptionsMenu, so this runs again after each toggle.
        if (isAutoVolume) {
            itemVolumeOn.setVisible(true);
            itemVolumeOff.setVisible(false);
        } else {
            itemVolumeOn.setVisible(false);
            itemVolumeOff.setVisible(true);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // both volume items toggle automatic pronunciation
        if (id == R.id.menu_library_action_volume_off) {
            autoVolume();
        } else if (id == R.id.menu_library_action_volume_on) {
            autoVolume();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Flips auto-volume, rebuilds the menu to swap the visible item, and speaks the current word
     * at once when switching on.
     */
    private void autoVolume() {
        isAutoVolume = !isAutoVolume;
        invalidateOptionsMenu();
        if (isAutoVolume) {
            volume();
        }
    }
}
