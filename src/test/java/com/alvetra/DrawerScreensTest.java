/*
 * Tests the screens reached from the side drawer (library, word repetition, daily reports and
 * settings) and the rating prompt on the lessons screen. Each test sets the course and language
 * with the inherited choose and seeds words, lesson reports or points through SchemaHelper. It
 * then builds the screen with Robolectric and drives it with clicks, menu items and drawer
 * actions. Results are read from views, toasts, dialogs, the queue of started intents and the
 * database. The private static choose, which takes a screen and two ids, is for drawer items and
 * is a different method from the inherited one.
 */
package com.alvetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.alvetra.data.Config;
import com.alvetra.data.LessonReport;
import com.alvetra.data.SchemaHelper;
import com.alvetra.data.Word;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/** The screens of the side drawer and the rating prompt. */
public class DrawerScreensTest extends AppTest {
    /**
     * A lesson outside course 1, so the word saved for it must not appear in course 1's library.
     */
    private static final String COURSE_2_LESSON = "31c366d2-dd67-11e9-ab27-2c4d543be9e1";

    @Test
    public void libraryShowsTheCourseWordsLearnedOnlyHidingAndVoice() {
        choose(COURSE_1, 0);
        saveWords(LESSON_1, 1, "cat", "dog");
        saveWords(LESSON_2, 1, "cow");
        saveWords(COURSE_2_LESSON, 1, "pen");
        // LESSON_1 + "-1-0" is the id that saveWords gave "cat", so cat is the one learned word.
        learn(LESSON_1 + "-1-0");
        ActivityLibrary a = Robolectric.buildActivity(ActivityLibrary.class).setup().get();
        // The library asks for the voice check when it is created, and the check is answered
        // before play is pressed.
        passVoiceCheck(a);

        // The names are compared as a set, so the test does not fix the card order; going once
        // round all three cards also brings the counter back to the first card.
        assertEquals(new HashSet<>(Arrays.asList("cat", "dog", "cow")), cardNames(a, 3));
        assertEquals("1/3", text(a, R.id.fragment_lesson_library_tv_counter));
        // Prev on the first card wraps round to the last, 3/3.
        a.findViewById(R.id.fragment_lesson_library_btn_prev).performClick();
        assertEquals("3/3", text(a, R.id.fragment_lesson_library_tv_counter));
        String name = text(a, R.id.fragment_lesson_library_tv_name_en);
        assertEquals("ua " + name, text(a, R.id.fragment_lesson_library_tv_name_ua));
        a.findViewById(R.id.fragment_lesson_library_btn_play).performClick();
        assertEquals(name, shadowOf(a.tts).getLastSpokenText());

        shadowOf(a).clickMenuItem(R.id.menu_library_action_hide_english);
        shadowOf(a).clickMenuItem(R.id.menu_library_action_hide_ukr);
        // Moving to another card after hiding shows that the hiding holds for later cards too, not
        // just the one on screen.
        a.findViewById(R.id.fragment_lesson_library_btn_next).performClick();
        assertEquals("", text(a, R.id.fragment_lesson_library_tv_name_en));
        assertEquals("", text(a, R.id.fragment_lesson_library_tv_name_ua));
        shadowOf(a).clickMenuItem(R.id.menu_library_action_show_english);
        shadowOf(a).clickMenuItem(R.id.menu_library_action_show_ukr);

        // Only cat is learned, so the filtered list reads 1/1 with cat on it.
        shadowOf(a).clickMenuItem(R.id.menu_library_action_show_learned_words);
        assertEquals("1/1", text(a, R.id.fragment_lesson_library_tv_counter));
        assertEquals("cat", text(a, R.id.fragment_lesson_library_tv_name_en));
        shadowOf(a).clickMenuItem(R.id.menu_library_action_show_all_words);
        assertEquals(new HashSet<>(Arrays.asList("cat", "dog", "cow")), cardNames(a, 3));
    }

