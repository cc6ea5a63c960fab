package com.m2o.mp3.music;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.m2o.mp3.music.model.Song;

import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKRequest;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/** Runs the app from its launcher activity; the tests only do Android's part. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	ActivityController<MainActivity> controller;
	MainActivity main;
	ServiceController<MyPlayService> serviceController;
	MyPlayService service;
	int startId;

	@Before
	public void setUp() {
		// Every stream lasts 180000 ms (3 min) and is prepared 10 ms after prepareAsync. The
		// song-end and seek tests count on these numbers.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(180000, 10));
	}

	/** The song's stream fails 5 s into playing it. */
	static void breakStream(String songId) {
		// This matches only the URL the app builds from this songId, so every other source behaves
		// as it does in setUp.
		DataSource broken = DataSource.toDataSource("http://localhost/audio/" + songId + ".mp3");
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> {
			MediaInfo info = new MediaInfo(180000, 10);
			// The error fires 5000 ms into playback, so a test must idle 5 s past the song's start
			// to reach it.
			if (source.equals(broken))
				info.scheduleErrorAtOffset(5000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
			return info;
		});
	}

	/** Ends the app's process: its service and static state are gone. */
	void endProcess() throws Exception {
		// This is null when no started intent ever reached idle(), so no service was built.
		if (serviceController != null)
			serviceController.destroy();
		serviceController = null;
		service = null;
		if (MainActivity.context != null) // SQLiteHelper is loaded only by MainActivity
			for (String name : new String[] { "favList", "historyList", "favSongsMap", "favSongsAL" })
				setStatic(SQLiteHelper.class, name, null);
		setStatic(MainActivity.class, "context", null);
		setStatic(MainActivity.class, "VKCurrentUser", null);
		setStatic(MainActivity.class, "listActive", null);
		setStatic(MyPlayService.class, "activePlaylist", new Playlist());
	}

	/** A new process of the app on the same database and VK account. */
	void restartApp() throws Exception {
		// The database and VKSdk's token are left alone, so the restarted app comes back signed in
		// to the same account.
		endProcess();
		// This reruns the Application's setup, as a new process would before its first activity.
		RuntimeEnvironment.getApplication().onCreate();
		start();
		idle();
	}

	/** The next test begins as a fresh install: no app state, nobody signed in to VK. */
	@After
	public void tearDown() throws Exception {
		endProcess();
		// VK statics are cleared only here, which is why restartApp stays signed in.
		setStatic(VKSdk.class, "accessToken", null);
		setStatic(VKRequest.class, "userAudios", null);
	}

	static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** An older install's LIST_SONGS table, which the first favourites list takes over; each row: songId, songName, albumBGUrl. */
	static void oldFavorites(String[]... rows) {
		// The table is written before start() so the app finds it on its first run.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(RuntimeEnvironment.getApplication().getDatabasePath("mp3music.db"), null);
		old.execSQL("CREATE TABLE LIST_SONGS (sourceSite, performer, albumName, songName, albumBGUrl, pageurl, songId, title, duration, sort)");
		// The sort column is 0, 10, 20… in row order, and the title column repeats songName.
		for (int i = 0; i < rows.length; i++)
			old.execSQL("INSERT INTO LIST_SONGS VALUES ('vk', 'Mira Solenne', null, ?, ?, '', ?, ?, 201, ?)",
					new Object[] { rows[i][1], rows[i][2], rows[i][0], rows[i][1], i * 10 });
		old.close();
	}

	void showFavorites() {
		// Passing through tab 0 makes tab 2 a new selection, so the favourites load again even
		// when tab 2 is already showing.
		main.getSupportActionBar().setSelectedNavigationItem(0);
		main.getSupportActionBar().setSelectedNavigationItem(2);
	}

	/** Launches the manifest's launcher activity. */
	MainActivity start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		main = controller.get();
		return main;
	}

	/** Starts the app, signs in on the LoginActivity it opens and returns to MainActivity. */
	MainActivity startSignedIn() {
		start();
		// Without a session, MainActivity starts LoginActivity; this is that intent.
		Intent login = shadowOf(main).getNextStartedActivity();
		// Pause and stop as Android does when LoginActivity covers MainActivity.
		controller.pause().stop();
		LoginActivity loginActivity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
		loginActivity.findViewById(R.id.btnLogin).performClick();
		controller.restart().resume();
		idle();
		// Each call removes one intent, so later checks on started activities see only new ones.
		while (shadowOf(main).getNextStartedActivity() != null)
			; // the sign-in screens MainActivity asked for before the sign-in
		return main;
	}

	/** Lets a second pass on the main looper (and the app's threads), creating MyPlayService and giving it each intent that the app starts it with. */
	void idle() {
		// The 25 rounds give 1 s of looper time (25 × 40 ms) and about 250 ms of real time for the
		// app's threads.
		for (int i = 0; i < 25; i++) {
			Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			if (started != null) {
				// There is one service per app process, as on Android, and later intents go to the
				// same instance.
				if (service == null) {
					serviceController = Robolectric.buildService(MyPlayService.class, started).create();
					service = serviceController.get();
				}
				// startId keeps rising across idle() calls, so every intent gets a new one.
				service.onStartCommand(started, 0, ++startId);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	@SuppressWarnings("unchecked")
	<T extends View> T view(int id) {
		return (T) main.findViewById(id);
	}

	View row(int listId, int position) {
		ListView list = view(listId);
		// This is a new row view from the adapter, not the one on screen, but its click listeners
		// are still the adapter's.
		return list.getAdapter().getView(position, null, list);
	}

	/** Taps a row of the list as the user would. */
	void tap(int listId, int position) {
		ListView list = view(listId);
		// The position doubles as the row id.
		list.performItemClick(row(listId, position), position, position);
		idle();
	}

	void search(String keyword) {
		((EditText) view(R.id.editxtKeyword)).setText(keyword);
		view(R.id.btnSearch).performClick();
		idle();
	}

	Song song(int listId, int position) {
		return (Song) ((ListView) view(listId)).getAdapter().getItem(position);
	}

	static int imageOf(View imageView) {
		return shadowOf(((ImageView) imageView).getDrawable()).getCreatedFromResId();
	}
}
