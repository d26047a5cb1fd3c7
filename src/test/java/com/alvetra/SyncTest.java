/*
 * Checks syncing, photo download and the lessons list against the local sync server. The server
 * pages records 100 at a time, ranks users by points and names unnamed users in the order it first
 * sees them. otherPhoneSyncs registers a second user by posting the same form the app sends, so
 * the rating and the assigned name can be predicted. The photo tests wait with waitFor until a
 * file appears, because DownloadFileFromURL runs off the main thread. The list helpers build each
 * row through the adapter to read its name and lock/edit/check icon.
 */
package com.alvetra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvetra.data.Config;
import com.alvetra.data.SchemaHelper;
import com.alvetra.data.UserLesson;
import com.alvetra.data.Word;
import com.alvetra.exchange.DownloadFileFromURL;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.Arrays;

/** Sync, photo download and the lessons screen, against the sync server stand-in. */
public class SyncTest extends AppTest {
    private static final String LAST_LESSON = "c31731c3-dd6e-11e9-ab27-2c4d543be9e1";

    @Test
    public void syncFillsLessonsWordsRatingAndTimeOverTwoPages() throws Exception {
        // The other phone becomes the server's first user, with 50 points.
        otherPhoneSyncs(50);
        SchemaHelper db = db();
        Config config = db.getConfig();
        // With 10 points against the other phone's 50, one user has more points, so the server
        // returns rating 2.
        config.setPoints(10);
        db.save(config);

        startLessons();

        config = db.getConfig();
        assertEquals(2, config.getRating());
        // The server gives this name to the second imei it sees when the phone sends no name.
        assertEquals("user2", config.getUserName());
        assertEquals("2019-09-02 10:00:09", config.getLastTimeChange());
        assertEquals(6, db.getWordsByLessonUuid(LESSON_1, false).size());
        assertEquals("мама", db.getWordsByLessonUuid(LESSON_1, false).get(0).getNameUa());
        assertEquals("Моя мама добрая.", db.getSentencesByLessonUuid(LESSON_1, false).get(0).getNameRu());
        // 14 lessons and 90 words: the last records come with the second page
        assertEquals(3, db.getSentencesByLessonUuid(LAST_LESSON, false).size());
    }

