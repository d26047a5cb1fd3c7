/*
 * Shows the current course's words as flashcards, one at a time. onCreate loads the words through
 * SchemaHelper and wires the prev, next and play controls, and init() renders the card at
 * wordCounter, wrapping at either end. init also prefetches the next word's photo, optionally
 * speaks the word, and adds the elapsed study seconds to today's lesson report. Speech is set up
 * in three steps: onCreate launches the voice-data check, onActivityResult creates the engine, and
 * onInit picks a locale; until then speak only shows an error toast. Menu toggles flip flags and
 * call invalidateOptionsMenu, so onCreateOptionsMenu swaps which show/hide item is visible.
 */
package com.alvetra;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.alvetra.data.Config;
import com.alvetra.data.LessonReport;
import com.alvetra.data.SchemaHelper;
import com.alvetra.data.Word;
import com.alvetra.exchange.DownloadFileFromURL;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ActivityLibrary extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        TextToSpeech.OnInitListener, TextToSpeechListener {

    /**
     * Static, so it is shared by every instance of this activity, and each onCreate replaces it
     * with a new helper.
     */
    private static SchemaHelper dbConnector;

    private TextView tvPoints;

    /**
     * init, volume and the show/hide toggles all index this list by wordCounter.
     */
    private List<Word> listWords = new ArrayList<>();
    private TextView tvNameEn;
    private TextView tvNameUa;
    private TextView tvCounter;
    private RoundedImageView ivPhoto;
    private boolean isHideUkr = false;
    private boolean isHideEn = false;
    /**
     * When true, every init call speaks the word it has just shown.
     */
    private boolean isAutoVolume = false;
    private boolean isShowLearnedWords = false;
    private String courseUuid;
    /**
     * Index of the shown card; the buttons can briefly push it to -1 or to size, and init wraps it
     * back into range.
     */
    private int wordCounter = 0;
    /**
     * Never changed here; it is always passed to getWordsInLibrary alongside isShowLearnedWords.
     */
    private boolean isRandom = true;

    /**
     * Time the previous card was shown; init uses the gap since then to credit study time.
     */
    private long prevTime;

    /**
     * Null until onActivityResult creates the engine, and set back to null by onInit when no
     * English locale is available.
     */
    public TextToSpeech tts;
    /**
     * Request code that pairs the voice-data check intent with its result in onActivityResult.
     */
    public int MY_DATA_CHECK_CODE = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any exception during setup is only printed, which can leave the activity partly built.
        try {
            dbConnector = new SchemaHelper(getApplicationContext());
            setContentView(R.layout.activity_library);
            Toolbar toolbar = findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            this.setTitle(R.string.library);

            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                    R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            drawer.addDrawerListener(toggle);
            toggle.syncState();

            NavigationView navigationView = findViewById(R.id.nav_view);
            navigationView.setNavigationItemSelectedListener(this);

            Config config = dbConnector.getConfig();
            View header = navigationView.getHeaderView(0);

            TextView tvNavRating = header.findViewById(R.id.nav_header_activity_lessons_rating);
            tvNavRating.setText(getResources().getString(R.string.rate) + ": " + config.getRating() + getResources().getString(R.string.position));

            tvPoints = header.findViewById(R.id.nav_header_activity_lessons_points);
            courseUuid = config.getCourseUuid();
            // The list is loaded with the current isRandom and isShowLearnedWords flags;
            // refreshList reloads it when the learned-words flag flips.
            listWords = dbConnector.getWordsInLibrary(courseUuid, isRandom, isShowLearnedWords);

            tvNameEn = findViewById(R.id.fragment_lesson_library_tv_name_en);
            tvNameUa = findViewById(R.id.fragment_lesson_library_tv_name_ua);
            tvCounter = findViewById(R.id.fragment_lesson_library_tv_counter);
            ivPhoto = findViewById(R.id.fragment_lesson_library_iv_photo);

            Button btnPrev = findViewById(R.id.fragment_lesson_library_btn_prev);
            Button btnNext = findViewById(R.id.fragment_lesson_library_btn_next);
            Button btnPlay = findViewById(R.id.fragment_lesson_library_btn_play);

            // Listeners are only attached when there are words, so on an empty library the buttons
            // and photo do nothing.
            if (listWords.size() > 0) {
                btnPlay.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        volume();
                    }
                });

                ivPhoto.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        volume();
                    }
                });

                btnPrev.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // May reach -1 here; init wraps it to the last card.
                        wordCounter--;
                        init();
                    }
                });

                btnNext.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        wordCounter++;
                        init();
                    }
                });

                // Shows the first card before speech is ready; auto-volume starts false, so
                // nothing is spoken yet.
                init();

                // Asks the platform whether TTS voice data is installed; the answer arrives in
                // onActivityResult under MY_DATA_CHECK_CODE.
                Intent checkIntent = new Intent();
                checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
                startActivityForResult(checkIntent, MY_DATA_CHECK_CODE);
            } else {
                // With no words, a dialog explains that the library is empty, and its OK button
                // returns to ActivityLessons.
                final Dialog dialog = new Dialog(this);
                dialog.setContentView(R.layout.dialog_question);
                TextView title = dialog.findViewById(R.id.dialog_error_title);
                title.setText(getResources().getString(R.string.library_empty));

                Button btnOk = dialog.findViewById(R.id.dialog_error_btn_ok);
                btnOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        ActivityLessons.startActivity(getApplicationContext());
                    }
                });
                dialog.show();

                tvNameEn.setText("");
                tvNameUa.setText("");
                ivPhoto.setVisibility(View.GONE);
            }

            // Baseline for the first timing interval that init measures.
            prevTime = System.currentTimeMillis();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void init() {
        // An empty list, such as learned words only before any word is learned, shows a blank card
        if(listWords.size() == 0){
            tvNameEn.setText("");
            tvNameUa.setText("");
            tvCounter.setText("0/0");
            ivPhoto.setImageBitmap(null);
            return;
        }

        // Config is re-read on every card so the current language and user are used. The report is
        // keyed by user, the library title and today's date in yyyy-MM-dd form.
        Config config = dbConnector.getConfig();
        LessonReport report = dbConnector.getLessonReport(config.getUserUuid(), getResources().getString(R.string.library),
                new SimpleDateFormat("yyyy-MM-dd").format(new Date()));

        // Wraps the index around the ends, so navigation cycles: with 5 words, -1 becomes 4 and 5
        // becomes 0.
        if(wordCounter < 0){
            wordCounter = listWords.size()-1;
        }else if(wordCounter >= listWords.size()){
            wordCounter = 0;
        }
        Word word = listWords.get(wordCounter);
        tvNameEn.setText(word.getNameEn());
        if(isHideUkr){
            tvNameUa.setText("");
        }else{
            // Language 0 selects the Ukrainian name; any other value selects the Russian name.
            if(config.getLanguage() == 0){
                tvNameUa.setText(word.getNameUa());
            }else{
                tvNameUa.setText(word.getNameRu());
            }
        }
        if(isHideEn){
            tvNameEn.setText("");
        }else{
            tvNameEn.setText(word.getNameEn());
        }
        // The counter shown is 1-based: index 2 of 5 words displays "3/5".
        tvCounter.setText((wordCounter+1) + "/" + listWords.size());

        // Photos are stored under the app files directory in AlveTraPhoto, named by uuid with
        // spaces replaced by underscores. For example, "a b" becomes a_b.jpg.
        String fileName = word.getUuid().replace(" ", "_") + ".jpg";

        String path = getApplicationContext().getFilesDir() + File.separator + "AlveTraPhoto"+File.separator+fileName;
        File file = new File(path);
        // When the photo is absent, the image is cleared so the previous card's photo is not left
        // on screen.
        if(file.exists()){
            Bitmap b = BitmapFactory.decodeFile(path);
            ivPhoto.setImageBitmap(b);
        }else{
            ivPhoto.setImageBitmap(null);
        }

        // Starts a DownloadFileFromURL task for the next word's photo if that file is absent.
        // There is no prefetch from the last card, so the wrap back to index 0 is not covered.
        if(wordCounter+1 < listWords.size()) {
            Word word2 = listWords.get(wordCounter + 1);
            fileName = word2.getUuid().replace(" ", "_") + ".jpg";
            path = getApplicationContext().getFilesDir() + File.separator + "AlveTraPhoto" + File.separator + fileName;
            file = new File(path);
            if (!file.exists()) {
                DownloadFileFromURL downloadFileFromURL = new DownloadFileFromURL();
                downloadFileFromURL.setContext(getApplicationContext());
                downloadFileFromURL.execute(word2.getUuid());
            }
        }

        if(isAutoVolume){
            volume();
        }

        // Only gaps under one minute are credited. For example, a gap of 45,300 ms adds 45
        // seconds, because integer division truncates. Longer gaps are dropped, but prevTime is
        // still reset below.
        long currentTime = System.currentTimeMillis();
        if(currentTime - prevTime < 1000*60){
            int sec = (int) (currentTime - prevTime)/1000;
            report.setSeconds(report.getSeconds() + sec);
            dbConnector.save(report);
        }
        prevTime = currentTime;
    }

    private void volume(){
        if(listWords.size() == 0) return;

        String str = listWords.get(wordCounter).getNameEn();
        // A three-character name with a space in the middle, such as "A b", is reduced to its
        // first character "A" before it is spoken.
        if(str.length() == 3 && str.substring(1, 2).equals(" ")){
            str = str.substring(0, 1);
        }
        // speak shows an error toast instead of speaking when the engine is not ready.
        speak(str);
    }

    public static void startActivity(Context context){
        Intent intent = new Intent(context, ActivityLibrary.class);
        // NEW_TASK is required because callers may pass an application context, which is not an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Drawer navigation is handled by the shared static handler in ActivityLessons.
        return ActivityLessons.onNavigationItemSelected(getApplicationContext(), item.getItemId());
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            if (tts != null) {
                // Tries ENGLISH, then UK, then US, and uses the first that reports LANG_AVAILABLE;
                // a rate of 0.6 slows the speech.
                if (tts.isLanguageAvailable(Locale.ENGLISH) == TextToSpeech.LANG_AVAILABLE) {
                    tts.setLanguage(Locale.ENGLISH);
                    tts.setSpeechRate(0.6f);
                } else if (tts.isLanguageAvailable(Locale.UK) == TextToSpeech.LANG_AVAILABLE) {
                    tts.setLanguage(Locale.UK);
                    tts.setSpeechRate(0.6f);
                } else if (tts.isLanguageAvailable(Locale.US) == TextToSpeech.LANG_AVAILABLE) {
                    tts.setLanguage(Locale.US);
                    tts.setSpeechRate(0.6f);
                } else {
                    // Dropping the engine makes later speak calls show the error toast.
                    tts.shutdown();
                    tts = null;
                }
            }
        } else if (status == TextToSpeech.ERROR) {
            Toast.makeText(this, R.string.error_speak, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MY_DATA_CHECK_CODE) {
            if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
                // Binds to the Google TTS package with this activity as listener, so onInit runs
                // later, asynchronously.
                tts = new TextToSpeech(this, this, "com.google.android.tts");
            } else {
                // When voice data is missing, the install screen opens and tts stays null.
                Intent installIntent = new Intent();
                installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                startActivity(installIntent);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Определяет, как вызвать метод преобразования текста в речь.
     *
     * @param text Текст, который будет преобразован в речь
     */
    @Override
    public void speak(String text) {
        // Включаем преобразование в речь, только если наш движок преобразования
        // в речь уже проинициализирован
        if (tts != null) {
            // Вызываем этот метод с различными аргументами в зависимости от того,
            // на какой версии Android работает ваше устройство
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // API 21 and later use the four-argument form. QUEUE_FLUSH cuts off any word still
                // being spoken, so quick navigation never queues up old words.
                tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
            } else {
                tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
            }
        } else {
            Toast.makeText(this, R.string.error_speak, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        // Не забываем очищать ресурсы
        if (tts != null) {
            // Stopping before shutdown ends any utterance in progress and then releases the
            // engine.
            tts.stop();
            tts.shutdown();
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs each time the activity becomes visible, so points earned elsewhere show in the
        // drawer header.
        Config config = dbConnector.getConfig();
        tvPoints.setText(config.getPoints() + " " + getResources().getString(R.string.points_2));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_library, menu);

        // Each pair shows exactly one item, the action that reverses the current state. For
        // learned words, "show all" is visible while learned words are being shown.
        MenuItem menu_show = menu.findItem(R.id.menu_library_action_show_english);
        MenuItem menu_hide = menu.findItem(R.id.menu_library_action_hide_english);
        if(isHideEn){
            menu_show.setVisible(true);
            menu_hide.setVisible(false);
        }else{
            menu_show.setVisible(false);
            menu_hide.setVisible(true);
        }

        menu_show = menu.findItem(R.id.menu_library_action_show_ukr);
        menu_hide = menu.findItem(R.id.menu_library_action_hide_ukr);
        if(isHideUkr){
            menu_show.setVisible(true);
            menu_hide.setVisible(false);
        }else{
            menu_show.setVisible(false);
            menu_hide.setVisible(true);
        }

        menu_show = menu.findItem(R.id.menu_library_action_volume_on);
        menu_hide = menu.findItem(R.id.menu_library_action_volume_off);
        if(isAutoVolume){
            menu_show.setVisible(true);
            menu_hide.setVisible(false);
        }else{
            menu_show.setVisible(false);
            menu_hide.setVisible(true);
        }

        menu_show = menu.findItem(R.id.menu_library_action_show_learned_words);
        menu_hide = menu.findItem(R.id.menu_library_action_show_all_words);
        if(isShowLearnedWords){
            menu_show.setVisible(false);
            menu_hide.setVisible(true);
        }else{
            menu_show.setVisible(true);
            menu_hide.setVisible(false);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Each toggle is checked in a separate if, and the item is then passed to super.
        if (id == R.id.menu_library_action_show_english || id == R.id.menu_library_action_hide_english){
            showHideEnglish();
        }

        if (id == R.id.menu_library_action_show_ukr || id == R.id.menu_library_action_hide_ukr){
            showHideUkr();
        }

        if (id == R.id.menu_library_action_show_learned_words || id == R.id.menu_library_action_show_all_words){
            refreshList();
        }

        if (id == R.id.menu_library_action_volume_off || id == R.id.menu_library_action_volume_on){
            autoVolume();
        }

        return super.onOptionsItemSelected(item);
    }

    private void autoVolume(){
        isAutoVolume = !isAutoVolume;
        // invalidateOptionsMenu makes onCreateOptionsMenu run again, which swaps the visible item
        // of the pair.
        invalidateOptionsMenu();
    }

    private void refreshList(){
        // Reloads the list with the flipped flag and restarts at the first card, because the old
        // index may not fit the new list.
        isShowLearnedWords = !isShowLearnedWords;
        listWords = dbConnector.getWordsInLibrary(courseUuid, isRandom, isShowLearnedWords);
        wordCounter = 0;
        init();
        invalidateOptionsMenu();
    }

    private void showHideEnglish(){
        isHideEn = !isHideEn;
        // Changes only the text view, so unlike init it does no timing, photo loading or speech.
        if(isHideEn){
            tvNameEn.setText("");
        }else if(listWords.size() > 0){
            Word word = listWords.get(wordCounter);
            tvNameEn.setText(word.getNameEn());
        }
        invalidateOptionsMenu();
    }

    private void showHideUkr(){
        isHideUkr = !isHideUkr;
        if(isHideUkr){
            tvNameUa.setText("");
        }else if(listWords.size() > 0){
            Word word = listWords.get(wordCounter);
            // Config is re-read so the current language setting picks Ukrainian or Russian.
            Config config = dbConnector.getConfig();
            if(config.getLanguage() == 0){
                tvNameUa.setText(word.getNameUa());
            }else{
                tvNameUa.setText(word.getNameRu());
            }
        }
        invalidateOptionsMenu();
    }
}
