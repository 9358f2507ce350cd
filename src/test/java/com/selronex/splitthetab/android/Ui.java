package com.selronex.splitthetab.android;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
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

	/** Long-presses a list row and picks the context menu item at the given index. */
	static void contextMenu(ListView list, int position, int itemIndex) {
		layout(list);
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		row.performLongClick();
		idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(itemIndex);
		idle();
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
