/*
 * Runs a listening quiz for one lesson: an English word is spoken aloud and the learner picks the
 * matching picture out of four, each captioned in Ukrainian or Russian depending on the config.
 * onCreate loads the lesson and its words, wires the views, asks the system to check
 * text-to-speech data, and calls init to build the first round. onActivityResult then creates the
 * speech engine and onInit picks an English locale for it. A picture tap goes to checkAnswer, which
 * scores the answer, saves points and calls init again for the next round. The fields wordCounter,
 * correctPosition, errorCounter and prevTime carry the quiz state between these calls.
 */
package com.alvetra;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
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
import com.alvetra.data.UserLesson;
import com.alvetra.data.Word;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class ActivityLessonAudio  extends AppCompatActivity implements TextToSpeech.OnInitListener, TextToSpeechListener {

    private RoundedImageView iv1;
    private RoundedImageView iv2;
    private RoundedImageView iv3;
    private RoundedImageView iv4;
    private TextView tv1;
    private TextView tv2;
    private TextView tv3;
    private TextView tv4;
    private TextView tvPoints;
    private TextView tvCounter;
    /**
     * Static, but replaced with a new helper on every onCreate; every other method reads and
     * writes through it.
     */
    private static SchemaHelper dbConnector;
    private Lesson lesson;
    private List<Word> listWords = new ArrayList<>();
    /**
     * Index into listWords of the word being asked; checkAnswer advances it and resets it to 0
     * after the last word.
     */
    private int wordCounter = 0;
    /**
     * Index 0 to 3 of the picture that shows the current word, drawn anew by each init call.
     */
    private int correctPosition;
    /**
     * Time of the last init call or of creation, used by init to measure study time between
     * rounds.
     */
    private long prevTime;
    /**
     * Wrong taps in the current pass through the list; init clears it whenever a pass starts at
     * word 0.
     */
    private int errorCounter;

    public TextToSpeech tts;
    /**
     * Request code passed with the engine-check intent and matched again in onActivityResult.
     */
    public int MY_DATA_CHECK_CODE = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any failure during setup, such as missing extras or an unknown lesson uuid, is only
        // printed, which leaves the screen partly set up.
        try {
            dbConnector = new SchemaHelper(getApplicationContext());
            setContentView(R.layout.activity_lesson_audio);

            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            Config config = dbConnector.getConfig();

            Bundle extras = getIntent().getExtras();
            String lessonUuid = extras.getString("lesson_uuid");
            lesson = dbConnector.getLessonByUuid(lessonUuid);
            Lesson parent = dbConnector.getLessonByUuid(lesson.getParentUuid());

            if (parent != null) {
                setTitle(parent.getName());
            } else {
                setTitle("");
            }
            toolbar.setSubtitle(lesson.getName());

            // listWords starts empty, so on creation the words are always loaded here.
            if (listWords.size() == 0) {
                listWords = dbConnector.getWordsByLessonUuid(lesson.getUuid(), true);
            }

            // Maps the four picture ids to positions 0 to 3, which checkAnswer compares with
            // correctPosition.
            View.OnClickListener photoAnswerClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switch (view.getId()) {
                        case R.id.activity_lesson_audio_img_1:
                            checkAnswer(0);
                            break;
                        case R.id.activity_lesson_audio_img_2:
                            checkAnswer(1);
                            break;
                        case R.id.activity_lesson_audio_img_3:
                            checkAnswer(2);
                            break;
                        case R.id.activity_lesson_audio_img_4:
                            checkAnswer(3);
                            break;
                    }
                }
            };

            tv1 = findViewById(R.id.activity_lesson_audio_tv_1);
            tv2 = findViewById(R.id.activity_lesson_audio_tv_2);
            tv3 = findViewById(R.id.activity_lesson_audio_tv_3);
            tv4 = findViewById(R.id.activity_lesson_audio_tv_4);
            Button btnVolume = findViewById(R.id.activity_lesson_audio_btn_volume);

            tvCounter = findViewById(R.id.activity_lesson_audio_tv_counter);

            iv1 = findViewById(R.id.activity_lesson_audio_img_1);
            iv1.setOnClickListener(photoAnswerClickListener);
            iv2 = findViewById(R.id.activity_lesson_audio_img_2);
            iv2.setOnClickListener(photoAnswerClickListener);
            iv3 = findViewById(R.id.activity_lesson_audio_img_3);
            iv3.setOnClickListener(photoAnswerClickListener);
            iv4 = findViewById(R.id.activity_lesson_audio_img_4);
            iv4.setOnClickListener(photoAnswerClickListener);

            tvPoints = findViewById(R.id.activity_lesson_audio_tv_points);
            tvPoints.setText(getResources().getString(R.string.points) + " " + config.getPoints());

            // With no words there is no round to build, so the speaker button gets no listener,
            // the engine check is skipped and init is never called.
            if (listWords.size() > 0) {
                btnVolume.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reads the word at wordCounter at tap time, so pressing again repeats the
                        // current prompt.
                        String text = listWords.get(wordCounter).getNameEn();

                        // A single letter written as "x y" is spoken as just its first letter
                        if (text.length() == 3) {
                            // The middle character of a three-character name; for "b b" it is a
                            // space, so only "b" is spoken.
                            String check = text.substring(1,2);
                            if (check.equals(" ")) {
                                text = text.substring(0, 1);
                            }
                        }
                        speak(text);
                    }
                });

                Intent checkTTSIntent = new Intent();
                checkTTSIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
                startActivityForResult(checkTTSIntent, MY_DATA_CHECK_CODE);

                // Builds the first round right away; speech becomes available only later, once
                // onActivityResult and onInit have run.
                init();
            }

            prevTime = System.currentTimeMillis();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void speak(String text)    {
        if (tts != null)  {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
            } else {
                tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
            }
        } else  {
            Toast.makeText(this, R.string.error_speak, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onInit(int status) {
        // Tries ENGLISH, then UK, then US, accepting a locale only when isLanguageAvailable
        // returns LANG_AVAILABLE. If none passes, the engine is shut down and tts set to null,
        // which makes every later speak call show the error toast.
        if (status == TextToSpeech.SUCCESS) {
            if(tts != null) {
                int result = tts.isLanguageAvailable(Locale.ENGLISH);

                if (result == TextToSpeech.LANG_AVAILABLE) {
                    tts.setLanguage(Locale.ENGLISH);
                    tts.setSpeechRate(0.6f);
                } else {
                    result = tts.isLanguageAvailable(Locale.UK);

                    if (result == TextToSpeech.LANG_AVAILABLE) {
                        tts.setLanguage(Locale.UK);
                        tts.setSpeechRate(0.6f);
                    } else {
                        result = tts.isLanguageAvailable(Locale.US);

                        if (result == TextToSpeech.LANG_AVAILABLE) {
                            tts.setLanguage(Locale.US);
                            tts.setSpeechRate(0.6f);
                        } else {
                            tts.shutdown();
                            tts = null;
                        }
                    }
                }
            }
        } else if (status == TextToSpeech.ERROR) {
            Toast.makeText(this, R.string.error_speak, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == MY_DATA_CHECK_CODE) {

            // The engine is built only after the data check passes, with this activity as the init
            // listener, so onInit runs asynchronously afterwards. Otherwise the install screen is
            // opened and tts stays null.
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                tts = new TextToSpeech(this, this, "com.google.android.tts");
            } else {
                Intent installTTSIntent = new Intent();
                installTTSIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                startActivity(installTTSIntent);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Stops speech and releases the engine when the activity goes away.
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        super.onDestroy();
    }

    /**
     * A correct tap gives +1 point and moves on to the next word. A wrong tap gives -1 point,
     * counts an error and leaves the same round on screen. The points shown are refreshed from the
     * config in both cases.
     */
    private void checkAnswer(int position) {
        // Fewer than four words build no round, so there is no right picture to score against
        if (listWords.size() < 4) return;

        Config config = dbConnector.getConfig();

        if (position == correctPosition) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.right) + " +1 бал", Toast.LENGTH_SHORT).show();
            wordCounter++;

            // Last word answered: the dialog reports the result, and the lesson is marked as
            // listened only when the whole pass had no errors.
            if (wordCounter >= listWords.size()) {
                final Dialog d = new Dialog(this);
                d.setContentView(R.layout.dialog_question);

                TextView title = d.findViewById(R.id.dialog_error_title);

                if (errorCounter == 0) {
                    title.setText(getResources().getString(R.string.lesson_done));

                    // Saves the completion time and sets the listening flag on the user's record
                    // for this lesson.
                    UserLesson ul = dbConnector.getUserLesson(lesson.getUuid(), config.getUserUuid());

                    Date date = new Date();
                    SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String currentDateTime = sDateFormat.format(date);

                    ul.setWorkDate(currentDateTime);
                    ul.setIsListening(1);
                    dbConnector.save(ul);
                } else {
                    title.setText(getResources().getString(R.string.lesson_done_with_error) + " " + errorCounter + ".");
                }

                Button ok = d.findViewById(R.id.dialog_error_btn_ok);
                ok.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        d.dismiss();
                        // Closing the dialog also leaves the activity.
                        onBackPressed();
                    }
                });
                d.show();

                // Going back to the first word makes the init call below start a new pass, which
                // clears errorCounter. The dialog text was already built with the old count.
                wordCounter=0;
            }

            config.setPoints(config.getPoints() + 1);
            dbConnector.save(config);
            init();
        } else {
            config.setPoints(config.getPoints() - 1);
            dbConnector.save(config);

            Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_right) + " -1 бал. " + "\n" + getResources().getString(R.string.no_right_2), Toast.LENGTH_SHORT).show();
            errorCounter++;
        }
        tvPoints.setText(getResources().getString(R.string.points) + " " + config.getPoints());
    }

    /**
     * Builds one round: it picks which of the four pictures is correct, fills the four slots,
     * updates the progress counter and adds elapsed time to today's LessonReport for this user and
     * lesson.
     */
    private void init () {
        Config config = dbConnector.getConfig();
        Date date = new Date();
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        String currentDate = sDateFormat.format(date);

        // The report is looked up by the current date as yyyy-MM-dd, so time is counted per day.
        LessonReport lessonReport = dbConnector.getLessonReport(config.getUserUuid(), lesson.getUuid(), currentDate);

        if (wordCounter == 0) {
            errorCounter = 0;
        }

        Random random = new Random();
        // Chosen before filling, so the loop below can put the current word into exactly this
        // slot.
        correctPosition = random.nextInt(4);

        Word currentWord = listWords.get(wordCounter);

        List<Word> listCurrentWords = new ArrayList<>();

        // Example: with correctPosition 2, slots 0 and 1 get random other words, slot 2 gets the
        // current word and slot 3 another random word. Three distinct other words are only there
        // with at least four words, so a shorter list builds no round.
        while (listWords.size() >= 4 && listCurrentWords.size() < 4) {
            if (correctPosition == listCurrentWords.size()) {
                listCurrentWords.add(currentWord);
                // continue re-checks the size first; without it, when correctPosition is 3 the
                // list would already hold four words and a fifth could still be added.
                continue;
            }

            Word randomWord = listWords.get(new Random().nextInt(listWords.size()));

            if(!randomWord.equals(currentWord) && !listCurrentWords.contains(randomWord)) {
                listCurrentWords.add(randomWord);
            }
        }

        if (listCurrentWords.size() == 4) {
            String path = "";

            // Pictures come from AlveTraPhoto in internal storage, named by word uuid with
            // spaces turned into underscores plus .jpg. When the file is missing, the picture is
            // cleared so the previous round's image is not left showing.
            String fileName = listCurrentWords.get(0).getUuid().replace(" ", "_") + ".jpg";
            path = getApplicationContext().getFilesDir() + File.separator + "AlveTraPhoto" + File.separator + fileName;

            File f = new File(path);
            if (f.exists()) {
                iv1.setImageBitmap(BitmapFactory.decodeFile(path));
            } else {
                iv1.setImageBitmap(null);
            }

            // Language 0 selects the Ukrainian name; any other value selects the Russian one.
            if (config.getLanguage() == 0) {
                tv1.setText(listCurrentWords.get(0).getNameUa());
            } else {
                tv1.setText(listCurrentWords.get(0).getNameRu());
            }

            fileName = listCurrentWords.get(1).getUuid().replace(" ", "_") + ".jpg";
            path = getApplicationContext().getFilesDir() + File.separator + "AlveTraPhoto" + File.separator + fileName;

            File f2 = new File(path);
            if (f2.exists()) {
                iv2.setImageBitmap(BitmapFactory.decodeFile(path));
            } else {
                iv2.setImageBitmap(null);
            }

            if (config.getLanguage() == 0) {
                tv2.setText(listCurrentWords.get(1).getNameUa());
            } else {
                tv2.setText(listCurrentWords.get(1).getNameRu());
            }

            fileName = listCurrentWords.get(2).getUuid().replace(" ", "_") + ".jpg";
            path = getApplicationContext().getFilesDir() + File.separator + "AlveTraPhoto" + File.separator + fileName;

            File f3 = new File(path);
            if (f3.exists()) {
                iv3.setImageBitmap(BitmapFactory.decodeFile(path));
            } else {
                iv3.setImageBitmap(null);
            }

            if (config.getLanguage() == 0) {
                tv3.setText(listCurrentWords.get(2).getNameUa());
            } else {
                tv3.setText(listCurrentWords.get(2).getNameRu());
            }

            fileName = listCurrentWords.get(3).getUuid().replace(" ", "_") + ".jpg";
            path = getApplicationContext().getFilesDir() + File.separator + "AlveTraPhoto" + File.separator + fileName;

            File f4 = new File(path);
            if (f4.exists()) {
                iv4.setImageBitmap(BitmapFactory.decodeFile(path));
            } else {
                iv4.setImageBitmap(null);
            }

            if (config.getLanguage() == 0) {
                tv4.setText(listCurrentWords.get(3).getNameUa());
            } else {
                tv4.setText(listCurrentWords.get(3).getNameRu());
            }
        } else {
            tv1.setText("");
            tv2.setText("");
            tv3.setText("");
            tv4.setText("");
        }

        // Shows the position as 1-based, so wordCounter 0 in a ten-word list reads "1/10".
        tvCounter.setText((wordCounter+1) + "/" + listWords.size());

        // Only intervals shorter than a minute count as study time
        long currentTime = System.currentTimeMillis();
        if ((currentTime - prevTime) < (1000 * 60)) {
            // The cast applies to the millisecond difference, and integer division drops the
            // fraction: 12,500 ms adds 12 seconds. A gap of a minute or more adds nothing, but
            // prevTime is still moved forward.
            int seconds = (int) (currentTime - prevTime) / 1000;
            lessonReport.setSeconds(lessonReport.getSeconds() + seconds);
            dbConnector.save(lessonReport);
        }
        prevTime = currentTime;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow acts like the back button.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
