/*
 * Checks PaymentEditor and payment handling in Main. It covers creating a payment with title,
 * amount, currency, payer, date, time and per-account splits. It covers refusing an empty title or
 * an unparseable amount, editing by tapping a row, and deleting after a confirm. Results are read
 * from Main's list rows, with their description and extra lines. SQL counts on the payment and
 * split tables go through the static Main.database.
 */
package com.selronex.splitthetab.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.database.DatabaseUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.selronex.android.EditFloat;
import com.selronex.android.EditInt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private static void select(Spinner spinner, String label) {
		// Matches items by toString and selects each match, so the last one wins; with no match
		// the selection stays as it was.
		for (int i = 0; i < spinner.getCount(); i++)
			if (label.equals(spinner.getItemAtPosition(i).toString()))
				spinner.setSelection(i);
	}

	private static String rowText(ListView list, int position, int id) {
		return ((TextView) Ui.row(list, position).findViewById(id)).getText().toString();
	}

	private static long count(String sql) {
		// longForQuery returns the first column of the first row, which fits COUNT(*) and
		// single-value queries.
		return DatabaseUtils.longForQuery(Main.database.getDb(), sql, null);
	}

	@Test
	public void addAPaymentWithDateTimeAndSplits() {
		Ui.seedTrip().close();
		Main main = Ui.openTrip();
		main.findViewById(R.id.add).performClick();
		PaymentEditor editor = Ui.follow(main, PaymentEditor.class).get();
		((EditText) editor.findViewById(R.id.title)).setText("Dinner");
		((EditFloat) editor.findViewById(R.id.amount)).setText("30");
		// Selecting by label keeps the test independent of spinner order.
		select((Spinner) editor.findViewById(R.id.currency), "USD");
		select((Spinner) editor.findViewById(R.id.payer2), "Bob");

		editor.findViewById(R.id.date).performClick();
		((DatePickerDialog) Ui.dialog()).updateDate(2024, 0, 15);
		// DatePicker months start at 0, so (2024, 0, 15) shows up later as 2024-01-15.
		Ui.press(AlertDialog.BUTTON_POSITIVE);
		editor.findViewById(R.id.time).performClick();
		((TimePickerDialog) Ui.dialog()).updateTime(19, 30);
		Ui.press(AlertDialog.BUTTON_POSITIVE);

		// The splits tab: one EditInt per account, starting at its parties count.
		editor.getTabHost().setCurrentTab(1);
		// The splits table has one TableRow per account: Ann and Bob.
		TableLayout table = (TableLayout) editor.findViewById(R.id.table);
		assertEquals(2, table.getChildCount());
		TableRow ann = (TableRow) table.getChildAt(0);
		assertEquals("Ann", ((TextView) ann.findViewById(R.id.name)).getText().toString());
		// Ann's split starts at her parties count of 2.
		assertEquals(2, ((EditInt) ann.findViewById(R.id.value)).getValue());
		TableRow bob = (TableRow) table.getChildAt(1);
		Ui.contextMenu(bob.findViewById(R.id.name), 0);   // Clear
		// Bob's split reads 0 after the Clear entry.
		assertEquals(0, ((EditInt) bob.findViewById(R.id.value)).getValue());

		editor.findViewById(R.id.commit).performClick();
		Ui.returnResult(main, editor);
		ListView list = main.getListView();
		assertEquals(1, list.getCount());
		assertEquals("Dinner", rowText(list, 0, R.id.record_description));
		// The extra line reads "date time: currency amount (payer)", with the amount printed as a
		// float.
		assertEquals("2024-01-15 19:30: USD 30.0 (Bob)", rowText(list, 0, R.id.extra));
		// The payer keeps its split row at 0; Ann's share is 2.
		assertEquals(2, count("SELECT COUNT(*) FROM split"));
		// Ann's stored split is her 2; the payer Bob keeps a row with 0.
		assertEquals(2, count("SELECT split FROM split WHERE account_id=(SELECT id FROM account WHERE name='Ann')"));
	}

	@Test
	public void anEmptyTitleOrABadAmountIsRefused() {
		Ui.seedTrip().close();
		Main main = Ui.openTrip();
		main.findViewById(R.id.add).performClick();
		PaymentEditor editor = Ui.follow(main, PaymentEditor.class).get();
		editor.findViewById(R.id.commit).performClick();
		// The title is checked first, before the amount is looked at.
		assertEquals(context.getString(R.string.payment_title_empty), Ui.message());
		Ui.press(AlertDialog.BUTTON_POSITIVE);
		((EditText) editor.findViewById(R.id.title)).setText("Taxi");
		((EditFloat) editor.findViewById(R.id.amount)).setText("1.2.3");
		editor.findViewById(R.id.commit).performClick();
		// "1.2.3" fails to parse as an amount.
		assertEquals(context.getString(R.string.payment_amount_invalid), Ui.message());
		assertFalse(editor.isFinishing());
	}

	@Test
	public void tapToEditThenDeleteAfterConfirm() {
		Database db = Ui.seedTrip();
		Ui.pay(db, "2024-01-10 12:00", "Lunch", 20f, "EUR", "Ann", 2, 1);
		db.close();
		Main main = Ui.openTrip();
		ListView list = main.getListView();
		View row = Ui.row(list, 0);
		// The row id is passed so the editor loads that payment.
		list.performItemClick(row, 0, list.getItemIdAtPosition(0));
		PaymentEditor editor = Ui.follow(main, PaymentEditor.class).get();
		EditText title = (EditText) editor.findViewById(R.id.title);
		assertEquals("Lunch", title.getText().toString());
		// 20f is shown as "20.0".
		assertEquals("20.0", ((EditFloat) editor.findViewById(R.id.amount)).getText().toString());
		title.setText("Brunch");
		editor.findViewById(R.id.commit).performClick();
		Ui.returnResult(main, editor);
		assertEquals(1, list.getCount());
		assertEquals("Brunch", rowText(list, 0, R.id.record_description));
		// Only the title changed; date, currency, amount and payer are kept.
		assertEquals("2024-01-10 12:00: EUR 20.0 (Ann)", rowText(list, 0, R.id.extra));

		// The confirm dialog: Cancel keeps the payment, Delete removes it and its splits.
		Ui.contextMenu(list, 0, 0);
		assertEquals(context.getString(R.string.dialog_confirm_delete, "Brunch"), Ui.message());
		// In this dialog the positive button is the one that keeps the payment, as the count below
		// shows.
		Ui.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Ui.idle();
		assertEquals(1, count("SELECT COUNT(*) FROM payment"));
		Ui.contextMenu(list, 0, 0);
		// The delete action sits on the negative button, labelled with R.string.delete.
		assertEquals(context.getString(R.string.delete), Ui.dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
		Ui.press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(0, count("SELECT COUNT(*) FROM payment"));
		// Deleting a payment also removes its split rows.
		assertEquals(0, count("SELECT COUNT(*) FROM split"));
		assertEquals(0, list.getCount());
		// With no payments left, the list's empty view is shown.
		assertTrue(main.findViewById(android.R.id.empty).getVisibility() == View.VISIBLE);
	}
}
