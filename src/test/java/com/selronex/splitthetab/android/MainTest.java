/*
 * Checks Main, the screen for one open tab, and the editors and widgets reached from it. It covers
 * the empty-state text and add button, adding an account and a currency, the Calculator opened
 * from an EditFloat, EditInt stepping, and Help and About. Each test goes from Main into an editor
 * and back. Results are checked through the static Main.database and Main's views.
 */
package com.selronex.splitthetab.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selronex.android.Calculator;
import com.selronex.android.EditFloat;
import com.selronex.android.EditInt;
import com.selronex.android.HelpViewer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private static String emptyText(Main main) {
		// The emptytext view shows a different string depending on what the tab holds.
		return ((TextView) main.findViewById(R.id.emptytext)).getText().toString();
	}

	@Test
	public void emptyStateNeedsAnAccountAndACurrency() {
		Main main = Ui.openTrip();
		// main_empty2 takes two counts; the account test later expects 1L, 0L after adding one
		// account, so the first is accounts and the second currencies.
		assertEquals(context.getString(R.string.main_empty2, 0L, 0L), emptyText(main));
		assertFalse(main.findViewById(R.id.add).isEnabled());
		// performClick runs the click listener even on a disabled view, so this checks that the
		// handler itself refuses.
		main.findViewById(R.id.add).performClick();
		Ui.idle();
		assertEquals(context.getString(R.string.main_cannot_add), Ui.message());
		// Main is finished before the tab is seeded, so the next openTrip reads the new data.
		main.finish();

		Ui.seedTrip().close();
		main = Ui.openTrip();
		// Once accounts and currencies exist, the text switches to main_empty1 and adding is
		// allowed.
		assertEquals(context.getString(R.string.main_empty1), emptyText(main));
		assertTrue(main.findViewById(R.id.add).isEnabled());
	}

	@Test
	public void addAccountFromMain() {
		Main main = Ui.openTrip();
		main.findViewById(R.id.add_account).performClick();
		AccountEditor editor = Ui.follow(main, AccountEditor.class).get();
		editor.findViewById(R.id.commit).performClick();
		assertEquals(context.getString(R.string.account_name_is_empty), Ui.message());
		// A rejected commit keeps the editor open.
		assertFalse(editor.isFinishing());

		((EditText) editor.findViewById(R.id.name)).setText("Ann");
		LinearLayout parties = (LinearLayout) editor.findViewById(R.id.parties);
		parties.getChildAt(2).performClick();   // plus: 1 -> 2
		parties.getChildAt(2).performClick();   // 3
		parties.getChildAt(0).performClick();   // minus: 2
		editor.findViewById(R.id.commit).performClick();
		assertTrue(editor.isFinishing());
		// The editor's result is handed back to Main, which is what stores the account.
		Ui.returnResult(main, editor);
		assertEquals(1, Main.database.getAccountCount());
		// The clicks traced above, 1 to 2 to 3 to 2, leave parties at 2.
		assertEquals(2, Main.database.getAccountInfo(Main.database.getDefaultAccountId()).getInt("parties"));
		assertEquals(context.getString(R.string.main_empty2, 1L, 0L), emptyText(main));
	}

	@Test
	public void addCurrencyWithTheCalculator() {
		Main main = Ui.openTrip();
		main.findViewById(R.id.add_currency).performClick();
		CurrencyEditor editor = Ui.follow(main, CurrencyEditor.class).get();
		EditFloat rate = (EditFloat) editor.findViewById(R.id.rate);
		// A new currency's rate starts at 1.0.
		assertEquals("1.0", rate.getText().toString());
		editor.findViewById(R.id.commit).performClick();
		assertEquals(context.getString(R.string.currency_name_is_empty), Ui.message());
		Ui.press(AlertDialog.BUTTON_POSITIVE);
		((EditText) editor.findViewById(R.id.name)).setText("USD");
		// "abc" cannot be parsed, so the next commit must refuse it.
		rate.setText("abc");
		editor.findViewById(R.id.commit).performClick();
		assertEquals(context.getString(R.string.currency_value_invalid), Ui.message());
		assertFalse(editor.isFinishing());

		((ImageButton) rate.getChildAt(1)).performClick();
		Calculator calc = Ui.follow(editor, Calculator.class).get();
		TextView display = (TextView) calc.findViewById(android.R.id.text1);
		// The calculator opens on the field's current text, even when that text is invalid.
		assertEquals("abc", display.getText().toString());
		// The expected trace: the first key replaces "abc", giving 0, then "0.", "0.5"; the second
		// period is ignored; 2 gives "0.52"; backspace goes back to "0.5".
		for (int key : new int[] { R.id.b0, R.id.bperiod, R.id.b5, R.id.bperiod, R.id.b2, R.id.bbs })
			calc.findViewById(key).performClick();
		assertEquals("0.5", display.getText().toString());
		calc.findViewById(R.id.commit).performClick();
		Ui.returnResult(editor, calc);
		// Committing copies the display into the rate field.
		assertEquals("0.5", rate.getText().toString());

		// Clear empties the display; Cancel leaves the rate as it was.
		((ImageButton) rate.getChildAt(1)).performClick();
		calc = Ui.follow(editor, Calculator.class).get();
		calc.findViewById(R.id.b7).performClick();
		calc.findViewById(R.id.bclr).performClick();
		assertEquals("", ((TextView) calc.findViewById(android.R.id.text1)).getText().toString());
		calc.findViewById(R.id.cancel).performClick();
		Ui.returnResult(editor, calc);
		// Cancel after Clear leaves the earlier 0.5 in place.
		assertEquals("0.5", rate.getText().toString());

		editor.findViewById(R.id.commit).performClick();
		Ui.returnResult(main, editor);
		assertEquals(1, Main.database.getCurrencyCount());
		// A delta of 0 works because 0.5 is exact as a float.
		assertEquals(0.5f, Main.database.getCurrencyInfo(Main.database.getDefaultCurrencyId()).getFloat("exchange_rate"), 0);
	}

	@Test
	public void editIntStepsButNeverBelowZero() {
		Main main = Ui.openTrip();
		main.findViewById(R.id.add_account).performClick();
		AccountEditor editor = Ui.follow(main, AccountEditor.class).get();
		EditInt parties = (EditInt) editor.findViewById(R.id.parties);
		parties.getChildAt(0).performClick();   // 1 -> 0
		parties.getChildAt(0).performClick();   // stays 0
		assertEquals("0", parties.getText().toString());
		// An empty field is the edge case the next click covers.
		parties.setText("");
		parties.getChildAt(2).performClick();   // empty counts as 0
		assertEquals("1", parties.getText().toString());
	}

	@Test
	public void helpAndAboutFromTheMenu() {
		Main main = Ui.openTrip();
		Ui.menu(main, R.string.menu_help);
		HelpViewer help = Ui.follow(main, HelpViewer.class).get();
		assertEquals(R.raw.help, help.getIntent().getIntExtra("html", 0));
		Ui.menu(main, R.string.menu_about);
		assertTrue(Ui.message().toString().contains("1.15"));
		main.findViewById(R.id.help).performClick();
		// The help button starts HelpViewer just as the menu entry does.
		Ui.follow(main, HelpViewer.class);
	}
}
