/*
 * Edits a currency's name and exchange rate by overriding EditorBase's hooks, using the Bundle
 * keys "name" and "exchange_rate". The rate field's calculator button starts Calculator with the
 * current text and a layout. onActivityResult copies the returned value back into the field. Debug
 * messages go to the log under the CurrencyEditor tag.
 */
package com.selronex.splitthetab.android;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.selronex.android.Calculator;
import com.selronex.android.EditFloat;

public class CurrencyEditor extends EditorBase {
	/**
	 * Request code that lets onActivityResult recognize the calculator's reply.
	 */
	private static final int ACTIVITY_CALCULATOR=1;
	
	private static final void msg(String s) {
		Log.d("CurrencyEditor", s);
	}
	
	private EditText currencyName;
	private EditFloat exchangeRate;
	
	public void onCreate(Bundle savedInstanceState){
		msg("in onCreate begin");
		msg("currencyName=" + currencyName);
		super.onCreate(savedInstanceState);
		msg("in onCreate end");
    	setTitle(R.string.currency_editor_title);
    }
	
	protected void onCreateHelper(){
		currencyName=(EditText) findViewById(R.id.name);
		exchangeRate=(EditFloat) findViewById(R.id.rate);
		exchangeRate.setOnCalcClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				Intent numberInput=new Intent(CurrencyEditor.this, Calculator.class);
				numberInput.putExtra(Calculator.PARAM_VALUE, exchangeRate.getText().toString());
				numberInput.putExtra(Calculator.PARAM_LAYOUT, R.layout.calculator);
				startActivityForResult(numberInput, ACTIVITY_CALCULATOR);
			}		
		});
	}
	
	protected void fillData(Bundle values){
		// A null bundle, or one without "name", means a new currency with an empty name and a rate
		// of 1.0.
		if (values != null && values.containsKey("name")) {
    		msg("currencyName=" + currencyName);
    		currencyName.setText(values.getString("name"));
    		exchangeRate.setText(String.valueOf(values.getFloat("exchange_rate")));
		} else {
			currencyName.setText("");
			exchangeRate.setText("1.0");
		}
	}
	
	protected void setResultData(Bundle b){
		b.putString("name", currencyName.getText().toString());
		// Float.valueOf throws on non-numeric text. isValid applies the same parse and reports bad
		// text in a dialog instead.
		b.putFloat("exchange_rate", Float.valueOf(exchangeRate.getText().toString()));
	}
	
	protected boolean isValid(){
		boolean valid=true;
		if (currencyName.getText().length() < 1) {
			message=getString(R.string.currency_name_is_empty);
    		showDialog(DIALOG_MESSAGE);
    		valid=false;
		}
		if(valid){
			try {
				Float.valueOf(exchangeRate.getText().toString());
			} catch (NumberFormatException nfe) {
				message=getString(R.string.currency_value_invalid);
    			showDialog(DIALOG_MESSAGE);
    			valid=false;
			}
		}
		return valid;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results for other request codes are ignored.
		switch(requestCode) {
		case ACTIVITY_CALCULATOR:
			// A cancelled calculator leaves the rate unchanged.
			if (resultCode == RESULT_OK) {
				Bundle values=data.getExtras();
				exchangeRate.setText(values.getString(Calculator.PARAM_VALUE));
			}
		}
	}
	
	protected int getContentViewId(){return R.layout.currency_editor;}
}
