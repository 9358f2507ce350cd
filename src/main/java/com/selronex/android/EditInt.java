/*
 * Edits a non-negative whole number with a minus button, a number field and a plus button in one
 * horizontal row. Both buttons share one click listener that reads the step stored in the button,
 * adds it to getValue, and writes the sum back only when it is not negative. getValue treats
 * unparseable text as zero, so the steppers also work on an empty field.
 */
package com.selronex.android;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class EditInt extends LinearLayout
{
	/**
	 * Carries its own step, -1 or +1, so one listener serves both buttons.
	 */
	private class IncDecButton extends Button
	{
		int amount;
		
		public IncDecButton(Context context, AttributeSet attrs, int amount)
		{
			super( context, attrs );
			this.amount = amount;
		}
	}
	
	private IncDecButton minusButton = null;
	private IncDecButton plusButton = null;
	private EditText textView = null;

    public EditInt(Context context)
    {
        super(context);
        
        setup( null );
    }

    public EditInt(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        setup(attrs);
    }

    /**
     * Field initializers run before the rest of the constructor body, so this listener already
     * exists when setup attaches it.
     */
    private View.OnClickListener listener = new View.OnClickListener()
    {
    	public void onClick(View view)
		{
    		IncDecButton btn = (IncDecButton)view;
			int v = getValue() + btn.amount;
			
			// Keeps the value at zero or above: minus on 0 yields -1 and is ignored. Near
			// Integer.MAX_VALUE the sum wraps negative and is likewise ignored.
			if( v >= 0 )
			{
				textView.setText( String.valueOf(v) );
			}
		}
	};
    
    private void setup(AttributeSet attrs)
    {
        setOrientation(LinearLayout.HORIZONTAL);

        // MINUS Button
        minusButton = new IncDecButton(getContext(), attrs, -1);
        minusButton.setLayoutParams(
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));
        
        minusButton.setText("  -  ");
        minusButton.setOnClickListener(listener);
        addView(minusButton);
        
        // TextView
        textView = new EditText(getContext(), attrs);
        textView.setSingleLine(true);
        // Without the signed flag, the keyboard offers no minus sign.
        textView.setInputType(
        		InputType.TYPE_CLASS_NUMBER );
        textView.setLayoutParams(
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.MATCH_PARENT, 1));

        addView(textView);

        // PLUS Button
        plusButton = new IncDecButton(getContext(), attrs, 1);
        plusButton.setLayoutParams(
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));
        
        plusButton.setText("  +  ");
        plusButton.setOnClickListener(listener);
        addView(plusButton);
    }

    public void setText( String value )
    {
    	textView.setText( value );
    }
    
    public CharSequence getText()
    {
    	return textView.getText();
    }
    
    public void clear()
    {
    	setText("0");
    }
    
    public void setValue( int value )
    {
    	setText( String.valueOf(value) );
    }

    public int getValue()
    {
    	int value;
    	
    	try 
    	{
    		value = Integer.parseInt(textView.getText().toString());
	    }
	    catch (final NumberFormatException nfe)
	    {
			// Empty text, a number beyond int range, or a lone "-" all read as 0.
			value = 0;
	    }
    	
    	return value;
    }
}
