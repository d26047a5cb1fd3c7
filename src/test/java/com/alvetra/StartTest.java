/*
 * Checks first launch, the Settings screen, the lesson menu, the database upgrade, reset and
 * database sending by running the app's activities under Robolectric and reading the results back
 * through SchemaHelper. Most tests start from startLessons() and nextStarted(), which return the
 * activity that was launched next. Spinner changes, clicks and toasts only take effect after
 * idle() or a performClick. The assertions then read the stored Config, lessons, words and
 * progress rows. The upgrade test writes an old-schema file by hand before db() opens it, so the
 * helper's upgrade steps run on real rows.
 */
package com.alvetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;

import com.alvetra.data.Config;
import com.alvetra.data.Lesson;
import com.alvetra.data.LessonReport;
import com.alvetra.data.SchemaHelper;
import com.alvetra.data.UserLesson;
import com.alvetra.data.Word;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.UUID;

/** First launch, Settings, the lesson screen and the database's own jobs. */
public class StartTest extends AppTest {

    @Test
    public void firstLaunchSeedsCoursesMakesUserOpensSettingsAndSyncs() {
        startLessons();

        SchemaHelper db = db();
        assertEquals(2, db.getCourses().size());
        assertEquals("1 курс", db.getCourses().get(0).getName());
        assertEquals("2 курс", db.getCourses().get(1).getName());
        Config config = db.getConfig();
        // Parsing the user uuid and printing it again must give the same text, so the stored value
        // is a canonical UUID string and not some other token.
        assertEquals(config.getUserUuid(), UUID.fromString(config.getUserUuid()).toString());
        // The language stays -1 until the user picks one in Settings.
        assertEquals(-1, config.getLanguage());
        // With no course chosen yet, the first screen sends the user straight on to Settings.
        assertEquals(ActivitySettings.class.getName(), nextStarted().getComponent().getClassName());
        // the sync brought the server's words and its time of change
        assertEquals("2019-09-02 10:00:09", config.getLastTimeChange());
    }

    @Test
    public void settingsSavesCourseAndLanguageAndPromptChangesNothing() {
        startLessons();
        Intent intent = nextStarted();
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class, intent).setup().get();
        Spinner course = settings.findViewById(R.id.activity_settings_sp_course);
        Spinner language = settings.findViewById(R.id.activity_settings_sp_language);
        // Each spinner has three entries. In the selections below, position 0 is a prompt and
        // positions 1 and 2 are real choices.
        assertEquals(3, course.getCount());
        assertEquals(3, language.getCount());

        course.setSelection(2);
        idle();
        // Position 2 maps to the second course, one step past the prompt.
        assertEquals(COURSE_2, db().getConfig().getCourseUuid());
        assertEquals("Обрано курс: 2 курс", ShadowToast.getTextOfLatestToast());
        // Choosing a course only stores it and shows a toast. Nothing is launched until a language
        // is also chosen.
        assertNull(nextStarted());

        // Clears the earlier toast so the count below covers only the prompt selection.
        ShadowToast.reset();
        course.setSelection(0);
        idle();
        // Selecting the prompt leaves the stored course as it was and shows no toast.
        assertEquals(COURSE_2, db().getConfig().getCourseUuid());
        assertEquals(0, ShadowToast.shownToastCount());

