/*
 * Edits an account's name and party count by overriding EditorBase's hooks. onCreateHelper binds
 * the two fields, fillData loads them from a Bundle or sets defaults, isValid checks them, and
 * setResultData writes them back under the same "name" and "parties" keys.
 */
package com.selronex.splitthetab.android;

import android.os.Bundle;
import android.widget.EditText;

import com.selronex.android.EditInt;

public class AccountEditor extends EditorBase {
	
	private EditText accountName;
	private EditInt accountParties;
	
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
    	setTitle(R.string.account_editor_title);
    }
	
	protected void onCreateHelper(){
		accountName=(EditText) findViewById(R.id.name);
		accountParties=(EditInt) findViewById(R.id.parties);
	}
	
	protected void fillData(Bundle values){
		// Whether "name" is present decides between editing and creating: a null bundle, or one
		// without "name", gets an empty name and one party.
		if (values != null && values.containsKey("name")) {
    		accountName.setText(values.getString("name"));
    		accountParties.setValue(values.getInt("parties"));
		} else {
			accountName.setText("");
			accountParties.setValue(1);
		}
	}
	
	protected void setResultData(Bundle b){
		b.putString("name", accountName.getText().toString());
		b.putInt("parties", accountParties.getValue());
	}
	
	protected boolean isValid(){
		boolean valid=true;
		if (accountName.getText().length() < 1) {
			message=getString(R.string.account_name_is_empty);
    		showDialog(DIALOG_MESSAGE);
    		valid=false;
		}
		// The party check runs only if the name passed, so at most one message dialog is shown.
		if(valid){
			try {
				// Only whether the raw text parses matters here, and the parsed value is thrown
				// away.
				Integer.valueOf(accountParties.getText().toString());
			} catch (NumberFormatException nfe) {
				message=getString(R.string.account_value_invalid);
    			showDialog(DIALOG_MESSAGE);
    			valid=false;
			}
		}
		return valid;
	}
	
	protected int getContentViewId(){return R.layout.account_editor;}

}
