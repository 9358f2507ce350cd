/*
 * Checks the tab list screen: which files it shows, creating, opening, renaming and deleting tabs,
 * and the About and Help menu entries. makeTabs creates the files on disk before the launch, so
 * the list is built from the databases folder. shown reads names straight from the list adapter.
 * newTab drives the new_db button and its name dialog. Results are checked both on screen and on
 * disk through dbExists.
 */
package com.selronex.splitthetab.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.selronex.android.HelpViewer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/** Creates tab files the way the app does, before the launcher starts. */
	private void makeTabs(String... names) {
		for (String name : names) {
			Database db = new Database(context);
			// dbNameToFileName turns a bare name into the file name; another test asserts "trip"
			// becomes "trip.stt".
			db.open(DatabaseManager.dbNameToFileName(name));
			// Closing right away leaves an empty tab file that the launcher will list.
			db.close();
		}
	}

	private static List<String> shown(DatabaseManager dm) {
		List<String> names = new ArrayList<String>();
		// Reads the adapter rather than child views, so no layout pass is needed.
		for (int i = 0; i < dm.getListAdapter().getCount(); i++)
			names.add((String) dm.getListAdapter().getItem(i));
		return names;
	}


	private static void newTab(DatabaseManager dm, String name) {
		dm.findViewById(R.id.new_db).performClick();
		Ui.idle();
		((EditText) Ui.dialog().findViewById(900)).setText(name);
		Ui.press(AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void listsOnlyTabFilesSortedWithoutSuffix() throws Exception {
		makeTabs("trip", "flat");
		// getDatabasePath(...).getParentFile() is the databases folder, and this non-.stt file in
		// it must be left off the list.
		new File(context.getDatabasePath("dummy").getParentFile(), "notes.txt").createNewFile();
		DatabaseManager dm = Ui.launch();
		// The files were made as trip then flat, so the expected order shows the list is sorted,
		// with the suffix dropped.
		assertEquals(List.of("flat", "trip"), shown(dm));
	}

	@Test
	public void newTabCreatesTheFileAndOpensMainOnIt() throws Exception {
		DatabaseManager dm = Ui.launch();
		newTab(dm, "trip");
		assertTrue(dm.dbExists("trip"));
		assertEquals(List.of("trip"), shown(dm));
		// Creating a tab also opens Main on it, titled with the bare name.
		Main main = Ui.follow(dm, Main.class).get();
		assertEquals("trip", main.getTitle().toString());
		// Main.database is static and now points at trip.stt.
		assertEquals("trip.stt", Main.database.getName());
	}

	@Test
	public void invalidOrExistingNamesAreRefused() throws Exception {
		makeTabs("trip");
		DatabaseManager dm = Ui.launch();
		// A leading dot and a path separator are both refused with invalid_db_name.
		for (String bad : new String[] { ".trip", "a/b" }) {
			newTab(dm, bad);
			assertEquals(context.getString(R.string.invalid_db_name, bad), ShadowToast.getTextOfLatestToast());
		}
		// An existing name gets its own message, db_already_exists.
		newTab(dm, "trip");
		assertEquals(context.getString(R.string.db_already_exists, "trip"), ShadowToast.getTextOfLatestToast());
		assertEquals(List.of("trip"), shown(dm));
		// No refused name may open Main.
		assertNull(shadowOf(dm).getNextStartedActivity());
		// The refused ".trip" must not have left a file behind.
		assertFalse(new File(context.getDatabasePath("dummy").getParentFile(), ".trip.stt").exists());
	}

	@Test
	public void tappingATabOpensIt() throws Exception {
		makeTabs("flat", "trip");
		DatabaseManager dm = Ui.launch();
		ListView list = dm.getListView();
		Ui.layout(list);
		// Position 1 is "trip", because the list is sorted as flat, trip.
		list.performItemClick(list.getChildAt(1), 1, 1);
		Intent opened = shadowOf(dm).getNextStartedActivity();
		assertEquals(Main.class.getName(), opened.getComponent().getClassName());
		// Main receives the bare tab name in PARAM_DB.
		assertEquals("trip", opened.getStringExtra(Main.PARAM_DB));
	}

	@Test
	public void renameAndDeleteFromTheContextMenu() throws Exception {
		makeTabs("flat", "trip");
		DatabaseManager dm = Ui.launch();
		Ui.contextMenu(dm.getListView(), 1, 0);   // Rename "trip"
		assertEquals(context.getString(R.string.dialog_rename, "trip"), Ui.message());
		((EditText) Ui.dialog().findViewById(901)).setText("holiday");
		Ui.press(AlertDialog.BUTTON_POSITIVE);
		// The renamed tab sorts after "flat".
		assertEquals(List.of("flat", "holiday"), shown(dm));
		assertTrue(dm.dbExists("holiday"));
		assertFalse(dm.dbExists("trip"));

		Ui.contextMenu(dm.getListView(), 0, 1);   // Delete "flat"
		assertEquals(context.getString(R.string.dialog_confirm_delete, "flat"), Ui.message());
		Ui.press(AlertDialog.BUTTON_NEGATIVE);
		// The negative button cancels, and the file stays.
		assertTrue(dm.dbExists("flat"));
		Ui.contextMenu(dm.getListView(), 0, 1);
		Ui.press(AlertDialog.BUTTON_POSITIVE);
		assertFalse(dm.dbExists("flat"));
		assertEquals(List.of("holiday"), shown(dm));
	}

	@Test
	public void aboutShowsNameAndVersion() throws Exception {
		DatabaseManager dm = Ui.launch();
		Ui.menu(dm, R.string.menu_about);
		String about = Ui.message().toString();
		assertTrue(about, about.contains(context.getString(R.string.app_name)));
		// The About text must carry the version string "1.15".
		assertTrue(about, about.contains("1.15"));
	}

	@Test
	public void helpOpensTheHelpPage() throws Exception {
		DatabaseManager dm = Ui.launch();
		Ui.menu(dm, R.string.menu_help);
		HelpViewer help = Ui.follow(dm, HelpViewer.class).get();
		// HelpViewer gets the raw resource id in the "html" extra; 0 is only the fallback when it
		// is missing.
		assertEquals(R.raw.help, help.getIntent().getIntExtra("html", 0));
		WebView page = (WebView) help.findViewById(android.R.id.message);
		// The help page is loaded with loadDataWithBaseURL, and its data must contain the heading.
		assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("<h1>Split the Tab</h1>"));
		help.findViewById(android.R.id.closeButton).performClick();
		// The close button finishes HelpViewer.
		assertTrue(help.isFinishing());
	}
}
