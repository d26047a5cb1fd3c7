/*
 * Runs a speaking drill over one lesson's words. Each word's translation and photo are shown, the
 * platform speech recognizer is launched, and its top result is compared with the English word,
 * ignoring case. onCreate loads the lesson and its words through SchemaHelper and wires the
 * buttons. Every move to a word goes through init, which also adds the time spent to today's
 * LessonReport. onActivityResult scores the answer in the stored Config points and advances
 * wordCounter. After the last word it shows a result dialog, and a round with no wrong answers is
 * recorded in the UserLesson row.
 */
package com.alvetra;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.alvetra.data.Config;
import com.alvetra.data.Lesson;
import com.alvetra.data.LessonReport;
import com.alvetra.data.SchemaHelper;
import com.alvetra.data.UserLesson;
import com.alvetra.data.Word;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ActivityLessonSpeak extends AppCompatActivity implements TextToSpeech.OnInitListener, TextToSpeechListener {
    /**
     * Reassigned in onCreate to a new SchemaHelper on the application context before any query
     * runs.
     */
    private SchemaHelper dbConnector = ActivityLessons.getDb();
    private Lesson lesson;
    private List<Word> listWords = new ArrayList<>();
    /**
     * Index into listWords of the word on screen; init wraps it back to 0 once it reaches the list
     * size.
     */
    private int wordCounter = 0;
    private TextView tvNameUa, tvCounter, tvError, tvPoints;
    /**
     * Time of the previous init call, or of onCreate, used to measure how long each word stayed on
     * screen.
     */
    private long prevTime;
    /**
     * Wrong answers since the round last restarted at the first word; init resets it whenever
     * wordCounter is 0, and a value of 0 at the end marks the lesson done.
     */
    private int errorCounter;
    private Button btnSpeak;
    private RoundedImageView ivPhoto;
    /**
     * onInit sets this to null when no English locale is available, and speak then shows an error
     * toast instead of speaking.
     */
    public TextToSpeech tts;
    /**
     * Request code that ties the recognizer result in onActivityResult back to showSpeakDialog.
     */
    private static final int RECOGNIZER_RESULT = 1234;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lesson_speak);

        try {
            dbConnector = new SchemaHelper(getApplicationContext());
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            Config config = dbConnector.getConfig();

            // The caller must pass the lesson UUID as the lesson_uuid extra; if the extra or the
            // lesson is missing, the code throws and the catch below leaves the screen only partly
            // set up.
            String lessonUuid = getIntent().getExtras().getString("lesson_uuid");
            lesson = dbConnector.getLessonByUuid(lessonUuid);
            // The parent lesson acts as the category, and its name becomes the title; if no parent
            // is found, the title is blank.
            Lesson categoryLesson = dbConnector.getLessonByUuid(lesson.getParentUuid());
            if (categoryLesson != null) {
                setTitle(categoryLesson.getName());
            } else {
                setTitle("");
            }
            toolbar.setSubtitle(lesson.getName());

            if (listWords.size() == 0) {
                listWords = dbConnector.getWordsByLessonUuid(lesson.getUuid(), true);
            }

            // получаем экземпляр элемента ImageView
            ivPhoto = findViewById(R.id.fragment_lesson_speek_iv_photo);

            btnSpeak = findViewById(R.id.fragment_lesson_speak_btn_speak);
            tvCounter = findViewById(R.id.fragment_lesson_speak_tv_counter);
            tvNameUa = findViewById(R.id.fragment_lesson_speak_tv_name_ua);
            tvError = findViewById(R.id.fragment_lesson_speak_tv_error);

            Button btnPrev = findViewById(R.id.fragment_lesson_speak_btn_prev);
            Button btnNext = findViewById(R.id.fragment_lesson_speak_btn_next);

            tvPoints = findViewById(R.id.fragment_lesson_speak_tv_points);
            tvPoints.setText(getResources().getString(R.string.points) + " " + config.getPoints());

            // Both buttons only change wordCounter and let init redraw; stepping past the last
            // word wraps to the first, e.g. with 5 words, index 5 becomes 0, and back from the
            // first to the last.
            btnPrev.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    wordCounter--;
                    init();
                }
            });
            btnNext.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    wordCounter++;
                    init();
                }
            });

            if (listWords.size() == 0) {
                listWords = dbConnector.getWordsByLessonUuid(lesson.getUuid(), true);
            }

            // The speak button gets its listener and the first word is drawn only when the lesson
            // has words.
            if (listWords.size() > 0) {
                btnSpeak.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        showSpeakDialog();
                    }
                });

                init();
            }

            // init runs before this line while prevTime is still 0, so that first gap is far over
            // a minute and adds no time.
            prevTime = System.currentTimeMillis();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Launches the recognizer for English; the answer comes back in onActivityResult under
     * RECOGNIZER_RESULT.
     */
    private void showSpeakDialog() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,"en");
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE,"en");
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "en");
        intent.putExtra("android.speech.extra.ONLY_RETURN_LANGUAGE_PREFERENCE", "en");
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());
        startActivityForResult(intent, RECOGNIZER_RESULT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Config is read fresh, so points are updated from the stored value rather than from an
        // earlier copy.
        Config config = dbConnector.getConfig();

        // A cancelled or failed recognition changes nothing except refreshing the points label at
        // the end.
        if (requestCode == RECOGNIZER_RESULT && resultCode == RESULT_OK) {
            ArrayList<String> textMatchList = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

            // Only the top-ranked hypothesis is checked; e.g. hearing "Apple" for the word "apple"
            // matches, because both sides are upper-cased.
            String recognized = textMatchList.get(0);
            Word word = listWords.get(wordCounter);
            if (recognized.toUpperCase().equals(word.getNameEn().toUpperCase())) {
                tvError.setText(getResources().getString(R.string.right) + " +" + 3 + " бала");
                tvError.setTextColor(ContextCompat.getColor(this, R.color.blue));

                wordCounter++;

                // After the last word the result dialog appears; e.g. two misses show the
                // lesson_done_with_error text followed by "2.".
                if (wordCounter >= listWords.size()) {
                    final Dialog dialog = new Dialog(this);
                    dialog.setContentView(R.layout.dialog_question);

                    TextView tvTitle = dialog.findViewById(R.id.dialog_error_title);
                    if (errorCounter == 0) {
                        tvTitle.setText(getResources().getString(R.string.lesson_done));

                        // Only a round with no mistakes stamps the UserLesson row with the current
                        // time and sets the listening flag.
                        UserLesson userLesson = dbConnector.getUserLesson(lesson.getUuid(), config.getUserUuid());
                        userLesson.setWorkDate((new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date()));
                        userLesson.setIsListening(1);
                        dbConnector.save(userLesson);
                    } else {
                        tvTitle.setText(getResources().getString(R.string.lesson_done_with_error) + " " + errorCounter + ".");
                    }

                    Button dialogBtnOK = dialog.findViewById(R.id.dialog_error_btn_ok);
                    dialogBtnOK.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });

                    dialog.show();

                    // Resetting here lets the delayed init start again at the first word, which
                    // also clears errorCounter.
                    wordCounter = 0;
                }

                // init runs half a second later, so the success text stays visible briefly before
                // init clears tvError.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        init();
                    }
                }, 500);

                // A right answer adds 3 points and saves them at once, e.g. 10 becomes 13.
                config.setPoints(config.getPoints() + 3);
                dbConnector.save(config);
            } else {
                // A wrong answer costs 1 point, e.g. 10 becomes 9; wordCounter stays put, so the
                // same word must be tried again.
                config.setPoints(config.getPoints() - 1);
                dbConnector.save(config);

                tvError.setText(getResources().getString(R.string.no_right) + " -1 бал. \n" + getResources().getString(R.string.no_right_2));
                tvError.setTextColor(Color.RED);
                errorCounter += 1;
            }
        }
        tvPoints.setText(getResources().getString(R.string.points) + " " + config.getPoints());
    }

    /**
     * Redraws the screen for listWords[wordCounter] and books the time since the previous call
     * into today's LessonReport; any exception shows a please-wait toast and leaves the activity.
     */
    private void init() {
        try {
            Config config = dbConnector.getConfig();
            // The report is keyed by user, lesson and today's date in yyyy-MM-dd, so time is
            // totalled per day.
            LessonReport lessonReport = dbConnector.getLessonReport(config.getUserUuid(), lesson.getUuid(), (new SimpleDateFormat("yyyy-MM-dd")).format(new Date()));

            // With no words it opens ActivityLesson for the same lesson; the get below then
            // throws, and the catch leaves this screen.
            if (listWords.size() == 0) {
                Intent intent = new Intent(getApplicationContext(), ActivityLesson.class);
                intent.putExtra("lesson_uuid", lesson.getUuid());
                startActivity(intent);
            }

            if (wordCounter >= listWords.size()) {
                wordCounter = 0;
            } else if (wordCounter < 0) {
                wordCounter = listWords.size() - 1;
            }

            if (wordCounter == 0) {
                errorCounter = 0;
            }

            Word word = listWords.get(wordCounter);
            // Language 0 shows the nameUa field; any other value shows nameRu.
            if (config.getLanguage() == 0) {
                tvNameUa.setText(word.getNameUa());
            } else {
                tvNameUa.setText(word.getNameRu());
            }
            tvError.setText("");

            // Photos are looked up by word UUID, with spaces turned into underscores and .jpg
            // appended, in AlveTraPhoto under internal files; e.g. "a b" maps to a_b.jpg. A
            // missing file clears the image.
            String strPhoto = word.getUuid().replace(" ", "_");
            strPhoto = strPhoto + ".jpg";
            String filePath = getApplicationContext().getFilesDir() + File.separator + "AlveTraPhoto" + File.separator + strPhoto;
            File f = new File(filePath);
            if (f.exists()) {
                Bitmap theBitmap = BitmapFactory.decodeFile(filePath);
                ivPhoto.setImageBitmap(theBitmap);
            } else {
                ivPhoto.setImageBitmap(null);
            }

            // Shown one-based, e.g. index 0 of 12 words reads 1/12.
            tvCounter.setText((wordCounter + 1) + "/" + listWords.size());

            long curTime = System.currentTimeMillis();
            // Gaps of a minute or more count as idle and are dropped; shorter ones add whole
            // seconds, e.g. 45900 ms adds 45.
            if (curTime - prevTime < 1000 * 60) {
                int seconds = (int) (curTime - prevTime) / 1000;
                lessonReport.setSeconds(lessonReport.getSeconds() + seconds);
                dbConnector.save(lessonReport);
            }
            // Updated even when the gap was dropped, so the next measurement starts from now.
            prevTime = curTime;
        } catch (Exception e) {
            Toast.makeText(this, R.string.please_wait, Toast.LENGTH_LONG).show();
            onBackPressed();
        }
    }

    /* Activity method that gets called when TTS engine checks */
    @Override
    public void onInit(int initStatus) {
        // Tries English, then UK English, then US English, using the first that is available with
        // a slower rate of 0.6; if none is available, tts becomes null.
        if (initStatus == TextToSpeech.SUCCESS) {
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
                    tts = null;
                }
            }
        } else if (initStatus == TextToSpeech.ERROR) {
            Toast.makeText(this, R.string.error_speak, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void speak(String text) {
        if (tts != null) {
            // The four-argument speak exists from Lollipop on; QUEUE_FLUSH drops anything still
            // queued.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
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
        // Stops any speech and frees the engine before the activity goes away.
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item){
        switch (item.getItemId()) {
            // The toolbar's up arrow acts like back, and the event still falls through to the
            // superclass.
            case android.R.id.home:
                onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
