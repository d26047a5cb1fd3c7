/*
 * Tests each exercise screen of a lesson, built with lessonIntent and mostly for LESSON_1: new
 * words, listening, reading, writing, speaking and sentences, plus RoundedImageView. Words come
 * from saveWords, so each caption is "ua " or "ru " plus the English name; choosing language 0
 * gives the first prefix and 1 the second. pick and slotOf find the right picture by its caption,
 * spell taps letter tiles, and say answers the speech recognizer. After each step the tests read
 * points and the per-lesson progress row back from the database, and dialogText reads the message
 * that ends a pass.
 */
package com.alvetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Vibrator;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;

import com.alvetra.data.SchemaHelper;
import com.alvetra.data.UserLesson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/** The six exercises of a lesson, with words saved as a sync saves them. */
public class ExercisesTest extends AppTest {

    @Test
    public void newWordsCardsLearnedMarksQuizHidingVoiceAndTime() throws Exception {
        // Saves four words and one sentence (isWord 0) in LESSON_1, plus a photo file for cat,
        // whose id is LESSON_1 + "-1-0".
        choose(COURSE_1, 0);
        saveWords(LESSON_1, 1, "cat", "dog", "cow", "A a");
        saveWords(LESSON_1, 0, "The cat sleeps.");
        writePhoto(LESSON_1 + "-1-0");
        ActivityLessonNewWords a = Robolectric.buildActivity(ActivityLessonNewWords.class,
                lessonIntent(ActivityLessonNewWords.class, LESSON_1)).setup().get();
        passVoiceCheck(a);
        // Just opening the screen sets the lesson's isDone progress to 1.
        assertEquals(1, progress().getIsDone());

        assertEquals("1/4", text(a, R.id.fragment_lesson_library_tv_counter));
        // Prev from the first card wraps to 4/4, and next wraps back to 1/4.
        a.findViewById(R.id.fragment_lesson_new_words_btn_prev).performClick();
        assertEquals("4/4", text(a, R.id.fragment_lesson_library_tv_counter));
        a.findViewById(R.id.fragment_lesson_new_words_btn_next).performClick();
        assertEquals("1/4", text(a, R.id.fragment_lesson_library_tv_counter));
        // Moving between cards vibrates for 5 ms; marking a word learned, below, vibrates for 50
        // ms.
        assertEquals(5, vibrator().getMilliseconds());

        // a card for each word; every word marked learned
        Thread.sleep(1100);
        for (int i = 0; i < 4; i++) {
            if (i > 0) a.findViewById(R.id.fragment_lesson_new_words_btn_next).performClick();
            String name = text(a, R.id.fragment_lesson_library_tv_name_en);
            assertEquals("ua " + name, text(a, R.id.fragment_lesson_library_tv_name_ua));
            a.findViewById(R.id.fragment_lesson_new_words_btn_play).performClick();
            // The test expects "A a" to be spoken as "A"; every other name is spoken as shown.
            assertEquals(name.equals("A a") ? "A" : name, shadowOf(a.tts).getLastSpokenText());
            if (name.equals("cat")) {
                // The lesson's sentence and its translation show on the cat card.
                assertEquals("The cat sleeps.", text(a, R.id.fragment_lesson_library_tv_sentence_en));
                assertEquals("ua The cat sleeps.", text(a, R.id.fragment_lesson_library_tv_sentence_ua));
                // The photo written by writePhoto reaches the card as a RoundedBitmapDrawable that
                // has a bitmap.
                RoundedBitmapDrawable photo = (RoundedBitmapDrawable) ((RoundedImageView) a.findViewById(R.id.fragment_lesson_library_iv_photo)).getDrawable();
                assertNotNull(photo.getBitmap());
            }
            a.findViewById(R.id.fragment_lesson_new_words_btn_is_done).performClick();
            assertEquals(50, vibrator().getMilliseconds());
            // isDone stays 1 while words remain and becomes 2 once the fourth and last word is
            // marked learned.
            assertEquals(i < 3 ? 1 : 2, progress().getIsDone());
        }
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // The test slept over a second before the loop, so the time stored in today's report for
        // this user and lesson, keyed by a yyyy-MM-dd day, is at least 1 s.
        assertTrue(db().getLessonReport(db().getConfig().getUserUuid(), LESSON_1, today).getSeconds() >= 1);

        // hide and show English and the translation
        shadowOf(a).clickMenuItem(R.id.menu_library_action_hide_english);
        shadowOf(a).clickMenuItem(R.id.menu_library_action_hide_ukr);
        assertEquals("", text(a, R.id.fragment_lesson_library_tv_name_en));
        assertEquals("", text(a, R.id.fragment_lesson_library_tv_name_ua));
        shadowOf(a).clickMenuItem(R.id.menu_library_action_show_english);
        shadowOf(a).clickMenuItem(R.id.menu_library_action_show_ukr);
        // Showing the translation again fills its text back in on the current card.
        assertFalse(text(a, R.id.fragment_lesson_library_tv_name_ua).isEmpty());

        // passes alternate: the next one but one quizzes the learned words
        for (int i = 0; i < 5; i++) {
            a.findViewById(R.id.fragment_lesson_new_words_btn_next).performClick();
        }
        // Five more moves bring up a quiz, with the test layout of four pictures visible.
        assertEquals(View.VISIBLE, a.findViewById(R.id.fragment_lesson_library_ll_test).getVisibility());
        int[] images = { R.id.fragment_lesson_library_img_1, R.id.fragment_lesson_library_img_2,
                R.id.fragment_lesson_library_img_3, R.id.fragment_lesson_library_img_4 };
        int[] captions = { R.id.fragment_lesson_library_tv_1, R.id.fragment_lesson_library_tv_2,
                R.id.fragment_lesson_library_tv_3, R.id.fragment_lesson_library_tv_4 };
        // A right pick moves on, so the counter reads 2/4.
        pick(a, images, captions, "ua " + text(a, R.id.fragment_lesson_library_tv_name_en), true);
        assertEquals("2/4", text(a, R.id.fragment_lesson_library_tv_counter));
        String second = text(a, R.id.fragment_lesson_library_tv_name_en);
        // A wrong pick keeps the counter, goes back to the new-word layout and, as the next assert
        // shows, unmarks that word (isDone 0).
        pick(a, images, captions, "ua " + second, false);
        assertEquals("2/4", text(a, R.id.fragment_lesson_library_tv_counter));
        assertEquals(View.VISIBLE, a.findViewById(R.id.fragment_lesson_library_ll_new_word).getVisibility());
        assertEquals(0, db().getWordsByLessonUuid(LESSON_1, false).stream()
                .filter(w -> w.getNameEn().equals(second)).findFirst().get().getIsDone());

        // over many quiz rounds the right picture turns up in each of the four slots
        Set<Integer> rightSlots = new HashSet<>();
        // Runs for up to 400 steps and stops once the right picture has been seen in every slot:
        // in a quiz it taps the right picture, otherwise it moves on. Seeing all four slots shows
        // that the placement of the right picture varies.
        for (int step = 0; step < 400 && rightSlots.size() < 4; step++) {
            if (a.findViewById(R.id.fragment_lesson_library_ll_test).getVisibility() == View.VISIBLE) {
                int slot = slotOf(a, captions, "ua " + text(a, R.id.fragment_lesson_library_tv_name_en));
                rightSlots.add(slot);
                a.findViewById(images[slot]).performClick();
            } else {
                a.findViewById(R.id.fragment_lesson_new_words_btn_next).performClick();
            }
        }
        assertEquals(4, rightSlots.size());
    }

