/*
 * Checks AccountManager and CurrencyManager, opened from Main's menu. It covers listing, adding
 * and editing through the editors, renaming through a context-menu dialog, and deleting. Deletion
 * is refused for entries a payment uses. openManager seeds the tab, adds one payment, opens Main
 * and follows into the manager. It hands Main back through a one-element array, because its return
 * value is the manager. names lays out the list and reads each row's text.
 */
package com.selronex.splitthetab.android;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selronex.android.EditInt;
import com.selronex.android.EditFloat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ManagerTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private static List<String> names(ListView list) {
		// Rows exist as child views only after layout, so getChildCount counts the rows shown.
		Ui.layout(list);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++)
			names.add(((TextView) list.getChildAt(i)).getText().toString());
		return names;
	}

	private static void rename(ListView list, int position, String to) {
		Ui.contextMenu(list, position, 0);
		((EditText) Ui.dialog().findViewById(1000)).setText(to);
		Ui.press(AlertDialog.BUTTON_POSITIVE);
	}

	/** Opens a manager from Main's menu on a tab where Ann paid in EUR. */
	private static <T extends ManagerBase> T openManager(Main[] main, int menuTitle, Class<T> cls) {
		Database db = Ui.seedTrip();
		Ui.pay(db, "2024-01-10 12:00", "Lunch", 20f, "EUR", "Ann", 2, 0);
		// Closed before Main opens the tab itself through Main.database.
		db.close();
		main[0] = Ui.openTrip();
		Ui.menu(main[0], menuTitle);
		// Main's menu entry must start the requested manager class.
		return Ui.follow(main[0], cls).get();
	}

	@Test
	public void manageAccounts() {
		// A one-slot array lets openManager hand Main back alongside the manager it returns.
		Main[] main = new Main[1];
		AccountManager manager = openManager(main, R.string.main_edit_accounts, AccountManager.class);
		ListView list = manager.getListView();
		assertEquals(List.of("Ann", "Bob"), names(list));

		manager.findViewById(R.id.add).performClick();
		AccountEditor add = Ui.follow(manager, AccountEditor.class).get();
		((EditText) add.findViewById(R.id.name)).setText("Cid");
		add.findViewById(R.id.commit).performClick();
		Ui.returnResult(manager, add);
		// The new account appears at the end of the list.
		assertEquals(List.of("Ann", "Bob", "Cid"), names(list));

		View bob = Ui.row(list, 1);
		// The adapter's row id is passed, so the editor loads that account.
		list.performItemClick(bob, 1, list.getItemIdAtPosition(1));
		AccountEditor edit = Ui.follow(manager, AccountEditor.class).get();
		assertEquals("Bob", ((EditText) edit.findViewById(R.id.name)).getText().toString());
		((EditInt) edit.findViewById(R.id.parties)).setValue(4);
		edit.findViewById(R.id.commit).performClick();
		Ui.returnResult(manager, edit);
		// The row id is read again, because the account is looked up by id, not by position.
		assertEquals(4, Main.database.getAccountInfo(list.getItemIdAtPosition(1)).getInt("parties"));
		// Editing Bob must not add a row: there are still three accounts.
		assertEquals(3, Main.database.getAccountCount());

		rename(list, 1, "Bobby");
		assertEquals(List.of("Ann", "Bobby", "Cid"), names(list));

		// Ann is the payer in the seeded payment, so deletion is refused.
		Ui.contextMenu(list, 0, 1);   // Ann paid: refused
		assertEquals(context.getString(R.string.manager_cannot_delete, "Ann"), Ui.message());
		Ui.press(AlertDialog.BUTTON_POSITIVE);
		Ui.contextMenu(list, 2, 1);   // Cid: confirm, then Cancel keeps it and Delete removes it
		assertEquals(context.getString(R.string.dialog_confirm_delete, "Cid"), Ui.message());
		Ui.press(AlertDialog.BUTTON_NEGATIVE);
		// Cancel leaves all three rows.
		assertEquals(3, names(list).size());
		Ui.contextMenu(list, 2, 1);
		Ui.press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(List.of("Ann", "Bobby"), names(list));
		Main.database.close();   // still refused once the tab is opened again
		// The same file is reopened through the static connection; the refusal must still hold
		// afterwards.
		Main.database.open("trip.stt");
		Ui.contextMenu(list, 0, 1);
		assertEquals(context.getString(R.string.manager_cannot_delete, "Ann"), Ui.message());
		Ui.press(AlertDialog.BUTTON_POSITIVE);

		manager.findViewById(R.id.cancel).performClick();
		Ui.returnResult(main[0], manager);
		// Back in Main after Cancel, emptytext still shows main_empty1.
		assertEquals(context.getString(R.string.main_empty1),
				((TextView) main[0].findViewById(R.id.emptytext)).getText().toString());
	}

	@Test
	public void manageCurrencies() {
		Main[] main = new Main[1];
		CurrencyManager manager = openManager(main, R.string.main_edit_currencies, CurrencyManager.class);
		ListView list = manager.getListView();
		assertEquals(List.of("EUR", "USD"), names(list));

		list.performItemClick(Ui.row(list, 1), 1, list.getItemIdAtPosition(1));
		CurrencyEditor edit = Ui.follow(manager, CurrencyEditor.class).get();
		EditFloat rate = (EditFloat) edit.findViewById(R.id.rate);
		// USD's seeded rate is 0.5.
		assertEquals("0.5", rate.getText().toString());
		rate.setText("0.8");
		edit.findViewById(R.id.commit).performClick();
		Ui.returnResult(manager, edit);
		// The stored rate must equal 0.8f exactly, with a delta of 0.
		assertEquals(0.8f, Main.database.getCurrencyInfo(list.getItemIdAtPosition(1)).getFloat("exchange_rate"), 0);

		rename(list, 1, "GBP");
		assertEquals(List.of("EUR", "GBP"), names(list));
		// EUR is the currency of the seeded payment, so it cannot be deleted.
		Ui.contextMenu(list, 0, 1);   // EUR is used
		assertEquals(context.getString(R.string.manager_cannot_delete, "EUR"), Ui.message());
		Ui.press(AlertDialog.BUTTON_POSITIVE);
		Ui.contextMenu(list, 1, 1);
		// GBP is unused, so confirming deletes it.
		Ui.press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(List.of("EUR"), names(list));
		assertEquals(1, Main.database.getCurrencyCount());
	}
}
