/*
 * Lists the payments of one named tab database and is the hub from which every other screen is
 * opened. onCreate opens the database named by the launch extra and stores it in a static field,
 * where manager screens read it. Editors started for a result return extras that onActivityResult
 * hands to the matching Database apply method, then the list and the empty-state text are
 * refreshed. Deletes go through a confirm dialog whose callback carries the row id. The CSV and
 * ODS exports write into the app's files folder and share the file through a FileProvider URI.
 */
package com.selronex.splitthetab.android;

import android.Manifest;
import android.app.ListActivity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.selronex.android.AlertDialogFragment;
import com.selronex.android.ConfirmDialogFragment;
import com.selronex.android.HelpViewer;

import java.io.File;
import java.io.IOException;

/**
 * Receives confirm-dialog answers through ConfirmDialogFragment.ConfirmDialogListener, so the
 * delete runs in onConfirmDialogCallback rather than in the menu handler.
 */
public class Main extends ListActivity
		implements ConfirmDialogFragment.ConfirmDialogListener {
	/**
	 * The one context-menu entry on payment rows.
	 */
	private static final int CONTEXT_DELETE = 1;

	/**
	 * Request codes that onActivityResult switches on to decide which Database method receives the
	 * returned extras.
	 */
	private static final int ACTIVITY_EDITOR = 1;
	private static final int ACTIVITY_ADD_ACCOUNT = 2;
	private static final int ACTIVITY_ADD_CURRENCY = 3;
	private static final int ACTIVITY_MANAGE_ACCOUNTS = 4;
	private static final int ACTIVITY_MANAGE_CURRENCIES = 5;

	/**
	 * Option-menu ids; the menu shows items in the order onCreateOptionsMenu adds them, not in the
	 * order of these values.
	 */
	private static final int MENU_CURRENCIES = 1;
	private static final int MENU_ACCOUNTS = 2;
	private static final int MENU_SUMMARY = 3;
	private static final int MENU_REPORT = 4;
	private static final int MENU_CSV = 5;
	private static final int MENU_ABOUT = 6;
	private static final int MENU_HELP = 7;
	private static final int MENU_ODS = 8;

	/**
	 * Request codes of the storage permission that each export asks for. The export itself runs at
	 * once, since it writes only to the app's own files folder, so the answer does not run it again.
	 */
	private static final int PERM_CSV = 1000;
	private static final int PERM_ODS = 1001;

	/**
	 * Extra key for the database name; onCreate reads it with no null check, so every launch
	 * intent must carry it.
	 */
	public static final String PARAM_DB = "db";

	private String dbName;
	/**
	 * Static so the manager activities opened from here can use the same open connection; opened
	 * in onCreate and closed in onDestroy.
	 */
	public static Database database;
	/**
	 * Row picked from the context menu; the id is also copied into the dialog arguments, and the
	 * delete callback reads it from there.
	 */
	private long currentItemId;
	private String currentItemName;

	private static final String DIALOG_CONFIRM_DELETE = "confirm_delete";

	private static final void msg(String s) {
	    Log.d("Main", s);
	}

	@Override
	public void onCreate(Bundle bundle) {
		msg("in onCreate()");

		super.onCreate(bundle);
		setContentView(R.layout.main);

		final Button addEntryButton = (Button) findViewById(R.id.add);
		addEntryButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// A payment needs at least one currency and one account, so the editor is refused
				// and an alert is shown when either count is zero.
				if ((database.getCurrencyCount() == 0)
						|| (database.getAccountCount() == 0)) {
					AlertDialogFragment.create(Main.this,
							getString(R.string.main_cannot_add), getString(R.string.dismiss));
					return;
				}
				Intent intent = new Intent(Main.this, PaymentEditor.class);
				// newPaymentInfo supplies the editor's starting values; the edited values come
				// back under ACTIVITY_EDITOR.
				intent.putExtras(database.newPaymentInfo());
				startActivityForResult(intent, ACTIVITY_EDITOR);
			}
		});
		findViewById(R.id.add_account).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(Main.this, AccountEditor.class);
				startActivityForResult(intent, ACTIVITY_ADD_ACCOUNT);
			}
		});
		findViewById(R.id.add_currency).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(Main.this, CurrencyEditor.class);
				startActivityForResult(intent, ACTIVITY_ADD_CURRENCY);
			}
		});

		findViewById(R.id.help).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				doShowHelp();
			}
		});

		// A long press on a row opens the context menu built in onCreateContextMenu.
		registerForContextMenu(getListView());

		Bundle extras = getIntent().getExtras();
		dbName = new String(extras.getString(PARAM_DB));
		database = new Database(this);
		// The title shows the plain name, while the file opened is the one DatabaseManager maps
		// that name to.
		database.open(DatabaseManager.dbNameToFileName(dbName));
		msg("created");

		setTitle(dbName);
		// Both refreshes query the database, so they must run after open().
		updateItems();
		updateEmpty();
	}

	@Override
	public void onDestroy() {
		msg("in onDestroy()");
		database.close();
		super.onDestroy();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Intent intent = new Intent(this, PaymentEditor.class);
		// The id is the row id from the list cursor, so getPaymentInfo loads that payment for
		// editing.
		intent.putExtras(database.getPaymentInfo(id));
		startActivityForResult(intent, ACTIVITY_EDITOR);
	}

	/**
	 * Binds the "description" and "extra" columns of each transaction row to the two text views of
	 * the row layout. startManagingCursor ties the cursor to the activity lifecycle; requery later
	 * replaces this cursor rather than the adapter.
	 */
	private void updateItems() {
		Cursor cursor = database.fetchTransactions();
		startManagingCursor(cursor);
		String[] from = new String[] { "description", "extra" };
		int[] to = new int[] { R.id.record_description, R.id.extra };
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this,
				R.layout.main_entry, cursor, from, to, 0);
		setListAdapter(adapter);
	}

	/**
	 * Shows one of two empty-list texts. For example, with 0 accounts and 2 currencies,
	 * main_empty2 is formatted with 0 and 2 and the add button is disabled; with both counts above
	 * zero, main_empty1 is shown and the button is enabled.
	 */
	private void updateEmpty() {
		TextView emptyText = (TextView) findViewById(R.id.emptytext);
		Button addButton = (Button) findViewById(R.id.add);
		long accountCount = database.getAccountCount();
		long currencyCount = database.getCurrencyCount();
		if ((accountCount == 0) || (currencyCount == 0)) {
			emptyText.setText(getString(R.string.main_empty2, accountCount, currencyCount));
			addButton.setEnabled(false);
		} else {
			emptyText.setText(R.string.main_empty1);
			addButton.setEnabled(true);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, CONTEXT_DELETE, 0, R.string.menu_delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		switch (item.getItemId()) {
		case CONTEXT_DELETE:
			currentItemId = info.id;
			// The name for the prompt is taken from the row's visible description text, not read
			// again from the database.
			currentItemName = ((TextView) info.targetView.findViewById(R.id.record_description)).getText().toString();
			ConfirmDialogFragment dialog =
					ConfirmDialogFragment.newInstance(
							getString(R.string.dialog_confirm_delete, currentItemName),
							getString(R.string.cancel), getString(R.string.delete));
			// The id travels in the fragment arguments and comes back as args in
			// onConfirmDialogCallback.
			dialog.getArguments().putLong("item_id", currentItemId);
			dialog.show(getFragmentManager(), DIALOG_CONFIRM_DELETE);
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onConfirmDialogCallback(String tag, Bundle args, boolean result) {
		// The tag picks out this dialog; a false result means the user chose cancel, and nothing
		// is deleted.
		if (DIALOG_CONFIRM_DELETE.equals(tag) && result) {
			long id = args.getLong("item_id");
			doDeletePayment(id);
			// Reloads the list so the deleted row disappears.
			requery();
		}
	}

	private void doDeletePayment(long id) {
		database.deletePayment(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_ACCOUNTS, 0, R.string.main_edit_accounts);
		menu.add(0, MENU_CURRENCIES, 0, R.string.main_edit_currencies);
		menu.add(0, MENU_SUMMARY, 0, R.string.main_summary);
		menu.add(0, MENU_REPORT, 0, R.string.main_report);
		menu.add(0, MENU_HELP, 0, R.string.menu_help);
		menu.add(0, MENU_ABOUT, 0, R.string.menu_about);
		menu.add(0, MENU_CSV, 0, R.string.main_csv);
		menu.add(0, MENU_ODS, 0, R.string.main_ods);
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;

		switch (item.getItemId()) {
		case MENU_CURRENCIES:
			intent = new Intent(this, CurrencyManager.class);
			// Both managers are started for a result so that on return onActivityResult recomputes
			// the empty-state text.
			startActivityForResult(intent, ACTIVITY_MANAGE_CURRENCIES);
			return true;
		case MENU_ACCOUNTS:
			intent = new Intent(this, AccountManager.class);
			startActivityForResult(intent, ACTIVITY_MANAGE_ACCOUNTS);
			return true;
		case MENU_SUMMARY:
			intent = new Intent(this, SummaryReport.class);
			startActivity(intent);
			return true;
		case MENU_REPORT:
			intent = new Intent(this, DetailedReport.class);
			startActivity(intent);
			return true;
		case MENU_HELP:
			doShowHelp();
			return true;
		case MENU_ABOUT:
			AlertDialogFragment.create(this, DatabaseManager.getAboutMessage(this), getString(R.string.ok));
			return true;
		case MENU_CSV:
			// The export runs right after the request is made, without waiting for the answer.
			requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERM_CSV);
			doSendCsv();
			return true;
		case MENU_ODS:
			requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERM_ODS);
			doSendOds();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void doShowHelp() {
		Intent intent = new Intent(this, HelpViewer.class);
		intent.putExtra(HelpViewer.EXTRA_LAYOUT_RESOURCE_ID, R.layout.helpviewer);
		intent.putExtra(HelpViewer.EXTRA_HTML_RESOURCE_ID, R.raw.help);
		startActivity(intent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
			case PERM_CSV:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission granted: the export already ran from the menu.
				}
				break;
			case PERM_ODS:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Permission granted: the export already ran from the menu.
				}
				break;
		}
	}

	/**
	 * Writes the CSV into the files folder and offers it to other apps. If the folder still does
	 * not exist after mkdirs, an alert names it and nothing is written. An IOException is shown as
	 * an alert and leaves result false, so a failed or false createFile shares nothing. The file
	 * name is the database name plus ".csv".
	 */
	private void doSendCsv() {
		File exportDir = getApplicationContext().getFilesDir();
		if (!exportDir.exists())
			exportDir.mkdirs();
		if (!exportDir.exists()) {
			AlertDialogFragment.create(this,
					getString(R.string.msg_cannot_mkdir, exportDir.toString()),
					getString(R.string.ok));
			return;
		}
		CsvExporter exporter = new CsvExporter(getApplicationContext(), database);
		File exportFile = new File(exportDir, dbName + ".csv");
		boolean result = false;
		try {
			result = exporter.createFile(exportFile);
		} catch (IOException e) {
			AlertDialogFragment.create(this, e.toString(),
					getString(R.string.ok));
		}
		if (result) {
			// The authority string must match the FileProvider declared for the app; the content
			// URI lets another app read a file in this app's private folder.
			Uri uri = FileProvider.getUriForFile(
					getApplicationContext(),
					"com.selronex.splitthetab.android.fileprovider",
					exportFile);
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			sendIntent.setType("text/csv");
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, getText(R.string.email_subject));
			sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
			// Grants the receiving app read access to the URI only, for the duration of that send.
			sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			// The chooser lets the user pick which app receives the file.
			startActivity(Intent.createChooser(sendIntent, "Send mail..."));
		}
	}

	/**
	 * Same steps as doSendCsv, but writes the ODS export, logs the path, and uses the file name as
	 * the subject.
	 */
	private void doSendOds() {
		File exportDir = getApplicationContext().getFilesDir();
		if (!exportDir.exists())
			exportDir.mkdirs();
		if (!exportDir.exists()) {
			AlertDialogFragment.create(this,
					getString(R.string.msg_cannot_mkdir, exportDir.toString()),
					getString(R.string.ok));
			return;
		}
		OdsExporter exporter = new OdsExporter(getApplicationContext(), database);
		File exportFile = new File(exportDir, dbName + ".ods");
		boolean result = false;
		try {
			result = exporter.createFile(exportFile);
		} catch (IOException e) {
			AlertDialogFragment.create(this, e.toString(),
					getString(R.string.ok));
		}
		if (result) {
			msg("Sending " + exportFile.getAbsolutePath());
			Uri uri = FileProvider.getUriForFile(
					getApplicationContext(),
					"com.selronex.splitthetab.android.fileprovider",
					exportFile);
			Intent sendIntent = new Intent(Intent.ACTION_SEND);
			// An ODS file is a zip container, so it is sent as application/zip.
			sendIntent.setType("application/zip");
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, dbName + ".ods");
			sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
			sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(Intent.createChooser(sendIntent, "Send mail..."));
		}
	}

	protected void requery() {
		// The list reloads with a fresh cursor from the database, and the adapter is kept. The new
		// cursor is managed like the first one, and the one it replaces is closed.
		Cursor cursor = database.fetchTransactions();
		startManagingCursor(cursor);
		// The adapter is the one set in updateItems, so it already holds a cursor and the returned
		// old cursor is not null.
		SimpleCursorAdapter adapter = (SimpleCursorAdapter) getListView().getAdapter();
		// swapCursor returns the old cursor without closing it, so it is unmanaged and closed
		// here.
		Cursor old = adapter.swapCursor(cursor);
		stopManagingCursor(old);
		old.close();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		case ACTIVITY_ADD_CURRENCY:
			if (resultCode == RESULT_OK) {
				// A new currency changes the counts that updateEmpty checks; the payment list does
				// not change, so no requery is done.
				database.applyCurrencyInfo(intent.getExtras());
				updateEmpty();
				break;
			}
			break;
		case ACTIVITY_ADD_ACCOUNT:
			if (resultCode == RESULT_OK) {
				// Like the currency case, a new account only affects the counts behind the
				// empty-state text.
				database.applyAccountInfo(intent.getExtras());
				updateEmpty();
				break;
			}
			break;
		case ACTIVITY_EDITOR:
			if (resultCode == RESULT_OK) {
				Bundle extras = intent.getExtras();
				database.applyPaymentInfo(extras);
				// A saved payment changes the list, so it is reloaded before the empty text is
				// updated.
				requery();
				updateEmpty();
				break;
			}
			break;
		case ACTIVITY_MANAGE_CURRENCIES:
		case ACTIVITY_MANAGE_ACCOUNTS:
			// The managers can add, rename or delete entries, so the counts are checked again
			// whatever resultCode is.
			updateEmpty();
			break;
		}
	}
}
