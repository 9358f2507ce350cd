/*
 * Shows a raw HTML resource in a WebView, with a button that closes the screen. The caller passes
 * the HTML and layout resource ids as extras. The layout must hold a WebView with
 * android.R.id.message and a view with android.R.id.closeButton.
 */
package com.selronex.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;

public class HelpViewer extends Activity
{
	public static final String EXTRA_HTML_RESOURCE_ID	= "html";
	public static final String EXTRA_LAYOUT_RESOURCE_ID = "layout";
	
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// A missing extra defaults to 0, which is not a valid resource id.
		int htmlId = intent.getIntExtra( EXTRA_HTML_RESOURCE_ID, 0 );
		int layout = intent.getIntExtra( EXTRA_LAYOUT_RESOURCE_ID, 0 );
		
		setContentView( layout );
        final WebView webView = (WebView)findViewById(android.R.id.message);
        
        findViewById(android.R.id.closeButton).setOnClickListener(
        		new View.OnClickListener()
        		{
        			public void onClick(View v)
        			{
        				finish();
        			}
        		});
        
		try
		{
			InputStream inputStream = getResources().openRawResource( htmlId );
	 
			byte[] buffer = new byte[inputStream.available()];
			inputStream.read(buffer);
			inputStream.close();
			
			webView.loadDataWithBaseURL( null, new String(buffer), "text/html", "UTF-8", null);
		}
		catch( IOException e )
		{
			// A read failure is only logged, leaving the WebView empty.
			e.printStackTrace();
		}
	}
}
