/*
 * Edits one payment received through the intent extras and returns the edited values as the
 * activity result. onCreate parses the timestamp into a shared Calendar and loads the split arrays
 * into SplitContext records. Each tab's views are inflated by a content factory and filled only
 * the first time onTabChanged sees that tab. Commit validates the title, amount and any shown
 * split fields, then returns the same extra keys. For a splits tab never opened, it returns the
 * split values that came in. The date, time and message dialogs are created once and refreshed
 * from the Calendar or the message field each time they are shown.
 */
package com.selronex.splitthetab.android;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;

import com.selronex.android.Calculator;
import com.selronex.android.EditFloat;
import com.selronex.android.EditInt;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PaymentEditor extends TabActivity implements TabHost.OnTabChangeListener
{
	private static final String TAB_GENERAL = "general";
	private static final String TAB_SPLITS = "splits";
	private static final int ACTIVITY_CALCULATOR = 1;

	/**
	 * Read from Main's static field when the activity object is constructed.
	 */
	private Database database = Main.database;

	/**
	 * Set after the matching tab is filled, so switching tabs back and forth neither rebuilds its
	 * views nor resets edits.
	 */
	boolean initializedGeneral = false;
	boolean initializedSplits = false;

	Hashtable<Long, SplitContext> idToSplitContext = new Hashtable<Long, SplitContext>();
	/**
	 * Split records in the order of the incoming arrays, and doCommit writes the result arrays in
	 * this same order.
	 */
	Vector<SplitContext> splitContexts = new Vector<SplitContext>();

	Button dateButton = null;
	Button timeButton = null;

	/**
	 * Holds the payment's date and time: the pickers write to it and doCommit formats it back.
	 */
	Calendar calendar = null;
	DateFormat dateFormat = null;
	DateFormat timeFormat = null;

	/**
	 * The label that opened the context menu, kept so onContextItemSelected can reach its
	 * SplitContext through the view tag.
	 */
	View contextMenuView = null;
	/**
	 * Text for the message dialog, assigned before showDialog(DIALOG_MESSAGE) and applied in
	 * onPrepareDialog.
	 */
	private String message;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.payment_editor);
		setTitle(R.string.payment_editor_atitle);

		Bundle extras = getIntent().getExtras();

		calendar = Calendar.getInstance();
		dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
		timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT);

		String timestr = extras.getString("timestamp");
		// Accepts four-digit year, two-digit month, day, hour and minute with optional seconds,
		// which are ignored. On no match the calendar keeps the current time.
		Pattern timestampFormat = Pattern.compile("^(\\d{4})-(\\d{2})-(\\d{2}) (\\d{2}):(\\d{2})(:\\d{2}|)$");
		Matcher matcher = timestampFormat.matcher(timestr);

		if (matcher.matches()) {
			int year  = Integer.parseInt(matcher.group(1));
			// Calendar months start at 0, so a month group of 03 becomes 2.
			int month = Integer.parseInt(matcher.group(2)) - 1;
			int day   = Integer.parseInt(matcher.group(3));
			int hour  = Integer.parseInt(matcher.group(4));
			int min   = Integer.parseInt(matcher.group(5));

			calendar.set(year, month, day, hour, min);
		}

		// Inflates each tab's layout on demand by tag, and any other tag gets no view.
		TabHost.TabContentFactory contentFactory = new TabHost.TabContentFactory() {
			public View createTabContent(String tag) {
				if (tag.equals(TAB_GENERAL))
					return getLayoutInflater().inflate(R.layout.payment_editor_general, null);
				else if (tag.equals(TAB_SPLITS))
					return getLayoutInflater().inflate(R.layout.payment_editor_splits, null);

				return null;
			}
		};

		final TabHost tabhost = getTabHost();

		// Installed before the tabs are added so it is in place when a tab first becomes current,
		// which is when onTabChanged fills that tab.
		tabhost.setOnTabChangedListener(this);

		tabhost.addTab(tabhost.newTabSpec(TAB_GENERAL)
			.setIndicator(getString(R.string.tab_general), getResources().getDrawable(R.drawable.payment))
			.setContent(contentFactory));

		tabhost.addTab(tabhost.newTabSpec(TAB_SPLITS)
			.setIndicator(getString(R.string.tab_splits), getResources().getDrawable(R.drawable.split))
			.setContent(contentFactory));

		findViewById(R.id.commit).setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					doCommit();
				}
			});

		// Multiplying by opaque green tints the commit button's background.
		findViewById(R.id.commit).getBackground()
			.setColorFilter(0xFF40FF40, PorterDuff.Mode.MULTIPLY);

		((EditFloat)findViewById(R.id.amount)).setOnCalcClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Starts the calculator with the current amount text, and its result returns
					// in onActivityResult under ACTIVITY_CALCULATOR.
					Intent intent = new Intent(PaymentEditor.this, Calculator.class);
					intent.putExtra(Calculator.PARAM_VALUE, ((EditFloat)findViewById(R.id.amount)).getText().toString());
					intent.putExtra(Calculator.PARAM_LAYOUT, R.layout.calculator);
					startActivityForResult(intent, ACTIVITY_CALCULATOR);
				}
			});

		// Loaded here rather than in the tab setup so doCommit has split values even if the splits
		// tab is never opened.
		initSplitData(extras);
	}

	private static final int CONTEXT_CLEAR = Menu.FIRST;

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(Menu.NONE, CONTEXT_CLEAR, Menu.NONE, R.string.menu_clear);
		// Only the split name labels are registered for this menu, so v always carries a
		// SplitContext tag.
		contextMenuView = v;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId())
		{
		case CONTEXT_CLEAR:
			// Zeroes both the field, which doCommit reads once it exists, and the stored default.
			SplitContext splitContext = (SplitContext)contextMenuView.getTag();
			splitContext.defaultSplitValue = 0;
			splitContext.text.setValue(0);
			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Needs the buttons found in initGeneral, and the picker listeners run only after those
	 * buttons opened the dialogs.
	 */
	private void updateDateAndTime()
	{
		dateButton.setText(dateFormat.format(calendar.getTime()));
		timeButton.setText(timeFormat.format(calendar.getTime()));
	}

	// Adapter class for spinner
	private class SpinnerItem {
		SpinnerItem(int i, String v) {
			id = i;
			value = v;
		}

		/**
		 * ArrayAdapter displays items through toString, so the spinner shows the name while id is
		 * kept for lookup and for the result.
		 */
		public String toString() {
			return value;
		}

		public int id;
		public String value;
	}

	/**
	 * Fills the general tab from the extras, and relies on onTabChanged having already given the
	 * currency spinner its adapter.
	 */
	private void initGeneral()
	{
		dateButton = (Button)findViewById(R.id.date);
		dateButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showDialog(DIALOG_DATE);
				}
			});

		timeButton = (Button)findViewById(R.id.time);
		timeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showDialog(DIALOG_TIME);
				}
			});

		updateDateAndTime();

		Bundle extras = getIntent().getExtras();

		((TextView)findViewById(R.id.title)).setText(extras.getString("description"));
		((EditFloat)findViewById(R.id.amount)).setText(String.valueOf(extras.getFloat("amount")));
		int currencyId = extras.getInt("currency_id");

		setSpinnerId(((Spinner)findViewById(R.id.currency)), currencyId);
	}

	/**
	 * Linear search by id, and if no item matches the spinner keeps its current selection.
	 */
	private void setSpinnerId(Spinner spinner, long idToSelect) {
		int numItems = spinner.getCount();

		for (int i = 0; i < numItems; i++) {
			SpinnerItem item = (SpinnerItem)spinner.getItemAtPosition(i);

			if (item.id == idToSelect) {
				spinner.setSelection(i);
				return;
			}
		}
	}

	/**
	 * Each cursor row becomes a SpinnerItem (id from column 0, name from column 1) at its cursor
	 * position, so the array keeps query order and every slot is filled.
	 */
	private void updateCurrencies()
	{
		Cursor c = database.fetchCurrencies();
		SpinnerItem arr[] = new SpinnerItem[c.getCount()];

		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			SpinnerItem item = new SpinnerItem(c.getInt(0), c.getString(1));
			arr[c.getPosition()] = item;
		}

		c.close();

		ArrayAdapter<SpinnerItem> spinnerArrayAdapter = new ArrayAdapter<SpinnerItem>(this, android.R.layout.simple_spinner_item, arr);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		final Spinner spinner = (Spinner)findViewById(R.id.currency);

		spinner.setAdapter(spinnerArrayAdapter);
	}

	/**
	 * Works like updateCurrencies but lists the accounts in the payer spinner.
	 */
	private void updatePayers()
	{
		Cursor c = database.fetchAccounts();
		SpinnerItem arr[] = new SpinnerItem[c.getCount()];

		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			SpinnerItem item = new SpinnerItem(c.getInt(0), c.getString(1));
			arr[c.getPosition()] = item;
		}

		c.close();

		ArrayAdapter<SpinnerItem> spinnerArrayAdapter = new ArrayAdapter<SpinnerItem>(this, android.R.layout.simple_spinner_item, arr);
		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		final Spinner spinner = (Spinner)findViewById(R.id.payer2);

		spinner.setAdapter(spinnerArrayAdapter);
	}

	/**
	 * One account's share of the payment. text stays null until the splits tab builds its row, and
	 * until then doCommit uses defaultSplitValue.
	 */
	private class SplitContext
	{
		public long id;
		public String name;
		public long defaultSplitValue;
		public EditInt text;
	}

	private void initSplitData(Bundle extras)
	{
		long[] ids = extras.getLongArray("split_account_ids");
		int[] splits = extras.getIntArray("split_splits");
		String[] names = extras.getStringArray("split_account_names");

		// The three arrays are matched by index, and names sets the count, so ids and splits need
		// at least as many entries.
		for (int off = 0; off < names.length; off++) {
			SplitContext sc = new SplitContext();

			sc.id = ids[off];
			sc.name = names[off];
			sc.defaultSplitValue = splits[off];
			sc.text = null;
			idToSplitContext.put(sc.id, sc);
			splitContexts.add(sc);
		}
	}

	private void initPayer()
	{
		// select the payer's account in the spinner
		int accountId = getIntent().getExtras().getInt("account_id");

		setSpinnerId((Spinner)findViewById(R.id.payer2), accountId);
	}

	/**
	 * Adds one row per split record in list order. The label and the field are both tagged with
	 * the record so the context menu can find it, and the field starts at the stored default.
	 */
	private void createSplitViews()
	{
		TableLayout table = (TableLayout)findViewById(R.id.table);
		LayoutInflater inflater = getLayoutInflater();

		for (SplitContext sc : splitContexts) {
			TableRow row = (TableRow)inflater.inflate(R.layout.payment_editor_splits_row, null);

			table.addView(row);

			TextView label = (TextView)row.findViewById(R.id.name);

			label.setTag(sc);
			label.setText(sc.name);
			registerForContextMenu(label);

			sc.text = (EditInt)row.findViewById(R.id.value);
			sc.text.setTag(sc);
			sc.text.setValue((int)sc.defaultSplitValue);
		}
	}

	public void onTabChanged(String tabId)
	{
		// Each tab is filled only on its first display, and the spinners get their adapters before
		// initGeneral and initPayer select items in them.
		if (tabId.equals(TAB_GENERAL)) {
			if (initializedGeneral == false) {
				updateCurrencies();
				updatePayers();
				initGeneral();
				initPayer();
			} else
				return;

			initializedGeneral = true;
		} else if (tabId.equals(TAB_SPLITS)) {
			if (initializedSplits == false)
				createSplitViews();
			else
				return;

			initializedSplits = true;
		}
	}

	private static final int DIALOG_DATE = 1;
	private static final int DIALOG_TIME = 2;
	private static final int DIALOG_MESSAGE = 3;

	/**
	 * Validation stops at the first failure and shows its message, and no result is set until
	 * every check passes.
	 */
	private void doCommit()
	{
		TextView titleText = (TextView)findViewById(R.id.title);

		if (titleText.getText().toString().length() < 1) {
			message = getString(R.string.payment_title_empty);
			showDialog(DIALOG_MESSAGE);
			return;
		}

		try {
			EditFloat amountText = (EditFloat)findViewById(R.id.amount);
			// Parsed only as a test here, and the value is parsed again when the result is built.
			Float.valueOf(amountText.getText().toString());
		} catch (NumberFormatException e) {
			message = getString(R.string.payment_amount_invalid);
			showDialog(DIALOG_MESSAGE);
			return;
		}

		try {
			// Only split fields that exist are checked, since the others keep their incoming
			// values.
			for (SplitContext sc : splitContexts) {
				if (sc.text != null) {
					// will throw exception when invalid
					sc.text.getValue();
				}
			}
		} catch (NumberFormatException e) {
			message = getString(R.string.payment_split_invalid);
			showDialog(DIALOG_MESSAGE);
			return;
		}

		Bundle extras = getIntent().getExtras();

		Bundle bundle = new Bundle();
		// Written back as year-month-day hour:minute, adding 1 to the zero-based month, so
		// Calendar month 0 becomes 01.
		bundle.putString("timestamp", String.format("%04d-%02d-%02d %02d:%02d",
				calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH) + 1,
				calendar.get(Calendar.DAY_OF_MONTH),
				calendar.get(Calendar.HOUR_OF_DAY),
				calendar.get(Calendar.MINUTE)));
		bundle.putString("description", ((TextView)findViewById(R.id.title)).getText().toString());
		bundle.putFloat("amount", Float.parseFloat(((EditFloat)findViewById(R.id.amount)).getText().toString()));
		// The selected SpinnerItem's id, not its list position, is returned as the currency and
		// payer id.
		bundle.putInt("currency_id", ((SpinnerItem)((Spinner)findViewById(R.id.currency)).getSelectedItem()).id);
		bundle.putInt("account_id", ((SpinnerItem)((Spinner)findViewById(R.id.payer2)).getSelectedItem()).id);

		int numSplits = splitContexts.size();
		long[] ids = new long[numSplits];
		int[] splits = new int[numSplits];
		int off = 0;

		for (SplitContext sc : splitContexts) {
			ids[off] = sc.id;

			// Uses the entered value when the splits tab was built, otherwise the value received
			// in the extras.
			if (sc.text != null)
				splits[off] = sc.text.getValue();
			else
				splits[off] = (int)sc.defaultSplitValue;

			off++;
		}

		bundle.putLongArray("split_account_ids", ids);
		bundle.putIntArray("split_splits", splits);

		// The incoming id is passed back unchanged when present, and a result built without one
		// carries no id.
		if (extras != null && extras.containsKey("id"))
			bundle.putLong("id", extras.getLong("id"));

		Intent result = new Intent();
		result.putExtras(bundle);

		setResult(RESULT_OK, result);
		finish();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		switch(requestCode) {
			case ACTIVITY_CALCULATOR:
				// A cancelled calculator leaves the amount field as it was.
				if (resultCode == RESULT_OK) {
					Bundle result = data.getExtras();

					((EditFloat)findViewById(R.id.amount)).setText(result.getString(Calculator.PARAM_VALUE));
				}

				break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		TimePickerDialog.OnTimeSetListener timeListener;
		DatePickerDialog.OnDateSetListener dateListener;

		// Runs once per dialog id, and onPrepareDialog then loads the current values before every
		// showing.
		switch (id) {
		case DIALOG_TIME:
			timeListener = new TimePickerDialog.OnTimeSetListener() {
					public void onTimeSet(TimePicker view, int hour, int minute) {
						calendar.set(Calendar.HOUR_OF_DAY, hour);
						calendar.set(Calendar.MINUTE, minute);
						updateDateAndTime();
					}
				};

			// The 12- or 24-hour display follows the system setting.
			return new TimePickerDialog(this, timeListener, 1, 1,
					android.text.format.DateFormat.is24HourFormat(this));

		case DIALOG_DATE:
			dateListener = new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year, int month, int day) {
						calendar.set(Calendar.YEAR, year);
						calendar.set(Calendar.MONTH, month);
						calendar.set(Calendar.DAY_OF_MONTH, day);
						updateDateAndTime();
					}
				};

			return new DatePickerDialog(this, dateListener, 2000, 1, 1);

		case DIALOG_MESSAGE:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			// Not cancellable, so it closes only through OK, and its text is filled in by
			// onPrepareDialog.
			builder.setCancelable(false)
				.setMessage("")
				.setPositiveButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});

			return builder.create();

		default:
			return null;
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Syncs each reused dialog with the Calendar, or with message for the message dialog,
		// every time it is shown.
		switch (id) {
		case DIALOG_TIME:
			((TimePickerDialog)dialog).updateTime(calendar.get(Calendar.HOUR_OF_DAY),
					calendar.get(Calendar.MINUTE));

			break;

		case DIALOG_DATE:
			((DatePickerDialog)dialog).updateDate(calendar.get(Calendar.YEAR),
					calendar.get(Calendar.MONTH),
					calendar.get(Calendar.DAY_OF_MONTH));

			break;

		case DIALOG_MESSAGE:
			((AlertDialog)dialog).setMessage(message);
			break;

		default:
			break;
		}
	}
}
