/*
 * Drives the options menu and Back key of a signed-in MainActivity and checks what each causes:
 * the search box toggling, share choosers, the store page, the request dialog, quitting, and the
 * usage log the app loads into a WebView. menu() clicks an item through Robolectric's shadow and
 * then idles so posted work and service intents complete. sharedText pops the next started
 * activity and loggedUrl reads only the last loaded URL, so each is called right after the action
 * it checks.
 */
package com.m2o.mp3.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MenuTest extends AppTestBase {

	void menu(int id) {
		shadowOf(main).clickMenuItem(id);
		idle();
	}

	/** The text of the send intent in the chooser that the app started. */
	String sharedText() {
		// getNextStartedActivity removes the oldest started activity, so each share needs its own
		// call.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The app's send intent travels inside the chooser as EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", send.getType());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	String loggedUrl() {
		return shadowOf((WebView) view(R.id.webVAnalytics)).getLastLoadedUrl();
	}

	/**
	 * Both callers tap a row first so that MyPlayService was started and a stop of it can be
	 * recorded.
	 */
	void assertServiceStoppedAndClosed() {
		Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
		assertEquals(MyPlayService.class.getName(), stopped.getComponent().getClassName());
		assertTrue(main.isFinishing());
	}

	@Test
	public void searchItemShowsAndHidesSearchBox() {
		startSignedIn();
		menu(R.id.Searching);
		assertEquals(View.VISIBLE, view(R.id.layoutDashboard).getVisibility());
		assertTrue(view(R.id.editxtKeyword).hasFocus());
		menu(R.id.Searching);
		assertEquals(View.GONE, view(R.id.layoutDashboard).getVisibility());
	}

	@Test
	public void shareItemsShareSongPageAndStoreLink() {
		startSignedIn();
		menu(R.id.Share);
		// Before any song has played there is nothing to share, so the app only shows a toast.
		assertTrue(ShadowToast.showedToast(main.getString(R.string.msg_url_not_found)));
		// Tapping the first popular song gives Share a song page to send.
		tap(R.id.list, 0);
		menu(R.id.Share);
		// startsWith, since the shared text may go on after the link.
		assertTrue(sharedText().startsWith("Paper Lanterns https://vk.com/audio2101_450101"));
		String storePage = "https://play.google.com/store/apps/details?id=com.m2o.mp3.music";
		menu(R.id.ShareApk);
		assertTrue(sharedText().endsWith(storePage));
		// addComment opens the store page directly with ACTION_VIEW rather than through a chooser.
		menu(R.id.addComment);
		Intent store = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(storePage, store.getDataString());
	}

	@Test
	public void requestNeedsTextThenIsLoggedAndThanked() {
		startSignedIn();
		menu(R.id.suggest);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Clicking with the text field empty must keep the dialog open and show the prompt toast.
		dialog.findViewById(R.id.btnSuggest).performClick();
		assertTrue(ShadowToast.showedToast(main.getString(R.string.msg_suggested_site_not_entered)));
		assertTrue(dialog.isShowing());
		((EditText) dialog.findViewById(R.id.edtxtSuggestedSite)).setText("More jazz");
		dialog.findViewById(R.id.btnSuggest).performClick();
		assertTrue(ShadowToast.showedToast(main.getString(R.string.msg_suggested_thanks)));
		assertFalse(dialog.isShowing());
		// The request text sits between '&' separators in the logged URL with its space kept as
		// typed.
		assertTrue(loggedUrl().contains("&state=Tavsiye&") && loggedUrl().contains("&request=More jazz&"));
	}

	@Test
	public void quitStopsServiceAndCloses() {
		startSignedIn();
		tap(R.id.list, 0);
		menu(R.id.quit);
		assertServiceStoppedAndClosed();
	}

	@Test
	public void backAsksBeforeQuitting() {
		startSignedIn();
		tap(R.id.list, 0);
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The negative button cancels quitting, so the activity must keep running.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(main.isFinishing());
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The positive button confirms, which must stop the service and finish the activity just
		// like the quit item.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertServiceStoppedAndClosed();
	}

	@Test
	public void usageLogReportsSearchesAndLoadedSongs() {
		startSignedIn();
		search("comet");
		// Only the last loaded URL is seen, so each logged event is checked right after the action
		// that sends it.
		assertTrue(loggedUrl().startsWith("https://www.stats-host.example/genericStart.php?apk=mp3music&"));
		assertTrue(loggedUrl().contains("&state=Ara&") && loggedUrl().contains("&q=comet&"));
		tap(R.id.list, 0);
		assertTrue(loggedUrl().contains("&state=PlaySong&") && loggedUrl().contains("&songName=Slow Comet&"));
	}
}
