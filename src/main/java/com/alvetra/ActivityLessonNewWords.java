/*
 * Runs a flashcard lesson: it loads a lesson's words from the local database and shows each one
 * with its English name, its Ukrainian or Russian name, an example sentence and a photo. On
 * alternate passes, words already marked as learned become a four-picture quiz. Every navigation
 * step goes through init(), which wraps the current index, picks the learning or quiz layout,
 * prefetches the next photo and adds the time spent to today's report. Learned flags are saved per
 * word and rolled up into the user's lesson state by refreshLessonDone(). Speech uses a
 * TextToSpeech engine that is created only after the platform's voice-data check returns to
 * onActivityResult().
 */
package com.alvetra;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.alvetra.data.Config;
import com.alvetra.data.Lesson;
import com.alvetra.data.LessonReport;
import com.alvetra.data.SchemaHelper;
import com.alvetra.data.UserLesson;
import com.alvetra.data.Word;
import com.alvetra.exchange.DownloadFileFromURL;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * Acts as its own navigation, speech-init and speaking listener, so speak() here is the single
 * path by which word text reaches the engine.
 */
public class ActivityLessonNewWords extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, TextToSpeech.OnInitListener, TextToSpeechListener {

    /**
     * Static, yet replaced with a new helper on every onCreate(); all reads and saves in this
     * screen go through it.
     */
    private static SchemaHelper dbConnector;
    /**
     * Words in display order; reloaded from the database each time the index runs past the end.
     */
    private List<Word> listWords = new ArrayList<>();
    private boolean isHideUkr = false;
    private boolean isHideEn = false;
    private boolean isAutoVolume = false;
    /**
     * Index into listWords; the buttons change it freely and init() wraps it back into range
     * before any use.
     */
    private int wordCounter = 0;
    /**
     * Passed as the ordering flag to every word query in this screen.
     */
    private boolean isRandom = true;
    /**
     * Flips each time init() wraps past the last word, so passes alternate between learning cards
     * and quiz cards.
     */
    private boolean isTest = false;

    /**
     * Request code matched in onActivityResult() to recognise the voice-data check.
     */
    public int MY_DATA_CHECK_CODE = 0;
    /**
     * Stays null until the voice check passes, and is set back to null in onInit() when no English
     * locale is available; speak() checks for null.
     */
    public TextToSpeech tts;

    /**
     * Slot in test_words holding the right answer; checkAnswer() compares the tapped image's slot
     * with it.
     */
    private int correctPosition;

    private TextView tvNameUa;
    private TextView tvNameEn;
    private TextView tvSentenceUa;
    private TextView tvSentenceEn;
    private TextView tvCounter;
    private RoundedImageView ivPhoto;
    private TextView tv1;
    private TextView tv2;
    private TextView tv3;
    private TextView tv4;
    private RoundedImageView iv2;
    private RoundedImageView iv1;
    private RoundedImageView iv3;
    private RoundedImageView iv4;
    private Lesson lesson;

