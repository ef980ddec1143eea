/*
 * Shows the splash layout and starts a SplashWaitThread; a touch-down wakes anything waiting on
 * that thread object's monitor.
 */
package com.renmeno.mdc;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;

import com.renmeno.mdc.support.R;

public class SplashScreen extends Activity 
{
	 private Thread splashThread;

	    /** Called when the activity is first created. */
	    @Override
	    public void onCreate(Bundle savedInstanceState) 
	    {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.splash);
	        splashThread = new SplashWaitThread(this, this);
	        splashThread.start();
	    }

	    @Override
	    public boolean onTouchEvent(MotionEvent evt) 
	    {
	        if(evt.getAction() == MotionEvent.ACTION_DOWN) 
	        {
	            synchronized(splashThread) 
	            {
	                // notifyAll must hold the thread object's lock, hence the synchronized block.
	                // Returning true consumes every touch event.
	                splashThread.notifyAll();
	            }
	        }
	        return true;
	    }
}
