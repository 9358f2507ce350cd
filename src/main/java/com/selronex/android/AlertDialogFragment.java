/*
 * Shows a message in a dialog with a single button that closes it. newInstance stores the message
 * and the button label in the fragment's arguments. create builds one and shows it through the
 * activity's fragment manager with no tag, and onCreateDialog later reads those arguments back to
 * build the dialog.
 */
package com.selronex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class AlertDialogFragment extends DialogFragment 
{
    private AlertDialog dialog;

    /**
     * Create a new instance of this fragment 
     */
    public static AlertDialogFragment newInstance(String message, String dismiss) 
    {
    	AlertDialogFragment fragment = new AlertDialogFragment();
        
        Bundle args = new Bundle();
        args.putString("message", message );
        args.putString("dismiss", dismiss );
        // Arguments, unlike plain fields, are kept by the framework when the fragment is
        // recreated, so onCreateDialog can read them again.
        fragment.setArguments( args );
            
        return fragment;
    }

    public static void create(Activity activity, String message, String dismiss)
    {
		DialogFragment dialogFragment = AlertDialogFragment.newInstance( message, dismiss );
		dialogFragment.show(activity.getFragmentManager(), null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) 
    {
        Bundle args = getArguments();
        String message = args.getString( "message" );

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder
            .setMessage( message )
            .setPositiveButton(args.getString( "dismiss" ),
            		new DialogInterface.OnClickListener() 
                	{
                		public void onClick(DialogInterface dialog, int id) 
                        {
           			       	// Dismissing the fragment, rather than only the dialog, also removes
           			       	// it from the fragment manager.
           			       	AlertDialogFragment.this.dismiss();
            				}
					}
				   );
        
        dialog = builder.create();
        
        return dialog;
    }
}
