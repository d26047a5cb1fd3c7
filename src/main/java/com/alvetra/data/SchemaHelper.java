/*
 * Keeps the app's lesson catalogue, word and sentence lists, one settings row and per-user
 * progress in a local SQLite database, and maps its rows to Lesson, Word, Config, UserLesson and
 * LessonReport objects. Constructing the helper opens the database at once, so onCreate builds and
 * seeds the current schema on a fresh file and onUpgrade walks older files forward by falling
 * through its cases. Each query method takes a writable handle, runs its query and turns each
 * cursor row into an object through a private column list and a row mapper that reads columns by
 * name. Most writes are upserts: the method first queries by the key columns, then updates when a
 * row exists and inserts otherwise. Several readers call getConfig for the current user's uuid,
 * and that call creates the settings row on first use.
 */
package com.alvetra.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Only lessons and words have unique uuid indexes; configs, user_lessons and lesson_reports have
 * no key, so one row per key there depends on the query-then-write pattern used by the save and
 * get-or-create methods below.
 */
public class SchemaHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "alvetra_data.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the file's old number, so
     * each new version needs its own case there; upgrading from 9 would reach the default branch
     * and throw.
     */
    private static final int DATABASE_VERSION = 9;
    private Context context;
    /**
     * Shared handle that almost every method reassigns from getWritableDatabase before its query;
     * reset uses it as last assigned.
     */
    private SQLiteDatabase db;

    public SchemaHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);

        // Opening the database here makes SQLiteOpenHelper run onCreate or onUpgrade during
        // construction, before any query method is called.
        db = this.getReadableDatabase();

        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Builds the full version-9 schema directly, so a fresh install never passes through
        // onUpgrade.
        db.execSQL("CREATE TABLE lessons (" +
                "uuid TEXT," +
                "name TEXT," +
                "position_number INTEGER," +
                "level INTEGER," +
                "parent_uuid TEXT" +
                ")");

        // The seed holds two level-1 courses, each with one level-2 unit and five level-3 lessons,
        // linked through parent_uuid; course rows have an empty parent_uuid. Any exception from
        // this insert is caught and dropped, so the index and the remaining tables are still
        // created.
        try {
            db.execSQL("INSERT INTO lessons(uuid,name,position_number,level,parent_uuid) VALUES " +
                    "('44166ebb-1662-11e9-ab09-2c4d543be9e1', '1 курс', 1, 1, ''), " +
                    "('64207cbb-1662-11e9-ab09-2c4d543be9e1', 'Unit 1.', 1, 2, '44166ebb-1662-11e9-ab09-2c4d543be9e1'), " +
                    "('877654ca-1662-11e9-ab09-2c4d543be9e1', 'Lesson 1.', 3, 3, '64207cbb-1662-11e9-ab09-2c4d543be9e1'), " +
                    "('877654cb-1662-11e9-ab09-2c4d543be9e1', 'Lesson 2.', 4, 3, '64207cbb-1662-11e9-ab09-2c4d543be9e1'), " +
                    "('877654cc-1662-11e9-ab09-2c4d543be9e1', 'Lesson 3.', 5, 3, '64207cbb-1662-11e9-ab09-2c4d543be9e1'), " +
                    "('877654cd-1662-11e9-ab09-2c4d543be9e1', 'Lesson 4.', 6, 3, '64207cbb-1662-11e9-ab09-2c4d543be9e1'), " +
                    "('7ec17029-21fd-11e9-ab0b-2c4d543be9e1', 'Lesson 5.', 7, 3, '64207cbb-1662-11e9-ab09-2c4d543be9e1'), " +
                    "('892545d8-c05d-11e9-ab24-2c4d543be9e1', '2 курс', 1, 1, ''), " +
                    "('1d7460eb-b3b6-11e9-ab22-2c4d543be9e1', 'Unit 1.', 7, 2, '892545d8-c05d-11e9-ab24-2c4d543be9e1'), " +
                    "('31c366d2-dd67-11e9-ab27-2c4d543be9e1', 'Lesson 1.', 1, 3, '1d7460eb-b3b6-11e9-ab22-2c4d543be9e1'), " +
                    "('1d7460ec-b3b6-11e9-ab22-2c4d543be9e1', 'Lesson 2.', 2, 3, '1d7460eb-b3b6-11e9-ab22-2c4d543be9e1'), " +
                    "('735355ff-dd6a-11e9-ab27-2c4d543be9e1', 'Lesson 3.', 3, 3, '1d7460eb-b3b6-11e9-ab22-2c4d543be9e1'), " +
                    "('7353560f-dd6a-11e9-ab27-2c4d543be9e1', 'Lesson 4.', 4, 3, '1d7460eb-b3b6-11e9-ab22-2c4d543be9e1'), " +
                    "('c31731c3-dd6e-11e9-ab27-2c4d543be9e1', 'Lesson 5.', 5, 3, '1d7460eb-b3b6-11e9-ab22-2c4d543be9e1');");
        } catch (Exception ex) {

        }

        // Created after the seed rows so the index covers them; once it exists a second row with
        // the same lesson uuid is rejected, which is why updateLesson looks for the row before
        // choosing insert or update.
        db.execSQL("CREATE UNIQUE INDEX idx_lessons_uuid " +
                "ON lessons (uuid);");

        // is_word separates single words (1) from sentences (0); the lesson and library readers
        // filter on it.
        db.execSQL("CREATE TABLE words (" +
                "uuid TEXT," +
                "lesson_uuid TEXT," +
                "position_number INTEGER," +
                "is_word INTEGER," +
                "is_in_library INTEGER," +
                "is_done INTEGER," +
                "name_ua TEXT," +
                "name_en TEXT," +
                "name_ru TEXT," +
                "sentence_ua TEXT," +
                "sentence_en TEXT" +
                ")");

        db.execSQL("CREATE UNIQUE INDEX idx_words_uuid " +
                "ON words (uuid);");

        // Holds the settings row that getConfig creates on first use and reads back; save(Config)
        // matches rows on user_uuid.
        db.execSQL("CREATE TABLE configs (" +
                "user_uuid TEXT," +
                "user_name TEXT," +
                "is_random BOOLEAN," +
                "last_time_exchange TEXT," +
                "points INTEGER," +
                "rating INTEGER," +
                "language INTEGER," +
                "course_uuid TEXT," +
                "rating_date TEXT," +
                "email TEXT" +
                ")");

        // One progress row per lesson and user; the four activity flags are 0/1 values that
        // addChildLessons turns into a percentage.
        db.execSQL("CREATE TABLE user_lessons (" +
                "lesson_uuid TEXT," +
                "user_uuid TEXT," +
                "work_date TEXT," +
                "is_listening INTEGER," +
                "is_reading INTEGER," +
                "is_writing INTEGER," +
                "is_done INTEGER," +
                "is_new_words INTEGER" +
                ")");

        // One row per lesson, user and work_date; getReports sums seconds per date across lessons.
        db.execSQL("CREATE TABLE lesson_reports (" +
                "lesson_uuid TEXT," +
                "user_uuid TEXT," +
                "work_date TEXT," +
                "seconds INTEGER" +
                ")");

        db.execSQL("CREATE TABLE user_words (" +
                "user_uuid TEXT," +
                "word_uuid TEXT" +
                ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.i("etta", "Upgrading database from version " + oldVersion + " to " + newVersion + ",  which will destroy all old data");

        // Cases have no break, so the old version picks the first step and every later step runs
        // too; from version 6, for example, rating_date is added to configs, user_lessons gets
        // is_done (set to 1 on all existing rows) and words gets is_done. An old version outside 1
        // to 8 throws.
        switch (oldVersion) {
            case 1:
                db.execSQL("alter table configs add column course_uuid TEXT;");
            case 2:
                db.execSQL("alter table configs add column language INTEGER;");
            case 3:
                db.execSQL("alter table words add column name_ru TEXT;");
            case 4:
                // Sets the exchange timestamp on every configs row to the same default that
                // getConfig writes for a new row.
                db.execSQL("update configs set last_time_exchange='1980-01-01 00:00:00';");
            case 5:
                // Version 5 has no step of its own and goes on with the steps after it.
            case 6:
                db.execSQL("alter table configs add column rating_date TEXT;");
            case 7:
                db.execSQL("alter table user_lessons add column is_done INTEGER;");
                // Rows that already existed get is_done=1 instead of keeping NULL in the new
                // column.
                db.execSQL("update user_lessons set is_done=1;");
            case 8:
                db.execSQL("alter table words add column is_done INTEGER;");
                break;
            default:
                throw new IllegalStateException(
                        "onUpgrade() with unknown oldVersion " + oldVersion);
        }
    }

    /**
     * Returns a flat list for one course: each level-2 unit whose parent_uuid matches parentUuid,
     * in position_number order, followed at once by its child rows, e.g. [Unit 1., Lesson 1., ...,
     * Lesson 5.] for a seeded course. Unit rows get literal work_date, is_done and percent columns
     * so getLessonObject finds every name it reads.
     */
    public List<Lesson> getLessons(String parentUuid) {
        List<Lesson> itemList = new ArrayList<Lesson>();
        Cursor cursor;

        db = this.getWritableDatabase();
        String query = "SELECT lessons.uuid AS uuid, " +
                "lessons.name AS name, " +
                "lessons.parent_uuid AS parent_uuid, " +
                "lessons.position_number AS position_number, " +
                "lessons.level AS level, " +
                "'' AS work_date, 0 AS is_done, 0 AS percent " +
                "FROM lessons " +
                "WHERE lessons.level=2 AND lessons.parent_uuid LIKE ? " +
                "ORDER BY lessons.position_number";

        // LIKE on a uuid that holds no % or _ matches the whole string, ignoring ASCII case, so it
        // acts as an equality test here and in the other uuid filters.
        cursor = db.rawQuery(query, new String[]{ String.valueOf(parentUuid) });

        if (cursor != null) {
            cursor.moveToFirst();
            while (! cursor.isAfterLast()) {
                Lesson item = getLessonObject(cursor);
                itemList.add(item);
                // Children are appended right after their unit and before the cursor moves on,
                // which keeps each unit's lessons grouped under it.
                addChildLessons(itemList, item.getUuid());

                cursor.moveToNext();
            }
            cursor.close();
        }

        return itemList;
    }

    /**
     * Appends every lesson whose parent_uuid matches, at any level, with the current user's
     * progress, in position_number order. It calls getConfig on each call, which may create the
     * settings row.
     */
    public void addChildLessons(List<Lesson> itemList, String parentUuid) {
        Cursor cursor;
        List<Word> words;

        Config config = getConfig();

        db = this.getWritableDatabase();
        // The LEFT JOIN keeps lessons the user has no progress row for; their work_date, is_done
        // and percent come back NULL, and a NULL in any of the four flags makes the whole sum
        // NULL. percent uses integer math: with three flags set, 3*100/4 = 75.
        String query = "SELECT lessons.uuid AS uuid, " +
                "lessons.name AS name, " +
                "lessons.parent_uuid AS parent_uuid, " +
                "lessons.position_number AS position_number, " +
                "lessons.level AS level, " +
                "user_lessons.work_date AS work_date, " +
                "user_lessons.is_done AS is_done, " +
                "(user_lessons.is_new_words+user_lessons.is_listening+user_lessons.is_reading+user_lessons.is_writing)*100/4 AS percent " +
                "FROM lessons " +
                "LEFT JOIN user_lessons ON user_lessons.lesson_uuid = lessons.uuid AND user_lessons.user_uuid like ? " +
                "WHERE lessons.parent_uuid like ? " +
                "ORDER BY lessons.position_number";

        // Arguments bind in order: the user uuid goes to the join condition, parentUuid to the
        // WHERE.
        cursor = db.rawQuery(query, new String[]{ String.valueOf(config.getUserUuid()), String.valueOf(parentUuid) });

        if (cursor != null) {
            cursor.moveToFirst();
            while (! cursor.isAfterLast()) {
                Lesson item = getLessonObject(cursor);

                // The lesson's first single word by position_number supplies the photo uuid; a
                // lesson without words is given none.
                words = this.getWordsByLessonUuid(item.getUuid(), false);
                if (words.size() > 0) {
                    item.setPhotoUuid(words.get(0).getUuid());
                }

                itemList.add(item);

                cursor.moveToNext();
            }
            cursor.close();
        }
    }

    /**
     * Reads eight columns by name, so every query feeding it must alias or supply uuid, name,
     * parent_uuid, position_number, level, work_date, percent and is_done. Any exception while
     * reading is printed and yields null.
     */
    private Lesson getLessonObject(Cursor cursor) {
        Lesson item = null;

        try {
            item = new Lesson(
                    cursor.getString(cursor.getColumnIndex("uuid")),
                    cursor.getString(cursor.getColumnIndex("name")),
                    cursor.getString(cursor.getColumnIndex("parent_uuid")),
                    cursor.getInt(cursor.getColumnIndex("position_number")),
                    cursor.getInt(cursor.getColumnIndex("level")),
                    cursor.getString(cursor.getColumnIndex("work_date")),
                    cursor.getInt(cursor.getColumnIndex("percent")),
                    cursor.getInt(cursor.getColumnIndex("is_done"))
            );
        } catch (Exception ex) {
            item = null;
            ex.printStackTrace();
        }

        return item;
    }

    /**
     * Upserts one lesson by uuid: an existing row gets all five columns overwritten, otherwise a
     * new row is inserted. The lookup runs first because the unique uuid index rejects a second
     * insert of the same uuid.
     */
    public void updateLesson(String lessonUuid, String lessonName, String parentUuid, int level, int positionNumber, String date) {
        ContentValues values;
        Cursor cursor;

        values = new ContentValues();
        values.put("uuid", lessonUuid);
        values.put("name", lessonName);
        values.put("parent_uuid", parentUuid);
        values.put("position_number", positionNumber);
        values.put("level", level);

        db = this.getWritableDatabase();
        cursor = db.query("lessons", new String[] { "uuid" }, "uuid like ?", new String[] { lessonUuid }, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                db.update("lessons", values, "uuid like ?", new String[] { lessonUuid });
            }
            else {
                // The second argument is the nullColumnHack, which insert uses only when values is
                // empty.
                db.insert("lessons", "uuid", values);
            }

            cursor.close();
        }
    }

    /**
     * Joins progress without a user filter and keeps the last row the loop reads, so when several
     * progress rows exist for the lesson the one returned depends on row order; no match returns
     * null. percent is always 0 here.
     */
    public Lesson getLessonByUuid(String lessonUuid) {
        Lesson result = null;
        Cursor cursor;

        db = this.getWritableDatabase();
        String query = "SELECT lessons.uuid AS uuid, " +
                "lessons.name AS name, " +
                "lessons.parent_uuid AS parent_uuid, " +
                "lessons.position_number AS position_number, " +
                "lessons.level AS level, " +
                "user_lessons.work_date AS work_date, " +
                "user_lessons.is_done AS is_done, " +
                "0 AS percent " +
                "FROM lessons " +
                "LEFT JOIN user_lessons ON user_lessons.lesson_uuid = lessons.uuid " +
                "WHERE lessons.uuid like ? " +
                "ORDER BY lessons.position_number";

        cursor = db.rawQuery(query, new String[]{ String.valueOf(lessonUuid) });

        if (cursor != null) {
            cursor.moveToFirst();
            while (! cursor.isAfterLast()) {
                result = getLessonObject(cursor);

                cursor.moveToNext();
            }
            cursor.close();
        }

        return result;
    }

    /**
     * Upserts a word or sentence by uuid, writing all eleven columns, so saving a Word with
     * changed is_done or is_in_library flags replaces the stored ones.
     */
    public void save(Word word) {
        ContentValues wordValues;
        Cursor cursor;

        wordValues = new ContentValues();

        wordValues.put("uuid", word.getUuid());
        wordValues.put("lesson_uuid", word.getLessonUuid());
        wordValues.put("position_number", word.getPositionNumber());
        wordValues.put("name_ua", word.getNameUa());
        wordValues.put("name_en", word.getNameEn());
        wordValues.put("name_ru", word.getNameRu());
        wordValues.put("sentence_en", word.getSentenceEn());
        wordValues.put("sentence_ua", word.getSentenceUa());
        wordValues.put("is_word", word.getIsWord());
        wordValues.put("is_in_library", word.getIsInLibrary());
        wordValues.put("is_done", word.getIsDone());

        db = this.getWritableDatabase();
        cursor = db.query("words", new String[] { "uuid" }, "uuid like ?", new String[] { word.getUuid() }, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                db.update("words", wordValues, "uuid like ?", new String[] { word.getUuid() });
            }
            else {
                db.insert("words", "uuid", wordValues);
            }

            cursor.close();
        }
    }

    /**
     * Returns only single words (is_word=1) of one lesson, in position_number order, or shuffled
     * with SQLite RANDOM() when random is set. One fixed lesson uuid is kept out of the shuffle
     * even when random is true.
     */
    public List<Word> getWordsByLessonUuid(String lessonUuid, boolean random) {
        List<Word> result = new ArrayList<>();
        Cursor cursor;

        db = this.getWritableDatabase();
        if (random) {
            cursor = db.query("words", getWordColumns(), "lesson_uuid like ? AND is_word=1", new String[] { lessonUuid }, null, null,
                    lessonUuid.equals("877654c9-1662-11e9-ab09-2c4d543be9e1") ? "" : "RANDOM()");
        } else {
            cursor = db.query("words", getWordColumns(), "lesson_uuid like ? AND is_word=1", new String[] { lessonUuid }, null, null, "position_number");
        }

        if (cursor != null) {
            cursor.moveToFirst();
            while (! cursor.isAfterLast()) {
                Word word = getWordObject(cursor);
                result.add(word);

                cursor.moveToNext();
            }
            cursor.close();
        }

        return result;
    }

    /**
     * Column list shared by the words queries; getWordObject reads these names, so a column added
     * to the table must be added both here and there.
     */
    private String[] getWordColumns() {
        return new String[] { "uuid", "lesson_uuid", "position_number", "name_ua", "name_en", "name_ru",
                "sentence_ua", "sentence_en", "is_word", "is_in_library", "is_done" };
    }

    /**
     * Maps a row to a Word in constructor order: uuid, lesson uuid, position, the ua/en/ru names,
     * the ua/en sentences, then is_word, is_in_library and is_done. Any exception yields null.
     */
    private Word getWordObject(Cursor cursor) {
        Word result = null;

        try {
            result = new Word(
                    cursor.getString(cursor.getColumnIndex("uuid")),
                    cursor.getString(cursor.getColumnIndex("lesson_uuid")),
                    cursor.getInt(cursor.getColumnIndex("position_number")),
                    cursor.getString(cursor.getColumnIndex("name_ua")),
                    cursor.getString(cursor.getColumnIndex("name_en")),
                    cursor.getString(cursor.getColumnIndex("name_ru")),
                    cursor.getString(cursor.getColumnIndex("sentence_ua")),
                    cursor.getString(cursor.getColumnIndex("sentence_en")),
                    cursor.getInt(cursor.getColumnIndex("is_word")),
                    cursor.getInt(cursor.getColumnIndex("is_in_library")),
                    cursor.getInt(cursor.getColumnIndex("is_done"))
            );
        } catch (Exception ex) {
            result = null;
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Must contain every column getConfigObject reads; order here does not matter because columns
     * are looked up by name.
     */
    private String[] getConfigColumns() {
        return new String[] { "user_uuid", "user_name", "email", "is_random", "points",
                "rating", "last_time_exchange", "course_uuid", "rating_date", "language" };
    }

    /**
     * The constructor order differs from the column list: email comes third, and language comes
     * before rating_date.
     */
    private Config getConfigObject(Cursor cursor) {
        Config result = null;

        try {
            result = new Config(
                    cursor.getString(cursor.getColumnIndex("user_uuid")),
                    cursor.getString(cursor.getColumnIndex("user_name")),
                    cursor.getString(cursor.getColumnIndex("email")),
                    cursor.getInt(cursor.getColumnIndex("is_random")),
                    cursor.getString(cursor.getColumnIndex("last_time_exchange")),
                    cursor.getInt(cursor.getColumnIndex("points")),
                    cursor.getInt(cursor.getColumnIndex("rating")),
                    cursor.getString(cursor.getColumnIndex("course_uuid")),
                    cursor.getInt(cursor.getColumnIndex("language")),
                    cursor.getString(cursor.getColumnIndex("rating_date"))
            );
        } catch (Exception ex) {
            result = null;
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Returns the settings from the first configs row. On an empty table it inserts a default row
     * with a newly generated user uuid, points 0, rating 1, language -1 and default dates, then
     * calls itself once more to read that row back, so the first call on a new database creates
     * the user's identity.
     */
    public Config getConfig() {
        Config result = null;
        Cursor cursor;

        db = this.getWritableDatabase();
        cursor = db.query("configs", getConfigColumns(), "", new String[]{ }, null, null, null);
        if (cursor != null) {
            if (! cursor.moveToFirst()) {
                ContentValues configValues = new ContentValues();
                configValues.put("last_time_exchange", "1980-01-01 00:00:00");
                configValues.put("user_uuid", UUID.randomUUID().toString());
                configValues.put("user_name", "");
                configValues.put("course_uuid", "");
                // is_random is stored as 0/1 and read back with getInt.
                configValues.put("is_random", false);
                configValues.put("points", 0);
                configValues.put("rating", 1);
                configValues.put("rating_date", "1980-01-01");
                configValues.put("language", -1);
                db.insert("configs", "", configValues);
                cursor.close();

                return getConfig();
            }

            result = getConfigObject(cursor);
            cursor.close();
        }

        // Rows that predate the rating_date column hold NULL there after onUpgrade; callers get an
        // empty string instead.
        if (result.getRatingDate() == null) {
            result.setRatingDate("");
        }

        return result;
    }

    /**
     * Upserts the row whose user_uuid matches config's user uuid; a user uuid not yet stored is
     * inserted as a new row. All ten columns are written.
     */
    public void save(Config config) {
        ContentValues configValues;
        Cursor cursor;

        configValues = new ContentValues();
        configValues.put("user_uuid", config.getUserUuid());
        configValues.put("user_name", config.getUserName());
        configValues.put("email", config.getEmail());
        configValues.put("is_random", config.isRandom());
        // getLastTimeChange feeds the last_time_exchange column.
        configValues.put("last_time_exchange", config.getLastTimeChange());
        configValues.put("points", config.getPoints());
        configValues.put("rating", config.getRating());
        configValues.put("language", config.getLanguage());
        configValues.put("course_uuid", config.getCourseUuid());
        configValues.put("rating_date", config.getRatingDate());

        db = this.getWritableDatabase();
        cursor = db.query("configs", new String[] { "user_uuid" }, "user_uuid like ?", new String[] { config.getUserUuid() }, null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                db.update("configs", configValues, "user_uuid like ?", new String[] { config.getUserUuid() });
            }
            else {
                db.insert("configs", "user_uuid", configValues);
            }

            cursor.close();
        }
    }

    /**
     * Get-or-create for one lesson and user: returns the stored progress row, or inserts one with
     * an empty work_date and zeroed listening, new-words and reading flags, then reads it back
     * through a second call. The inserted row sets neither is_writing nor is_done.
     */
    public UserLesson getUserLesson(String lessonUuid, String userUuid) {
        UserLesson result = null;
        Cursor cursor;

        db = this.getWritableDatabase();
        cursor = db.query("user_lessons", getUserLessonColumns(),
                "lesson_uuid like ? AND user_uuid like ? ",
                new String[] { String.valueOf(lessonUuid), String.valueOf(userUuid) }, null, null, null);
        if (cursor != null) {
            if (! cursor.moveToFirst()) {
                ContentValues values = new ContentValues();
                values.put("user_uuid", userUuid);
                values.put("lesson_uuid", lessonUuid);
                values.put("work_date", "");
                values.put("is_listening", 0);
                values.put("is_new_words", 0);
                values.put("is_reading", 0);
                db.insert("user_lessons", "", values);
                cursor.close();

                return getUserLesson(lessonUuid, userUuid);
            }

            result = getUserLessonObject(cursor);
            cursor.close();
        }

        return result;
    }

    /**
     * getUserLessonObject reads all eight of these names.
     */
    private String[] getUserLessonColumns() {
        return new String[] { "user_uuid", "lesson_uuid", "work_date",
        "is_listening", "is_new_words", "is_writing", "is_reading", "is_done" };
    }

    /**
     * Constructor order is lesson uuid, user uuid, then new-words, listening, reading and writing
     * flags, work date and is_done.
     */
    private UserLesson getUserLessonObject(Cursor cursor) {
        UserLesson result = null;

        try {
            result = new UserLesson(
                    cursor.getString(cursor.getColumnIndex("lesson_uuid")),
                    cursor.getString(cursor.getColumnIndex("user_uuid")),
                    cursor.getInt(cursor.getColumnIndex("is_new_words")),
                    cursor.getInt(cursor.getColumnIndex("is_listening")),
                    cursor.getInt(cursor.getColumnIndex("is_reading")),
                    cursor.getInt(cursor.getColumnIndex("is_writing")),
                    cursor.getString(cursor.getColumnIndex("work_date")),
                    cursor.getInt(cursor.getColumnIndex("is_done"))
            );
        } catch (Exception ex) {
            result = null;
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Upserts the progress row keyed by lesson and user, writing the two keys and all six data
     * columns from the object.
     */
    public void save(UserLesson userLesson) {
        ContentValues values;
        Cursor cursor;

        values = new ContentValues();
        values.put("user_uuid", userLesson.getUserUuid());
        values.put("lesson_uuid", userLesson.getLessonUuid());
        values.put("work_date", userLesson.getWorkDate());
        values.put("is_reading", userLesson.getIsReading());
        values.put("is_listening", userLesson.getIsListening());
        values.put("is_writing", userLesson.getIsWriting());
        values.put("is_new_words", userLesson.getIsNewWords());
        values.put("is_done", userLesson.getIsDone());

        db = this.getWritableDatabase();
        cursor = db.query("user_lessons", getUserLessonColumns(),
                "lesson_uuid like ? AND user_uuid like ? ",
                new String[]{ String.valueOf(userLesson.getLessonUuid()), String.valueOf(userLesson.getUserUuid()) }, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                db.update("user_lessons", values,
                        "lesson_uuid like ? AND user_uuid like ? ",
                        new String[]{ String.valueOf(userLesson.getLessonUuid()), String.valueOf(userLesson.getUserUuid()) });
            }
            else {
                db.insert("user_lessons", "", values);
            }

            cursor.close();
        }
    }

    /**
     * Get-or-create for one lesson, user and date: an existing row is mapped, otherwise a row with
     * just those three keys and no seconds is inserted and read back by a recursive call. The
     * outer cursor is closed only after that call returns.
     */
    public LessonReport getLessonReport(String userUuid, String lessonUuid, String date) {
        LessonReport result = null;
        Cursor cursor;

        ContentValues values = new ContentValues();
        values.put("user_uuid", userUuid);
        values.put("lesson_uuid", lessonUuid);
        values.put("work_date", date);

        db = this.getWritableDatabase();
        cursor = db.query("lesson_reports", getLessonReportColumns(),
                "lesson_uuid like ? AND user_uuid like ? AND work_date like ? ",
                new String[] { String.valueOf(lessonUuid), String.valueOf(userUuid), String.valueOf(date) }, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = getLessonReportObject(cursor);
            } else {
                db.insert("lesson_reports", "", values);

                result = getLessonReport(userUuid, lessonUuid, date);
            }

            cursor.close();
        }

        return result;
    }

    private String[] getLessonReportColumns() {
        return new String[] { "user_uuid", "lesson_uuid", "work_date", "seconds" };
    }

    /**
     * lesson_reports stores no names, so the lesson and parent names are passed as empty strings.
     */
    private LessonReport getLessonReportObject(Cursor cursor) {
        LessonReport result = null;

        try {
            result = new LessonReport(
                    cursor.getString(cursor.getColumnIndex("lesson_uuid")),
                    "", "",
                    cursor.getString(cursor.getColumnIndex("user_uuid")),
                    cursor.getString(cursor.getColumnIndex("work_date")),
                    cursor.getInt(cursor.getColumnIndex("seconds"))
            );
        } catch (Exception ex) {
            result = null;
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Upserts by lesson, user and date. seconds is written as given, replacing the stored value
     * rather than adding to it, so the object must carry the full time for that day.
     */
    public void save(LessonReport lessonReport) {
        ContentValues values;
        Cursor cursor;

        values = new ContentValues();
        values.put("user_uuid", lessonReport.getUserUuid());
        values.put("lesson_uuid", lessonReport.getLessonUuid());
        values.put("work_date", lessonReport.getWorkDate());
        values.put("seconds", lessonReport.getSeconds());

        db = this.getWritableDatabase();
        cursor = db.query("lesson_reports", getLessonReportColumns(),
                "lesson_uuid like ? AND user_uuid like ? AND work_date like ? ",
                new String[] { String.valueOf(lessonReport.getLessonUuid()), String.valueOf(lessonReport.getUserUuid()), String.valueOf(lessonReport.getWorkDate()) }, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                db.update("lesson_reports", values,
                        "lesson_uuid like ? AND user_uuid like ? AND work_date like ? ",
                        new String[]{ String.valueOf(lessonReport.getLessonUuid()), String.valueOf(lessonReport.getUserUuid()), String.valueOf(lessonReport.getWorkDate()) });
            } else {
                db.insert("lesson_reports", "", values);
            }

            cursor.close();
        }
    }

    /**
     * Builds one summary row per work_date of the current user with summed seconds, newest first
     * by descending text order of work_date. When lessonReportCurrent has the same date as a
     * summary row, that date's per-lesson rows follow it directly. Example: dates B (300 s) and A
     * (120 s) with current A give [B 300, A 120, A's lessons by seconds].
     */
    public List<LessonReport> getReports(LessonReport lessonReportCurrent) {
        List<LessonReport> itemList = new ArrayList<LessonReport>();
        Config config = getConfig();
        LessonReport lessonReport;
        Cursor cursor;

        db = this.getWritableDatabase();
        String query = "SELECT lesson_reports.work_date AS work_date, " +
                "SUM(lesson_reports.seconds) AS seconds " +
                "FROM lesson_reports " +
                "WHERE lesson_reports.user_uuid like ? " +
                "GROUP BY lesson_reports.work_date " +
                "ORDER BY lesson_reports.work_date DESC ";

        cursor = db.rawQuery(query, new String[]{ String.valueOf(config.getUserUuid()) });

        if (cursor != null) {
            cursor.moveToFirst();
            while (! cursor.isAfterLast()) {
                // Summary rows carry empty strings for lesson uuid, both names and user uuid.
                lessonReport = new LessonReport("", "", "", "",
                        cursor.getString(cursor.getColumnIndex("work_date")),
                        cursor.getInt(cursor.getColumnIndex("seconds")));
                itemList.add(lessonReport);

                // A null lessonReportCurrent expands no date.
                if (lessonReportCurrent != null && lessonReport.getWorkDate().equals(lessonReportCurrent.getWorkDate())) {
                    addChildLessonReport(itemList, lessonReport.getWorkDate());
                }

                cursor.moveToNext();
            }
            cursor.close();
        }

        return itemList;
    }

    /**
     * Adds one row per report of the current user on workDate, largest seconds first, named from
     * the lesson and its parent lesson through two left joins; a report whose lesson row is
     * missing gets null names.
     */
    private void addChildLessonReport(List<LessonReport> itemList, String workDate) {
        Config config = getConfig();
        Cursor cursor;

        db = this.getWritableDatabase();
        String query = "SELECT lesson_reports.lesson_uuid AS lesson_uuid, " +
                "lesson_reports.seconds AS seconds, " +
                "parent_lesson.name AS parent_name, " +
                "lessons.name AS name " +
                "FROM lesson_reports " +
                "LEFT JOIN lessons ON lessons.uuid = lesson_reports.lesson_uuid " +
                "LEFT JOIN lessons AS parent_lesson ON parent_lesson.uuid = lessons.parent_uuid " +
                "WHERE lesson_reports.user_uuid like ? AND lesson_reports.work_date like ? " +
                "ORDER BY lesson_reports.seconds DESC ";

        cursor = db.rawQuery(query, new String[] { String.valueOf(config.getUserUuid()), String.valueOf(workDate) });

        if (cursor != null) {
            cursor.moveToFirst();
            while (! cursor.isAfterLast()) {
                LessonReport lessonReport = new LessonReport(
                        cursor.getString(cursor.getColumnIndex("lesson_uuid")),
                        cursor.getString(cursor.getColumnIndex("name")),
                        cursor.getString(cursor.getColumnIndex("parent_name")),
                        config.getUserUuid(),
                        workDate,
                        cursor.getInt(cursor.getColumnIndex("seconds"))
                );
                itemList.add(lessonReport);

                cursor.moveToNext();
            }
            cursor.close();
        }
    }

    /**
     * Looks up a word or sentence by uuid with no is_word filter; the loop keeps the last matching
     * row and returns null when none matches.
     */
    public Word getWordByUuid(String wordUuid) {
        Word result = null;
        Cursor cursor;

        db = this.getWritableDatabase();
        cursor = db.query("words", getWordColumns(), "uuid like ? ", new String[] { wordUuid }, null, null, "");
        cursor.moveToFirst();
        while (! cursor.isAfterLast()) {
            result = getWordObject(cursor);

            cursor.moveToNext();
        }
        cursor.close();

        return result;
    }

    /**
     * Same as getWordsByLessonUuid but for sentence rows (is_word=0), with the same ordering
     * choice and the same lesson kept out of the shuffle.
     */
    public List<Word> getSentencesByLessonUuid(String lessonUuid, boolean random) {
        List<Word> result = new ArrayList<>();
        Cursor cursor;

        db = this.getWritableDatabase();
        if (random) {
            cursor = db.query("words", getWordColumns(), "lesson_uuid like ? AND is_word=0", new String[]{lessonUuid}, null, null,
                    lessonUuid.equals("877654c9-1662-11e9-ab09-2c4d543be9e1") ? "" : "RANDOM()");
        } else {
            cursor = db.query("words", getWordColumns(), "lesson_uuid like ? AND is_word=0", new String[]{lessonUuid}, null, null, "position_number");
        }

        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Word sentence = getWordObject(cursor);
                result.add(sentence);

                cursor.moveToNext();
            }
            cursor.close();
        }

        return result;
    }

    /**
     * Collects single words (non-zero is_word) of lessons named like 'Lesson%' whose unit's
     * parent_uuid matches courseUuid, that is, words two levels under the course. Because the
     * WHERE tests columns of both joined tables, words without a matching lesson and unit drop out
     * as with inner joins. Rows come ordered by unit, lesson and word position, or randomly;
     * isLearnedOnly keeps only is_done=1.
     */
    public List<Word> getWordsInLibrary(String courseUuid, boolean random, boolean isLearnedOnly) {
        List<Word> itemList = new ArrayList<>();
        Cursor cursor;

        db = this.getWritableDatabase();
        String query = "SELECT words.uuid, words.lesson_uuid AS lesson_uuid, " +
                "words.name_ua AS name_ua, " +
                "words.name_en AS name_en, " +
                "words.name_ru AS name_ru, " +
                "words.position_number AS position_number, " +
                "words.sentence_en AS sentence_en, " +
                "words.sentence_ua AS sentence_ua, " +
                "words.is_word AS is_word, " +
                "words.is_done AS is_done, " +
                "words.is_in_library AS is_in_library " +
                "FROM words " +
                "LEFT JOIN lessons ON lessons.uuid = words.lesson_uuid " +
                "LEFT JOIN lessons AS parent_lesson ON parent_lesson.uuid = lessons.parent_uuid " +
                "WHERE lessons.name LIKE 'Lesson%' " +
                "AND parent_lesson.parent_uuid LIKE ? " +
                "AND words.is_word ";

        if (isLearnedOnly) {
            query = query + "AND words.is_done=1 ";
        }

        if (random) {
            query = query + "ORDER BY RANDOM() ";
        } else {
            query = query + "ORDER BY parent_lesson.position_number, lessons.position_number, words.position_number ";
        }

        // courseUuid binds to the unit's parent_uuid, so passing a seeded course uuid selects the
        // Lesson 1. to Lesson 5. words of its unit.
        cursor = db.rawQuery(query, new String[]{ String.valueOf(courseUuid) });

        if (cursor != null) {
            cursor.moveToFirst();
            while (! cursor.isAfterLast()) {
                Word word = getWordObject(cursor);
                itemList.add(word);

                cursor.moveToNext();
            }
            cursor.close();
        }

        return itemList;
    }

    /**
     * Returns the level-1 rows, the courses, in position_number order, with the same literal
     * progress columns as getLessons.
     */
    public List<Lesson> getCourses() {
        List<Lesson> itemList = new ArrayList<Lesson>();
        Cursor cursor;

        db = this.getWritableDatabase();
        String query = "SELECT lessons.uuid AS uuid, " +
                "lessons.name AS name, " +
                "lessons.parent_uuid AS parent_uuid, " +
                "lessons.position_number AS position_number, " +
                "lessons.level AS level, " +
                "'' AS work_date, 0 AS is_done, 0 AS percent " +
                "FROM lessons " +
                "WHERE lessons.level=1 " +
                "ORDER BY lessons.position_number";

        cursor = db.rawQuery(query, new String[]{});

        if (cursor != null) {
            cursor.moveToFirst();
            while (! cursor.isAfterLast()) {
                itemList.add(getLessonObject(cursor));

                cursor.moveToNext();
            }
            cursor.close();
        }

        return itemList;
    }

    /**
     * Deletes every user's lesson progress and marks all words not done; settings, time reports
     * and lesson rows stay.
     */
    public void reset() {
        db.execSQL("delete from user_lessons;");
        db.execSQL("update words set is_done = 0;");
    }

    /**
     * Picks one random sentence row whose English text holds the word as a space-separated token.
     * A leading 'to ' is dropped first when the name is longer than three characters, so 'to go'
     * searches for 'go' with '% go %' (inside), '% go.' (last before a period) and 'go %' (first
     * word). LIKE ignores ASCII case, so 'Go home' matches the third pattern. Returns null for a
     * null word or no match.
     */
    public Word getSentenceByWord(Word word) {
        if (word == null) {
            return null;
        }
        Word result = null;

        String wordName = word.getNameEn();

        if (wordName.length() > 3 && wordName.startsWith("to ")) {
            wordName = wordName.substring(3);
        }

        String str1 = "% " + wordName + " %";
        String str2 = "% " + wordName + ".";
        String str3 =                wordName + " %";

        db = this.getWritableDatabase();
        Cursor cursor = db.query("words", getWordColumns(), "(name_en like ? OR name_en like ? OR name_en like ?) AND is_word=0",
                                        new String[]{str1,str2,str3}, null, null, "RANDOM()", "1");
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Word sentence = getWordObject(cursor);
                result = sentence;

                cursor.moveToNext();
            }
            cursor.close();
        }

        return result;
    }
}
