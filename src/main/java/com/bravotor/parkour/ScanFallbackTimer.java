/*
 * Waits two minutes after a Wi-Fi fix lands within 40 meters of the baseline while a rescan is
 * pending, then starts a new GPS scan unless tracking was stopped.
 */
package com.bravotor.parkour;

import android.os.CountDownTimer;

final class ScanFallbackTimer extends CountDownTimer {
    private CoreEngine engine;

    ScanFallbackTimer(CoreEngine theEngine, long millisInFuture, long countDownInterval){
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
    		engine.startGpsScan();
    	}    	
    }
}
