/*
 * Tests the search tab of a signed-in app: a keyword search fills the result list with formatted
 * rows, stores the keyword as a SearchHistory row and hides the dashboard; Enter in the keyword
 * box searches as well; no match gives a toast and no adapter; and earlier keywords come back as
 * suggestions that can be picked, deleted and cleared. items() reads a list's adapter entries as
 * strings so whole suggestion lists can be compared.
 */
package com.m2o.mp3.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.query.Select;
import com.m2o.mp3.music.model.SearchHistory;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SearchTest extends AppTestBase {

	@Test
	public void searchShowsMatchingSongsAndStoresKeyword() {
		startSignedIn();
		search("harbor");
		assertEquals(3, ((ListView) view(R.id.list)).getAdapter().getCount());
		// A positive height shows the list was laid out with its rows, not only given an adapter.
		assertTrue("the rows are drawn", view(R.id.list).getHeight() > 0);
		View row = row(R.id.list, 0);
		assertEquals("Paper Lanterns", ((TextView) row.findViewById(R.id.line1)).getText().toString());
		assertEquals("Velvet Harbor / ", ((TextView) row.findViewById(R.id.line2)).getText().toString());
		// Duration is shown as m:ss, so 3:34 is 214 seconds.
		assertEquals("3:34", ((TextView) row.findViewById(R.id.duration)).getText().toString());
		assertEquals(View.GONE, view(R.id.layoutDashboard).getVisibility());
		assertTrue(new Select().from(SearchHistory.class).where("search_text = ?", "harbor").executeSingle() != null);

		EditText keyword = view(R.id.editxtKeyword);
		keyword.setText("comet");
		// Pressing Enter in the keyword box must search just like the button.
		keyword.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		idle();
		assertEquals("Slow Comet", song(R.id.list, 0).songName);
		assertEquals(1, ((ListView) view(R.id.list)).getAdapter().getCount());
	}

	@Test
	public void noMatchShowsToastAndNoRows() {
		startSignedIn();
		search("zzzz");
		assertTrue(ShadowToast.showedToast(main.getString(R.string.msg_search_no_results)));
		// No match leaves the list with no adapter at all rather than an empty one.
		assertNull(((ListView) view(R.id.list)).getAdapter());
	}

	@Test
	public void historySuggestsEarlierSearches() {
		startSignedIn();
		search("comet");
		search("copper");
		search("harbor");
		EditText keyword = view(R.id.editxtKeyword);
		ListView suggestions = view(R.id.listAutoComplete);
		// "c" matches copper and comet, newest search first, while harbor is filtered out.
		keyword.setText("c");
		assertEquals(View.VISIBLE, suggestions.getVisibility());
		assertEquals(List.of("copper", "comet"), items(suggestions));

		// Position 1 is "comet"; picking it fills the box and hides the suggestions.
		suggestions.performItemClick(null, 1, 1);
		assertEquals("comet", keyword.getText().toString());
		assertEquals(View.GONE, suggestions.getVisibility());

		keyword.setText("co");
		// button1 in the first row, copper, deletes that keyword from the history, so it stays
		// gone even for "c".
		suggestions.getAdapter().getView(0, null, suggestions).findViewById(android.R.id.button1).performClick();
		assertEquals(List.of("comet"), items(suggestions));
		keyword.setText("c");
		assertEquals(List.of("comet"), items(suggestions));

		view(R.id.imgCleanText).performClick();
		assertEquals("", keyword.getText().toString());
		// Back with the box cleared must hide the suggestions.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, suggestions.getVisibility());
	}

	static List<String> items(ListView list) {
		List<String> items = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			items.add((String) list.getAdapter().getItem(i));
		return items;
	}
}