    private LinearLayout llNewWord;
    private LinearLayout llTest;
    /**
     * Time in milliseconds of the last init(), used to measure how long the previous card was
     * shown.
     */
    private long prevTime;
    private Button btnDone;
    private Button btnPlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Everything after the base call is inside one try block, so any failure, such as missing
        // extras or an unknown lesson, is only printed and leaves the screen partly built.
        try {
            dbConnector = new SchemaHelper(this.getApplicationContext());
            setContentView(R.layout.activity_lesson_new_words);

            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            Bundle extras = getIntent().getExtras();
            // The caller must pass the lesson's uuid under lesson_uuid.
            String lessonUuid = extras.getString("lesson_uuid");

            this.lesson = dbConnector.getLessonByUuid(lessonUuid);
            // Runs before the word list is loaded because it queries its own copy of the words.
            refreshLessonDone();
            Lesson parent_lesson = dbConnector.getLessonByUuid(this.lesson.getParentUuid());

            if (parent_lesson != null) {
                this.setTitle(parent_lesson.getName());
            } else {
                this.setTitle("");
            }
            toolbar.setSubtitle(this.lesson.getName());

            // listWords starts empty, so this load always happens on creation.
            if (this.listWords.size() == 0) {
                this.listWords = dbConnector.getWordsByLessonUuid(this.lesson.getUuid(), this.isRandom);
            }

            llNewWord = findViewById(R.id.fragment_lesson_library_ll_new_word);
            llTest = findViewById(R.id.fragment_lesson_library_ll_test);

            tvNameEn = findViewById(R.id.fragment_lesson_library_tv_name_en);
            tvNameUa = findViewById(R.id.fragment_lesson_library_tv_name_ua);
            tvSentenceEn = findViewById(R.id.fragment_lesson_library_tv_sentence_en);
            tvSentenceUa = findViewById(R.id.fragment_lesson_library_tv_sentence_ua);
            tvCounter = findViewById(R.id.fragment_lesson_library_tv_counter);
            ivPhoto = findViewById(R.id.fragment_lesson_library_iv_photo);

            Button btnPrev = findViewById(R.id.fragment_lesson_new_words_btn_prev);
            Button btnNext = findViewById(R.id.fragment_lesson_new_words_btn_next);

            btnDone = findViewById(R.id.fragment_lesson_new_words_btn_is_done);
            btnPlay = findViewById(R.id.fragment_lesson_new_words_btn_play);

            // One listener serves all four quiz images; the view id maps to slot 0 to 3, matching
            // the order of test_words.
            View.OnClickListener ocl_test = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switch (view.getId()) {
                        case R.id.fragment_lesson_library_img_1: {
                            checkAnswer(0);
                            break;
                        }
                        case R.id.fragment_lesson_library_img_2: {
                            checkAnswer(1);
                            break;
                        }
                        case R.id.fragment_lesson_library_img_3: {
                            checkAnswer(2);
                            break;
                        }
                        case R.id.fragment_lesson_library_img_4: {
                            checkAnswer(3);
                            break;
                        }
                    }
                }
            };

            tv1 = findViewById(R.id.fragment_lesson_library_tv_1);
            tv2 = findViewById(R.id.fragment_lesson_library_tv_2);
            tv3 = findViewById(R.id.fragment_lesson_library_tv_3);
            tv4 = findViewById(R.id.fragment_lesson_library_tv_4);

            iv1 = findViewById(R.id.fragment_lesson_library_img_1);
            iv1.setOnClickListener(ocl_test);
            iv2 = findViewById(R.id.fragment_lesson_library_img_2);
            iv2.setOnClickListener(ocl_test);
            iv3 = findViewById(R.id.fragment_lesson_library_img_3);
            iv3.setOnClickListener(ocl_test);
            iv4 = findViewById(R.id.fragment_lesson_library_img_4);
            iv4.setOnClickListener(ocl_test);

            // Controls that index listWords are only wired when the lesson has words; otherwise a
            // dialog sends the user back to the lessons screen.
            if (this.listWords.size() > 0) {
                btnPlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        volume();
                    }
                });

                ivPhoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        volume();
                    }
                });

                btnPrev.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        vibration(5);
                        // May go to -1; init() wraps it to the last word.
                        wordCounter--;
                        init();
                    }
                });

                btnNext.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        vibration(5);
                        // Going past the end makes init() restart at 0 and switch between learning
                        // and quiz passes.
                        wordCounter++;
                        init();
                    }
                });

                btnDone.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        vibration(50);
                        // Toggles the learned flag: 1 becomes 0 and any other value becomes 1. It
                        // then saves the word and recomputes the lesson's overall state.
                        Word word = listWords.get(wordCounter);
                        if (word.getIsDone() == 1) {
                            word.setIsDone(0);
                        } else {
                            word.setIsDone(1);
                        }
                        refreshButtonDone(word);
                        dbConnector.save(word);
                        refreshLessonDone();
                    }
                });

                // The first render happens before prevTime is set, so prevTime is still 0 and the
                // elapsed time is far above a minute; nothing is added to the report for it.
                init();

                Intent checkIntent = new Intent();
                checkIntent
                        .setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
                // Asks the platform whether voice data is installed; the result arrives in
                // onActivityResult(), which creates tts.
                startActivityForResult(checkIntent, MY_DATA_CHECK_CODE);
            } else {
                final Dialog dialog = new Dialog(this);
                dialog.setContentView(R.layout.dialog_question);

                TextView dialog_error_title = dialog.findViewById(R.id.dialog_error_title);
                dialog_error_title.setText(getResources().getString(R.string.library_empty));

                Button  dialogButton = dialog.findViewById(R.id.dialog_error_btn_ok);
                dialogButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        ActivityLessons.startActivity(getApplicationContext());
                    }
                });

                dialog.show();

                tvNameEn.setText("");
                tvNameUa.setText("");
                tvSentenceEn.setText("");
                tvSentenceUa.setText("");
                ivPhoto.setVisibility(View.GONE);
            }

            // Starts the timer for the first card.
            this.prevTime = System.currentTimeMillis();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles a tap on quiz slot ind. A right answer advances to the next word. A wrong one clears
     * the word's learned flag, saves it and recomputes the lesson's state without moving, so the
     * re-render shows the same word as a learning card, because only words with flag 1 are
     * quizzed. Example: slot 2 tapped while correctPosition is 1 sets the flag to 0, and the next
     * init() shows that word's card.
     */
    private void checkAnswer(int ind) {
        // Fewer than four words build no quiz round, so a tap answers nothing
        if (this.listWords.size() < 4) return;

        if (ind == correctPosition) {
            Toast.makeText(this.getApplicationContext(),
                    getResources().getString(R.string.right), Toast.LENGTH_SHORT).show();
            this.wordCounter++;
        } else {
            Toast.makeText(this.getApplicationContext(),
                    getResources().getString(R.string.no_right), Toast.LENGTH_SHORT).show();
            Word word = this.listWords.get(this.wordCounter);
            word.setIsDone(0);
            dbConnector.save(word);
            refreshLessonDone();
        }
        init();
    }

    /**
     * Rolls the word flags up into the user's lesson record: 1 when any word still has flag 0,
     * otherwise 2, which includes a lesson with no words. The record is looked up by lesson uuid
     * and the user uuid from config, and is written only when its value differs.
     */
    private void refreshLessonDone() {
        int isDone = 2;
        List<Word> words = dbConnector.getWordsByLessonUuid(this.lesson.getUuid(), this.isRandom);

        for (Word word:words) {
            if (word.getIsDone() == 0) {
                isDone = 1;
                break;
            }
        }

        Config config = dbConnector.getConfig();
        UserLesson userLesson = dbConnector.getUserLesson(this.lesson.getUuid(), config.getUserUuid());
        if (userLesson.getIsDone() != isDone) {
            userLesson.setIsDone(isDone);
            dbConnector.save(userLesson);
        }
    }

    /**
     * Инициализация данных в окне
     */
    private void init() {
        // With no words there is nothing to index; onCreate() shows the empty-lesson dialog
        // instead.
        if (this.listWords.size() == 0) {
            return;
        }

        Config config = dbConnector.getConfig();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String dt = sdf.format(new Date());
        // Today's report row is keyed by the user, the lesson and the date as yyyy-MM-dd.
        // It receives the seconds added at the end of this method.
        LessonReport lessonReport = dbConnector.getLessonReport(config.getUserUuid(), this.lesson.getUuid(), dt);

        // Wraps the index: -1 goes to the last word, while size goes to 0, flips the pass type and
        // reloads the list. Example with 10 words: pressing next on 10/10 gives index 10, which
        // becomes 0 with isTest inverted.
        if (this.wordCounter < 0) {
            this.wordCounter = this.listWords.size() - 1;
        } else if (this.wordCounter >= this.listWords.size()) {
            this.wordCounter = 0;
            this.isTest = !this.isTest;
            this.listWords = dbConnector.getWordsByLessonUuid(this.lesson.getUuid(), this.isRandom);
        }

        Word word = this.listWords.get(this.wordCounter);
        // Set before the layout choice so the English word stays visible as the prompt in quiz
        // mode; the learning branch sets it again under isHideEn.
        this.tvNameEn.setText(word.getNameEn());

        // The sentence lookup may return null, which clears both sentence views.
        Word sentence = dbConnector.getSentenceByWord(word);
        if (sentence != null) {
            this.tvSentenceEn.setText(sentence.getNameEn());
            // Language 0 selects the Ukrainian fields; any other value selects the Russian ones,
            // as elsewhere in this screen.
            if (config.getLanguage() == 0) {
                this.tvSentenceUa.setText(sentence.getNameUa());
            } else {
                this.tvSentenceUa.setText(sentence.getNameRu());
            }
        } else {
            this.tvSentenceEn.setText("");
            this.tvSentenceUa.setText("");
        }

        boolean isTestTemp = false;

        // Only words already marked learned are quizzed, and only on quiz passes; all others show
        // as learning cards.
        if ((word.getIsDone() == 1) && (this.isTest)) {
            isTestTemp = true;
        }

        // One-based for display: index 2 of 10 shows 3/10.
        this.tvCounter.setText(this.wordCounter + 1 + "/" + this.listWords.size());

        if (isTestTemp) {
            this.llNewWord.setVisibility(View.GONE);
            this.llTest.setVisibility(View.VISIBLE);

            // The right answer's slot is drawn first. The loop then fills slots in order, putting
            // the current word at that slot and a random other word everywhere else.
            this.correctPosition = new Random().nextInt(4);
            List<Word> test_words = new ArrayList<>();
            // four distinct choices need at least four words in the lesson
            while (test_words.size() < 4 && this.listWords.size() >= 4) {
                if (this.correctPosition == test_words.size()) {
                    test_words.add(word);
                } else {
                    // A draw equal to the current word, or one already chosen, is dropped, and the
                    // same slot is drawn again. Example: correctPosition 1 gives slot 0 a
                    // distractor, slot 1 the current word, and slots 2 and 3 further distractors.
                    Word test_word = this.listWords.get(new Random().nextInt(this.listWords.size()));
                    if (!test_word.equals(word) && !test_words.contains(test_word))
                        test_words.add(test_word);
                }
            }

            if (test_words.size() == 4) {
                // Photos are read from AlveTraPhoto under the app's files directory. Each file
                // is named by the word's uuid, with spaces turned into underscores, plus .jpg; a
                // missing file clears the image.
                String img_file_name = test_words.get(0).getUuid().replace(" ", "_") + ".jpg";
                String img_file_name_destination = this.getApplicationContext().getFilesDir() + File.separator +
                        "AlveTraPhoto" + File.separator + img_file_name;
                File test_file = new File(img_file_name_destination);

                if (test_file.exists()) {
                    Bitmap bmp = BitmapFactory.decodeFile(img_file_name_destination);
                    iv1.setImageBitmap(bmp);
                } else {
                    iv1.setImageBitmap(null);
                }

                // Each slot's label uses the same language switch as the card, so text and picture
                // come from the same word.
                if (config.getLanguage() == 0) {
                    tv1.setText(test_words.get(0).getNameUa());
                } else {
                    tv1.setText(test_words.get(0).getNameRu());
                }

                img_file_name = test_words.get(1).getUuid().replace(" ", "_") + ".jpg";
                img_file_name_destination = this.getApplicationContext().getFilesDir() + File.separator +
                        "AlveTraPhoto" + File.separator + img_file_name;
                test_file = new File(img_file_name_destination);

                if (test_file.exists()) {
                    Bitmap bmp = BitmapFactory.decodeFile(img_file_name_destination);
                    iv2.setImageBitmap(bmp);
                } else {
                    iv2.setImageBitmap(null);
                }

                if (config.getLanguage() == 0) {
                    tv2.setText(test_words.get(1).getNameUa());
                } else {
                    tv2.setText(test_words.get(1).getNameRu());
                }

                img_file_name = test_words.get(2).getUuid().replace(" ", "_") + ".jpg";
                img_file_name_destination = this.getApplicationContext().getFilesDir() + File.separator +
                        "AlveTraPhoto" + File.separator + img_file_name;
                test_file = new File(img_file_name_destination);

                if (test_file.exists()) {
                    Bitmap bmp = BitmapFactory.decodeFile(img_file_name_destination);
                    iv3.setImageBitmap(bmp);
                } else {
                    iv3.setImageBitmap(null);
                }

                if (config.getLanguage() == 0) {
                    tv3.setText(test_words.get(2).getNameUa());
                } else {
                    tv3.setText(test_words.get(2).getNameRu());
                }

                img_file_name = test_words.get(3).getUuid().replace(" ", "_") + ".jpg";
                img_file_name_destination = this.getApplicationContext().getFilesDir() + File.separator +
                        "AlveTraPhoto" + File.separator + img_file_name;
                test_file = new File(img_file_name_destination);

                if (test_file.exists()) {
                    Bitmap bmp = BitmapFactory.decodeFile(img_file_name_destination);
                    iv4.setImageBitmap(bmp);
                } else {
                    iv4.setImageBitmap(null);
                }

                if (config.getLanguage() == 0) {
                    tv4.setText(test_words.get(3).getNameUa());
                } else {
                    tv4.setText(test_words.get(3).getNameRu());
                }
            } else {
                // With fewer than four words no choices are built, so the labels are blanked while
                // the images keep what they showed before, and checkAnswer scores no tap.
                tv1.setText("");
                tv2.setText("");
                tv3.setText("");
                tv4.setText("");
            }
        } else {
            this.llNewWord.setVisibility(View.VISIBLE);
            this.llTest.setVisibility(View.GONE);

            // Hide flags blank the names but leave the photo and sentence visible.
            if (this.isHideUkr) {
                this.tvNameUa.setText("");
            } else {
                if (config.getLanguage() == 0) {
                    this.tvNameUa.setText(word.getNameUa());
                } else {
                    this.tvNameUa.setText(word.getNameRu());
                }
            }

            if (this.isHideEn) {
                this.tvNameEn.setText("");
            } else {
                this.tvNameEn.setText(word.getNameEn());
            }

            String img_file_name = word.getUuid().replace(" ", "_") + ".jpg";
            String img_file_name_destination = this.getApplicationContext().getFilesDir() + File.separator +
                    "AlveTraPhoto" + File.separator + img_file_name;
            File test_file = new File(img_file_name_destination);

            if (test_file.exists()) {
                Bitmap bmp = BitmapFactory.decodeFile(img_file_name_destination);
                ivPhoto.setImageBitmap(bmp);
            } else {
                ivPhoto.setImageBitmap(null);
            }

            // Prefetches the next word's photo in the background when it is not on disk yet, so it
            // is usually present when the user moves on. The last word has no next word and
            // triggers nothing.
            if ((this.wordCounter + 1) < this.listWords.size()) {
                Word word_next = this.listWords.get(this.wordCounter + 1);
                img_file_name = word_next.getUuid().replace(" ", "_") + ".jpg";
                img_file_name_destination = this.getApplicationContext().getFilesDir() + File.separator +
                        "AlveTraPhoto" + File.separator + img_file_name;
                test_file = new File(img_file_name_destination);
                if (!test_file.exists()) {
                    DownloadFileFromURL downloadFileFromURL = new DownloadFileFromURL();
                    downloadFileFromURL.setContext(this.getApplicationContext());
                    downloadFileFromURL.execute(word_next.getUuid());
                }
            }

            // The learned button is only refreshed in learning mode; quiz mode leaves its look
            // unchanged.
            this.refreshButtonDone(word);
        }

        // With auto volume on, every card is spoken as soon as it is shown, in either mode.
        if (this.isAutoVolume) {
            volume();
        }

        long nowTime = System.currentTimeMillis();
        // Only gaps under a minute count toward study time, so a card left open longer adds
        // nothing. Example: 45,300 ms since the last card adds 45 seconds, while 75,000 ms adds
        // none, yet the timer still restarts.
        if ((nowTime - this.prevTime) < 60000) {
            // The cast happens before the division, which keeps the value exact here because the
            // gap is under 60000.
            int seconds = (int)(nowTime - this.prevTime) / 1000;
            lessonReport.setSeconds(lessonReport.getSeconds() + seconds);
            dbConnector.save(lessonReport);
        }
        this.prevTime = nowTime;
    }

    private void refreshButtonDone(Word word) {
        // Flag 0 shows the not-done icon; any other value shows the done icon.
        if (word.getIsDone() == 0) {
            this.btnDone.setBackgroundResource(R.mipmap.is_not_done);
        } else {
            this.btnDone.setBackgroundResource(R.mipmap.is_done);
        }
    }

    private void volume() {
        if (this.listWords.size() == 0) return;

        // Speaks the current word's English name. A three-character name with a space in the
        // middle is cut to its first character, so, for example, "X Y" is spoken as "X".
        String txt = this.listWords.get(this.wordCounter).getNameEn();
        if ((txt.length() == 3) && (txt.substring(1,2).equals(" "))) {
            txt = txt.substring(0, 1);
        }
        speak(txt);
    }

    @Override
    public void onInit(int status) {
        // Tries the English locales in the order ENGLISH, UK, US, accepting only a LANG_AVAILABLE
        // result, and sets a slowed rate of 0.6. If none match, tts is shut down and dropped so
        // that speak() reports the error instead of speaking.
        if (status == TextToSpeech.SUCCESS) {
            if (this.tts != null) {
                if (this.tts.isLanguageAvailable(Locale.ENGLISH) == TextToSpeech.LANG_AVAILABLE) {
                    this.tts.setLanguage(Locale.ENGLISH);
                    this.tts.setSpeechRate(0.6f);
                } else if (this.tts.isLanguageAvailable(Locale.UK) == TextToSpeech.LANG_AVAILABLE) {
                    this.tts.setLanguage(Locale.UK);
                    this.tts.setSpeechRate(0.6f);
                } else if (this.tts.isLanguageAvailable(Locale.US) == TextToSpeech.LANG_AVAILABLE) {
                    this.tts.setLanguage(Locale.US);
                    this.tts.setSpeechRate(0.6f);
                } else {
                    this.tts.shutdown();
                    this.tts = null;
                }
            }
        } else if (status == TextToSpeech.ERROR) {
            Toast.makeText(this, R.string.error_speak, Toast.LENGTH_LONG).show();
        }
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(final MenuItem item) {
        return ActivityLessons.onNavigationItemSelected(this.getApplicationContext(), item.getItemId());
    }

    @Override
    public void speak(String text) {
        if (this.tts != null) {
            // The four-argument speak with a null utterance id exists from API 21; older devices
            // use the deprecated three-argument form. QUEUE_FLUSH drops any word still being
            // spoken.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
            } else {
                tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
            }
        } else {
            // Reached when the voice check failed, when construction has not been done yet, or
            // when onInit() dropped the engine.
            Toast.makeText(this, R.string.error_speak, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MY_DATA_CHECK_CODE) {
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                // Binds to the engine with package com.google.android.tts; onInit() on this
                // activity finishes the setup asynchronously.
                tts = new TextToSpeech(this, this, "com.google.android.tts");
            } else {
                // Voice data is missing, so the platform installer is opened; tts stays null, and
                // speak() shows an error until the screen is created again.
                Intent installIntent = new Intent();
                installIntent
                        .setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                startActivity(installIntent);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Releases the engine's connection; tts may be null if the check never passed.
        if (this.tts != null) {
            this.tts.stop();
            this.tts.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_library, menu);

        // The learned and all-words filters from the shared library menu do not apply here and are
        // always hidden.
        MenuItem item_learned = menu.findItem(R.id.menu_library_action_show_learned_words);
        MenuItem item_all = menu.findItem(R.id.menu_library_action_show_all_words);
        item_learned.setVisible(false);
        item_all.setVisible(false);

        MenuItem item_on_en = menu.findItem(R.id.menu_library_action_show_english);
        MenuItem item_off_en = menu.findItem(R.id.menu_library_action_hide_english);
        // Of each show/hide pair, only the action that changes the current state is visible;
        // invalidateOptionsMenu() in the toggles rebuilds this menu.
        if (this.isHideEn) {
            item_on_en.setVisible(true);
            item_off_en.setVisible(false);
        } else {
            item_on_en.setVisible(false);
            item_off_en.setVisible(true);
        }

        MenuItem item_on_ua = menu.findItem(R.id.menu_library_action_show_ukr);
        MenuItem item_off_ua = menu.findItem(R.id.menu_library_action_hide_ukr);

        if (this.isHideUkr) {
            item_on_ua.setVisible(true);
            item_off_ua.setVisible(false);
        } else {
            item_on_ua.setVisible(false);
            item_off_ua.setVisible(true);
        }

        MenuItem item_volume_on = menu.findItem(R.id.menu_library_action_volume_on);
        MenuItem item_volume_off = menu.findItem(R.id.menu_library_action_volume_off);
        if (this.isAutoVolume) {
            item_volume_on.setVisible(true);
            item_volume_off.setVisible(false);
        } else {
            item_volume_on.setVisible(false);
            item_volume_off.setVisible(true);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();

        // Both items of a pair call the same toggle, since only one of them is visible at a time.
        if ((id == R.id.menu_library_action_show_english)
                || (id == R.id.menu_library_action_hide_english)) {
            this.showHideEnglish();
        }

        if ((id == R.id.menu_library_action_show_ukr)
                || (id == R.id.menu_library_action_hide_ukr)) {
            this.showHideUkr();
        }

        if ((id == R.id.menu_library_action_volume_off)
                || (id == R.id.menu_library_action_volume_on)) {
            this.autoVolume();
        }

        // The toolbar's up arrow acts as back.
        if (id == android.R.id.home) {
            this.onBackPressed();
        }

        // Always defers to the base class, even after handling an item.
        return super.onOptionsItemSelected(menuItem);
    }

    private void autoVolume() {
        // Turning auto volume on speaks the current word at once; turning it off only updates the
        // menu.
        this.isAutoVolume = !this.isAutoVolume;
        invalidateOptionsMenu();
        if (this.isAutoVolume) {
            volume();
        }
    }

    private void random() {
        // Flips the order mode, reloads the list and restarts at the first word.
        this.isRandom = !this.isRandom;
        this.listWords = dbConnector.getWordsByLessonUuid(this.lesson.getUuid(), this.isRandom);
        this.wordCounter = 0;
        init();
    }

    private void showHideEnglish() {
        // Updates only the English name view; the rest of the card is untouched.
        this.isHideEn = !this.isHideEn;
        if (this.isHideEn) {
            this.tvNameEn.setText("");
        } else if (this.listWords.size() > 0) {
            Word word = this.listWords.get(this.wordCounter);
            this.tvNameEn.setText(word.getNameEn());
        }
        invalidateOptionsMenu();
    }

    private void showHideUkr() {
        // Reads config again to choose between the Ukrainian and Russian name, as init() does.
        this.isHideUkr = !this.isHideUkr;

        if (this.isHideUkr) {
            this.tvNameUa.setText("");
        } else if (this.listWords.size() > 0) {
            Word word = this.listWords.get(this.wordCounter);
            Config config = dbConnector.getConfig();
            if (config.getLanguage() == 0) {
               this.tvNameUa.setText(word.getNameUa());
            } else {
                this.tvNameUa.setText(word.getNameRu());
            }
        }
        invalidateOptionsMenu();
    }

    /**
     * Callers pass a duration in milliseconds: 5 for navigation and 50 for the learned toggle.
     */
    private void vibration(int milliseconds) {
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(milliseconds);
        }
    }
}
