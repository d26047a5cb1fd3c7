/*
 * The lesson screen: it shows the unit's name as title and the lesson's name as subtitle, and
 * opens each of the lesson's six exercises with the same lesson_uuid extra it was started with.
 */
package com.alvetra;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.alvetra.data.Lesson;
import com.alvetra.data.SchemaHelper;

/**
 * Started with a "lesson_uuid" extra, this screen reads the lesson and its parent from
 * SchemaHelper once in onCreate, then passes the same id to whichever exercise button is tapped.
 */
public class ActivityLesson extends AppCompatActivity {

    /**
     * Set only in onCreate from the starting intent, so startExercise relies on onCreate having
     * run; it holds whatever the extra carried, or null if the key was absent.
     */
    private String lessonUuid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lesson);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here only because setSupportActionBar ran on the line
        // before; the up arrow it enables is handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        SchemaHelper dbConnector = new SchemaHelper(getApplicationContext());
        // Precondition: the starting intent must carry extras, since getExtras() returns null
        // without them and this line then throws.
        lessonUuid = getIntent().getExtras().getString("lesson_uuid");
        Lesson lesson = dbConnector.getLessonByUuid(lessonUuid);
        // The lesson itself must be found, because its parent id is read with no check; the parent
        // lookup may come back null, and that case is handled below.
        Lesson parent = dbConnector.getLessonByUuid(lesson.getParentUuid());

        if (parent != null) {
            setTitle(parent.getName());
        } else {
            // With no parent, the title is set blank instead of keeping the activity's own label.
            setTitle("");
        }
        toolbar.setSubtitle(lesson.getName());

        // Each button opens its exercise for this lesson.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dispatches on the tapped view's id; an id not listed here does nothing.
                switch (view.getId()) {
                    case R.id.activity_lesson_btn_new_words:
                        startExercise(ActivityLessonNewWords.class);
                        break;
                    case R.id.activity_lesson_btn_audio:
                        startExercise(ActivityLessonAudio.class);
                        break;
                    case R.id.activity_lesson_btn_reading:
                        startExercise(ActivityLessonReading.class);
                        break;
                    case R.id.activity_lesson_btn_write:
                        startExercise(ActivityLessonWrite.class);
                        break;
                    case R.id.activity_lesson_btn_speak:
                        startExercise(ActivityLessonSpeak.class);
                        break;
                    case R.id.activity_lesson_btn_sentence:
                        startExercise(ActivityLessonSentence.class);
                        break;
                }
            }
        };

        // One listener is shared by all six buttons, and its switch tells them apart.
        findViewById(R.id.activity_lesson_btn_new_words).setOnClickListener(onClickListener);
        findViewById(R.id.activity_lesson_btn_audio).setOnClickListener(onClickListener);
        findViewById(R.id.activity_lesson_btn_reading).setOnClickListener(onClickListener);
        findViewById(R.id.activity_lesson_btn_write).setOnClickListener(onClickListener);
        findViewById(R.id.activity_lesson_btn_speak).setOnClickListener(onClickListener);
        findViewById(R.id.activity_lesson_btn_sentence).setOnClickListener(onClickListener);
    }

    private void startExercise(Class<?> exercise) {
        // The intent carries the same "lesson_uuid" key that onCreate reads and that
        // AppTest.lessonIntent uses in tests, so each exercise gets the lesson this screen was
        // opened for.
        Intent intent = new Intent(getApplicationContext(), exercise);
        intent.putExtra("lesson_uuid", lessonUuid);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