    @Test
    public void libraryOfAnEmptyCourseSendsBackToTheLessons() {
        // Course 2 is chosen while the only word sits in LESSON_1, so the library has nothing to
        // show and opens its error dialog.
        choose(COURSE_2, 0);
        saveWords(LESSON_1, 1, "cat");
        ActivityLibrary a = Robolectric.buildActivity(ActivityLibrary.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Тут ще немає слів", ((TextView) dialog.findViewById(R.id.dialog_error_title)).getText().toString());
        dialog.findViewById(R.id.dialog_error_btn_ok).performClick();
        assertEquals(ActivityLessons.class.getName(), nextStarted().getComponent().getClassName());

        // back on the empty library, its menu changes nothing
        for (int item : new int[] { R.id.menu_library_action_hide_english, R.id.menu_library_action_show_english,
                R.id.menu_library_action_hide_ukr, R.id.menu_library_action_show_ukr, R.id.menu_library_action_show_learned_words }) {
            shadowOf(a).clickMenuItem(item);
        }
        // With no cards, none of the menu items may fail, and the counter reads 0/0.
        assertEquals("", text(a, R.id.fragment_lesson_library_tv_name_en));
        assertEquals("0/0", text(a, R.id.fragment_lesson_library_tv_counter));
        // The repeat-words screen also opens a dialog when it is created; the dialog is cancelled
        // so the menu can be tried behind it.
        ActivityRepeatWords repeat = Robolectric.buildActivity(ActivityRepeatWords.class).setup().get();
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(repeat).clickMenuItem(R.id.menu_library_action_volume_off);
        assertEquals("", text(repeat, R.id.activity_repeat_words_tv_name_en));
    }

    @Test
    public void repeatWordsQuizzesLearnedWordsOfTheCourseOnly() {
        choose(COURSE_1, 0);
        saveWords(LESSON_1, 1, "cat", "dog", "cow");
        saveWords(LESSON_2, 1, "fox", "hen");
        // All three words of LESSON_1 are learned, while LESSON_2's words stay unlearned for now.
        for (String uuid : new String[] { LESSON_1 + "-1-0", LESSON_1 + "-1-1", LESSON_1 + "-1-2" }) {
            learn(uuid);
        }
        ActivityRepeatWords few = Robolectric.buildActivity(ActivityRepeatWords.class).setup().get();
        // Three learned words are not enough: the screen shows the same error title as the empty
        // library.
        assertEquals("Тут ще немає слів", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_error_title)).getText().toString());
        // backed out of the dialog, a picture tap answers nothing
        ShadowDialog.getLatestDialog().cancel();
        // After the dialog is cancelled, a picture tap brings no toast at all.
        few.findViewById(R.id.activity_repeat_words_img_1).performClick();
        assertEquals(null, ShadowToast.getTextOfLatestToast());