    @Test
    public void listeningScoresPicksAndMarksACleanPass() {
        choose(COURSE_1, 0);
        saveWords(LESSON_1, 1, "cat", "dog", "cow", "fox");
        ActivityLessonAudio a = Robolectric.buildActivity(ActivityLessonAudio.class,
                lessonIntent(ActivityLessonAudio.class, LESSON_1)).setup().get();
        passVoiceCheck(a);
        int[] images = { R.id.activity_lesson_audio_img_1, R.id.activity_lesson_audio_img_2,
                R.id.activity_lesson_audio_img_3, R.id.activity_lesson_audio_img_4 };
        int[] captions = { R.id.activity_lesson_audio_tv_1, R.id.activity_lesson_audio_tv_2,
                R.id.activity_lesson_audio_tv_3, R.id.activity_lesson_audio_tv_4 };

        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < 4; i++) {
                // Each round plays the word, and the test uses the spoken English name to work out
                // which caption to pick.
                a.findViewById(R.id.activity_lesson_audio_btn_volume).performClick();
                String heard = "ua " + shadowOf(a.tts).getLastSpokenText();
                if (pass == 0 && i == 0) {
                    // One wrong pick on the first word gives -1 point and leaves the counter at
                    // 1/4.
                    pick(a, images, captions, heard, false);
                    assertEquals(-1, points());
                    assertEquals("1/4", text(a, R.id.activity_lesson_audio_tv_counter));
                }
                pick(a, images, captions, heard, true);
            }
            // A pass with one wrong pick ends with the one-error message and leaves the listening
            // flag at 0, while a clean pass ends with the no-error message and sets it to 1.
            assertEquals(pass == 0 ? "Урок пройдено. Помилок: 1." : "Урок пройдено без помилок!", dialogText());
            assertEquals(pass, progress().getIsListening());
        }
        // 8 right picks at +1 and one wrong at -1 give 8 - 1 = 7, which the points label also
        // shows.
        assertEquals(7, points());
        assertEquals("Бали 7", text(a, R.id.activity_lesson_audio_tv_points));
    }

    @Test
    public void readingScoresPicksAndMarksACleanPass() {
        // Language 1, so the captions are the "ru " translations.
        choose(COURSE_1, 1);
        saveWords(LESSON_1, 1, "cat", "dog", "cow", "fox");
        ActivityLessonReading a = Robolectric.buildActivity(ActivityLessonReading.class,
                lessonIntent(ActivityLessonReading.class, LESSON_1)).setup().get();
        int[] images = { R.id.fragment_lesson_readings_img_1, R.id.fragment_lesson_readings_img_2,
                R.id.fragment_lesson_readings_img_3, R.id.fragment_lesson_readings_img_4 };
        int[] captions = { R.id.fragment_lesson_readings_tv_1, R.id.fragment_lesson_readings_tv_2,
                R.id.fragment_lesson_readings_tv_3, R.id.fragment_lesson_readings_tv_4 };

        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < 4; i++) {
                // Reading shows the English name, and the picture captioned with its "ru "
                // translation is the right one.
                String shown = "ru " + text(a, R.id.fragment_lesson_readings_tv_name_en);
                if (pass == 0 && i == 2) {
                    pick(a, images, captions, shown, false);
                    // Two right picks and then one wrong give 2 - 1 = 1 point, and the counter
                    // stays at 3/4.
                    assertEquals(1, points());
                    assertEquals("3/4", text(a, R.id.fragment_lesson_readings_tv_counter));
                }
                pick(a, images, captions, shown, true);
            }
            assertEquals(pass == 0 ? "Урок пройдено. Помилок: 1." : "Урок пройдено без помилок!", dialogText());
            assertEquals(pass, progress().getIsReading());
        }
        // The same total as listening: 8 right and 1 wrong make 7.
        assertEquals(7, points());
    }

    @Test
    public void listeningAndReadingWithFewerThanFourWordsScoreNoTap() {
        choose(COURSE_1, 0);
        // Only two words, fewer than the four pictures of a round.
        saveWords(LESSON_1, 1, "cat", "dog");
        Activity audio = Robolectric.buildActivity(ActivityLessonAudio.class,
                lessonIntent(ActivityLessonAudio.class, LESSON_1)).setup().get();
        Activity reading = Robolectric.buildActivity(ActivityLessonReading.class,
                lessonIntent(ActivityLessonReading.class, LESSON_1)).setup().get();
        for (int image : new int[] { R.id.activity_lesson_audio_img_1, R.id.activity_lesson_audio_img_2,
                R.id.activity_lesson_audio_img_3, R.id.activity_lesson_audio_img_4 }) {
            audio.findViewById(image).performClick();
        }
        for (int image : new int[] { R.id.fragment_lesson_readings_img_1, R.id.fragment_lesson_readings_img_2,
                R.id.fragment_lesson_readings_img_3, R.id.fragment_lesson_readings_img_4 }) {
            reading.findViewById(image).performClick();
        }
        // No tap on either screen scores points, moves the reading counter off 1/2 or opens a
        // dialog.
        assertEquals(0, points());
        assertEquals("1/2", text(reading, R.id.fragment_lesson_readings_tv_counter));
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void writingSpellsWithTilesUndoesSkipsLongWordsAndMarksACleanPass() {
        choose(COURSE_1, 0);
        // grandmother is saved along with four three-letter words but is not among the four
        // spelled in the first pass, as the set check below shows.
        saveWords(LESSON_1, 1, "cat", "dog", "cow", "fox", "grandmother");
        ActivityLessonWrite a = Robolectric.buildActivity(ActivityLessonWrite.class,
                lessonIntent(ActivityLessonWrite.class, LESSON_1)).setup().get();
        LinearLayout answer = a.findViewById(R.id.fragment_lesson_writing_ll_answer);

        // a wrong order costs a point and keeps the word
        String word = shownWord(a);
        // Spelled in reverse, each of these three-letter words with distinct letters comes out in
        // the wrong order, which costs 1 point and keeps the word on screen.
        spell(a, new StringBuilder(word).reverse().toString());
        assertEquals(-1, points());
        assertEquals(word, shownWord(a));

        // the last filled tile gives its letter back
        spell(a, word.substring(0, 2));
        // After two letters are placed, tapping the first answer tile changes nothing, while
        // tapping the last filled tile gives its letter back and clears it, leaving one used tile.
        answer.getChildAt(0).performClick();
        assertEquals(word.substring(0, 1), ((TextView) answer.getChildAt(0)).getText().toString());
        answer.getChildAt(1).performClick();
        assertEquals("", ((TextView) answer.getChildAt(1)).getText().toString());
        assertEquals(1, usedTiles(a));
        // Finishes the word from its second letter onwards.
        spell(a, word.substring(1));

        Set<String> spelled = new HashSet<>(Arrays.asList(word));
        for (int i = 1; i < 4; i++) {
            String next = shownWord(a);
            spelled.add(next);
            spell(a, next);
        }
        assertEquals(new HashSet<>(Arrays.asList("cat", "dog", "cow", "fox")), spelled);
        assertEquals("Урок пройдено. Помилок: 1.", dialogText());
        assertEquals(0, progress().getIsWriting());
        // The wrong order cost 1 point and each word earns 2, so -1 + 4 × 2 = 7; a pass with one
        // error leaves the writing flag at 0.
        assertEquals(7, points());

        for (int i = 0; i < 4; i++) {
            spell(a, shownWord(a));
        }
        assertEquals("Урок пройдено без помилок!", dialogText());
        assertEquals(1, progress().getIsWriting());
        // A clean pass sets the flag to 1 and adds 8 more points: 7 + 8 = 15.
        assertEquals("Бали: 15", text(a, R.id.fragment_lesson_writing_tv_points));

        // a lesson of long words only has nothing to spell
        saveWords(LESSON_2, 1, "grandmother", "grandfather");
        ActivityLessonWrite longWords = Robolectric.buildActivity(ActivityLessonWrite.class,
                lessonIntent(ActivityLessonWrite.class, LESSON_2)).setup().get();
        // With only long words, no letter tiles are laid out at all.
        assertEquals(0, ((LinearLayout) longWords.findViewById(R.id.fragment_lesson_writing_ll_task)).getChildCount());
    }

    @Test
    public void speakingComparesTheTopResultInAnyCaseAndSavesACleanPass() {
        choose(COURSE_1, 0);
        saveWords(LESSON_1, 1, "cat", "dog", "cow", "fox");
        ActivityLessonSpeak a = Robolectric.buildActivity(ActivityLessonSpeak.class,
                lessonIntent(ActivityLessonSpeak.class, LESSON_1)).setup().get();
        // Prev from the first word wraps to 4/4 and next goes back to 1/4, and neither closes the
        // screen.
        a.findViewById(R.id.fragment_lesson_speak_btn_prev).performClick();
        assertEquals("4/4", text(a, R.id.fragment_lesson_speak_tv_counter));
        a.findViewById(R.id.fragment_lesson_speak_btn_next).performClick();
        assertEquals("1/4", text(a, R.id.fragment_lesson_speak_tv_counter));
        assertFalse(a.isFinishing());

        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < 4; i++) {
                // The caption is "ua " plus the English word, and substring(3) drops the prefix.
                String word = text(a, R.id.fragment_lesson_speak_tv_name_ua).substring(3);
                if (pass == 0 && i == 0) {
                    // A wrong answer costs 1 point and shows the try-again text, keeping the same
                    // word.
                    say(a, "horse");
                    assertEquals("Неправильно -1 бал. \nСпробуйте ще раз", text(a, R.id.fragment_lesson_speak_tv_error));
                    assertEquals(-1, points());
                }
                // Said in upper case and still accepted with +3, so the comparison ignores case.
                say(a, word.toUpperCase());
                assertEquals("Правильно! +3 бала", text(a, R.id.fragment_lesson_speak_tv_error));
                // Advances the main looper clock by 500 ms so that the move to the next word,
                // which runs after a delay, happens before the next round.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            }
            assertEquals(pass == 0 ? "Урок пройдено. Помилок: 1." : "Урок пройдено без помилок!", dialogText());
            assertEquals(pass, progress().getIsListening());
        }
        // 8 right answers at +3 and one wrong at -1 give 24 - 1 = 23.
        assertEquals(23, points());
    }

    @Test
    public void sentencesShowTranslationWrapHideAndSpeak() {
        choose(COURSE_1, 1);
        // Three sentences and one word are saved, but only the sentences are shown here, so the
        // counter reads 1/3.
        saveWords(LESSON_1, 0, "I see a cat.", "We like dogs.", "Cows eat grass.");
        saveWords(LESSON_1, 1, "cat");
        ActivityLessonSentence a = Robolectric.buildActivity(ActivityLessonSentence.class,
                lessonIntent(ActivityLessonSentence.class, LESSON_1)).setup().get();
        passVoiceCheck(a);

        assertEquals("1/3", text(a, R.id.fragment_lesson_library_tv_counter));
        assertEquals("I see a cat.", text(a, R.id.fragment_lesson_library_tv_name_en));
        assertEquals("ru I see a cat.", text(a, R.id.fragment_lesson_library_tv_name_ua));
        // Prev from the first wraps to the third; next twice then wraps through the first to the
        // second.
        a.findViewById(R.id.fragment_lesson_library_btn_prev).performClick();
        assertEquals("3/3", text(a, R.id.fragment_lesson_library_tv_counter));
        assertEquals("Cows eat grass.", text(a, R.id.fragment_lesson_library_tv_name_en));
        a.findViewById(R.id.fragment_lesson_sentence_btn_next).performClick();
        a.findViewById(R.id.fragment_lesson_sentence_btn_next).performClick();
        assertEquals("We like dogs.", text(a, R.id.fragment_lesson_library_tv_name_en));

        // Play speaks the English sentence.
        a.findViewById(R.id.fragment_lesson_new_words_btn_play).performClick();
        assertEquals("We like dogs.", shadowOf(a.tts).getLastSpokenText());
        shadowOf(a).clickMenuItem(R.id.menu_library_action_hide_ukr);
        shadowOf(a).clickMenuItem(R.id.menu_library_action_hide_english);
        assertEquals("", text(a, R.id.fragment_lesson_library_tv_name_ua));
        assertEquals("", text(a, R.id.fragment_lesson_library_tv_name_en));
        // The hiding stays on when moving to the next sentence, and showing the translation again
        // fills it in for that sentence.
        a.findViewById(R.id.fragment_lesson_sentence_btn_next).performClick();
        assertEquals("", text(a, R.id.fragment_lesson_library_tv_name_en));
        shadowOf(a).clickMenuItem(R.id.menu_library_action_show_ukr);
        assertEquals("ru Cows eat grass.", text(a, R.id.fragment_lesson_library_tv_name_ua));

        // a lesson with no sentences (or no words): its menu changes nothing
        for (Class<? extends Activity> screen : Arrays.asList(ActivityLessonSentence.class, ActivityLessonNewWords.class)) {
            // This test saves nothing for LESSON_2, so each screen opens its error dialog, which
            // is cancelled before the menu is tried.
            Activity empty = Robolectric.buildActivity(screen, lessonIntent(screen, LESSON_2)).setup().get();
            ShadowDialog.getLatestDialog().cancel();
            for (int item : new int[] { R.id.menu_library_action_volume_off, R.id.menu_library_action_hide_english,
                    R.id.menu_library_action_show_english, R.id.menu_library_action_hide_ukr, R.id.menu_library_action_show_ukr }) {
                shadowOf(empty).clickMenuItem(item);
            }
            assertEquals("", text(empty, R.id.fragment_lesson_library_tv_name_en));
        }
    }

    @Test
    public void roundedImageViewShowsAnyDrawable() {
        RoundedImageView view = new RoundedImageView(app);
        // A plain drawable is kept as given, and null clears the image.
        view.setImageDrawable(new ColorDrawable(Color.RED));
        assertTrue(view.getDrawable() instanceof ColorDrawable);
        view.setImageDrawable(null);
        assertEquals(null, view.getDrawable());
    }

    private long points() {
        return db().getConfig().getPoints();
    }

    /**
     * The LESSON_1 progress row for the config's user, read again on each call so it shows what
     * the screen last saved.
     */
    private UserLesson progress() {
        SchemaHelper db = db();
        return db.getUserLesson(LESSON_1, db.getConfig().getUserUuid());
    }

    private org.robolectric.shadows.ShadowVibrator vibrator() {
        // The shadow records the length of the last vibration, which getMilliseconds returns.
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE));
    }

    private static String dialogText() {
        // The title text of the most recent dialog, which is the message that ends a pass.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_error_title)).getText().toString();
    }

    /** Taps the picture captioned with the translation, or, for a wrong pick, the one after it. */
    static void pick(Activity a, int[] images, int[] captions, String translation, boolean right) {
        int slot = slotOf(a, captions, translation);
        // A wrong pick taps the next slot round the four: if the right picture is in slot 3, the
        // tap goes to slot 0.
        a.findViewById(images[right ? slot : (slot + 1) % 4]).performClick();
    }

    /**
     * Fails the test when no caption matches, for example when the translation prefix does not fit
     * the chosen language.
     */
    private static int slotOf(Activity a, int[] captions, String translation) {
        for (int i = 0; i < 4; i++) {
            if (text(a, captions[i]).equals(translation)) {
                return i;
            }
        }
        throw new AssertionError("no picture for " + translation);
    }

    private void writePhoto(String wordUuid) throws Exception {
        // The file is named after the word's uuid plus .jpg and placed under AlveTraPhoto in the
        // app's files directory, which is where the cat card's photo is expected to come from.
        File dir = new File(app.getFilesDir(), "AlveTraPhoto");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, wordUuid + ".jpg"))) {
            // An 8 by 8 bitmap compressed as a JPEG at quality 90 is enough to give a file with a
            // bitmap in it.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    private static String shownWord(ActivityLessonWrite a) {
        // substring(3) drops the "ua " prefix to get the English word.
        return text(a, R.id.fragment_lesson_writing_tv_name_ua).substring(3);
    }

    /** Taps the unused letter tiles that spell letters, in order. */
    private static void spell(ActivityLessonWrite a, String letters) {
        LinearLayout task = a.findViewById(R.id.fragment_lesson_writing_ll_task);
        for (char letter : letters.toCharArray()) {
            for (int i = 0; i < task.getChildCount(); i++) {
                TextView tile = (TextView) task.getChildAt(i);
                // An unused tile has the tv_border background, while used tiles switch to
                // tv_border_green (which usedTiles counts), so a repeated letter takes the first
                // tile that is still unused.
                if (tile.getText().toString().equals(String.valueOf(letter))
                        && shadowOf(tile.getBackground()).getCreatedFromResId() == R.drawable.tv_border) {
                    tile.performClick();
                    break;
                }
            }
        }
    }

    private static int usedTiles(ActivityLessonWrite a) {
        LinearLayout task = a.findViewById(R.id.fragment_lesson_writing_ll_task);
        int used = 0;
        for (int i = 0; i < task.getChildCount(); i++) {
            if (shadowOf(task.getChildAt(i).getBackground()).getCreatedFromResId() == R.drawable.tv_border_green) used++;
        }
        return used;
    }

    /** Answers the speak button's recognizer with what the user said. */
    private static void say(ActivityLessonSpeak a, String heard) {
        // Tapping speak must start the recognizer for a result; the reply is RESULT_OK with the
        // heard text first in EXTRA_RESULTS.
        a.findViewById(R.id.fragment_lesson_speak_btn_speak).performClick();
        Intent recognizer = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.getAction());
        shadowOf(a).receiveResult(recognizer, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(heard, "other"))));
    }
}
