/*
 * Shows a layout with action-bar tabs. Through reflection it calls the action bar's non-public
 * setHasEmbeddedTabs(true). This is done at creation and again after each configuration change, so
 * the setting is reapplied for the new configuration. Any failure, such as the method being
 * absent, is ignored.
 */
package com.m2o.mp3.music;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

import java.lang.reflect.Method;

public class AwesomeTabbedActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.awesome_tabbed_layout);

		final ActionBar actionBar = getActionBar();

		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		// force the tabs to be embedded in the actionbar
		forceTabs();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		forceTabs();
	}

	public void forceTabs() {
		try {
			final ActionBar actionBar = getActionBar();
			final Method setHasEmbeddedTabsMethod = actionBar.getClass()
					.getDeclaredMethod("setHasEmbeddedTabs", boolean.class);
			setHasEmbeddedTabsMethod.setAccessible(true);
			setHasEmbeddedTabsMethod.invoke(actionBar, true);
		} catch (final Exception e) {
		}
	}
}
