package com.m2o.mp3.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ListView;

import com.m2o.mp3.music.MyPlayService.PlayStates;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class FavoritesTest extends AppTestBase {

	/** The titles in the user's own VK list (audio.get). */
	List<String> vkList() {
		final List<String> titles = new ArrayList<>();
		new VKRequest("audio.get", new VKParameters(new HashMap<String, Object>())).executeWithListener(new VKRequest.VKRequestListener() {
			@Override
			public void onComplete(VKResponse response) {
				JSONArray items = response.json.optJSONObject("response").optJSONArray("items");
				for (int i = 0; i < items.length(); i++)
					titles.add(items.optJSONObject(i).optString("title"));
			}
		});
		idle();
		return titles;
	}

	void showFavorites() {
		main.getSupportActionBar().setSelectedNavigationItem(0);
		main.getSupportActionBar().setSelectedNavigationItem(2);
	}

	@Test
	public void starAddsFavoriteToListAndVkThenRemovesIt() {
		startSignedIn();
		search("comet");
		View star = row(R.id.list, 0).findViewById(R.id.btnFavorite);
		star.performClick();
		assertEquals(R.drawable.star_on, imageOf(star));
		assertEquals(List.of("Slow Comet"), vkList());

		showFavorites();
		idle();
		assertEquals("Slow Comet", song(R.id.listFavorites, 0).songName);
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
		assertEquals("the empty-list line is seen", 0, view(R.id.listFavorites).getHeight());
	}

	@Test
	public void favoritesLastAcrossRestartAndPlayFromVk() throws Exception {
		startSignedIn();
		search("comet");
		row(R.id.list, 0).findViewById(R.id.btnFavorite).performClick();
		restartApp();
		showFavorites();
		assertEquals("Slow Comet", song(R.id.listFavorites, 0).songName);
		assertEquals(R.drawable.star_on, imageOf(row(R.id.listFavorites, 0).findViewById(R.id.btnFavorite)));
		assertEquals("", song(R.id.listFavorites, 0).songurl);
		tap(R.id.listFavorites, 0);
		assertEquals("http://localhost/audio/2103_450302.mp3", MyPlayService.getPlayingSong().songurl);
		assertEquals(PlayStates.Playing, service.CurrentState);
	}

	@Test
	public void firstFavoritesListTakesOverOldListSongs() {
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(RuntimeEnvironment.getApplication().getDatabasePath("mp3music.db"), null);
		old.execSQL("CREATE TABLE LIST_SONGS (sourceSite, performer, albumName, songName, albumBGUrl, pageurl, songId, title, duration, sort)");
		old.execSQL("INSERT INTO LIST_SONGS VALUES ('vk', 'Mira Solenne', null, 'Glass Garden', null, '', '2103_450301', 'Glass Garden', 201, 10)");
		old.close();
		startSignedIn();
		idle();
		assertEquals(List.of("Glass Garden"), vkList());
		showFavorites();
		assertEquals("Glass Garden", song(R.id.listFavorites, 0).songName);
	}
}
