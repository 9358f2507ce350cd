/*
 * Specializes ManagerBase for currencies. It lists currency names from database.fetchCurrencies,
 * opens CurrencyEditor, and sends load, delete, rename and apply to the matching currency calls on
 * the shared database.
 */
package com.selronex.splitthetab.android;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.SimpleCursorAdapter;

public class CurrencyManager extends ManagerBase {

	@Override
	protected void updateItems() {
		Cursor currencyCursor=database.fetchCurrencies();
    	// The activity manages the cursor's lifecycle, so the cursor is not closed here.
    	startManagingCursor(currencyCursor);
    	String[] from=new String[]{"name"};
    	int[] to={R.id.entry};
    	// Shows the "name" column in the entry view of each manager_entry row.
    	SimpleCursorAdapter entries=new SimpleCursorAdapter(this, R.layout.manager_entry, currencyCursor, from, to);
    	setListAdapter(entries);
	}

	@Override
	protected Class getEditorActivityClass() {
		return CurrencyEditor.class;
	}

	@Override
	protected Bundle getValues(long id) {
		return database.getCurrencyInfo(id);
	}

	@Override
	protected boolean canDelete(long rowId) {
		// Deletion is allowed only when no row references the currency.
		return database.countCurrencyReferences(rowId)==0;
	}

	@Override
	protected void doDelete(long rowId) {
		database.deleteCurrency(rowId);
	}

	@Override
	protected void doRename(long rowId, String newName) {
		database.renameCurrency(rowId, newName);
	}

	@Override
	protected void doApplyChanges(Bundle values) {
		database.applyCurrencyInfo(values);
	}

	@Override
	protected int getAddButtonId() {
		return R.string.currency_manager_add;
	}

	@Override
	protected int getEmptyTextId() {
		return R.string.currency_manager_empty;
	}

	@Override
	protected int getTitleId() {
		return R.string.currency_manager_title;
	}

}
