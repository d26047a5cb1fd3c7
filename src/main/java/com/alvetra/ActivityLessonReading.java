/*
 * Runs a picture quiz over one lesson's words: the English word is shown and the learner taps
 * whichever of four image tiles matches it. onCreate loads the lesson and its words, wires the
 * four RoundedImageView tiles to checkAnswer, and calls init to lay out the first round.
 * checkAnswer scores each tap against correctPosition, changes the stored points in Config, and
 * either moves to the next word or ends the lesson with a dialog. wordCounter, errorCounter,
 * correctPosition and prevTime are shared between checkAnswer and init, and init must run after
 * the tiles exist, because it reads correctPosition and writes to all four tiles.
 */
package com.alvetra;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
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
import java.util.Random;

public class ActivityLessonReading extends AppCompatActivity {

    /**
     * Static, so every instance of this activity shares one helper; each onCreate replaces it with
     * a new one built on the application context.
     */
    private static SchemaHelper dbConnector;

    private List<Word> listWords = new ArrayList<>();
    private Lesson lesson;
    private TextView tvNameEn;
    private TextView tvCounter;
    private TextView tvPoints;

    private TextView tv1, tv2, tv3, tv4;
    private RoundedImageView iv1, iv2, iv3, iv4;

    /**
     * Index from 0 to 3 of the tile that holds the current word; init picks it at random and
     * checkAnswer compares taps against it.
     */
    private int correctPosition;

    private int wordCounter = 0;
    private int errorCounter;

