/*
 * Checks app start: with no VK session MainActivity sets up three tabs and sends the user to
 * LoginActivity, and after sign-in the search list holds twelve popular songs headed by Paper
 * Lanterns and the current VK user is known.
 */
package com.m2o.mp3.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.Test;

public class StartTest extends AppTestBase {

	@Test
	public void opensThreeTabsAndAsksForLoginWithoutSession() {
		start();
		assertEquals(3, main.getSupportActionBar().getTabCount());
		assertEquals("Search", main.getSupportActionBar().getTabAt(0).getText());
		assertEquals("Now Playing", main.getSupportActionBar().getTabAt(1).getText());
		assertEquals("Favorites", main.getSupportActionBar().getTabAt(2).getText());
		// AppTestBase.tearDown clears the VK token, so each test starts with no session and
		// MainActivity must start LoginActivity.
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void signInFillsSearchListWithPopularSongs() {
		startSignedIn();
		assertEquals(12, ((ListView) view(R.id.list)).getAdapter().getCount());
		assertEquals("Paper Lanterns", song(R.id.list, 0).songName);
		assertTrue(MainActivity.getVKCurrentUser() != null);
	}
}
