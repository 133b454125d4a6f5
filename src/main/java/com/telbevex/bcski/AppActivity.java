/*
 * Android activity that hosts the game full screen without a title bar. It builds an Xmidlet,
 * wraps it in an AppView as the content view, and starts it. Key events and pause or resume go to
 * the view, and immersive system UI flags are applied whenever focus is gained.
 */
package com.telbevex.bcski;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import altaria.microedition.m3g.AppView;

import x.Xmidlet;

public class AppActivity extends Activity {
	static final boolean PROFILE = false;
	AppView m_view;

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		// Window features have to be requested before setContentView.
		requestWindowFeature( Window.FEATURE_NO_TITLE );
		
		getWindow().setFlags(
			WindowManager.LayoutParams.FLAG_FULLSCREEN,
			WindowManager.LayoutParams.FLAG_FULLSCREEN
			);
	
		Xmidlet mid = new Xmidlet();
		m_view = new AppView( this, mid );
		setContentView( m_view );
		// Started only after the view is attached as content.
		m_view.start();
	}

	@Override
	protected void onDestroy() {
		// Stops the view before teardown. System.exit then ends the process, so a later launch
		// begins with fresh static state such as the Graphics3D instance.
		m_view.stop();
		super.onDestroy();
		System.exit( 0 );
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return m_view.onKeyDown( keyCode, event );
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return m_view.onKeyUp( keyCode, event );
	}

	@Override
	protected void onPause() {
		// The view pauses before the activity's own pause and resumes only after super.onResume.
		m_view.pause( true );
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		m_view.pause( false );
	}

    @Override
    public void onWindowFocusChanged( boolean hasFocus ) {
        super.onWindowFocusChanged( hasFocus );
    	if( hasFocus ) {
            // Build.VERSION.SDK holds the API level as a string; for example, "19" parses to 19.
            String version = Build.VERSION.SDK;
            int major = Integer.parseInt( version );
    		if ( major >= 11 )
                m_view.setSystemUiVisibility(
                		View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                		| View.SYSTEM_UI_FLAG_FULLSCREEN
                		| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                		| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                		| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                		| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                		);
    	}
    }
}