    /**
     * Time of the last round change; init adds the gap since then to the day's lesson report.
     */
    private long prevTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any failure during setup is caught and only printed, so the activity can stay open with
        // part of its screen unset.
        try {
            dbConnector = new SchemaHelper(getApplicationContext());

            setContentView(R.layout.activity_lesson_reading);
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            Config config = dbConnector.getConfig();

            // The lesson is picked by the "lesson_uuid" intent extra; if it is absent, getExtras
            // or the lookup result is null and the catch below takes over.
            String lessonUuid = getIntent().getExtras().getString("lesson_uuid");
            lesson = dbConnector.getLessonByUuid(lessonUuid);
            Lesson lessonParent = dbConnector.getLessonByUuid(lesson.getParentUuid());

            if(lessonParent != null){
                setTitle(lessonParent.getName());
            } else {
                setTitle("");
            }

            toolbar.setSubtitle(lesson.getName());

            // The field starts out empty, so this check is always true here and the words are
            // always loaded from the database.
            if(listWords.size() == 0){
                listWords = dbConnector.getWordsByLessonUuid(lesson.getUuid(), true);
            }

            tvNameEn = findViewById(R.id.fragment_lesson_readings_tv_name_en);
            tvCounter = findViewById(R.id.fragment_lesson_readings_tv_counter);
            tvPoints = findViewById(R.id.fragment_lesson_readings_tv_points);
            tvPoints.setText(getResources().getString(R.string.points) + " " + config.getPoints());

            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tile passes its own index to checkAnswer, so the tile order here must
                    // match the slot order that init fills.
                    switch (v.getId()) {
                        case R.id.fragment_lesson_readings_img_1:
                            checkAnswer(0);
                            break;
                        case R.id.fragment_lesson_readings_img_2:
                            checkAnswer(1);
                            break;
                        case R.id.fragment_lesson_readings_img_3:
                            checkAnswer(2);
                            break;
                        case R.id.fragment_lesson_readings_img_4:
                            checkAnswer(3);
                            break;
                    }
                }
            };

            tv1 = findViewById(R.id.fragment_lesson_readings_tv_1);
            tv2 = findViewById(R.id.fragment_lesson_readings_tv_2);
            tv3 = findViewById(R.id.fragment_lesson_readings_tv_3);
            tv4 = findViewById(R.id.fragment_lesson_readings_tv_4);

            iv1 = findViewById(R.id.fragment_lesson_readings_img_1);
            iv1.setOnClickListener(onClickListener);
            iv2 = findViewById(R.id.fragment_lesson_readings_img_2);
            iv2.setOnClickListener(onClickListener);
            iv3 = findViewById(R.id.fragment_lesson_readings_img_3);
            iv3.setOnClickListener(onClickListener);
            iv4 = findViewById(R.id.fragment_lesson_readings_img_4);
            iv4.setOnClickListener(onClickListener);

            // With no words there is nothing to quiz, so only the English label is cleared and no
            // tiles are filled.
            if(listWords.size() > 0) {
                init();
            } else {
                tvNameEn.setText("");
            }

            prevTime = System.currentTimeMillis();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A correct tap adds one point and advances; a wrong tap takes one point away, counts an error
     * and keeps the same round so the learner can try again.
     */
    private void checkAnswer(int position) {
        // Fewer than four words build no round, so there is no right tile to score against
        if (listWords.size() < 4) return;

        Config config = dbConnector.getConfig();

        if(position == correctPosition) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.right)+ " +1 бал", Toast.LENGTH_SHORT).show();
            
            wordCounter++;

            // Reached after the last word, for example on the fifth correct tap in a five-word
            // lesson.
            if (wordCounter >= listWords.size()) {
                final Dialog dialog = new Dialog(this);
                dialog.setContentView(R.layout.dialog_question);

                TextView tvTitle = dialog.findViewById(R.id.dialog_error_title);

                // The lesson is marked as read, with the current time, only when no wrong tap was
                // made during the run.
                if(errorCounter == 0){
                    tvTitle.setText(getResources().getString(R.string.lesson_done));

                    UserLesson userLesson = dbConnector.getUserLesson(lesson.getUuid(), config.getUserUuid());
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    Date date = new Date();
                    userLesson.setWorkDate(dateFormat.format(date));
                    userLesson.setIsReading(1);

                    dbConnector.save(userLesson);
                } else {
                    tvTitle.setText(getResources().getString(R.string.lesson_done_with_error) + " " + errorCounter + ".");
                }

                Button buttonOk = dialog.findViewById(R.id.dialog_error_btn_ok);

                buttonOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        // Closing the dialog also leaves the activity.
                        onBackPressed();
                    }
                });

                dialog.show();
                // Going back to 0 makes the init call below start a fresh run and reset
                // errorCounter.
                wordCounter = 0;
            }
            config.setPoints(config.getPoints() + 1);
            dbConnector.save(config);
            tvPoints.setText(getResources().getString(R.string.points) + " " + config.getPoints());
            init();
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_right) + " -1 бал. \n" +
                    getResources().getString(R.string.no_right_2),Toast.LENGTH_SHORT).show();
            config.setPoints(config.getPoints() - 1);
            dbConnector.save(config);
            errorCounter++;
        }
        tvPoints.setText(getResources().getString(R.string.points) + " " + config.getPoints());
    }

    /**
     * Builds one round: it picks the target slot, fills the four tiles with the current word and
     * three other words, sets the labels and counter, and then logs the time spent.
     */
    private void init(){
        Config config = dbConnector.getConfig();

        Word word;
        List<Word> listCurrentWords = new ArrayList<>();

        // errorCounter covers one pass through the list, so it is reset only when a new pass
        // begins.
        if(wordCounter == 0) errorCounter = 0;

        Random random = new Random();
        correctPosition = random.nextInt(4);

        word = listWords.get(wordCounter);

        // Four distinct choices are only possible with at least four words
        while(listWords.size() >= 4 && listCurrentWords.size() < 4) {
            if(correctPosition == listCurrentWords.size()){
                listCurrentWords.add(word);
            } else {
                int rdm = new Random().nextInt(listWords.size());

                Word randomWord = listWords.get(rdm);

                if(!randomWord.equals(word) && !listCurrentWords.contains(randomWord)) {
                    listCurrentWords.add(randomWord);
                }
            }
        }

        // Fewer than four words leaves listCurrentWords empty, so the else branch clears the
        // labels.
        if(listCurrentWords.size() == 4) {
            String path;
            
            // A tile image is read from the app's files directory under AlveTraPhoto, named by
            // the word's uuid with spaces turned into underscores; if no file exists the tile is
            // cleared.
            String fileName = listCurrentWords.get(0).getUuid().replace(" ", "_") + ".jpg";
            path = getApplicationContext().getFilesDir() + File.separator + "AlveTraPhoto" + File.separator + fileName;

            File imageFile = new File(path);

            if(imageFile.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                iv1.setImageBitmap(bitmap);
            } else {
                iv1.setImageBitmap(null);
            }

            // A language value of 0 selects the Ukrainian name and any other value selects the
            // Russian one.
            if (config.getLanguage() == 0) {
                tv1.setText(listCurrentWords.get(0).getNameUa());
            } else {
                tv1.setText(listCurrentWords.get(0).getNameRu());
            }

            fileName = listCurrentWords.get(1).getUuid().replace(" ", "_") + ".jpg";
            path = getApplicationContext().getFilesDir() + File.separator + "AlveTraPhoto" + File.separator + fileName;

            imageFile = new File(path);

            if(imageFile.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                iv2.setImageBitmap(bitmap);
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

            imageFile = new File(path);

            if(imageFile.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                iv3.setImageBitmap(bitmap);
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

            imageFile = new File(path);

            if(imageFile.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(path);
                iv4.setImageBitmap(bitmap);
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


        tvNameEn.setText(word.getNameEn());
        // The counter is shown from 1, for example "3/10" while wordCounter is 2.
        tvCounter.setText(Integer.toString(wordCounter + 1) + "/" + listWords.size());

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date date = new Date();

        // The report is keyed by user, lesson and calendar day, so time adds up per day.
        LessonReport lessonReport = dbConnector.getLessonReport(config.getUserUuid(), lesson.getUuid(), dateFormat.format(date));

        long time = System.currentTimeMillis();

        // Gaps of a minute or more are dropped as idle time; for example, 42,700 ms adds 42
        // seconds and 75,000 ms adds nothing.
        if((time - prevTime) < (60 * 1000)) {
            int seconds = (int) (time - prevTime) / 1000;
            lessonReport.setSeconds(lessonReport.getSeconds() + seconds);
            dbConnector.save(lessonReport);
        }

        prevTime = time;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();

        if(id == android.R.id.home){
            onBackPressed();
        }

        return super.onOptionsItemSelected(menuItem);
    }

}
