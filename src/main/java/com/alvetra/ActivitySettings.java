/*
 * Builds the settings screen: a toolbar with a navigation drawer whose header shows the user's
 * rating and points, plus two spinners that write the chosen course and language into the Config
 * stored through SchemaHelper. onCreate creates the shared SchemaHelper before onStart reads it,
 * and binds tvPoints, which onStart refills each time the screen becomes visible. Each spinner
 * listener ignores its first callback, the one Android sends for the initial selection, so only a
 * user's choice is saved. onCreate also starts a SyncTask on a new background thread.
 */
package com.alvetra;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.alvetra.data.Config;
import com.alvetra.data.Lesson;
import com.alvetra.data.SchemaHelper;
import com.alvetra.exchange.SyncTask;
import com.alvetra.utils.FileLog;
import com.google.android.material.navigation.NavigationView;

import java.util.List;
import java.util.Locale;

public class ActivitySettings extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    /**
     * Static, so one instance is shared by every ActivitySettings; it is replaced on each
     * onCreate.
     */
    private static SchemaHelper dbConnector;
    private TextView tvPoints;
    private Spinner spCourse;
    private List<Lesson> listCourses;

    private Spinner spLanguage;
    /**
     * Both flags start false and become true after the first onItemSelected call of their spinner,
     * so that initial call saves nothing.
     */
    private boolean showMessage = false;
    private boolean showMessageLocale = false;
    /**
     * Counts the entries filled into the language array: 3 when a prompt row comes first, 2
     * otherwise; the language listener uses it to turn a row position back into a language value.
     */
    private int languageIter = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        dbConnector = new SchemaHelper(getApplicationContext());
        // Toolbar
        Toolbar toolbar = findViewById(R.id.activity_settings_toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.activity_settings_drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();


        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        Config config = dbConnector.getConfig();

        View header = navigationView.getHeaderView(0);
        TextView tvRating = header.findViewById(R.id.nav_header_activity_lessons_rating);
        tvRating.setText(getResources().getString(R.string.rate) + ": " + config.getRating() + " " + getResources().getString(R.string.position));

        // points
        tvPoints = header.findViewById(R.id.nav_header_activity_lessons_points);

        // select_course
        listCourses = dbConnector.getCourses();
        // One slot more than there are courses: index 0 holds the prompt and course i sits at i +
        // 1. With two courses where the second matches the saved UUID, coursePosition ends at 2.
        String[] arrName = new String[listCourses.size() + 1];
        arrName[0] = getResources().getString(R.string.select_course);
        int coursePosition = -1;
        for (int i = 0; i < listCourses.size(); i++) {
            arrName[i + 1] = listCourses.get(i).getName();
            if (config.getCourseUuid().equals(listCourses.get(i).getUuid()))
                coursePosition = (i + 1);
        }
        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, arrName);
        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spCourse = findViewById(R.id.activity_settings_sp_course);
        spCourse.setAdapter(dataAdapter);
        // If no course matches the saved UUID, the spinner stays on the prompt row at position 0.
        if (coursePosition >= 0)
            spCourse.setSelection(coursePosition);
        spCourse.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
                if (showMessage) {
                    // Position 0 is the prompt row, so picking it saves nothing; position p maps
                    // to listCourses entry p - 1.
                    if (position > 0) {
                        Lesson courseLesson = listCourses.get(position - 1);
                        // Reads Config again instead of reusing the one from onCreate, so only the
                        // course UUID changes on the stored record.
                        Config config = dbConnector.getConfig();
                        config.setCourseUuid(courseLesson.getUuid());
                        dbConnector.save(config);
                        Toast.makeText(getBaseContext(), getResources().getString(R.string.selected_course) + " " +
                                        courseLesson.getName(), Toast.LENGTH_SHORT).show();
                    }
                }
                showMessage = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        // -1 means no language has been chosen yet.
        int language = config.getLanguage(); // get language from config

        // select_language
        String[] arrLanguage;
        languageIter = 0;
        // With no stored language the array has three slots and the prompt takes index 0, leaving
        // languageIter at 1 for the two labels.
        if (language == -1) {
            arrLanguage = new String[3];
            arrLanguage[languageIter++] = getResources().getString(R.string.select_language);
        } else {
            arrLanguage = new String[2];
        }
        boolean ukraineLanguage = false;
        // The labels are written in Ukrainian when no language is stored and the device locale is
        // "uk", or when the stored language is 0; otherwise they are written in Russian. Either
        // way the Ukrainian entry comes first and the Russian one second.
        if (language == -1) {
            Locale currentLocale = getResources().getConfiguration().locale;
            if (currentLocale != null && currentLocale.getLanguage().equals("uk"))
                ukraineLanguage = true;
        }
        else if (language == 0)
            ukraineLanguage = true;
        if (ukraineLanguage) {
            arrLanguage[languageIter++] = "Українська";
            arrLanguage[languageIter++] = "Російська";

        } else {
            arrLanguage[languageIter++] = "Украинский";
            arrLanguage[languageIter++] = "Русский";
        }
        // Creating adapter for spinner
        dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, arrLanguage);
        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spLanguage = findViewById(R.id.activity_settings_sp_language);
        spLanguage.setAdapter(dataAdapter);
        // Only a stored choice (0 or more) is preselected; with -1 the prompt row at position 0
        // stays shown.
        if (language >= 0) {
            if (languageIter == 3)
                spLanguage.setSelection(language + 1); // редактирование +1 - просто надпись с предложением выбрать локаль
            else
                spLanguage.setSelection(language);
        }
        spLanguage.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
                if (showMessageLocale) {
                    Config config = dbConnector.getConfig();
                    // With the prompt row present, position 1 is stored as language 0 and position
                    // 2 as 1; without it the position is stored as is.
                    if (languageIter == 3)
                        config.setLanguage(position - 1);
                    else
                        config.setLanguage(position);
                    dbConnector.save(config);
                    ActivityLessons.startActivity(getApplicationContext());

                }
                showMessageLocale = true;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Keeps the soft keyboard closed when the screen opens.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // The sync runs on a plain thread that is not tied to this activity's lifecycle, and a new
        // one starts on every onCreate.
        Thread thread = new Thread(new SyncTask(getApplicationContext()));
        thread.start();
    }

    /**
     * Sets the given language code as the locale of the app resources, logs the old and new
     * language, then closes this screen and opens a new one so its strings load in that locale.
     */
    public void setLocale(String langCode) {
        Locale locale = new Locale(langCode);
        Resources resources = getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration configuration = resources.getConfiguration();
        configuration.locale = locale;
        resources.updateConfiguration(configuration, displayMetrics);

        FileLog.d(" ### ActivitySettings change locale: " + langCode + " -> " +
                getResources().getConfiguration().locale.getLanguage());

        // finish() comes before startActivity, so the old instance closes while the new one
        // inflates with the updated configuration.
        Intent refresh = new Intent(this, ActivitySettings.class);
        finish();
        startActivity(refresh);
    }

    public static void startActivity(Context context) {
        Intent intent =new Intent(context, ActivitySettings.class);
        // Starting an activity from a Context that is not an Activity, such as the application
        // context, requires FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Drawer clicks are handled by the shared static handler in ActivityLessons, using the
        // application context.
        return ActivityLessons.onNavigationItemSelected(getApplicationContext(), item.getItemId());
    }

    @Override
    protected void onStart() {
        super.onStart();
        Config config = dbConnector.getConfig();
        // Points are read from storage on every onStart, so a change made on another screen shows
        // when the user comes back.
        tvPoints.setText(config.getPoints() + " " + getResources().getString(R.string.points_2));
    }



}
