/*
 * Lists lesson reports from the database and lets the learner tap one to select or deselect it,
 * reloading the list each time with the selection passed to getReports. The adapter holds both the
 * list and the current selection. ReportsTask shows a progress dialog that cannot be cancelled,
 * then queries and refreshes the adapter in onPostExecute, since doInBackground does no work. A
 * reload also runs on every onStart, which additionally refreshes the points shown in the drawer
 * header.
 */
package com.alvetra;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.alvetra.data.Config;
import com.alvetra.data.LessonReport;
import com.alvetra.data.SchemaHelper;
import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;

public class ActivityReports extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    private TextView tvPoints;
    private ListView listView;

    private ProgressDialog pDialog;

    private ReportsListAdapter adapter;
    /**
     * Taken from ActivityLessons when the instance is constructed, before onCreate runs.
     */
    private SchemaHelper dbConnector = ActivityLessons.getDb();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reports);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.unit);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        Config config = dbConnector.getConfig();
        View hView = navigationView.getHeaderView(0);
        TextView tv = hView.findViewById(R.id.nav_header_activity_lessons_rating);
        tv.setText(getResources().getString(R.string.rate) + ": " + config.getRating() + " " + getResources().getString(R.string.position));
        tvPoints = hView.findViewById(R.id.nav_header_activity_lessons_points);

        // Starts empty; the ReportsTask started in onStart fills it.
        adapter = new ReportsListAdapter(this, new ArrayList<LessonReport>());
        listView = findViewById(R.id.activity_reports_list_view);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LessonReport r = adapter.getList().get(position);
                // The selection is compared by work date, not object identity: tapping a report
                // with the same date as the current selection clears it, and any other report
                // becomes the selection. Either way the list is reloaded.
                if (adapter.getSelectedLessonReport() != null && adapter.getSelectedLessonReport().getWorkDate().equals(r.getWorkDate())) {
                    adapter.setSelectedLessonReport(null);
                } else {
                    adapter.setSelectedLessonReport(r);
                }
                new ReportsTask().execute();
            }
        });

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reloads on every start, so returning to the screen shows current data for the existing
        // selection.
        new ReportsTask().execute();

        Config config = dbConnector.getConfig();
        tvPoints.setText(config.getPoints() + " " + getResources().getString(R.string.points_2));
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Back first closes an open drawer and only leaves the screen when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_units, menu);
        // Returning true shows the inflated menu.
        return true;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        return ActivityLessons.onNavigationItemSelected(getApplicationContext(), item.getItemId());
    }

    class ReportsTask extends AsyncTask<Void, Void, Void> {

        /**
         * The same adapter object as the outer field, looked up from the list view before the
         * dialog appears.
         */
        private ReportsListAdapter adapter;

        @Override
        protected void onPreExecute() {
            adapter = (ReportsListAdapter) listView.getAdapter();

            pDialog = new ProgressDialog(ActivityReports.this);
            pDialog.setMessage("Please wait...");
            // Not cancelable, so the user cannot dismiss it before onPostExecute runs.
            pDialog.setCancelable(false);
            pDialog.show();
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            // No background work; the query happens in onPostExecute on the main thread.
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            try {
                // If getReports throws, the exception is printed and the old list is kept, but the
                // dialog is still closed and the adapter still notified.
                adapter.setList(dbConnector.getReports(adapter.getSelectedLessonReport()));
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (pDialog.isShowing()) {
                pDialog.dismiss();
            }
            adapter.notifyDataSetChanged();
        }

    }

    /**
     * NEW_TASK lets a non-activity context start this screen.
     */
    public static void startActivity(Context context) {
        Intent intent = new Intent(context, ActivityReports.class);
        //set flag
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        //start activity
        context.startActivity(intent);
    }

}
