/*
 * Lays out a decimal-number text field beside an image button in one horizontal row. setup creates
 * both children from the same attribute set, and the field takes the leftover width. The button's
 * click is left for the owner to set through setOnCalcClickListener. The text is read and written
 * through the wrapper methods or through the EditText itself.
 */
package com.selronex.android;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

public class EditFloat extends LinearLayout
{
	private EditText textView = null;
	private ImageButton calculatorButton = null;

    /**
     * Builds no child views; only the attribute constructor calls setup.
     */
    public EditFloat(Context context)
    {
        super(context);
    }

    public EditFloat(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        setup(attrs);
    }

    private void setup(AttributeSet attrs)
    {
        setOrientation(LinearLayout.HORIZONTAL);

        // TextView
        textView = new EditText(getContext(), attrs);
        textView.setSingleLine(true);
        textView.setInputType(
        		InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Weight 1 with wrap-content width makes the field absorb all the width the button does
        // not use.
        textView.setLayoutParams(
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.MATCH_PARENT, 1));
        
        textView.setOnFocusChangeListener(
        		new View.OnFocusChangeListener() 
        		{
        		    public void onFocusChange(View v, boolean hasFocus) 
        		    {
        		        // Selecting everything on focus means the first keystroke replaces the old
        		        // number instead of adding to it.
        		        if (hasFocus) 
        		        {
        		            ((EditText)v).selectAll();
        		        }
        		    }
        		});

        addView(textView);

        // Calculator Button
        calculatorButton = new ImageButton(getContext(), attrs );
        calculatorButton.setLayoutParams(
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));
        
        addView(calculatorButton);
    }

    public void setOnCalcClickListener( OnClickListener listener )
    {
    	calculatorButton.setOnClickListener( listener );
    }

    public void setText( String value )
    {
    	textView.setText( value );
    }
    
    public CharSequence getText()
    {
    	return textView.getText();
    }
    
    public EditText getEditText()
    {
    	return textView;
    }
}
