/*
 * Tests playback through MyPlayService on Robolectric's ShadowMediaPlayer, which AppTestBase.setUp
 * configures so every source lasts 180000 ms. Each test starts a "harbor" search and taps a row,
 * then drives the player bar, seek bar, network, phone-call state or scripted stream failures,
 * checking the service's PlayStates, the active playlist's position, the notification, the wake
 * lock and the stored history. Main-looper time is moved on with idleFor to reach a song's end or
 * a scheduled error, followed by idle() so the service receives whatever those events start.
 */
package com.m2o.mp3.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;

import com.activeandroid.query.Select;
import com.m2o.mp3.music.MyPlayService.PlayStates;
import com.m2o.mp3.music.model.SongList;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.util.DataSource;

public class PlaybackTest extends AppTestBase {

	/**
	 * The "harbor" search gives three songs (see SearchTest), so position must be 0, 1 or 2.
	 */
	void playHarbor(int position) {
		startSignedIn();
		search("harbor");
		tap(R.id.list, position);
	}

	/**
	 * Reads the static playlist directly, so it shows the service's position rather than anything
	 * on screen.
	 */
	static int playingPos() {
		return MyPlayService.activePlaylist.playingSongPos;
	}

	/** The player bar's buttons: previous, play/pause, next, shuffle. */
	void press(int button) {
		((ViewGroup) view(R.id.imgShuffle).getParent()).getChildAt(button).performClick();
		// The idle lets whatever the button starts reach the service before the test checks its
		// state.
		idle();
	}

	@Test
	public void tappingRowPlaysSongAndNowPlayingShowsIt() {
		// Models a Wi-Fi-only device, with no mobile network entry and a connected Wi-Fi network;
		// playback must still start.
		ShadowConnectivityManager network = shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE));
		network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null); // a Wi-Fi-only tablet
		network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, State.CONNECTED));
		playHarbor(1);
		assertEquals(PlayStates.Playing, service.CurrentState);
		assertEquals("Saltwater Letters", MyPlayService.getPlayingSong().songName);
		assertEquals("Saltwater Letters", main.getSupportActionBar().getSubtitle().toString());
		assertEquals(R.drawable.playing, imageOf(row(R.id.list, 1).findViewById(R.id.icon)));
		NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("Saltwater Letters", shadowOf(notifications).getAllNotifications().get(0).tickerText.toString());
		// The stored list of type "hist" must begin with the song just played.
		SongList history = new Select().from(SongList.class).where("type = ?", "hist").executeSingle();
		assertEquals("2101_450102", history.getSongs().get(0).songId);

		// A new search replaces the result list but must leave the active playlist alone.
		search("comet");
		assertEquals("another search leaves the playing list", "Saltwater Letters", MyPlayService.getPlayingSong().songName);
		main.getSupportActionBar().setSelectedNavigationItem(1);
		ListView nowPlaying = view(R.id.listNowPlaying);
		// The Now Playing tab shows the three harbor songs with the playing one, index 1,
		// selected.
		assertEquals(3, nowPlaying.getAdapter().getCount());
		assertEquals(1, nowPlaying.getSelectedItemPosition());
	}

	@Test
	public void controlsPauseSkipSeekAndShuffle() {
		// Starting at position 0, next, next and previous walk 0, 1, 2, 1.
		playHarbor(0);
		// Button 1 toggles pause; a user pause must release the wake lock and resuming must take
		// it again.
		press(1);
		assertEquals(PlayStates.Paused_User, service.CurrentState);
		assertFalse("a paused song lets the phone sleep", ShadowPowerManager.getLatestWakeLock().isHeld());
		press(1);
		assertEquals(PlayStates.Playing, service.CurrentState);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		press(2);
		assertEquals(1, playingPos());
		// The second next is pressed from the Now Playing tab, so the player bar must work there
		// too.
		main.getSupportActionBar().setSelectedNavigationItem(1);
		press(2);
		assertEquals(2, playingPos());
		press(0);
		assertEquals(1, playingPos());

		// The seek bar's maximum must match the 180000 ms duration of the prepared source.
		idle();
		SeekBar seekBar = view(R.id.seekBar);
		assertEquals(180000, seekBar.getMax());
		seekBar.setProgress(60000);
		// Calling onStopTrackingTouch acts as the user releasing the thumb at 60000 ms, which is
		// when the app seeks.
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
		idle();
		// Playback goes on during idle, which moves the looper 25 × 40 ms = 1000 ms, so progress
		// lands from 60000 up to below 63000 with some margin.
		assertTrue(seekBar.getProgress() >= 60000 && seekBar.getProgress() < 63000);

		press(3);
		assertEquals(R.drawable.shuffle_on, imageOf(view(R.id.imgShuffle)));
		assertTrue(ShadowToast.showedToast("Shuffle on"));
		// With shuffle on, next must leave position 1; with three songs that means 0 or 2.
		press(2);
		assertNotEquals(1, playingPos());
	}

	@Test
	public void songEndPlaysNextAndPlaybackErrorSkips() {
		// The song at position 1 reports an IO error 5000 ms after it starts.
		breakStream("2101_450102");
		playHarbor(0);
		// 180 s is the whole duration of every source, so song 0 completes and position 1 starts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(180));
		idle();
		assertEquals(1, playingPos());
		// Another 5 s reaches position 1's scheduled error, which must show the slow-connection
		// toast and move on to position 2.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		idle();
		assertTrue(ShadowToast.showedToast("Slow Internet Connection or IO media error"));
		assertEquals(2, playingPos());
	}

	@Test
	public void unreadableStreamSkipsToNextSong() {
		// addException makes setDataSource throw for song 0's URL, so it never starts and the
		// service must move on to position 1.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost/audio/2101_450101.mp3"), new IOException("unreadable"));
		playHarbor(0);
		assertTrue(ShadowToast.showedToast("unknown media playback error"));
		assertEquals(1, playingPos());
	}

	@Test
	public void preparingPlayerIsNotReadyToStart() throws Exception {
		// Right after prepareAsync, before the looper runs, MyMediaPlayer must report itself as
		// preparing.
		MyMediaPlayer player = new MyMediaPlayer();
		player.setDataSource(RuntimeEnvironment.getApplication(), Uri.parse("http://localhost/audio/2101_450101.mp3"));
		player.prepareAsync();
		assertTrue(player.isPreparing());
	}

	@Test
	public void pauseWorksWhileAnAlbumPictureLoads() throws Exception {
		// Port 0 picks a free port; the operating system accepts connections on it, but nothing
		// reads or answers, so a picture download from it hangs.
		try (ServerSocket stalled = new ServerSocket(0)) { // takes the connection and never answers
			oldFavorites(new String[] { "2103_450301", "Glass Garden", "http://localhost:" + stalled.getLocalPort() + "/cover" });
			playHarbor(0);
			// Showing favourites starts the hanging picture load; the pause below must still take
			// effect while it hangs.
			showFavorites();
			idle();
			press(1);
			assertEquals(PlayStates.Paused_User, service.CurrentState);
		}
	}

	@Test
	public void phoneCallPausesAndResumes() {
		playHarbor(0);
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE));
		// Ringing must pause with the phone-call state, and the idle call state must resume
		// playback on its own, unlike a user pause.
		phone.setCallState(TelephonyManager.CALL_STATE_RINGING);
		idle();
		assertEquals(PlayStates.Paused_PhoneCall, service.CurrentState);
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
		idle();
		assertEquals(PlayStates.Playing, service.CurrentState);
	}
}
