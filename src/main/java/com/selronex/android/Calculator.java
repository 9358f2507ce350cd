/*
 * Shows a numeric keypad that edits one text value and returns it to the caller. The caller
 * supplies the layout resource and the starting value as extras. Digit and period buttons go
 * through addChar, while backspace and clear edit the text directly. Commit returns the text as a
 * result extra, and cancel returns no data. The modified flag decides whether the next key
 * replaces the starting value or appends to it.
 */
package com.selronex.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.selronex.splitthetab.android.R;

public class Calculator extends Activity
{
	public static final String PARAM_LAYOUT	= "layout";
	public static final String PARAM_VALUE	= "value";

	private final static int[][] numbers =
	{
		{ R.id.b0, 0 },
		{ R.id.b1, 1 },
		{ R.id.b2, 2 },
		{ R.id.b3, 3 },
		{ R.id.b4, 4 },
		{ R.id.b5, 5 },
		{ R.id.b6, 6 },
		{ R.id.b7, 7 },
		{ R.id.b8, 8 },
		{ R.id.b9, 9 },
	};

	/**
	 * Static, so every instance shares it; onCreate resets it, so the first key typed replaces the
	 * shown value.
	 */
	private static boolean modified = false;
	private TextView valueView = null;

	@Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle extras = this.getIntent().getExtras();
        // The layout must contain a TextView with android.R.id.text1 and buttons with every id
        // used below, or findViewById returns null and setting the listener fails.
        setContentView( extras.getInt( PARAM_LAYOUT ) );

        valueView = (TextView) this.findViewById(android.R.id.text1);
        valueView.setText( extras.getString( PARAM_VALUE ) );

        modified = false;
        
        for( int v[] : numbers )
        {
        	final int id = v[0];
        	final int value = v[1];
        	findViewById(id).setOnClickListener(
        			new View.OnClickListener()
		        	{
		        		public void onClick(View v)
		        		{
		        			addChar( String.valueOf(value) );
		        		}
		        	});
        }

        findViewById(R.id.bperiod).setOnClickListener(
    			new View.OnClickListener()
	        	{
	        		public void onClick(View v)
	        		{
	        			// Before any edit, the period replaces the value even if it already holds
	        			// one; after that, a second period is refused. Starting from 12.5,
	        			// pressing period gives ".", then 3 gives ".3", and a further period is
	        			// ignored.
	        			if( modified == false ||
	        					valueView.getText().toString().indexOf( "." ) < 0 )
	        			{
	        				addChar( "." );
	        			}
	        		}
	        	});
        
        findViewById(R.id.bbs).setOnClickListener(
    			new View.OnClickListener()
	        	{
	        		public void onClick(View v)
	        		{
	        			String value = valueView.getText().toString();
	        			
	        			if( value.length() > 0 )
	        			{
	        				value = value.substring( 0, value.length() - 1 );
	        				valueView.setText( value );
	        				
	        				// Marking the value modified keeps the remaining text, so later digits
	        				// append to it instead of replacing it.
	        				modified = true;
	        			}
	        		}
	        	});
        
        findViewById(R.id.bclr).setOnClickListener(
    			new View.OnClickListener()
	        	{
	        		public void onClick(View v)
	        		{
            			valueView.setText( "" );
            			modified = true;
	        		}
	        	});

        findViewById(R.id.commit).setOnClickListener(
    			new View.OnClickListener()
	        	{
	        		public void onClick(View v)
	        		{
	        			Bundle bundle = new Bundle();
	        			bundle.putString( PARAM_VALUE, valueView.getText().toString() );
	        			
	        			Intent intent = new Intent();
	        			intent.putExtras( bundle );
	        			
	        			setResult( Activity.RESULT_OK, intent );
	        			finish();
	        		}
	        	});

        findViewById(R.id.cancel).setOnClickListener(
    			new View.OnClickListener()
	        	{
	        		public void onClick(View v)
	        		{
	        			setResult( Activity.RESULT_CANCELED );
	        			finish();
	        		}
	        	});
    }
	
	private void addChar( String ch )
	{
		if( modified == false )
		{
			valueView.setText( ch );
			modified = true;
		}
		else
		{
			valueView.append( ch );
		}
	}
}
