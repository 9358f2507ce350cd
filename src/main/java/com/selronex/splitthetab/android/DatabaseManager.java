/*
 * Lists the tabs stored as ".stt" files in the app's database directory and lets the user create,
 * open, rename, delete, back up and restore them. Most actions go through managed dialogs: a
 * handler stores its target in currentDatabaseName, restoreDatabaseFilename or message, then calls
 * showDialog. onCreateDialog builds each dialog once, and onPrepareDialog reads those fields to
 * fill it in every time it is shown. Opening a tab starts Main for a result, and restore starts a
 * file chooser on the backup folder and finishes in onActivityResult. After each change to the
 * files, updateDatabaseNames rebuilds the list from databaseList().
 */
package com.selronex.splitthetab.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.selronex.android.FileChooser;
import com.selronex.android.HelpViewer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class DatabaseManager extends ListActivity {
	/**
	 * Fixed at true, so msg always logs at debug level under the tag DatabaseManager.
	 */
	public static final boolean verbose = true;
	private static final void msg(String s) {
		if(verbose)
			Log.d("DatabaseManager", s);
	}

	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.manager);
		getTheme().applyStyle(R.style.AppTheme, /*force*/true);
		
		findViewById(R.id.new_db).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The OK button of this dialog passes the typed name to doCreateDatabase.
				showDialog(DIALOG_QUERY_DATABASE_NAME);
			}
		});
		
		// Long-pressing a row opens the menu built in onCreateContextMenu, whose choices are
		// handled in onContextItemSelected.
		registerForContextMenu(getListView());
		// In this class the database is used only when a new tab is created, in doCreateDatabase.
		database = new Database(this);
		updateDatabaseNames();
	}

	private boolean isSdCardAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static String getVersionName(Activity activity) {
		try {
			ComponentName componentName = activity.getComponentName();
			return activity.getPackageManager().getPackageInfo(componentName.getPackageName(), 0).versionName;
		}
		catch(PackageManager.NameNotFoundException e) {
			// Returns null when the package manager cannot find this app's own package, and
			// getAboutMessage passes that null on as the version argument.
			return null;
		}
	}

	public static String getAboutMessage(Activity activity) {		
		return activity.getString(R.string.about_message,
				activity.getString(R.string.app_name),
				getVersionName(activity));
	}

	/* Appends ".stt" to @name */
	public static String dbNameToFileName(String name) {
		// A name of "trip" becomes "trip.stt", and updateDatabaseNames strips those four
		// characters back off for display.
		return name + ".stt";
	}
	
	/* Return true if @name is suitable as a database name */
	public static boolean dbIsValidName(String name) {
		// The whole name must match the pattern to be rejected, so a name that starts with a dot
		// or contains a slash fails: "trip" passes, while ".trip" and "a/b" do not.
		return !name.matches("^\\..*|.*/.*");
	}
	
	public File dbGetDir() {
		/*
		 * When the database is opened by name, we depend on the android platform
		 * to open the file in the proper application-specific directory, so the
		 * directory is taken from the path of a dummy database name.
		 */
		return getDatabasePath("dummy").getParentFile();
	}

	private File dbGetBackupFile(String name) {
		// Restore takes the backup's file name as the tab's file name, so "trip" is kept as trip.stt.
		return new File(dbGetBackupDir(), dbNameToFileName(name));
	}

	private File dbGetBackupDir() {
		// The app's own folder on external storage needs no storage permission to write.
		return new File(getExternalFilesDir(null), "backup");
	}

	public File dbGetFile(String name) {
		// For example, the name "trip" maps to trip.stt in the directory that dbGetDir returns.
		return new File(dbGetDir(), dbNameToFileName(name));
	}
	
	public boolean dbExists(String name) {
		// Used to reject a name that is already taken, and to make sure a rename has a source
		// file.
		return dbGetFile(name).exists();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// The position indexes dbEntries, the adapter that updateDatabaseNames set most recently,
		// so it yields the bare tab name without ".stt".
		doOpenDatabase(dbEntries.getItem(position));
	}

	private void doOpenDatabase(String name) {
		msg("Opening " + name);

		// Open the main activity
		Intent intent = new Intent(this, Main.class);
		// Main receives only the bare name, not the file name with its suffix.
		intent.putExtra(Main.PARAM_DB, name);
		// onActivityResult does not handle ACTIVITY_ITEMLIST, so coming back from Main triggers
		// nothing further here.
		startActivityForResult(intent, ACTIVITY_ITEMLIST);

		// Refresh the database list.
		updateDatabaseNames();
	}

	private void doCreateDatabase(String name) {
		// The checks run in order: first an invalid name, then a name whose file already exists,
		// each reported with a long toast. Only a valid new name goes on to open the tab.
		if(!dbIsValidName(name)) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.invalid_db_name, name),
					Toast.LENGTH_LONG).show();					
		} else if(dbExists(name)) {
			Toast.makeText(this, getString(R.string.db_already_exists, name),
					Toast.LENGTH_LONG).show();
		} else {
			msg("Opening " + name);
			// The database is opened under the file name with its .stt suffix and closed again
			// before Main is started for the same bare name.
			database.open(dbNameToFileName(name));
			database.close();
			updateDatabaseNames();
			doOpenDatabase(name);
		}
	}

	private void doRenameDatabase(String fromName, String toName) {
		// Uses the same checks as doCreateDatabase, applied to the new name. If the source tab
		// file is gone, the method returns without any message.
		if(!dbIsValidName(toName)) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.invalid_db_name, toName),
					Toast.LENGTH_LONG).show();					
		} else if(dbExists(toName)) {
			Toast.makeText(this, getString(R.string.db_already_exists, toName),
					Toast.LENGTH_LONG).show();
		} else if(dbExists(fromName)) {
			// Renaming the file is the whole rename, because a tab's name is its file name minus
			// ".stt".
			dbGetFile(fromName).renameTo(dbGetFile(toName));
			updateDatabaseNames();
		}
	}

	private void updateDatabaseNames() {
		// A new adapter is built on each call instead of changing the old one, so row positions
		// used by clicks and context menus refer to this latest list.
		dbEntries = new ArrayAdapter<String>(this, R.layout.manager_entry);
		String [] a = databaseList();
		// Sorting the raw file names puts the tabs in alphabetical order. Files without the ".stt"
		// suffix are skipped.
		Arrays.sort(a);
		for(String s : a) {
			if(s.endsWith(".stt")) {
			// Removes the four characters of ".stt", so "trip.stt" becomes "trip".
			s = s.substring(0, s.length() - 4);
				dbEntries.add(s);
			}
		}
		setListAdapter(dbEntries);
	}

	/**
	 * Holds the file name chosen in the file chooser until the overwrite dialog's OK button passes
	 * it to doRestore.
	 */
	private String restoreDatabaseFilename;

	private void doRestore(String s) {
		// s is used as a bare file name in both the backup folder and the databases directory, so
		// a chosen trip.stt is restored as trip.stt.
		File src = new File(dbGetBackupDir(), s);
		File dst = getDatabasePath(s);

		if(!src.exists()) {
			message = getString(R.string.restore_not_found, src.toString());
			showDialog(DIALOG_MESSAGE);
			return;
		}

		// Ensure the database directory exists
		File db_dir = dst.getParentFile();
		if(!db_dir.exists())
			db_dir.mkdirs();
		// This second exists check, not the return value of mkdirs, decides whether the directory
		// is usable.
		if(!db_dir.exists()) {
			message = getString(R.string.restore_mkdir_failed);
			showDialog(DIALOG_MESSAGE);
			return;
		}

		// Restore the database
		// Both streams are closed on every path; the closes inside also report their errors.
		try (InputStream ins = new FileInputStream(src);
				OutputStream outs = new FileOutputStream(dst)) {
			// The copy is one read into a buffer sized by available(), followed by one write of
			// that buffer.
			byte[] buffer = new byte[ins.available()];
			ins.read(buffer);
			outs.write(buffer);
			ins.close();
			outs.close();
			message = getString(R.string.msg_save_success, dst.toString());
			// The list is refreshed before the success message is shown, so the restored tab
			// appears at once.
			updateDatabaseNames();
			showDialog(DIALOG_MESSAGE);
		} catch (FileNotFoundException e) {
			// Both kinds of failure show the same message, formatted with the target path and the
			// exception.
			message = getString(R.string.msg_cannot_write, dst.toString(), e);
			showDialog(DIALOG_MESSAGE);			
		} catch (IOException e) {
			message = getString(R.string.msg_cannot_write, dst.toString(), e);
			showDialog(DIALOG_MESSAGE);			
		}			
	}

	/**
	 * Ids in the 3000s stay clear of the context menu ids in the 2000s, because both menus are
	 * handled by item id.
	 */
	private static final int
		MENU_RESTORE = 3000,
		MENU_ABOUT = 3001,
		MENU_HELP = 3002;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_RESTORE, 0, R.string.menu_restore);
		menu.add(0, MENU_ABOUT, 0, R.string.menu_about);
		menu.add(0, MENU_HELP, 0, R.string.menu_help);
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		switch(item.getItemId()) {
		case MENU_RESTORE:
			// Restore needs mounted external storage and an existing backup folder. A missing one
			// is reported in the message dialog, and the item still counts as handled.
			if(!isSdCardAvailable()) {
				message = getString(R.string.msg_no_sdcard);
				showDialog(DIALOG_MESSAGE);
				return true;
			}

			if(!dbGetBackupDir().exists()) {
				message = getString(R.string.msg_no_backupdir, dbGetBackupDir().toString());
				showDialog(DIALOG_MESSAGE);
				return true;
	    	}
			
			msg("Starting FileChooser activity in dir " + dbGetBackupDir().toString());
			intent = new Intent(this, FileChooser.class);
			// The chooser starts in the backup folder and uses this app's two layouts; its choice
			// returns to onActivityResult under ACTIVITY_FILESELECT.
			intent.putExtra(FileChooser.PARAM_DIR, dbGetBackupDir().toString());
			intent.putExtra(FileChooser.PARAM_LAYOUT_MAIN, R.layout.filechooser);
			intent.putExtra(FileChooser.PARAM_LAYOUT_ENTRY, R.layout.filechooser_entry);
			startActivityForResult(intent, ACTIVITY_FILESELECT);
			return true;
			
		case MENU_ABOUT:
			message = getAboutMessage(this);
			showDialog(DIALOG_MESSAGE);
			return true;
			
		case MENU_HELP:
			intent = new Intent(this, HelpViewer.class);
			intent.putExtra(HelpViewer.EXTRA_LAYOUT_RESOURCE_ID, R.layout.helpviewer);
			intent.putExtra(HelpViewer.EXTRA_HTML_RESOURCE_ID, R.raw.help);
			startActivity(intent);			
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, CONTEXT_RENAME, 0, R.string.menu_rename);
		menu.add(0, CONTEXT_DELETE, 0, R.string.menu_delete);
		menu.add(0, CONTEXT_BACKUP, 0, R.string.menu_backup);
	}

	private static final int
		CONTEXT_BACKUP = 2002,
		CONTEXT_DELETE = 2001,
		CONTEXT_RENAME = 2000;

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The cast holds because the context menu is registered only for this activity's list
		// view, whose menu info carries the row position.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		
		switch (item.getItemId()) {
		case CONTEXT_DELETE:
			// Delete and rename store the row's name for their dialog, whose onPrepareDialog and
			// buttons read it later; backup acts at once instead.
			currentDatabaseName = dbEntries.getItem(info.position);
			msg("delete id=" + info.id +", position=" + info.position + ", name=" + currentDatabaseName);
			showDialog(DIALOG_CONFIRM_DELETE);
			return true;
			
		case CONTEXT_RENAME:
			currentDatabaseName = dbEntries.getItem(info.position);
			showDialog(DIALOG_RENAME);
			return true;
			
		case CONTEXT_BACKUP:
			doBackup(dbEntries.getItem(info.position));
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Names the tab targeted by the pending delete or rename dialog. It is set just before
	 * showDialog and read again when a button is pressed.
	 */
	private String currentDatabaseName;
	/**
	 * Holds the bare tab names in sorted order; a new adapter replaces it on every call to
	 * updateDatabaseNames.
	 */
	private ArrayAdapter<String> dbEntries;

	private static final int
		ACTIVITY_FILESELECT = 1001,
		ACTIVITY_ITEMLIST = 1000;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		msg("in onActivityResult(), requestCode=" + requestCode+", resultCode=" + resultCode);

		switch(requestCode) {
		case ACTIVITY_FILESELECT:
			// Only an OK result from the chooser is acted on; a cancelled choice is ignored.
			if(resultCode == Activity.RESULT_OK) {
				String s = intent.getExtras().getString(FileChooser.EXTRAS_RESULT);
				msg("Restoring database from file " + s);
				// If a tab file of the same name already exists, the user must confirm in
				// DIALOG_CONFIRM_OVERWRITE first; otherwise the restore runs right away.
				if(getDatabasePath(s).exists()) {
					restoreDatabaseFilename = s;
					showDialog(DIALOG_CONFIRM_OVERWRITE);	
				} else {
					doRestore(s);
				}
			}
			break;
		}
	}		

	/**
	 * Copies the tab file of name s to backup/<s>.stt under the app's external files folder,
	 * creating that folder when needed.
	 */
	private void doBackup(String s) {
		if(!isSdCardAvailable()) {
			message = getString(R.string.msg_no_sdcard);
			showDialog(DIALOG_MESSAGE);
			return;
		}
		File src = dbGetFile(s);
		File dst;

		/* Ensure backup directory exists */
		boolean result;
		// mkdirs is tried only when the folder is missing, so result ends up true if the folder
		// already existed or was just made.
		result = dbGetBackupDir().exists();
		if(result == false)
			result = dbGetBackupDir().mkdirs();
		
		if(result == false) {
			message = getString(R.string.msg_cannot_mkdir, dbGetBackupDir().toString());
			showDialog(DIALOG_MESSAGE);
			return;
		}

		dst = dbGetBackupFile(s);

		/* Save to sdcard */
		// Both streams are closed on every path; the closes inside also report their errors.
		try (InputStream ins = new FileInputStream(src);
				OutputStream outs = new FileOutputStream(dst)) {
			byte[] buffer = new byte[ins.available()];
			ins.read(buffer);
			outs.write(buffer);
			ins.close();
			outs.close();
			// The success message names the backup path so the user can find the file.
			message = getString(R.string.msg_save_success, dst.toString());
			showDialog(DIALOG_MESSAGE);
		} catch (FileNotFoundException e) {
			message = getString(R.string.msg_cannot_write, dst.toString(), e);
			showDialog(DIALOG_MESSAGE);			
		} catch (IOException e) {
			message = getString(R.string.msg_cannot_write, dst.toString(), e);
			showDialog(DIALOG_MESSAGE);			
		}			
	}
	
	/**
	 * Each of these dialogs is built once per id in onCreateDialog and filled again in
	 * onPrepareDialog every time it is shown.
	 */
	private static final int
		DIALOG_CONFIRM_OVERWRITE = 4,
		DIALOG_CONFIRM_DELETE = 2,
		DIALOG_QUERY_DATABASE_NAME = 1,
		DIALOG_RENAME = 5,
		DIALOG_MESSAGE = 3;
	/* NOTE: message dialog uses "message" field, so there is risk for race.
	 * but since it is triggered from dialogs and user interaction, it is very
	 * unlikely.
	 */
	private String message;
	private Database database;

	/**
	 * These ids are set on the text fields so onPrepareDialog can find them again in a dialog that
	 * was built earlier.
	 */
	private static final int VIEW_DIALOG_NEW = 900, VIEW_DIALOG_RENAME = 901;
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Each dialog's message is left empty here and set in onPrepareDialog, so a reused dialog
		// shows current text rather than the text from its first use.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch(id) {
		case DIALOG_QUERY_DATABASE_NAME:
			builder.setMessage(getString(R.string.dialog_new_db));
			// input is final so the OK listener can read the text the user typed.
			final EditText input = new EditText(this);
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
			input.setId(VIEW_DIALOG_NEW);
			builder.setView(input);
			builder.setPositiveButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String s = input.getText().toString();
					doCreateDatabase(s);
				}
			});
			builder.setNegativeButton(getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					/* do nothing */
				}
			});
			return builder.create();
			
		case DIALOG_CONFIRM_OVERWRITE:
			builder.setMessage("")
				.setCancelable(false)
				.setPositiveButton(getString(R.string.ok),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Reads restoreDatabaseFilename when the button is pressed, holding the
						// file chosen just before this dialog was shown.
						doRestore(restoreDatabaseFilename);
					}
				})
				.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						/* do nothing */
					}
				});
			return builder.create();

		case DIALOG_CONFIRM_DELETE:
			builder.setMessage("")
				.setCancelable(false)
				.setPositiveButton(getString(R.string.delete),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Deletes the file of the tab named in currentDatabaseName, then refreshes
						// the list so that row disappears.
						dbGetFile(currentDatabaseName).delete();
						updateDatabaseNames();
					}
				})
				.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						/* do nothing */
					}
				});
			return builder.create();

		case DIALOG_MESSAGE:
			builder.setMessage("")
			.setCancelable(false)
			.setPositiveButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Nothing.
				}
			});
			return builder.create();

		case DIALOG_RENAME:
			final EditText renameEdit = new EditText(this);
			renameEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
			builder.setView(renameEdit);
			renameEdit.setId(VIEW_DIALOG_RENAME);
			builder.setPositiveButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					String s = renameEdit.getText().toString();
					// currentDatabaseName is read when the button is pressed; it still holds the
					// row picked when the Rename item was chosen.
					doRenameDatabase(currentDatabaseName, s);						
				}
			});
			builder.setNegativeButton(getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					/* do nothing */
				}
			});
			return builder.create();
		}
		// Any other id gets no dialog.
		return null;
	}
	
	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
		switch(id) {
		case DIALOG_QUERY_DATABASE_NAME:
			// Clears the name typed last time, because the same dialog instance is reused.
			EditText input = (EditText)dialog.findViewById(VIEW_DIALOG_NEW);
			input.setText("");
			break;
		case DIALOG_CONFIRM_OVERWRITE:
			((AlertDialog)dialog).setMessage(getString(R.string.dialog_confirm_overwrite_db, restoreDatabaseFilename));
			break;
		case DIALOG_CONFIRM_DELETE:
			((AlertDialog)dialog).setMessage(getString(R.string.dialog_confirm_delete, currentDatabaseName));
			break;
		case DIALOG_MESSAGE:
			((AlertDialog)dialog).setMessage(message);
			break;
		case DIALOG_RENAME:
			((AlertDialog)dialog).setMessage(getString(R.string.dialog_rename,
					currentDatabaseName));
			EditText renameEdit = (EditText)dialog.findViewById(VIEW_DIALOG_RENAME);
			// Fills the field with the current name so the user can edit it instead of typing it
			// again.
			renameEdit.setText(currentDatabaseName);
			break;
		}
	}
}