        language.setSelection(2);
        idle();
        // Language position 2 is stored as 1, the position minus one for the prompt. Once the
        // language is set, the lessons screen is launched.
        assertEquals(1, db().getConfig().getLanguage());
        assertEquals(ActivityLessons.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void lessonScreenStartsEachExerciseWithItsLesson() {
        ActivityLesson lesson = Robolectric.buildActivity(ActivityLesson.class, lessonIntent(ActivityLesson.class, LESSON_1)).setup().get();
        Toolbar toolbar = lesson.findViewById(R.id.toolbar);
        assertEquals("Unit 1.", toolbar.getTitle().toString());
        assertEquals("Lesson 1.", toolbar.getSubtitle().toString());

        // buttons[i] must open screens[i]. The two arrays are kept in the same order.
        int[] buttons = { R.id.activity_lesson_btn_new_words, R.id.activity_lesson_btn_audio, R.id.activity_lesson_btn_reading,
                R.id.activity_lesson_btn_write, R.id.activity_lesson_btn_speak, R.id.activity_lesson_btn_sentence };
        Class<?>[] screens = { ActivityLessonNewWords.class, ActivityLessonAudio.class, ActivityLessonReading.class,
                ActivityLessonWrite.class, ActivityLessonSpeak.class, ActivityLessonSentence.class };
        for (int i = 0; i < buttons.length; i++) {
            lesson.findViewById(buttons[i]).performClick();
            // Each click starts exactly one activity, so taking the next started intent pairs it
            // with this button.
            Intent started = shadowOf(lesson).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // Every exercise screen receives the lesson through the "lesson_uuid" extra.
            assertEquals(LESSON_1, started.getStringExtra("lesson_uuid"));
        }
    }

    @Test
    public void olderDatabaseUpgradesKeepingItsData() {
        // version 5 has no step of its own and takes the later ones
        for (int version : new int[] { 1, 5 }) {
            File file = app.getDatabasePath("alvetra_data.db");
            file.getParentFile().mkdirs();
            // Deleting the file first means each pass builds its old schema from nothing.
            SQLiteDatabase.deleteDatabase(file);
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
            old.execSQL("CREATE TABLE lessons (uuid TEXT, name TEXT, position_number INTEGER, level INTEGER, parent_uuid TEXT)");
            old.execSQL("CREATE TABLE words (uuid TEXT, lesson_uuid TEXT, position_number INTEGER, is_word INTEGER, is_in_library INTEGER, "
                    + "name_ua TEXT, name_en TEXT, sentence_ua TEXT, sentence_en TEXT)");
            old.execSQL("CREATE TABLE configs (user_uuid TEXT, user_name TEXT, is_random BOOLEAN, last_time_exchange TEXT, points INTEGER, "
                    + "rating INTEGER, email TEXT)");
            old.execSQL("CREATE TABLE user_lessons (lesson_uuid TEXT, user_uuid TEXT, work_date TEXT, is_listening INTEGER, "
                    + "is_reading INTEGER, is_writing INTEGER, is_new_words INTEGER)");
            old.execSQL("CREATE TABLE lesson_reports (lesson_uuid TEXT, user_uuid TEXT, work_date TEXT, seconds INTEGER)");
            old.execSQL("CREATE TABLE user_words (user_uuid TEXT, word_uuid TEXT)");
            if (version == 5) {
                old.execSQL("ALTER TABLE configs ADD COLUMN course_uuid TEXT");
                old.execSQL("ALTER TABLE configs ADD COLUMN language INTEGER");
                old.execSQL("ALTER TABLE words ADD COLUMN name_ru TEXT");
            }
            old.execSQL("INSERT INTO configs (user_uuid, user_name, is_random, last_time_exchange, points, rating, email) "
                    + "VALUES ('u1', 'Ann', 0, '2019-05-05 00:00:00', 42, 3, '')");
            old.execSQL("INSERT INTO words (uuid, lesson_uuid, position_number, is_word, is_in_library, name_ua, name_en, sentence_ua, "
                    + "sentence_en) VALUES ('w1', 'l1', 1, 1, 0, 'кіт', 'cat', '', '')");
            old.execSQL("INSERT INTO user_lessons VALUES ('l1', 'u1', '', 1, 0, 0, 1)");
            // Stores the SQLite user version, so the helper sees an old schema and runs its
            // upgrade steps on opening.
            old.setVersion(version);
            old.close();

            // Opening the helper on the hand-made file is what triggers the upgrade.
            SchemaHelper db = db();
            Config config = db.getConfig();
            assertEquals("u1", config.getUserUuid());
            assertEquals(42, config.getPoints());
            // A version 1 database gets the default change time, while version 5 keeps the one
            // already stored.
            assertEquals(version == 1 ? "1980-01-01 00:00:00" : "2019-05-05 00:00:00", config.getLastTimeChange());
            assertEquals("", config.getCourseUuid());
            Word word = db.getWordByUuid("w1");
            assertEquals("cat", word.getNameEn());
            // The name_ru column has no value for rows written before it existed.
            assertNull(word.getNameRu());
            // The progress row written before the upgrade is still found by lesson and user.
            assertEquals(1, db.getUserLesson("l1", "u1").getIsDone());
            // Closing the helper lets the next pass delete and recreate the same file.
            db.close();
        }
    }

    @Test
    public void resetClearsProgressAndLearnedFlagsOnly() {
        SchemaHelper db = db();
        String user = db.getConfig().getUserUuid();
        saveWords(LESSON_1, 1, "cat", "dog");
        Word cat = db.getWordByUuid(LESSON_1 + "-1-0");
        cat.setIsDone(1);
        db.save(cat);
        UserLesson progress = db.getUserLesson(LESSON_1, user);
        progress.setIsReading(1);
        db.save(progress);
        LessonReport report = db.getLessonReport(user, LESSON_1, "2026-12-01");
        report.setSeconds(30);
        db.save(report);

        // The reset must clear only learned flags and lesson progress. The checks that follow
        // cover both what is cleared and what is kept.
        db.reset();

        assertEquals(0, db.getWordByUuid(LESSON_1 + "-1-0").getIsDone());
        assertEquals(0, db.getUserLesson(LESSON_1, user).getIsReading());
        // Time reports survive the reset.
        assertEquals(30, db.getLessonReport(user, LESSON_1, "2026-12-01").getSeconds());
        assertEquals(user, db.getConfig().getUserUuid());
        assertEquals(2, db.getWordsByLessonUuid(LESSON_1, false).size());
        // The lessons seeded for both courses are still there after the reset.
        assertEquals(14, countLessons(db));
    }

    @Test
    public void settingsSetLocaleSwitchesTheLanguageAndReopensSettings() {
        startLessons();
        ActivitySettings settings = Robolectric.buildActivity(ActivitySettings.class, nextStarted()).setup().get();
        // Switching the locale finishes Settings and starts it again, so the new language takes
        // effect.
        settings.setLocale("ru");
        assertEquals("ru", settings.getResources().getConfiguration().locale.getLanguage());
        assertTrue(settings.isFinishing());
        assertEquals(ActivitySettings.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void sendDbSendsNothingWithoutTheDatabaseAtTheDevicePath() {
        // the device keeps it under /data/user/0/com.example.alvetra/databases, which this host lacks
        choose(COURSE_1, 0);
        // A course and language are chosen first, so the lessons screen opens on its own.
        ActivityLessons lessons = startLessons().get();
        ActivityLessons.sendDb(lessons);
        // No file is found at the device path, so no send intent is started.
        assertNull(shadowOf(lessons).getNextStartedActivity());
    }

    /**
     * Adds one for each course plus its lessons. With the two seeded courses, a total of 14 means
     * 12 lessons under them.
     */
    private static int countLessons(SchemaHelper db) {
        int count = 0;
        for (Lesson course : db.getCourses()) {
            count += 1 + db.getLessons(course.getUuid()).size();
        }
        return count;
    }
}
