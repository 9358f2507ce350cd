/*
 * Base for screens that edit one record and return it to the caller. onCreate sets the subclass
 * layout, wires the commit and cancel buttons and calls onCreateHelper. It then takes the shared
 * database from Main, reads the record id from the intent extras, and has the subclass fill its
 * fields through fillData. Commit proceeds only when isValid accepts the input: setResultData
 * writes the edited values into a bundle, which is returned with RESULT_OK. Subclasses show text
 * by setting message and calling showDialog(DIALOG_MESSAGE).
 */
package com.selronex.splitthetab.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public abstract class EditorBase extends Activity {
	public static final String
			PARAM_ID = "id";

	protected long id;
	protected Database database;
	
	protected abstract void setResultData(Bundle out);
	protected abstract int getContentViewId();
	protected abstract void fillData(Bundle extras);
	protected abstract boolean isValid();

	protected void onCreateHelper() { }
	
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(getContentViewId());

		findViewById(R.id.commit).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if(isValid()) {
							Bundle bundle = new Bundle();
							setResultData(bundle);
							Intent result = new Intent();
							result.putExtras(bundle);
							// An id of -1 marks a record that had no id passed in, so the result
							// then carries no PARAM_ID; editing id 7 returns 7.
							if(id >= 0)
								result.putExtra(PARAM_ID, id);
							setResult(RESULT_OK, result);							
							finish();
						}
					}
				});
		
		findViewById(R.id.cancel).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						setResult(RESULT_CANCELED);
						finish();
					}
				});

		// onCreateHelper runs before database and id are set, so a subclass cannot rely on either
		// of them there.
		onCreateHelper();
		
	    database = Main.database;
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey(PARAM_ID)) {
        	id = extras.getLong(PARAM_ID);
        } else {
        	id = -1;
        }
        
        fillData(extras);
	}

	/* Message dialog */
	protected static final int DIALOG_MESSAGE = 1;
	protected String message;

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch(id) {

		case DIALOG_MESSAGE:
			builder.setMessage("")
			.setCancelable(false)
			.setPositiveButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Nothing.
				}
			});
			return builder.create();
		}
		return builder.create();
	}
	
	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
		switch(id) {
		case DIALOG_MESSAGE:
			((AlertDialog)dialog).setMessage(message);
			break;
		}
	}
}
