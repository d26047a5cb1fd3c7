/*
 * Shows the lessons of the course chosen in the stored Config as a list on a screen with a
 * navigation drawer, and routes drawer choices to other screens. onCreate opens the SchemaHelper
 * into a static field that other classes read through getDb, builds the list and starts a SyncTask
 * on its own thread. onStart refreshes the points label and the lesson list, runs LessonsTask, and
 * may show a rating prompt. Tapping a level-3 lesson queues photo downloads for its words whose
 * image is missing or can't be decoded, and opens ActivityLesson when the lesson has at least four
 * words.
 */
package com.alvetra;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.alvetra.data.Config;
import com.alvetra.data.Lesson;
import com.alvetra.data.SchemaHelper;
import com.alvetra.data.Word;
import com.alvetra.exchange.DownloadFileFromURL;
import com.alvetra.exchange.SyncTask;
import com.alvetra.utils.FileLog;
import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ActivityLessons extends AppCompatActivity
						  implements NavigationView.OnNavigationItemSelectedListener {

	private ListView listView;
	private TextView tvPoints;
	/**
	 * Static so getDb can hand the same helper to other classes; it is replaced on each onCreate
	 * and stays null until the first one runs.
	 */
	private static SchemaHelper dbConnector;
	private LessonsListAdapter adapter;
	private List<Lesson> listCourses;
	private ProgressDialog pDialog;
	private String newTimeReceiveData = "";
	/**
	 * The course whose uuid is stored in Config; null when none is found, which sends the user to
	 * settings and leaves the list empty.
	 */
	private Lesson course;

	public static String strURL = "http://sync.app.example/sync_android.php";


	/**
	 * Returns null if no ActivityLessons has been created yet in this process.
	 */
	public static SchemaHelper getDb() {
		return dbConnector;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come first, since the config, the course and the lessons below are all read from
		// it.
		dbConnector = new SchemaHelper(getApplicationContext());
		Config config = dbConnector.getConfig();

		setContentView(R.layout.activity_lessons);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this,
				drawer, toolbar, R.string.navigation_drawer_open,
				R.string.navigation_drawer_close);
		drawer.addDrawerListener(toggle);
		toggle.syncState();

		NavigationView navigationView = findViewById(R.id.nav_view);
		navigationView.setNavigationItemSelectedListener(this);

		View navHeaderView = navigationView.getHeaderView(0);
		TextView ratingView = navHeaderView.findViewById(R.id.nav_header_activity_lessons_rating);
		// Set only here, so a new rating shows only when the activity is created again.
		ratingView.setText(getResources().getString(R.string.rate) + ": " + config.getRating() + " " + getResources().getString(R.string.position));

		this.tvPoints = navHeaderView.findViewById(R.id.nav_header_activity_lessons_points);

		String courseUuid = config.getCourseUuid();
		this.course = dbConnector.getLessonByUuid(courseUuid);

		// Starts empty so the adapter always gets a list, even with no course.
		List<Lesson> lessonsList = new ArrayList<Lesson>();
		if (this.course != null) lessonsList = dbConnector.getLessons(this.course.getUuid());

		this.adapter = new LessonsListAdapter(this, lessonsList, getApplicationContext());

		this.listView = findViewById(R.id.activity_lessons_list_view);
		this.listView.setAdapter(this.adapter);

		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> l, View view, int position, long id) {

				// Reads from the adapter's current list, which onStart and LessonsTask may
				// replace, so the position matches the row shown.
				Lesson lesson = adapter.getList().get(position);
				// Only level-3 lessons react to a tap; other rows do nothing.
				if (lesson.getLevel() == 3) {
					List<Word> wordList = dbConnector.getWordsByLessonUuid(lesson.getUuid(), false);
					for (Word word : wordList) {
						String wordUuid = word.getUuid();
						// Spaces in the uuid become underscores, e.g. uuid "a b" gives file
						// "a_b.jpg".
						String file = wordUuid.replace(" ", "_") + ".jpg";

						String imageInSD = getApplicationContext().getFilesDir() + File.separator + "AlveTraPhoto" + File.separator + file;

						File imgFile = new File(imageInSD);
						// A file that exists but that BitmapFactory can't decode (null result) is
						// downloaded again, just like a missing one.
						if ( imgFile.exists() ) {
							Bitmap bmp = BitmapFactory.decodeFile(imageInSD);
							if (bmp == null) {
								FileLog.d("Download word photo: " + word.getNameEn());
								DownloadFileFromURL task = new DownloadFileFromURL();
								task.setContext(getApplicationContext());
								// Downloads run asynchronously, so ActivityLesson may open before
								// the photos arrive.
								task.execute(wordUuid);
							}

						} else {
							FileLog.d("Download word photo: " + word.getNameEn());

							DownloadFileFromURL task = new DownloadFileFromURL();
							task.setContext(getApplicationContext());
							task.execute(wordUuid);
						}

					}
					// With fewer than four words a toast is shown instead; the downloads above are
					// queued in both cases.
					if (wordList.size() >= 4) {
						Intent intent = new Intent(getApplicationContext(), ActivityLesson.class);
						intent.putExtra("lesson_uuid", lesson.getUuid());
						startActivity(intent);
					} else  {
						Toast.makeText(getApplicationContext(), R.string.no_words, Toast.LENGTH_SHORT).show();
					}
				}

			}
		});


		if (this.course == null) {
			// Settings opens on top, but onCreate still finishes and starts the sync below.
			ActivitySettings.startActivity(getApplicationContext());

		} else {
			setTitle(this.course.getName());
		}


		// A new sync thread is started on every onCreate, independent of this activity's
		// lifecycle.
		new Thread(new SyncTask(getApplicationContext())).start();

	}


	/**
	 * Shows the rating dialog at most once per calendar day once the user has more than 30 points,
	 * until they choose to rate.
	 */
	private void rating() {
		final Config config = dbConnector.getConfig();

		// "DONE" means the user already chose to rate; any other value is the yyyy-MM-dd date of
		// the last "later" answer.
		if (!config.getRatingDate().equals("DONE")) {

			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			Date today = new Date();
			final String curDate = dateFormat.format(today);

			// E.g. 31 points and a postponement dated yesterday shows the dialog; 30 points, or a
			// postponement dated today, does not.
			if ((config.getPoints() > 30) && (!config.getRatingDate().equals(curDate))) {

				final Dialog dialog = new Dialog(this);
				dialog.setContentView(R.layout.dialog_rating);
				Button btnLate = dialog.findViewById(R.id.dialog_rating_btn_late);
				btnLate.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Saving today's date hides the dialog until the date changes.
						config.setRatingDate(curDate);
						dbConnector.save(config);

						dialog.dismiss();
					}
				});

				Button btnRating = dialog.findViewById(R.id.dialog_rating_btn_rating);
				btnRating.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						// Saved before the store opens, so the prompt stops even when no store app
						// can take the intent.
						config.setRatingDate("DONE");
						dbConnector.save(config);
						dialog.dismiss();

						Uri uri = Uri.parse("market://details?id=" + getPackageName());
						Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);

						try {
							startActivity(goToMarket);

						} catch (ActivityNotFoundException e) {
							Toast.makeText(getApplicationContext(), " unable to find market app", Toast.LENGTH_LONG).show();

						}

					}
				});

				dialog.show();
			}
		}

	}


	@Override
	protected void onStart() {
		super.onStart();
        Config config = dbConnector.getConfig();
        // Refreshed on every start because points can change on other screens.
        this.tvPoints.setText(config.getPoints() + " " + getResources().getString(R.string.points_2));

        if (this.course != null) {
            this.adapter.setList(dbConnector.getLessons(this.course.getUuid()));
            this.adapter.notifyDataSetChanged();
        }

		// A new task is needed each time, since an AsyncTask instance can run only once.
		new LessonsTask().execute("");

		rating();

	}


	@Override
	public void onBackPressed() {
		DrawerLayout drawer = findViewById(R.id.drawer_layout);
		// Back first closes an open drawer; only with the drawer closed does it leave the screen.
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
		return true;
	}


	@Override
	public boolean onNavigationItemSelected(MenuItem item) {
		return onNavigationItemSelected(getApplicationContext(), item.getItemId());
	}

	/**
	 * Static so other screens can route the same drawer ids; any id not listed is logged and
	 * returns false.
	 */
	public static boolean onNavigationItemSelected(final Context context, final int id) {
		// Handle navigation view item clicks here.
		switch (id) {
			case R.id.nav_unit:
				// This class's own static launcher, which brings back an existing instance instead
				// of stacking a new one.
				startActivity(context);
				return true;

			case R.id.nav_repeat_words:
				ActivityRepeatWords.startActivity(context);
				return true;

			case R.id.nav_report:
				ActivityReports.startActivity(context);
				return true;

			case R.id.nav_library:
				ActivityLibrary.startActivity(context);
				return true;

			case R.id.nav_settings:
				ActivitySettings.startActivity(context);
				return true;

			case R.id.nav_share:
				send(context);
				return true;

			case R.id.nav_privacy:
				Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( "http://www.app.example/privacy" ));
				// The context may be the application context, as for the screens above.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity( intent );
				return true;

		}

		FileLog.d("Unknown drawer item selected");
		return false;
	}

	/**
	 * Offers the database file at a fixed path as an email attachment through a chooser; if the
	 * file is missing or unreadable nothing is started.
	 */
	public static void sendDb (final Context context) {

		Intent email = new Intent(Intent.ACTION_SEND);

		email.setType("text/plain");

		email.putExtra(Intent.EXTRA_EMAIL, new String[]{ "developer@mail.example" });
		email.putExtra(Intent.EXTRA_SUBJECT, "Service mail");
		email.putExtra(Intent.EXTRA_TEXT, ("Device: " + ""));

		//attach file
		Uri uri = Uri.parse("/data/user/0/com.example.alvetra/databases/alvetra_data.db");

		File file = new File(uri.getPath());
		if (file.exists() && file.canRead()) {
			// A file:// uri may not leave the app, so the file is shared through the provider
			email.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file));
			// Lets the app picked in the chooser read the provider uri.
			email.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			context.startActivity(Intent.createChooser(email, "Pick an Email provider"));
		}
	}

	/**
	 * Send link to install
	 * @param context
	 */
	public static void send (final Context context) {

			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.example.alvetra");
			intent.setType("text/plain");

			Intent share = Intent.createChooser(intent, null);
			// Needed because callers may pass the application context, which has no task of its
			// own.
			share.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			context.startActivity(share);
	}

	/**
	 * Start activity
	 * @param context
	 */
	public static void startActivity(final Context context) {
		Intent intent = new Intent(context, ActivityLessons.class);
		// CLEAR_TOP finishes activities above an existing instance; NEW_TASK allows starting from
		// a non-activity context.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Changes the locale of this activity's resources in place; views already inflated keep their
	 * text until they are created again.
	 */
	private void setLocale(String lang) {

		Locale locale = new Locale(lang);
		Resources res = getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		conf.locale = locale;
		res.updateConfiguration(conf, dm);

		FileLog.d(" ### ActivityLessons change locale: " + lang + " -> " + getResources().getConfiguration().locale.getLanguage() );
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
	}


	/**
	 * Refreshes the lesson list when the task's result is posted back to the main thread; the
	 * background step returns at once.
	 */
	public class LessonsTask extends AsyncTask <String, Void, Void>  {

		private LessonsListAdapter adapter;

		@Override
		protected void onPreExecute() {
			// Taken on the main thread before the background step, from the list view's current
			// adapter.
			this.adapter = (LessonsListAdapter) listView.getAdapter();
		}


		@Override
		protected Void doInBackground(String... strings) {


			return null;
		}


		@Override
		protected void onPostExecute(Void unused) {

			// Closes the progress dialog if one is assigned and showing.
			if (pDialog != null) {
				if (pDialog.isShowing()) {
					pDialog.dismiss();
				}
			}

			// Any exception from the reload or refresh is printed and ignored, so the list keeps
			// its previous contents.
			try {
				if (course != null) {
					if (adapter != null) {
						this.adapter.setList(dbConnector.getLessons(course.getUuid()));
					}
				}
				adapter.notifyDataSetChanged();

			} catch (final Exception ex) {
				ex.printStackTrace();
			}

		}
	}

}
