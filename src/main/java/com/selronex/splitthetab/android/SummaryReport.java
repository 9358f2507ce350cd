/*
 * Shows the balance query results as a table: on creation it builds the database's temporary view,
 * runs the balance SQL query stored as a string resource, and inflates one row per result with a
 * name and two amounts. The cancel button just closes the screen.
 */
package com.selronex.splitthetab.android;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

/**
 * The activity that shows the balance query results as a table
 */
public class SummaryReport extends Activity {

	private static final void msg(final String s) {
		Log.d("SummaryReport", s);
	}

	/**
	 * Read from Main's static field when the activity is constructed, so Main.database must
	 * already be set before this screen starts.
	 */
	private Database database = Main.database;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.summary_report);

		setTitle(R.string.summary_report_title);

		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				finish();
			}
		});

		fill();
	}

	private void fill() {
		TableLayout table = (TableLayout) findViewById(R.id.table);

		database.createTempView(this);

		msg(getString(R.string.sql_query_balance));

		Cursor cursor = database.getDb().rawQuery(
				getString(R.string.sql_query_balance), null);

		// Columns are read by position: 0 is the name, 1 the amount, 2 the amount paid; an empty
		// result leaves the table without rows.
		for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
			String name = cursor.getString(0);
			float amount = cursor.getFloat(1);
			float amountPaid = cursor.getFloat(2);

			TableRow row = (TableRow) this.getLayoutInflater().inflate(
					R.layout.summary_report_row, null);

			table.addView(row);

			TextView view = (TextView) row.findViewById(R.id.name);
			view.setText(name);

			view = (TextView) row.findViewById(R.id.amount);
			// Rounds to two decimals, so 12.5 shows as "12.50", using the default locale's decimal
			// separator.
			view.setText(String.format("%.2f", amount));

			view = (TextView) row.findViewById(R.id.amount_paid);
			view.setText(String.format("%.2f", amountPaid));

		}

		cursor.close();
	}

}
