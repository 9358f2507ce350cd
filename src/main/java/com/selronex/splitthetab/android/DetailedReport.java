package com.selronex.splitthetab.android;

import android.app.ListActivity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;

import java.util.Vector;

/**
 * Builds a text report with one entry per transaction, followed by a balance entry listing every
 * account. The query runs off the UI thread.
 */
public class DetailedReport extends ListActivity {
	/**
	 * This is read from Main's static field when the activity object is created, so Main must have
	 * opened a database first.
	 */
	private Database database = Main.database;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.detailed_report);
		setTitle(R.string.detailed_report_title);

		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_START);
		
		/* Run the slow query on a separate thread, and update the progress bar
		 * accordingly.  Switch back to UI thread to post updates.
		 */
		Thread t = new Thread(new Runnable() {
			public void run() {
				queryDatabase();
			}
		});
		t.start();
	}

	/**
	 * Runs on the worker thread and touches the UI only through runOnUiThread.
	 */
	void queryDatabase() {
		Vector<String> ss = new Vector<String>();
		
		Database.AccountNameAndId [] accounts = database.fetchAccountNamesAndIds();
		int num_accounts = accounts.length;

		// Create the resources needed to execute this query 
		SQLiteDatabase db = database.getDb();
		database.createTempView(this);

		/* Build one entry per transaction, listing each account's share, and
		 * sum up the shares per account for the balance section.
		 */
		final int UNINITIALIZED_ENTRY = -1;
		float[] balances = new float[num_accounts];
		float[] paid         = new float[num_accounts];
		{
			StringBuilder sb = null;
			int last_id = UNINITIALIZED_ENTRY;
			// Rows of one transaction must be consecutive by column 0. Each group must have
			// exactly one row per account, in the order of fetchAccountNamesAndIds, because the
			// global row index i modulo the account count picks each row's account.
			Cursor c = db.rawQuery(getString(R.string.sql_query_detailed), null);
			int total = c.getCount();
			c.moveToFirst();
			for(int i = 0; ! c.isAfterLast(); ++i) {

				// A new value in column 0 starts a new entry. Progress is updated only at these
				// boundaries.
				if(c.getInt(0) != last_id) {
					// Update the progress
					final int progress = (i * 1000 / total) * 10;
					runOnUiThread(new ProgressUpdateRunnable(progress));

					// Skip the first time through; i=0 means it's uninitialized.
					if(i != 0) {
						String s = sb.toString();
						ss.add(s);
					}

					last_id = c.getInt(0);
					float transfer = c.getFloat(5);
					final String notes = c.getString(6);

					sb = new StringBuilder();
					String fmt =
							getString(R.string.report_detailed_format);
					sb.append(String.format(fmt, c.getString(1),
							c.getString(2), c.getFloat(3), c.getString(4),
							transfer, notes));

					// Add the transfer to the paying account
					for(int j = 0; j < num_accounts; ++j) {
						if(accounts[j].id == c.getLong(7)) {
							paid[j] += transfer;
							break;
						}
					}
				}
				sb.append(String.format("\n    %-20s: %8.2f",
						accounts[i % accounts.length].name,
						c.getFloat(10)));
				balances[i % accounts.length] += c.getFloat(10);
				c.moveToNext();
			}
			c.close();

			// Append last generated string
			if(sb != null) {
				String s = sb.toString();
				ss.add(s);
			}
		}

		/* Now report the actual account balance
		 */
		{
			StringBuilder sb = new StringBuilder();
			String s = getString(R.string.report_balance);
			sb.append(s + "\n");

			for(int j = 0; j < num_accounts; ++j) {
				sb.append(String
						.format("    %-20s: %8.2f",
								accounts[j].name,
								balances[j]));
				// A newline goes between accounts, never after the last one.
				if(j < (num_accounts - 1))
					sb.append("\n");
			}

			s = sb.toString();
			ss.add(s);
		}

		runOnUiThread(new ProgressDoneRunnable(ss));
	}

	/**
	 * Posted once, after all rows are read. The worker thread does not touch the Vector after
	 * posting it.
	 */
	private class ProgressDoneRunnable implements Runnable {
		Vector<String> lines;

		public ProgressDoneRunnable(Vector<String> lines) {
			this.lines = lines;
		}

		public void run() {
			ArrayAdapter<String> a = new ArrayAdapter<String>(DetailedReport.this, R.layout.detailed_report_item, lines);
			setListAdapter(a);
			DetailedReport.this.getWindow().setFeatureInt(Window.FEATURE_PROGRESS, Window.PROGRESS_END);
		}
	}

	private class ProgressUpdateRunnable implements Runnable {
		int progress;

		public ProgressUpdateRunnable(int progress) {
			this.progress = progress;
		}

		public void run() {
			DetailedReport.this.getWindow().setFeatureInt(Window.FEATURE_PROGRESS, progress);
		}
	}
}