        // Learning fox makes four learned words (cat, dog, cow and fox), while hen stays out.
        learn(LESSON_2 + "-1-0");
        ActivityRepeatWords a = Robolectric.buildActivity(ActivityRepeatWords.class).setup().get();
        int[] images = { R.id.activity_repeat_words_img_1, R.id.activity_repeat_words_img_2,
                R.id.activity_repeat_words_img_3, R.id.activity_repeat_words_img_4 };
        int[] captions = { R.id.activity_repeat_words_tv_1, R.id.activity_repeat_words_tv_2,
                R.id.activity_repeat_words_tv_3, R.id.activity_repeat_words_tv_4 };
        Set<String> asked = new HashSet<>();
        // In each round a wrong pick (the picture after the right one) brings the wrong-answer
        // toast and keeps the same word; the right pick then brings the right-answer toast and
        // moves on.
        for (int i = 1; i <= 4; i++) {
            assertEquals(i + "/4", text(a, R.id.activity_repeat_words_tv_counter));
            String word = text(a, R.id.activity_repeat_words_tv_name_en);
            asked.add(word);
            ExercisesTest.pick(a, images, captions, "ua " + word, false);
            assertEquals("Неправильно", ShadowToast.getTextOfLatestToast());
            assertEquals(word, text(a, R.id.activity_repeat_words_tv_name_en));
            ExercisesTest.pick(a, images, captions, "ua " + word, true);
            assertEquals("Правильно!", ShadowToast.getTextOfLatestToast());
        }
        // Four rounds gave four distinct words, so each learned word was asked once before the
        // counter went round.
        assertEquals(new HashSet<>(Arrays.asList("cat", "dog", "cow", "fox")), asked);
        // After the fourth right answer the counter wraps back to 1/4.
        assertEquals("1/4", text(a, R.id.activity_repeat_words_tv_counter));
    }

    @Test
    public void reportsShowDaysNewestFirstAndOpenAndCloseADay() {
        choose(COURSE_1, 0);
        SchemaHelper db = db();
        // Reports are kept per user, lesson and day, so the user id comes from the saved config.
        String user = db.getConfig().getUserUuid();
        study(db, user, LESSON_1, "2026-12-03", 100);
        // This lessonUuid is a plain label rather than a uuid, and its row below shows the label
        // itself.
        study(db, user, "Бібліотека", "2026-12-03", 30);
        study(db, user, LESSON_2, "2026-12-01", 3725);
        // The unit and lesson names checked below are not saved by this test; the sync started
        // here brings them.
        startLessons();
        ActivityReports a = Robolectric.buildActivity(ActivityReports.class).setup().get();
        ListView list = a.findViewById(R.id.activity_reports_list_view);
        // The list fills in after the screen is built, so the test waits until both day rows are
        // there.
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("Звіти", a.getTitle().toString());
        // The newest day comes first, with a total of 100 + 30 = 130 s, shown as 00:02:10. The
        // other day's 3725 s gives 3725 / 3600 = 1 h, 3725 / 60 % 60 = 2 min and 3725 % 60 = 5 s,
        // so 01:02:05.
        assertRow(list, 0, "2026-12-03", "00:02:10");
        assertRow(list, 1, "2026-12-01", "01:02:05");

        // Tapping a day row opens it: its two entry rows go in right after it, making 4 rows, and
        // the older day moves to position 3.
        list.performItemClick(null, 0, 0);
        waitFor(() -> list.getAdapter().getCount() == 4);
        // Entry rows are indented, with five spaces before the unit's name and six before the
        // lesson's; 100 s shows as 00:01:40.
        assertRow(list, 1, "     Unit 1.", "00:01:40");
        assertEquals("      Lesson 1.", rowText(list, 1, R.id.activity_reports_list_item_name));
        assertRow(list, 2, "      Бібліотека", "00:00:30");
        assertRow(list, 3, "2026-12-01", "01:02:05");

        // A second tap on the same day row closes it again.
        list.performItemClick(null, 0, 0);
        waitFor(() -> list.getAdapter().getCount() == 2);
    }

    @Test
    public void drawerItemsStartTheirScreensFromEachScreen() {
        choose(COURSE_1, 0);
        // The sync must finish first, because the lessons screen starts it when created.
        ActivityLessons lessons = startLessons().get();
        int[] items = { R.id.nav_unit, R.id.nav_repeat_words, R.id.nav_report, R.id.nav_library, R.id.nav_settings };
        Class<?>[] screens = { ActivityLessons.class, ActivityRepeatWords.class, ActivityReports.class,
                ActivityLibrary.class, ActivitySettings.class };
        // items[i] must start screens[i], and each check pops one intent from the queue; nav_unit
        // starts the lessons screen again even from that screen.
        for (int i = 0; i < items.length; i++) {
            choose(lessons, R.id.nav_view, items[i]);
            assertEquals(screens[i].getName(), nextStarted().getComponent().getClassName());
        }

        // Share wraps a text intent carrying the app's store address in a chooser.
        choose(lessons, R.id.nav_view, R.id.nav_share);
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://play.google.com/store/apps/details?id=com.example.alvetra", share.getStringExtra(Intent.EXTRA_TEXT));
        choose(lessons, R.id.nav_view, R.id.nav_privacy);
        Intent privacy = nextStarted();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("http://www.app.example/privacy", privacy.getDataString());

        // the other drawer screens hand their items to the same handler
        Activity[] others = { Robolectric.buildActivity(ActivitySettings.class).setup().get(),
                Robolectric.buildActivity(ActivityLibrary.class).setup().get(),
                Robolectric.buildActivity(ActivityReports.class).setup().get(),
                Robolectric.buildActivity(ActivityRepeatWords.class).setup().get() };
        // The repeat-words layout gives its NavigationView a different id, while the other screens
        // use nav_view.
        int[] navViews = { R.id.nav_view, R.id.nav_view, R.id.nav_view, R.id.activity_repeat_words_nav_view };
        for (int i = 0; i < others.length; i++) {
            choose(others[i], navViews[i], R.id.nav_report);
            assertEquals(ActivityReports.class.getName(), nextStarted().getComponent().getClassName());
        }
    }

    @Test
    public void ratingPromptShowsOverThirtyPointsOnceADayUntilRated() {
        choose(COURSE_1, 0);
        // 30 points is not enough, since the prompt needs more than 30, so no dialog is shown at
        // all.
        setPoints(30);
        ActivityController<ActivityLessons> controller = startLessons();
        assertEquals(0, ShadowDialog.getShownDialogs().size());

        setPoints(31);
        // The check runs again when the screen comes back, and with 31 points the prompt shows.
        restart(controller);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        prompt.findViewById(R.id.dialog_rating_btn_late).performClick();
        assertFalse(prompt.isShowing());
        // Later closes the prompt and stores today's day in yyyy-MM-dd form, so a restart on the
        // same day adds no second prompt.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), db().getConfig().getRatingDate());
        restart(controller);
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        // the next day it comes back; Rate opens the market and it never shows again
        setRatingDate("2000-01-01");
        // A stored day other than today lets the prompt show again.
        restart(controller);
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        // Rate stores "DONE" in place of a day and opens the store page; after that a restart
        // shows no prompt, so the count stays at 2.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_rating_btn_rating).performClick();
        assertEquals("DONE", db().getConfig().getRatingDate());
        Intent market = nextStarted();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.example.alvetra", market.getDataString());
        restart(controller);
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    /**
     * The word must exist, because the lookup result is used with no check; isDone 1 is what the
     * learned-only views go by.
     */
    private void learn(String wordUuid) {
        SchemaHelper db = db();
        Word word = db.getWordByUuid(wordUuid);
        word.setIsDone(1);
        db.save(word);
    }

    private void setPoints(long points) {
        SchemaHelper db = db();
        Config config = db.getConfig();
        config.setPoints(points);
        db.save(config);
    }

    private void setRatingDate(String date) {
        SchemaHelper db = db();
        Config config = db.getConfig();
        config.setRatingDate(date);
        db.save(config);
    }

    private void restart(ActivityController<ActivityLessons> controller) {
        // Walks the screen through stop and restart so whatever it does on coming back runs again;
        // idle then runs anything it posted, such as showing the dialog.
        controller.pause().stop().restart().resume();
        idle();
    }

    private static void study(SchemaHelper db, String user, String lessonUuid, String day, int seconds) {
        // Called for days that have no report yet; the returned report is changed and then saved.
        LessonReport report = db.getLessonReport(user, lessonUuid, day);
        report.setSeconds(seconds);
        db.save(report);
    }

    /** The English names of the cards seen going through them once. */
    private static Set<String> cardNames(ActivityLibrary a, int count) {
        Set<String> names = new HashSet<>();
        for (int i = 0; i < count; i++) {
            names.add(text(a, R.id.fragment_lesson_library_tv_name_en));
            a.findViewById(R.id.fragment_lesson_library_btn_next).performClick();
        }
        return names;
    }

    private static void choose(Activity screen, int navView, int item) {
        // Assumes the NavigationView is a direct child of the DrawerLayout. The drawer is opened
        // without animation before the item's action runs, and that action reaches the screen's
        // item listener.
        DrawerLayout drawer = (DrawerLayout) screen.findViewById(navView).getParent();
        drawer.openDrawer(GravityCompat.START, false);
        ((NavigationView) screen.findViewById(navView)).getMenu().performIdentifierAction(item, 0);
    }

    private static String rowText(ListView list, int position, int id) {
        // Builds a fresh row view from the adapter instead of reading laid-out children, so any
        // position can be read without scrolling or layout.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static void assertRow(ListView list, int position, String parentName, String time) {
        assertEquals(parentName, rowText(list, position, R.id.activity_reports_list_item_parent_name));
        assertEquals(time, rowText(list, position, R.id.activity_reports_list_item_time));
    }
}
