/*
 * Shows a message dialog that cannot be cancelled, with two buttons, and reports the confirming
 * choice to the hosting activity. newInstance stores the message and both labels as arguments.
 * onCreateDialog builds the dialog, placing the cancel label on the positive button and the
 * confirm label on the negative one.
 */
package com.selronex.android;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class ConfirmDialogFragment extends DialogFragment 
{
	/**
	 * Implemented by the hosting activity; it receives the fragment tag and the original
	 * arguments, so one activity can tell several dialogs apart.
	 */
	public interface ConfirmDialogListener 
	{
		void onConfirmDialogCallback( String tag, Bundle args, boolean ok );
	}

    /**
     * Create a new instance of this fragment 
     */
    public static ConfirmDialogFragment newInstance(String message, String cancel, String confirm) 
    {
    	ConfirmDialogFragment fragment = new ConfirmDialogFragment();
        
        Bundle args = new Bundle();
        args.putString("message", message );
        args.putString("confirm", confirm );
        args.putString("cancel", cancel );
        fragment.setArguments( args );
            
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) 
    {
        final Bundle args = getArguments();
        String message = args.getString( "message" );

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
            .setCancelable( false )
            .setMessage( message )
            .setPositiveButton(args.getString("cancel" ),
            		new DialogInterface.OnClickListener() 
                	{
                		// Empty: the cancel button just lets the dialog close without calling the
                		// listener, so the callback's ok flag is only ever true.
                		public void onClick(DialogInterface dialog, int id) 
                        {
            				}
					}
				   )
            .setNegativeButton(args.getString("confirm" ),
            		new DialogInterface.OnClickListener() 
                	{
                		public void onClick(DialogInterface dialog, int id) 
                        {
                			ConfirmDialogFragment.this.dismiss();
                			// The hosting activity must implement ConfirmDialogListener, or this
                			// cast throws ClassCastException.
                			ConfirmDialogListener listener =
                					(ConfirmDialogListener)getActivity();
                			
                			listener.onConfirmDialogCallback( getTag(), args, true );
            				}
					}
				   );
        

        return builder.create();
    }
}