    @Test
    public void photoDownloadWritesTheWordsPhotoAndNothingForAnUnknownOne() throws Exception {
        startLessons();
        Word word = db().getWordsByLessonUuid(LESSON_2, false).get(0);
        File photo = new File(app.getFilesDir(), "AlveTraPhoto/" + word.getUuid() + ".jpg");
        // Removes any copy left by the sync, so the wait below sees only this download.
        photo.delete();

        DownloadFileFromURL task = new DownloadFileFromURL();
        task.setContext(app);
        task.execute(word.getUuid());
        DownloadFileFromURL unknown = new DownloadFileFromURL();
        unknown.setContext(app);
        // The server answers an unknown uuid with 404, so no file should be written.
        unknown.execute("no-such-word");
        // Polls until the background download has written some bytes.
        waitFor(() -> photo.length() > 0);

        byte[] jpeg = Files.readAllBytes(photo.toPath());
        // Every JPEG starts with the bytes FF D8.
        assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xD8 }, Arrays.copyOf(jpeg, 2));
        assertFalse(new File(app.getFilesDir(), "AlveTraPhoto/no-such-word.jpg").exists());
    }

    @Test
    public void lessonsScreenShowsTheCourseWithMarksAndOpensLessonsWithWords() {
        choose(COURSE_1, 0);
        SchemaHelper db = db();
        String user = db.getConfig().getUserUuid();
        // In the icons checked below, isDone 1 shows as edit and 2 as check. The untouched first
        // lesson shows lock.
        setDone(db, LESSON_2, user, 1);
        setDone(db, "877654cc-1662-11e9-ab09-2c4d543be9e1", user, 2);
        // a lesson with only two words
        db.updateLesson("lesson-6", "Lesson 6.", UNIT_1, 3, 8, "");
        // Only two words, so this lesson counts as having none yet and won't open.
        saveWords("lesson-6", 1, "sky", "sea");
        Config config = db.getConfig();
        config.setPoints(12);
        db.save(config);

        ActivityLessons activity = startLessons().get();
        assertEquals("1 курс", activity.getTitle().toString());
        assertEquals("12 балів", ((TextView) activity.findViewById(R.id.nav_header_activity_lessons_points)).getText().toString());
        assertEquals("Рейтинг: 1 місце", ((TextView) activity.findViewById(R.id.nav_header_activity_lessons_rating)).getText().toString());
        ListView list = activity.findViewById(R.id.activity_lessons_list_view);
        // One unit header row plus six lessons. Lesson names are indented by two spaces.
        assertEquals(7, list.getAdapter().getCount());
        assertEquals("Unit 1.", rowName(list, 0));
        assertEquals("  Lesson 1.", rowName(list, 1));
        assertEquals("  Lesson 6.", rowName(list, 6));
        assertEquals(R.drawable.lock, rowMark(list, 1));
        assertEquals(R.drawable.edit, rowMark(list, 2));
        assertEquals(R.drawable.check, rowMark(list, 3));

        // the header row does nothing, a lesson with six words opens and fetches its photos
        list.performItemClick(null, 0, 0);
        // Tapping the unit header launches nothing.
        assertEquals(null, nextStarted());
        list.performItemClick(null, 1, 1);
        Intent lesson = nextStarted();
        assertEquals(ActivityLesson.class.getName(), lesson.getComponent().getClassName());
        assertEquals(LESSON_1, lesson.getStringExtra("lesson_uuid"));
        for (Word word : db.getWordsByLessonUuid(LESSON_1, false)) {
            // Opening a lesson downloads a photo for each of its words. Each photo is waited for
            // in turn.
            waitFor(() -> new File(app.getFilesDir(), "AlveTraPhoto/" + word.getUuid() + ".jpg").length() > 0);
        }

        list.performItemClick(null, 6, 6);
        assertEquals(null, nextStarted());
        // The toast tells the user this lesson has no words yet.
        assertEquals("У цьому уроці ще немає слів", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Loads the progress row for lesson and user, sets its isDone value and saves it back.
     */
    private static void setDone(SchemaHelper db, String lessonUuid, String user, int isDone) {
        UserLesson userLesson = db.getUserLesson(lessonUuid, user);
        userLesson.setIsDone(isDone);
        db.save(userLesson);
    }

    private static String rowName(ListView list, int position) {
        // Passing a null convertView makes the adapter build a fresh row for this position.
        return ((TextView) list.getAdapter().getView(position, null, list)
                .findViewById(R.id.activity_lessons_list_item_name)).getText().toString();
    }

    private static int rowMark(ListView list, int position) {
        ImageView mark = list.getAdapter().getView(position, null, list).findViewById(R.id.activity_lessons_list_item_image_block);
        // Robolectric records which drawable resource the icon was created from, so it can be
        // compared with R.drawable ids.
        return shadowOf(mark.getDrawable()).getCreatedFromResId();
    }

    /** Another phone's user syncs first, so the server knows two users. */
    private void otherPhoneSyncs(long points) throws Exception {
        // A receive time later than every record's change time means the reply carries no records
        // and only registers the user and their points.
        JSONObject data = new JSONObject().put("type", "to_android").put("imei", "other-phone").put("user_name", "")
                .put("points", points).put("last_time_receive_data", "2100-01-01 00:00:00").put("last_id", 0);
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url()).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            // The server reads only the URL-encoded form field "json", which wraps the request
            // under "data".
            out.write(("json=" + URLEncoder.encode(new JSONObject().put("data", data).toString(), "UTF-8")).getBytes("UTF-8"));
        }
        // A 200 shows the server accepted the to_android request.
        assertEquals(200, connection.getResponseCode());
    }
}
