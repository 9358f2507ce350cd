/*
 * Specializes ManagerBase for accounts. It lists account names from database.fetchAccounts, opens
 * AccountEditor for editing, and maps load, delete, rename and apply to the matching account calls
 * on the shared database.
 */
package com.selronex.splitthetab.android;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.SimpleCursorAdapter;

public class AccountManager extends ManagerBase {

	@Override
	protected void updateItems() {
		Cursor accountsCursor=database.fetchAccounts();
    	// startManagingCursor ties the cursor's lifecycle to the activity, so the cursor is not
    	// closed here.
    	startManagingCursor(accountsCursor);
    	String[] from=new String[]{"name"};
    	int[] to={R.id.entry};
    	// Shows the "name" column in the entry view of each manager_entry row.
    	SimpleCursorAdapter entries=new SimpleCursorAdapter(this, R.layout.manager_entry, accountsCursor, from, to);
    	setListAdapter(entries);
	}

	@Override
	protected Class getEditorActivityClass() {
		return AccountEditor.class;
	}

	@Override
	protected Bundle getValues(long id) {
		return database.getAccountInfo(id);
	}

	@Override
	protected boolean canDelete(long rowId) {
		// An account may be deleted only while its reference count is zero.
		return database.countAccountReferences(rowId)==0;
	}

	@Override
	protected void doDelete(long rowId) {
		database.deleteAccount(rowId);		
	}

	@Override
	protected void doRename(long rowId, String newName) {
		database.renameAccount(rowId, newName);
	}

	@Override
	protected void doApplyChanges(Bundle values) {
		database.applyAccountInfo(values);
	}

	@Override
	protected int getAddButtonId() {
		return R.string.account_manager_add;
	}

	@Override
	protected int getEmptyTextId() {
		return R.string.account_manager_empty;
	}

	@Override
	protected int getTitleId() {
		return R.string.account_manager_title;
	}

}
