/*
 * Tests favourites end to end on a signed-in app: starring a search result, seeing it in the
 * Favorites tab, keeping it across a simulated process restart, taking over an older install's
 * LIST_SONGS table, skipping favourites that cannot load or play, and loading album pictures.
 * vkList reads the user's own list with a direct audio.get request, so the tests can check that
 * starring and the take-over reach VK and not only the local list. Each step relies on
 * AppTestBase.idle to run the main looper and hand the app's service intents to MyPlayService
 * before the next check.
 */
package com.m2o.mp3.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.m2o.mp3.music.MyPlayService.PlayStates;
import com.m2o.mp3.music.model.Song;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;

public class FavoritesTest extends AppTestBase {

	/** The titles in the user's own VK list (audio.get). */
	List<String> vkList() {
		// The listener fills this list; the idle() below gives the request's callback the chance
		// to run before the list is returned.
		final List<String> titles = new ArrayList<>();
		new VKRequest("audio.get", new VKParameters(new HashMap<String, Object>())).executeWithListener(new VKRequest.VKRequestListener() {
			@Override
			public void onComplete(VKResponse response) {
				// Expects the response shape {"response": {"items": [...]}} and collects each
				// item's title in order.
				JSONArray items = response.json.optJSONObject("response").optJSONArray("items");
				for (int i = 0; i < items.length(); i++)
					titles.add(items.optJSONObject(i).optString("title"));
			}
		});
		idle();
		return titles;
	}

	@Test
	public void starAddsFavoriteToListAndVkThenRemovesIt() {
		startSignedIn();
		search("comet");
		// "comet" gives a single result (see SearchTest), so this star belongs to Slow Comet.
		View star = row(R.id.list, 0).findViewById(R.id.btnFavorite);
		star.performClick();
		assertEquals(R.drawable.star_on, imageOf(star));
		assertEquals(List.of("Slow Comet"), vkList());

		// showFavorites selects tab 0 and then tab 2, so a change to the Favorites tab always
		// happens even if it was already selected.
		showFavorites();
		idle();
		assertEquals("Slow Comet", song(R.id.listFavorites, 0).songName);
		// Index 1 of each array is the window y position: the list must start at or above the
		// empty-list line and end at or below its bottom, so a non-empty list covers the line.
		int[] line = new int[2], favorites = new int[2];
		view(R.id.txtVListEmpty).getLocationInWindow(line);
		view(R.id.listFavorites).getLocationInWindow(favorites);
		assertTrue("the favourites cover the empty-list line", favorites[1] <= line[1]
				&& favorites[1] + view(R.id.listFavorites).getHeight() >= line[1] + view(R.id.txtVListEmpty).getHeight());
		tap(R.id.listFavorites, 0);
		assertEquals("Slow Comet", MyPlayService.getPlayingSong().songName);

		star = row(R.id.listFavorites, 0).findViewById(R.id.btnFavorite);
		star.performClick();
		assertEquals(R.drawable.star_off, imageOf(star));
		showFavorites();
		idle();
		assertEquals(0, ((ListView) view(R.id.listFavorites)).getAdapter().getCount());
		// With no favourites left the list has zero height, which is how the test tells that the
		// empty-list line is uncovered.
		assertEquals("the empty-list line is seen", 0, view(R.id.listFavorites).getHeight());
	}

	@Test
	public void favoritesLastAcrossRestartAndPlayFromVk() throws Exception {
		startSignedIn();
		search("comet");
		row(R.id.list, 0).findViewById(R.id.btnFavorite).performClick();
		// restartApp clears the app's static state and builds a new MainActivity and service,
		// while the database and the VK token survive, so only a stored favourite can reappear
		// here.
		restartApp();
		showFavorites();
		assertEquals("Slow Comet", song(R.id.listFavorites, 0).songName);
		assertEquals(R.drawable.star_on, imageOf(row(R.id.listFavorites, 0).findViewById(R.id.btnFavorite)));
		// A restored favourite carries no stream URL; the tap below must fill it in before
		// playback.
		assertEquals("", song(R.id.listFavorites, 0).songurl);
		// A copy made with Song's copy constructor must be equal and hash the same as the stored
		// instance, or set lookups would miss it.
		assertTrue("a copy of a stored song hashes as it", new HashSet<>(List.of(song(R.id.listFavorites, 0))).contains(new Song(song(R.id.listFavorites, 0))));
		tap(R.id.listFavorites, 0);
		assertEquals("http://localhost/audio/2103_450302.mp3", MyPlayService.getPlayingSong().songurl);
		assertEquals(PlayStates.Playing, service.CurrentState);
	}

	@Test
	public void firstFavoritesListTakesOverOldListSongs() {
		// The null third element stores no album picture URL for this row.
		oldFavorites(new String[] { "2103_450301", "Glass Garden", null });
		startSignedIn();
		// The extra idle lets work started by sign-in finish before VK's list is read.
		idle();
		assertEquals(List.of("Glass Garden"), vkList());
		showFavorites();
		assertEquals("Glass Garden", song(R.id.listFavorites, 0).songName);
	}

	@Test
	public void favoritesThatCannotLoadOrPlayAreSkipped() {
		// Glass Garden's stream will report an IO error 5000 ms after it starts playing.
		breakStream("2103_450301");
		// oldFavorites gives these rows sort values 0, 10, 20 and 30 in this order; the first id
		// is one VK has no song for, so tapping row 0 must fall through to Glass Garden.
		oldFavorites(new String[] { "2109_450901", "Lost Song", null }, new String[] { "2103_450301", "Glass Garden", null },
				new String[] { "2103_450302", "Slow Comet", null }, new String[] { "2104_450401", "Northbound Train", null });
		startSignedIn();
		showFavorites();
		idle();
		tap(R.id.listFavorites, 0);
		assertEquals("the song that VK no longer has is skipped", "Glass Garden", MyPlayService.getPlayingSong().songName);
		// Advancing the main looper 5 s reaches the error scheduled in Glass Garden's stream.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		idle();
		assertEquals("a playback error moves on by one song", "Slow Comet", MyPlayService.getPlayingSong().songName);
	}

	@Test
	public void albumPicturesLoadPastSongsWithoutOne() throws Exception {
		// The file's bytes need not form a picture: the test only checks that albumBG ends up
		// non-null.
		File cover = File.createTempFile("cover", "");
		cover.deleteOnExit();
		Files.write(cover.toPath(), new byte[] { 1, 2, 3 });
		Song bare = new Song("vk"), pictured = new Song("vk");
		pictured.albumBGUrl = cover.toURI().toString();
		// The bare song, added first, has no albumBGUrl; doInBackground runs directly on the test
		// thread and must carry on past it to the pictured song.
		SetAlbumPicBG task = new SetAlbumPicBG();
		task.addSong(bare);
		task.addSong(pictured);
		task.doInBackground();
		assertNotNull(pictured.albumBG);
	}
}
