/*
 * Builds AwesomeTabbedActivity through its full Robolectric lifecycle and checks that exactly one
 * layout was set into the content frame and that the platform action bar uses tab navigation.
 */
package com.m2o.mp3.music;

import static org.junit.Assert.assertEquals;

import android.app.ActionBar;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AwesomeTabbedActivityTest {

	@Test
	public void opensWithLayoutAndTabbedActionBar() {
		AwesomeTabbedActivity activity = Robolectric.setupActivity(AwesomeTabbedActivity.class);
		assertEquals(1, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount());
		assertEquals(ActionBar.NAVIGATION_MODE_TABS, activity.getActionBar().getNavigationMode());
	}
}
