package com.selronex.splitthetab.android;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Drives the app's screens the way a user does: launcher, menus, long presses and dialogs. */
final class Ui {
	private Ui() { }

	/** Starts the activity that the manifest's MAIN/LAUNCHER intent names. */
	static DatabaseManager launch() throws ClassNotFoundException {
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.selronex.splitthetab.android");
		assertNotNull("no launcher activity in the manifest", launcher);
		Class<?> cls = Class.forName(launcher.getComponent().getClassName());
		return (DatabaseManager) Robolectric.buildActivity(cls.asSubclass(Activity.class), launcher)
				.setup().get();
	}

	/** Starts the activity that the given activity started last, with its intent. */
	static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> cls) {
		Intent intent = shadowOf(from).peekNextStartedActivity();
		assertNotNull("nothing was started", intent);
		if (!intent.getComponent().getClassName().equals(cls.getName()))
			throw new AssertionError("started " + intent.getComponent().getClassName());
		shadowOf(from).getNextStartedActivity();
		return Robolectric.buildActivity(cls, intent).setup();
	}

	/** Hands the finished activity's result back to the activity that started it for a result. */
	static void returnResult(Activity from, Activity finished) {
		shadowOf(from).receiveResult(finished.getIntent(),
				shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		idle();
	}

	/** Opens tab "trip" in Main as DatabaseManager does, with the extra "db". */
	static Main openTrip() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Main.class)
				.putExtra(Main.PARAM_DB, "trip");
		return Robolectric.buildActivity(Main.class, intent).setup().get();
	}

	/**
	 * Creates tab "trip" through Database: accounts Ann (2 parties) and Bob (1), currencies EUR
	 * (rate 1) and USD (rate 0.5). Returns it open.
	 */
	static Database seedTrip() {
		Database db = new Database(RuntimeEnvironment.getApplication());
		db.open("trip.stt");
		db.applyAccountInfo(account("Ann", 2));
		db.applyAccountInfo(account("Bob", 1));
		db.applyCurrencyInfo(currency("EUR", 1f));
		db.applyCurrencyInfo(currency("USD", 0.5f));
		return db;
	}

	static Bundle account(String name, int parties) {
		Bundle b = new Bundle();
		b.putString("name", name);
		b.putInt("parties", parties);
		return b;
	}

	static Bundle currency(String name, float rate) {
		Bundle b = new Bundle();
		b.putString("name", name);
		b.putFloat("exchange_rate", rate);
		return b;
	}

	/**
	 * Adds a payment as PaymentEditor returns it: splits in account-name order (Ann, Bob, ...).
	 */
	static void pay(Database db, String when, String what, float amount, String currency,
			String payer, int... splits) {
		Bundle p = db.newPaymentInfo();
		p.putString("timestamp", when);
		p.putString("description", what);
		p.putFloat("amount", amount);
		p.putInt("currency_id", (int) id(db, "currency", currency));
		p.putInt("account_id", (int) id(db, "account", payer));
		Database.AccountNameAndId[] accounts = db.fetchAccountNamesAndIds();
		long[] ids = new long[accounts.length];
		for (int i = 0; i < ids.length; i++)
			ids[i] = accounts[i].id;
		p.putLongArray("split_account_ids", ids);
		p.putIntArray("split_splits", splits);
		db.applyPaymentInfo(p);
	}

	static long id(Database db, String table, String name) {
		return DatabaseUtils.longForQuery(db.getDb(), "SELECT id FROM " + table + " WHERE name=?",
				new String[] { name });
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks the options menu item with the given title. */
	static void menu(Activity activity, int titleId) {
		RoboMenu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		MenuItem item = menu.findMenuItem(activity.getString(titleId));
		assertNotNull(item);
		activity.onOptionsItemSelected(item);
		idle();
	}

	/** The laid-out view of a list row. */
	static View row(ListView list, int position) {
		layout(list);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** Long-presses a view and picks the context menu item at the given index. */
	static void contextMenu(View view, int itemIndex) {
		view.performLongClick();
		idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(itemIndex);
		idle();
	}

	static void contextMenu(ListView list, int position, int itemIndex) {
		contextMenu(row(list, position), itemIndex);
	}

	static void layout(View v) {
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 480, 1600);
	}

	static AlertDialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		assertNotNull("no dialog shown", d);
		return (AlertDialog) d;
	}

	static CharSequence message() {
		return shadowOf(dialog()).getMessage();
	}

	static void press(int button) {
		dialog().getButton(button).performClick();
		idle();
	}
}
