/*
 * Base screen for managing a list of named items, with the data access left to a subclass through
 * abstract hooks. onCreate wires the add and cancel buttons, borrows the database Main opened, and
 * calls updateItems to fill the list. Tapping a row opens the editor with getValues(id), and a
 * confirmed editor result goes to doApplyChanges before the list is requeried. Rename and delete
 * use activity-managed dialogs: onContextItemSelected records the chosen row in fields,
 * onPrepareDialog reads those fields into the dialog text, and the button handlers act on the same
 * fields.
 */
package com.selronex.splitthetab.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public abstract class ManagerBase extends ListActivity {
	/**
	 * Context-menu ids for the rows, in the order they are added to the menu.
	 */
	protected static final int CONTEXT_RENAME = 1;
	protected static final int CONTEXT_DELETE = 2;
	protected static final int ACTIVITY_EDITOR = 1;

	/**
	 * Ids for showDialog; onCreateDialog builds each dialog once per id, and onPrepareDialog
	 * refreshes its text before every showing.
	 */
	protected static final int DIALOG_MESSAGE = 1;
	protected static final int DIALOG_RENAME = 2;
	protected static final int DIALOG_DELETE = 3;

	/**
	 * View id given to the rename EditText so onPrepareDialog can find it inside the cached
	 * dialog.
	 */
	protected static final int VIEW_DIALOG_RENAME = 1000;

	/**
	 * Set before showDialog and read later by onPrepareDialog and by the rename and delete
	 * buttons.
	 */
	private long currentItemId;
	private String currentItemName;
	/**
	 * Text for DIALOG_MESSAGE; it must be set before showDialog, since onPrepareDialog copies it
	 * in.
	 */
	protected String message;

	protected Database database = null;

	protected abstract int getTitleId();
	protected abstract int getEmptyTextId();
	protected abstract int getAddButtonId();
	protected abstract Class<EditorBase> getEditorActivityClass();
	protected abstract Bundle getValues(long id);
	protected abstract void doApplyChanges(Bundle extras);
	protected abstract void updateItems();
	protected abstract boolean canDelete(long id);
	protected abstract void doDelete(long id);
	protected abstract void doRename(long id, String name);

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.managerbase);

		setTitle(getTitleId());
		Button addBtn = (Button) findViewById(R.id.add);
		addBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent intent = new Intent(ManagerBase.this, getEditorActivityClass());
				startActivityForResult(intent, ACTIVITY_EDITOR);
			}
		});
		addBtn.setText(getAddButtonId());
		View cancelBtn = findViewById(R.id.cancel);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				ManagerBase.this.finish();
			}
		});

		TextView emptyText = (TextView) findViewById(R.id.emptytext);
		emptyText.setText(getEmptyTextId());

		registerForContextMenu(getListView());
		// Relies on Main having opened its static database first; updateItems below uses it.
		database = Main.database;

		updateItems();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Intent intent = new Intent(this, getEditorActivityClass());
		// getValues(id) fills the editor with the row's current values; the edited extras return
		// through onActivityResult.
		intent.putExtras(getValues(id));
		startActivityForResult(intent, ACTIVITY_EDITOR);
	}

	protected void requery() {
		SimpleCursorAdapter adapter = (SimpleCursorAdapter) getListView().getAdapter();
		// The existing cursor is refreshed in place, so the adapter keeps the same cursor.
		adapter.getCursor().requery();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.add(0, CONTEXT_RENAME, 0, R.string.menu_rename);
		menu.add(0, CONTEXT_DELETE, 0, R.string.menu_delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
		case CONTEXT_RENAME:
			currentItemId = info.id;
			// Requires the row's root view to be a TextView whose text casts to String.
			currentItemName = (String) ((TextView) info.targetView).getText();
			showDialog(DIALOG_RENAME);
			return true;
		case CONTEXT_DELETE:
			currentItemId = info.id;
			currentItemName = (String) ((TextView) info.targetView).getText();
			// canDelete lets the subclass refuse, for example for an item still in use; then a
			// message naming the item is shown instead of the confirm dialog.
			if (canDelete(currentItemId)) {
				showDialog(DIALOG_DELETE);
			} else {
				message = getString(R.string.manager_cannot_delete, currentItemName);
				showDialog(DIALOG_MESSAGE);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {
		case ACTIVITY_EDITOR:
			if (resultCode == RESULT_OK) {
				// Only an OK result is applied; a cancelled editor changes nothing.
				doApplyChanges(intent.getExtras());
				requery();
			}
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {
		case DIALOG_MESSAGE:
			// Setting a placeholder message at build time makes the dialog include a message view,
			// which setMessage in onPrepareDialog then fills.
			builder.setCancelable(false)
				   .setMessage("") // Set later
				   .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int id) {
					   }
				   });
			break;
		case DIALOG_RENAME:
			builder.setMessage("") // Set later
				   ;
			// The cached dialog reuses this one EditText, so onPrepareDialog resets its text to
			// the current name each time.
			final EditText input = new EditText(this);
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
			builder.setView(input);
			input.setId(VIEW_DIALOG_RENAME);
			builder.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						String newname = input.getText().toString();
						// Reads currentItemId when the button is clicked, so it acts on the row
						// chosen most recently.
						doRename(currentItemId, newname);
						requery();
					}
				});
			builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int id) {
					   }
				   });
			break;
		case DIALOG_DELETE:
			// Not cancelable, so the dialog closes only through one of its two buttons.
			builder.setCancelable(false)
				   .setMessage("") // Set later
				   .setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int id) {
						   doDelete(currentItemId);
						   requery();
					   }
				   })
				   .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int id) {
					   }
				   });
			break;
		}
		return builder.create();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DIALOG_MESSAGE:
			((AlertDialog)dialog).setMessage(message);
			break;
		case DIALOG_RENAME:
			((AlertDialog)dialog).setMessage(getString(R.string.dialog_rename, currentItemName));
			((EditText)dialog.findViewById(VIEW_DIALOG_RENAME)).setText(currentItemName);
			break;
		case DIALOG_DELETE:
			((AlertDialog)dialog).setMessage(getString(R.string.dialog_confirm_delete, currentItemName));
			break;
		}
	}
}
