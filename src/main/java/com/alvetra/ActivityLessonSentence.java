/*
 * Shows a lesson's sentences one at a time, with their English text and a Ukrainian or Russian
 * translation, and reads them aloud. onCreate loads the sentences, binds the play, back and
 * forward controls, shows the first sentence with init, and asks the system to check for
 * text-to-speech voice data. onActivityResult then creates the TextToSpeech engine, and onInit
 * chooses an English locale; speak uses the engine only once it has been set. Menu items switch
 * the hide-English, hide-translation and auto-play flags, and init and the menu both read those
 * flags to decide what is shown. init wraps wordCounter around the ends of the list, logs the time
 * spent, and starts downloading the next sentence's image ahead of time.
 */
package com.alvetra;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.alvetra.data.Config;
import com.alvetra.data.Lesson;
import com.alvetra.data.LessonReport;
import com.alvetra.data.SchemaHelper;
import com.alvetra.data.Word;
import com.alvetra.exchange.DownloadFileFromURL;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ActivityLessonSentence extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, TextToSpeech.OnInitListener, TextToSpeechListener {

    /**
     * Static, so it is shared by all instances and replaced in each onCreate.
     */
    private static SchemaHelper dbConnector;

    private TextView tvNameEn;
    private TextView tvNameUa;
    private TextView tvCounter;

    private List<Word> listWords = new ArrayList<>();
    /**
     * Stays null until voice data passes the check and onInit accepts a locale; speak reports an
     * error while it is null.
     */
    public TextToSpeech tts;
    private Lesson lesson;

    private boolean isHideUkr = false;
    private boolean isHideEn = false;
    private boolean isAutoVolume = false;

    private int wordCounter = 0;

    private boolean isRandom = false;

    private long prevTime;
    /**
     * Request code that ties the voice-data check in onCreate to its reply in onActivityResult.
     */
    public int MY_DATA_CHECK_CODE = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            dbConnector = new SchemaHelper(getApplicationContext());

            setContentView(R.layout.activity_lesson_sentence);
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            Config config = dbConnector.getConfig();

            // Any missing extra or lesson throws here and is only printed by the catch at the end
            // of onCreate.
            String lessonUuid = getIntent().getExtras().getString("lesson_uuid");
            lesson = dbConnector.getLessonByUuid(lessonUuid);
            Lesson lessonParent = dbConnector.getLessonByUuid(lesson.getParentUuid());

            if(lessonParent != null){
                setTitle(lessonParent.getName());
            } else {
                setTitle("");
            }

            toolbar.setSubtitle(lesson.getName());

            if(listWords.size() == 0){
                // The order of sentences follows the random flag stored in Config.
                listWords = dbConnector.getSentencesByLessonUuid(lesson.getUuid(), config.isRandom());
            }

            tvNameEn = findViewById(R.id.fragment_lesson_library_tv_name_en);
            tvNameUa = findViewById(R.id.fragment_lesson_library_tv_name_ua);
            tvCounter = findViewById(R.id.fragment_lesson_library_tv_counter);
            // The control with id btn_prev steps back and the one with sentence_btn_next steps
            // forward; init wraps the index at both ends.
            Button buttonPrev = findViewById(R.id.fragment_lesson_library_btn_prev);
            Button buttonNext = findViewById(R.id.fragment_lesson_sentence_btn_next);
            Button buttonPlay = findViewById(R.id.fragment_lesson_new_words_btn_play);

            if(listWords.size() > 0) {
                buttonPlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        volume();
                    }
                });

                tvNameEn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        volume();
                    }
                });

                tvNameUa.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        volume();
                    }
                });

                buttonPrev.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        wordCounter--;
                        init();
                    }
                });

                buttonNext.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        wordCounter++;
                        init();
                    }
                });

                // The first sentence is shown before the engine exists, so auto-play cannot speak
                // at this point.
                init();

                Intent checkIntent = new Intent();
                checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
                // The check reply arrives in onActivityResult, which either creates the engine or
                // opens the voice-data installer.
                startActivityForResult(checkIntent, MY_DATA_CHECK_CODE);
            } else {
                final Dialog dialog = new Dialog(this);
                dialog.setContentView(R.layout.dialog_question);

                TextView tvInfo = dialog.findViewById(R.id.dialog_error_title);
                tvInfo.setText(getResources().getString(R.string.library_empty));

                Button buttonOk = dialog.findViewById(R.id.dialog_error_btn_ok);

                buttonOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // For an empty lesson, OK closes the dialog and opens the lesson list.
                        ActivityLessons.startActivity(getApplicationContext());
                    }
                });

                dialog.show();
                tvNameEn.setText("");
                tvNameUa.setText("");
            }

            prevTime = System.currentTimeMillis();


        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Wraps the index, fills the text views according to the hide flags, updates the counter,
     * prefetches the next image, plays audio if auto-play is on, and adds the elapsed time to
     * today's report.
     */
    private void init() {
        if(listWords.size() == 0) return;

        Config config = dbConnector.getConfig();

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date();

        LessonReport lessonReport = dbConnector.getLessonReport(config.getUserUuid(), lesson.getUuid(), dateFormat.format(date));

        // Wraparound: with 5 sentences, stepping back from index 0 gives -1, which becomes 4, and
        // stepping forward from 4 gives 5, which becomes 0.
        if(wordCounter < 0) {
            wordCounter = listWords.size() - 1;
        } else if (wordCounter >= listWords.size()){
            wordCounter = 0;
        }

        Word word = listWords.get(wordCounter);

        tvNameEn.setText(word.getNameEn());

        if(isHideUkr) {
            tvNameUa.setText("");
        } else {
            if (config.getLanguage() == 0) {
                tvNameUa.setText(word.getNameUa());
            } else {
                tvNameUa.setText(word.getNameRu());
            }
        }

        if(isHideEn) {
            tvNameEn.setText("");
        } else {
            tvNameEn.setText(word.getNameEn());
        }

        tvCounter.setText(Integer.toString(wordCounter + 1) + "/" + listWords.size());

        // Only the following sentence is prefetched, and only when its image file is not already
        // in AlveTraPhoto, so one is usually ready before the learner reaches it.
        if((wordCounter + 1) < listWords.size()) {
            Word nextWord = listWords.get(wordCounter + 1);
            String fileName = nextWord.getUuid().replace(" ", "_") + ".jpg";
            String path = getApplicationContext().getFilesDir() + File.separator + "AlveTraPhoto" + File.separator + fileName;

            File imageFile = new File(path);

            if(!imageFile.exists()) {
                DownloadFileFromURL downloadFileFromURL = new DownloadFileFromURL();
                downloadFileFromURL.setContext(getApplicationContext());
                downloadFileFromURL.execute(nextWord.getUuid());
            }
        }

        if(isAutoVolume) volume();

        long time = System.currentTimeMillis();

        // As in the reading quiz, gaps of 60 seconds or more are not counted, and shorter gaps are
        // truncated to whole seconds.
        if((time - prevTime) < (60 * 1000)) {
            int seconds = (int) (time - prevTime) / 1000;
            lessonReport.setSeconds(lessonReport.getSeconds() + seconds);
            dbConnector.save(lessonReport);
        }

        prevTime = time;
    }

    /**
     * Reads the current sentence's English text aloud; a three-character text with a space in the
     * middle is cut to its first character, so "A a" is spoken as "A".
     */
    private void volume() {
        if(listWords.size() == 0) return;

        Word word = listWords.get(wordCounter);
        String textToSay = word.getNameEn();

        if(textToSay.length() == 3 && textToSay.substring(1, 2).equals(" ")){
            textToSay = textToSay.substring(0, 1);
        }

        speak(textToSay);
    }

    @Override
    public void onInit(int status) {
        // The locales are tried in the order ENGLISH, UK, US, and the first one reporting exactly
        // LANG_AVAILABLE is used at 0.6 speed; if none does, the engine is shut down, tts is set
        // to null and later speak calls show the error toast.
        if (status == TextToSpeech.SUCCESS) {
            if(tts != null) {
                if(tts.isLanguageAvailable(Locale.ENGLISH) == TextToSpeech.LANG_AVAILABLE) {
                    tts.setLanguage(Locale.ENGLISH);
                    tts.setSpeechRate(0.6f);
                } else if(tts.isLanguageAvailable(Locale.UK) == TextToSpeech.LANG_AVAILABLE) {
                    tts.setLanguage(Locale.UK);
                    tts.setSpeechRate(0.6f);
                } else if(tts.isLanguageAvailable(Locale.US) == TextToSpeech.LANG_AVAILABLE) {
                    tts.setLanguage(Locale.US);
                    tts.setSpeechRate(0.6f);
                } else {
                    tts.shutdown();
                    tts = null;
                }
            }
        } else if (status == TextToSpeech.ERROR) {
            Toast.makeText(this, R.string.error_speak, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onNavigationItemSelected(final MenuItem item) {
        return ActivityLessons.onNavigationItemSelected(getApplicationContext(), item.getItemId());
    }

    /**
     * Of each pair of show and hide items, only one is visible, chosen by the current flag; the
     * toggle methods call invalidateOptionsMenu so this runs again after each change.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_library, menu);

        MenuItem itemShowLearned = menu.findItem(R.id.menu_library_action_show_learned_words);
        itemShowLearned.setVisible(false);

        MenuItem itemShowAll = menu.findItem(R.id.menu_library_action_show_all_words);
        itemShowAll.setVisible(false);

        MenuItem itemShowEnglish = menu.findItem(R.id.menu_library_action_show_english);
        MenuItem itemHideEnglish = menu.findItem(R.id.menu_library_action_hide_english);

        if(isHideEn) {
            itemShowEnglish.setVisible(true);
            itemHideEnglish.setVisible(false);
        } else {
            itemShowEnglish.setVisible(false);
            itemHideEnglish.setVisible(true);
        }

        MenuItem itemShowUkr = menu.findItem(R.id.menu_library_action_show_ukr);
        MenuItem itemHideUkr = menu.findItem(R.id.menu_library_action_hide_ukr);

        if(isHideUkr) {
            itemShowUkr.setVisible(true);
            itemHideUkr.setVisible(false);
        } else {
            itemShowUkr.setVisible(false);
            itemHideUkr.setVisible(true);
        }

        MenuItem itemVolumeOn = menu.findItem(R.id.menu_library_action_volume_on);
        MenuItem itemVolumeOff = menu.findItem(R.id.menu_library_action_volume_off);

        if(isAutoVolume) {
            itemVolumeOn.setVisible(true);
            itemVolumeOff.setVisible(false);
        } else {
            itemVolumeOn.setVisible(false);
            itemVolumeOff.setVisible(true);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Handle item selection
        final int id = menuItem.getItemId();

        // Both items of a pair call the same toggle, because only one of them is ever visible.
        if(id == R.id.menu_library_action_show_english
                || id == R.id.menu_library_action_hide_english) {
            showHideEnglish();
        }

        if(id == R.id.menu_library_action_show_ukr
                || id == R.id.menu_library_action_hide_ukr) {
            showHideUkr();
        }

        if(id == R.id.menu_library_action_volume_off
                || id == R.id.menu_library_action_volume_on) {
            autoVolume();
        }

        if(id == android.R.id.home){
            onBackPressed();
        }

        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Turning auto-play on speaks the current sentence at once; after that, init speaks on every
     * move.
     */
    private void autoVolume(){
        isAutoVolume = !isAutoVolume;

        invalidateOptionsMenu();

        if(isAutoVolume) {
            volume();
        }
    }

    /**
     * Flips the order flag, reloads the sentences in that order, and restarts from the first one.
     */
    private void random(){
        isRandom = !isRandom;

        listWords = dbConnector.getSentencesByLessonUuid(lesson.getUuid(), isRandom);
        wordCounter = 0;
        init();
    }

    /**
     * The text view is updated here directly rather than through init, so no time is logged and no
     * audio plays.
     */
    private void showHideEnglish(){
        isHideEn = !isHideEn;

        if(isHideEn) {
            tvNameEn.setText("");
        } else if(listWords.size() > 0) {
            final Word word = listWords.get(wordCounter);
            tvNameEn.setText(word.getNameEn());
        }
        invalidateOptionsMenu();
    }

    private void showHideUkr(){
        isHideUkr = !isHideUkr;

        if(isHideUkr) {
            tvNameUa.setText("");
        } else if(listWords.size() > 0) {
            final Word word = listWords.get(wordCounter);
            final Config config = dbConnector.getConfig();

            if (config.getLanguage() == 0) {
                tvNameUa.setText(word.getNameUa());
            } else {
                tvNameUa.setText(word.getNameRu());
            }
        }
        invalidateOptionsMenu();
    }

    /**
     * QUEUE_FLUSH stops anything being spoken before the new text starts; from Lollipop on, the
     * four-argument overload is used.
     */
    @Override
    public void speak(String textToSpeech) {
        if (tts != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                tts.speak(textToSpeech, TextToSpeech.QUEUE_FLUSH, null, null);
            } else {
                tts.speak(textToSpeech, TextToSpeech.QUEUE_FLUSH, null);
            }
        } else {
            Toast.makeText(this, R.string.error_speak, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MY_DATA_CHECK_CODE) {
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                // The engine is requested by package name, and its readiness is reported through
                // onInit.
                tts = new TextToSpeech(this, this, "com.google.android.tts");
            } else {
                Intent installIntent = new Intent();
                installIntent.setAction(
                        TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                startActivity(installIntent);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Stopping and shutting down the engine frees it when the activity is destroyed.
     */
    protected void onDestroy() {
        if(tts != null){
            tts.stop();
            tts.shutdown();
        }
        super.onDestroy();
    }
}
