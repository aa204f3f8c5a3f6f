/*
 * Waits two minutes after a bad GPS scan, then counts the retry and rescans GPS unless tracking
 * was stopped.
 */
package com.bravotor.parkour;

import android.os.CountDownTimer;

final class RetryTimer extends CountDownTimer {
    private CoreEngine engine;

    RetryTimer(CoreEngine theEngine, long millisInFuture, long countDownInterval){
        //milliseconds before timer ends, interval ticks
        super(120000,1000);
        engine = theEngine;
    }
    
    @Override
    public void onTick(long millisUntilFinished) {       
    }
    
    @Override
    public void onFinish() {
    	if (!engine.stopped) {
			engine.retryCount++;
	    	// Clearing rescanPending from the second retry on makes the next good GPS scan lead to
	    	// a satellite scan.
	    	if (engine.retryCount >= 2) {
	    		engine.rescanPending = false;
	    	}	
	        engine.startGpsScan();
		}	    	
    }
}
