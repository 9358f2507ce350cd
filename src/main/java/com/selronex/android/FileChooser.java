/*
 * Lists the entries of a directory and returns the one the user taps. onCreate takes the screen
 * layout, a row layout and a directory path from the intent extras. populate fills an adapter with
 * the sorted names, and onListItemClick sends the chosen name back as the EXTRAS_RESULT extra.
 */
package com.selronex.android;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;

public class FileChooser extends ListActivity
{
	public static final String EXTRAS_RESULT = "result";
	
	public static final String PARAM_LAYOUT_MAIN = "LAYOUT_MAIN";
	public static final String PARAM_LAYOUT_ENTRY = "LAYOUT_ENTRY";
	public static final String PARAM_DIR = "DIR";

	private ArrayAdapter<String> dbEntries;
	private int entryLayout;

	@Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle extras = this.getIntent().getExtras();
        setContentView( extras.getInt( PARAM_LAYOUT_MAIN ) );
        entryLayout = extras.getInt( PARAM_LAYOUT_ENTRY );
        
        File dir = new File(extras.getString( PARAM_DIR ) );
        populate( dir );
    }

	
	private void populate( File dir )
	{
		// The row layout must be a TextView, because ArrayAdapter given only a resource id
		// requires one.
		dbEntries = new ArrayAdapter<String>(this, entryLayout );
        
		File[] files = dir.listFiles();
		// listFiles() returns null for a missing or unreadable directory
		if( files == null )
		{
			files = new File[0];
		}
		// File.compareTo orders by pathname, so names within one directory come out in character
		// order; subdirectories are listed alongside files.
		Arrays.sort(files);
		
        for( File f : files )
        {
        	dbEntries.add( f.getName() );
        }
        
        setListAdapter(dbEntries);
	}
	
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
    	super.onListItemClick(l, v, position, id);
    	
    	Bundle bundle = new Bundle();
    	// Only the bare name is returned, not the directory path.
    	bundle.putString( EXTRAS_RESULT, dbEntries.getItem( position ) );
    	
    	Intent intent = new Intent();
    	intent.putExtras(bundle);
    	
    	setResult(RESULT_OK, intent);
    	finish();
    }
}
