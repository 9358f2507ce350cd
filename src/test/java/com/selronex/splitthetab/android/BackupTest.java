/*
 * Checks backing up and restoring a tab's database file from the DatabaseManager screen under
 * Robolectric. Setup writes one account row into trip.stt, so the file has real content to compare
 * byte for byte. It also fixes where the backup folder is expected, under the app's external files
 * directory. Each test sets the emulated storage state before launching, because the expected
 * outcome depends on it. Restores go through the menu and FileChooser, and the chosen file's bytes
 * must land back in the tab's file.
 */
package com.selronex.splitthetab.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;
import android.widget.ListView;

import com.selronex.android.FileChooser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {
	/**
	 * The application context serves both Database and the resource lookups, so expected messages
	 * are formatted from the same strings the screen uses.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Only a path: nothing here creates the folder, which restoreWithoutABackupFolderSaysSo relies
	 * on.
	 */
	private File backupDir;

	@Before
	public void tabWithData() {
		Database db = new Database(context);
		// Opened by its file name with the suffix; the screen refers to the same tab as "trip".
		db.open("trip.stt");
		db.getDb().execSQL("INSERT INTO account (name, parties) VALUES ('Ann', 2)");
		// Closed before any screen launches, so the copy reads a complete file.
		db.close();
		backupDir = new File(context.getExternalFilesDir(null), "backup");
	}

	/** Restore from the menu, then pick the entry in FileChooser. */
	private static void restore(DatabaseManager dm, String entry) {
		Ui.menu(dm, R.string.menu_restore);
		FileChooser chooser = Ui.follow(dm, FileChooser.class).get();
		ListView list = chooser.getListView();
		// A ListView has no child views until it is laid out, so getChildAt below would return
		// null without this.
		Ui.layout(list);
		// Entries are compared as file names with the .stt suffix, and the loop clicks every
		// matching row, not just the first.
		for (int i = 0; i < list.getCount(); i++)
			if (entry.equals(list.getItemAtPosition(i)))
				list.performItemClick(list.getChildAt(i), i, i);
		// The chooser's result goes back to dm, which performs the copy or asks to confirm.
		Ui.returnResult(dm, chooser);
	}

	@Test
	public void backUpWritesAnExactCopy() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		DatabaseManager dm = Ui.launch();
		Ui.contextMenu(dm.getListView(), 0, 2);
		File copy = new File(backupDir, "trip.stt");
		// Comparing raw bytes requires the backup to be an exact file copy, not a re-export of the
		// data.
		assertArrayEquals(Files.readAllBytes(dm.dbGetFile("trip").toPath()), Files.readAllBytes(copy.toPath()));
		// The success message embeds the full path of the copy.
		assertEquals(context.getString(R.string.msg_save_success, copy.toString()), Ui.message());
	}

	@Test
	public void restoreCopiesTheChosenBackupBackAfterConfirm() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		DatabaseManager dm = Ui.launch();
		Ui.contextMenu(dm.getListView(), 0, 2);
		// The file written below can only go into backupDir because the backup just above created
		// that folder.
		byte[] saved = Files.readAllBytes(dm.dbGetFile("trip").toPath());
		Files.write(new File(backupDir, "flat.stt").toPath(), saved);

		// A new name restores at once and shows in the list.
		restore(dm, "flat.stt");
		// The new tab "flat" must hold exactly the bytes that were put in the backup.
		assertArrayEquals(saved, Files.readAllBytes(dm.dbGetFile("flat").toPath()));
		// Two rows: the original trip plus the restored flat.
		assertEquals(2, dm.getListAdapter().getCount());

		// An existing one waits for the overwrite confirm: Cancel keeps the tab, OK restores it.
		Files.write(dm.dbGetFile("trip").toPath(), new byte[] { 1, 2, 3 });
		// trip now holds three junk bytes, so a cancelled restore can be told apart from a
		// completed one.
		restore(dm, "trip.stt");
		assertEquals(context.getString(R.string.dialog_confirm_overwrite_db, "trip.stt"), Ui.message());
		Ui.press(AlertDialog.BUTTON_NEGATIVE);
		// Still three bytes long: Cancel left the file untouched.
		assertEquals(3, dm.dbGetFile("trip").length());
		restore(dm, "trip.stt");
		Ui.press(AlertDialog.BUTTON_POSITIVE);
		// OK replaced the junk with the saved bytes.
		assertArrayEquals(saved, Files.readAllBytes(dm.dbGetFile("trip").toPath()));
	}

	@Test
	public void withoutExternalStorageBothSayNoSdCard() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		DatabaseManager dm = Ui.launch();
		Ui.contextMenu(dm.getListView(), 0, 2);
		assertEquals(context.getString(R.string.msg_no_sdcard), Ui.message());
		// With the storage removed, no copy may be written.
		assertFalse(new File(backupDir, "trip.stt").exists());
		Ui.press(AlertDialog.BUTTON_POSITIVE);
		Ui.menu(dm, R.string.menu_restore);
		assertEquals(context.getString(R.string.msg_no_sdcard), Ui.message());
		// No activity was started, so the FileChooser never opened.
		assertNull(shadowOf(dm).getNextStartedActivity());
	}

	@Test
	public void restoreWithoutABackupFolderSaysSo() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		DatabaseManager dm = Ui.launch();
		// No backup has run in this test, so the folder must not exist yet.
		assertFalse(backupDir.exists());
		Ui.menu(dm, R.string.menu_restore);
		// The message names the folder that was looked for.
		assertEquals(context.getString(R.string.msg_no_backupdir, backupDir.toString()), Ui.message());
		assertTrue(shadowOf(dm).getNextStartedActivity() == null);
	}
}
