/*
 * Base class for Robolectric tests of the app. Before each test it makes a new SyncServer and
 * points ActivityLessons.strURL at it, and it stops that server afterwards. Subclasses set up
 * state by writing config, words and other rows through SchemaHelper, then build a screen with
 * Robolectric and read back its views, dialogs and started intents. Work that finishes later is
 * awaited with waitFor, and startLessons uses it to wait until a sync has changed the config's
 * last change time.
 */
package com.alvetra;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import com.alvetra.data.Config;
import com.alvetra.data.SchemaHelper;
import com.alvetra.data.Word;
import com.alvetra.stubs.SyncServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Runs the app against the sync server stand-in of stubs/, started anew for each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static final String COURSE_1 = "44166ebb-1662-11e9-ab09-2c4d543be9e1";
    protected static final String COURSE_2 = "892545d8-c05d-11e9-ab24-2c4d543be9e1";
    protected static final String UNIT_1 = "64207cbb-1662-11e9-ab09-2c4d543be9e1";
    protected static final String LESSON_1 = "877654ca-1662-11e9-ab09-2c4d543be9e1";
    protected static final String LESSON_2 = "877654cb-1662-11e9-ab09-2c4d543be9e1";

    protected Application app;
    protected SyncServer server;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new SyncServer();
        // strURL is a static of ActivityLessons, so each test must set it to its own server before
        // any screen syncs.
        ActivityLessons.strURL = server.url();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected SchemaHelper db() {
        return new SchemaHelper(app);
    }

    /** Chooses the course and the translation language, as Settings saves them. */
    protected void choose(String courseUuid, int language) {
        SchemaHelper db = db();
        // Read-modify-write of the saved config, so the fields other than course and language,
        // such as the user uuid and points, keep their values.
        Config config = db.getConfig();
        config.setCourseUuid(courseUuid);
        config.setLanguage(language);
        db.save(config);
    }

    /** Starts the lessons screen and waits for the sync that it starts to finish. */
    protected ActivityController<ActivityLessons> startLessons() {
        SchemaHelper db = db();
        // Read before the screen is built, because the wait below ends only once a sync has stored
        // a different value, and it fails after 20 seconds if no sync does.
        String before = db.getConfig().getLastTimeChange();
        ActivityController<ActivityLessons> controller = Robolectric.buildActivity(ActivityLessons.class).setup();
        waitFor(() -> !db.getConfig().getLastTimeChange().equals(before));
        return controller;
    }

    /** Saves words (or sentences) named name_en = prefix + i, with their translations. */
    protected void saveWords(String lessonUuid, int isWord, String... namesEn) {
        SchemaHelper db = db();
        for (int i = 0; i < namesEn.length; i++) {
            // Each id is lessonUuid-isWord-index: for example, saveWords(LESSON_1, 1, "cat",
            // "dog") gives "dog" the id LESSON_1 + "-1-1". Tests rebuild such ids to mark words
            // learned, and they add or strip the "ua " and "ru " prefixes to match captions.
            db.save(new Word(lessonUuid + "-" + isWord + "-" + i, lessonUuid, i + 1, "ua " + namesEn[i],
                    namesEn[i], "ru " + namesEn[i], "", "", isWord, 0, 0));
        }
    }

    protected Intent lessonIntent(Class<?> screen, String lessonUuid) {
        return new Intent(app, screen).putExtra("lesson_uuid", lessonUuid);
    }

    /** Answers a screen's voice-data check the way the device does when English voice is there. */
    protected void passVoiceCheck(android.app.Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        // Takes the next activity the screen started for a result; the test fails if that is not
        // the TTS data check, or if nothing was started.
        ShadowActivity.IntentForResult check = shadow.getNextStartedActivityForResult();
        assertTrue(check.intent.getAction().equals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA));
        shadow.receiveResult(check.intent, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, new Intent());
    }

    protected static String text(android.app.Activity a, int id) {
        return ((android.widget.TextView) a.findViewById(id)).getText().toString();
    }

    protected Intent nextStarted() {
        // Pops one intent from the application's queue of started activities, so each call returns
        // the next one, or null when none is left.
        return shadowOf(app).getNextStartedActivity();
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void waitFor(java.util.function.BooleanSupplier condition) {
        // The condition is checked before each pass, so one that already holds returns at once;
        // otherwise polling stops with a failure after 20000 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs the tasks posted to the main looper, so results that background work posts back
            // can arrive; the 20 ms sleep gives that work time to run.
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
