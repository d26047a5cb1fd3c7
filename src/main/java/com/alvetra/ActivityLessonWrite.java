/*
 * Runs a spelling drill. The letters of each English word are shown shuffled as task tiles, and
 * tapping them fills the answer tiles from left to right; tapping the last filled answer tile
 * undoes it. When every answer tile is filled, the answer is checked letter by letter: a match
 * scores +2 points and advances, and a mismatch scores −1 and retries. init builds the tiles for
 * listWords[wordCounter], skips words longer than ten letters and adds time to today's
 * LessonReport. finishRound shows the result dialog and records a mistake-free round in the
 * UserLesson row. The single clickListener, the two LetterButton lists and currentLetterIndex are
 * the state these share.
 */
package com.alvetra;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.Gravity;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ActivityLessonWrite extends AppCompatActivity {
    /**
     * Reassigned in onCreate to a new SchemaHelper on the application context before any query
     * runs.
     */
    private SchemaHelper dbConnector = ActivityLessons.getDb();
    private Lesson lesson;
    private List<Word> listWords = new ArrayList<>();
    private int wordCounter = 0;
    private TextView tvNameUa;
    private TextView tvCounter, tvPoints;
    private LinearLayout llTask, llAnswer;
    /**
     * Parallel lists rebuilt by init for each word: task tiles hold the shuffled letters, and
     * answer tiles start empty and are filled in order.
     */
    private ArrayList<LetterButton> listLettersTask, listLettersAnswer;
    private long prevTime;
    /**
     * currentLetterIndex counts filled answer tiles and so points at the next one to fill;
     * errorCounter counts wrong answers since the pass began.
     */
    private int currentLetterIndex = 0, errorCounter;
    /**
     * One listener shared by every task and answer tile; it finds the tapped tile by comparing the
     * view against both lists.
     */
    private View.OnClickListener clickListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lesson_write);

        try {
            dbConnector = new SchemaHelper(getApplicationContext());
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            Config config = dbConnector.getConfig();

            // The caller must pass the lesson UUID as the lesson_uuid extra; any failure here is
            // caught below and leaves the screen only partly set up.
            String lessonUuid = getIntent().getExtras().getString("lesson_uuid");
            lesson = dbConnector.getLessonByUuid(lessonUuid);
            // The parent lesson's name becomes the title, or the title is blank if there is no
            // parent.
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

            tvNameUa = findViewById(R.id.fragment_lesson_writing_tv_name_ua);
            tvCounter = findViewById(R.id.fragment_lesson_writing_tv_counter);
            llAnswer = findViewById(R.id.fragment_lesson_writing_ll_answer);
            llTask = findViewById(R.id.fragment_lesson_writing_ll_task);

            tvPoints = findViewById(R.id.fragment_lesson_writing_tv_points);
            tvPoints.setText(getResources().getString(R.string.points) + " " + config.getPoints());

            clickListener = new View.OnClickListener() {
                public void onClick(View view) {
                    // Vibrate
                    Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
                    // Every tile tap gives a 50 ms vibration; the VibrationEffect form is needed
                    // from Android O on.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibrator.vibrate(VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE));
                    } else {
                        vibrator.vibrate(50);
                    }

                    // A tapped task tile that is not yet used turns green and its letter goes into
                    // the next free answer tile; taps on used tiles are ignored.
                    for (LetterButton button : listLettersTask) {
                        if (button.getTextView().equals(view) && !button.isDone()) {
                            button.getTextView().setBackgroundResource(R.drawable.tv_border_green);
                            button.setDone(true);

                            LetterButton letterAnswer = listLettersAnswer.get(currentLetterIndex);
                            letterAnswer.setLetter(button.getLetter());
                            letterAnswer.getTextView().setText(letterAnswer.getLetter());
                            letterAnswer.setDone(true);

                            currentLetterIndex++;

                            break;
                        }
                    }

                    // Only the most recently filled answer tile can be cleared: its index + 1 must
                    // equal currentLetterIndex, e.g. with 3 letters placed, only index 2 responds.
                    for (LetterButton button : listLettersAnswer) {
                        if (button.getTextView().equals(view)) {
                            if (listLettersAnswer.indexOf(button) + 1 == currentLetterIndex) {
                                String current = button.getLetter();

                                button.setLetter("");
                                button.getTextView().setText(button.getLetter());
                                button.setDone(false);

                                // The letter is given back to the first used task tile with the
                                // same letter; with repeated letters, such as the two p's in
                                // apple, any matching used tile is freed, which looks the same.
                                for (LetterButton buttonTask : listLettersTask) {
                                    if (buttonTask.getLetter().equals(current)) {
                                        if (buttonTask.isDone()) {
                                            buttonTask.getTextView().setBackgroundResource(R.drawable.tv_border);
                                            buttonTask.setDone(false);

                                            break;
                                        }
                                    }
                                }

                                currentLetterIndex--;

                                break;
                            }
                        }
                    }

                    // Checks only once all answer tiles are filled; the tile count equals the word
                    // length, so character i of nameEn lines up with answer tile i.
                    if (listLettersAnswer.size() == currentLetterIndex) {
                        Word word = listWords.get(wordCounter);
                        String nameEn = word.getNameEn();

                        Config config = dbConnector.getConfig();

                        boolean isNext = true;
                        // Stops at the first mismatch, so one wrong answer costs exactly 1 point;
                        // e.g. "aplpe" for apple fails at index 2.
                        for (int i = 0; i < nameEn.length(); i++) {
                            if (!nameEn.substring(i, i + 1).equals(listLettersAnswer.get(i).getLetter())) {
                                isNext = false;

                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_right) + " -1 бал. \n" + getResources().getString(R.string.no_right_2), Toast.LENGTH_SHORT).show();
                                config.setPoints(config.getPoints() - 1);
                                errorCounter += 1;
                                dbConnector.save(config);
                                break;
                            }
                        }

                        // A right answer moves to the next word and adds 2 points; a wrong one
                        // keeps wordCounter, so init reshuffles the same word.
                        if (isNext) {
                            wordCounter++;
                            config.setPoints(config.getPoints() + 2);
                            dbConnector.save(config);

                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.right) + " +2 бала", Toast.LENGTH_SHORT).show();
                        }

                        // Resets for the rebuilt tiles; after the last word, finishRound shows the
                        // dialog and sets wordCounter to 0, so the init below restarts from the
                        // first word.
                        currentLetterIndex = 0;
                        if (wordCounter >= listWords.size()) {
                            finishRound();
                        }
                        init();

                        // Refreshed from the Config changed above, so the label shows the new
                        // total.
                        tvPoints.setText(getResources().getString(R.string.points) + ": " + config.getPoints());
                    }
                }
            };

            // An empty lesson builds no tiles, because init reads listWords[wordCounter].
            if (listWords.size() > 0) {
                init();
            } else {
                tvNameUa.setText("");
            }

            prevTime = System.currentTimeMillis();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the tiles for listWords[wordCounter] and logs time to today's LessonReport; it
     * expects listWords to be non-empty.
     */
    private void init() {
        Config config = dbConnector.getConfig();

        // finishRound clears the mistake count for a new round; a retry of the first word keeps it.
        if (wordCounter >= listWords.size()) {
            finishRound();
        }

        llTask.removeAllViews();
        llAnswer.removeAllViews();

        Word word = listWords.get(wordCounter);
        String nameEn = word.getNameEn();

        // Words over ten letters are skipped by advancing and calling init again, e.g. a 12-letter
        // word at index 3 goes straight to index 4; a lesson with no shorter word builds no tiles.
        if (nameEn.length() > 10) {
            // слова очень длинные
            wordCounter++;
            for (Word item : listWords) {
                if (item.getNameEn().length() <= 10) {
                    init();
                    break;
                }
            }
        } else {
            ArrayList<String> listLetters = new ArrayList<>();
            listLettersTask = new ArrayList<>();
            listLettersAnswer = new ArrayList<>();

            if (config.getLanguage() == 0) {
                tvNameUa.setText(word.getNameUa());
            } else {
                tvNameUa.setText(word.getNameRu());
            }

            tvCounter.setText((wordCounter + 1) + "/" + listWords.size());

            // Each tile is 32 dp wide and 45 dp high, converted to pixels for the screen density;
            // all tiles share one params object.
            int widthInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, getResources().getDisplayMetrics());
            int heightInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, getResources().getDisplayMetrics());

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(widthInPixels, heightInPixels); //выше - ширина, ниже - высота
            // The margins are raw pixels, unlike the dp-based size above.
            params.setMargins(5, 2, 5, 2); //устанавливаем отступы

            // The word is split one character at a time and then shuffled, so the task row is a
            // permutation of the word and the answer row has the same number of tiles.
            for (int i = 0; i < nameEn.length(); i++) {
                listLetters.add(nameEn.substring(i, i + 1));
            }
            Collections.shuffle(listLetters);

            for (String item : listLetters) {
                TextView textViewTask = new TextView(getApplicationContext());
                textViewTask.setText(item);
                textViewTask.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
                textViewTask.setGravity(Gravity.CENTER);
                textViewTask.setLayoutParams(params);
                textViewTask.setBackgroundResource(R.drawable.tv_border);
                textViewTask.setOnClickListener(clickListener);

                llTask.addView(textViewTask);

                listLettersTask.add(new LetterButton(item, textViewTask));

                TextView textViewAnswer = new TextView(getApplicationContext());
                textViewAnswer.setText("");
                textViewAnswer.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 25);
                textViewAnswer.setGravity(Gravity.CENTER);
                textViewAnswer.setLayoutParams(params);
                textViewAnswer.setBackgroundResource(R.drawable.tv_border);
                textViewAnswer.setOnClickListener(clickListener);

                llAnswer.addView(textViewAnswer);

                listLettersAnswer.add(new LetterButton("", textViewAnswer));
            }
        }

        // The report is keyed by user, lesson and today's date; gaps under a minute add whole
        // seconds, e.g. 30500 ms adds 30, and longer gaps are ignored as idle.
        LessonReport lessonReport = dbConnector.getLessonReport(config.getUserUuid(), lesson.getUuid(), (new SimpleDateFormat("yyyy-MM-dd")).format(new Date()));
        long curTime = System.currentTimeMillis();
        if (curTime - prevTime < 1000 * 60) {
            int seconds = (int) (curTime - prevTime) / 1000;
            lessonReport.setSeconds(lessonReport.getSeconds() + seconds);
            dbConnector.save(lessonReport);
        }

        // Updated even when the gap was dropped, so the next measurement starts from now.
        prevTime = curTime;
    }

    /**
     * Shows the end-of-lesson dialog; with no mistakes, the UserLesson row gets the current time
     * and the writing flag, and otherwise the error count is shown. OK closes the dialog and
     * leaves the activity.
     */
    private void finishRound() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_question);

        TextView tvTitle = dialog.findViewById(R.id.dialog_error_title);
        if (errorCounter == 0) {
            tvTitle.setText(R.string.lesson_done);

            Config config = dbConnector.getConfig();
            UserLesson userLesson = dbConnector.getUserLesson(lesson.getUuid(), config.getUserUuid());
            userLesson.setWorkDate((new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date()));
            userLesson.setIsWriting(1);
            dbConnector.save(userLesson);
        } else {
            tvTitle.setText(getResources().getString(R.string.lesson_done_with_error) + " " + errorCounter + ".");
        }

        Button dialogBtnOK = dialog.findViewById(R.id.dialog_error_btn_ok);
        dialogBtnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                onBackPressed();
            }
        });

        dialog.show();

        // Reset at once, so the init that follows draws the first word of a new round while the
        // dialog is still up.
        wordCounter = 0;
        errorCounter = 0;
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
