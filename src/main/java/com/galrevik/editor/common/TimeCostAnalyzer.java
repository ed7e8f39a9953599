/*
 * Logs elapsed wall-clock time per step: each complete call logs the milliseconds since the
 * previous mark and moves the mark, and total logs their sum. Example: start at 1000 ms, then
 * complete at 1250 and at 1400, logs 250 and 150, and total logs 400.
 */
package com.galrevik.editor.common;

import android.util.Log;

public class TimeCostAnalyzer {
    private final String TAG = "TimeCostAnalyzer";
    private String mTagSuffix = "";
    private long mTimeFlag = 0;
    private long mTimeCostTotal = 0;
    
    public TimeCostAnalyzer(String tagSuffix) {
        mTagSuffix = tagSuffix;
        start();
    }
    /**
     * Also resets the running total, so a new start begins a fresh measurement.
     */
    public void start() {
        mTimeCostTotal = 0;
        mTimeFlag = System.currentTimeMillis();
    }
    
    public void complete(String step) {
        long currentTime = System.currentTimeMillis();
        long timeCost = currentTime - mTimeFlag;
        mTimeCostTotal += timeCost;
        Log.i(TAG + "-" + mTagSuffix, String.format("[step:%s]%dms", step, timeCost));
        mTimeFlag = currentTime;
    }
    
    public void total() {
        Log.i(TAG + "-" + mTagSuffix, String.format("[total]%dms", mTimeCostTotal));
    }
}
