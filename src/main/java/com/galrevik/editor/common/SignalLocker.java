/*
 * Lets one thread wait until a count of outstanding tasks drops to zero or below after the
 * producer has marked that no more tasks will be added, with an optional timeout. post adjusts the
 * count, setCompleted closes the batch and lock blocks; all three synchronize on mMutex.
 */
package com.galrevik.editor.common;

import android.util.Log;

public class SignalLocker {
    private int mCounter = 0;
    private boolean mCompleted = false;
    private Object mMutex = null;
    private long mWaitTime = 0;
    private static final String TAG = SignalLocker.class.getSimpleName();
    
    /**
     * waitTime is in milliseconds, and 0 or less means wait without limit.
     */
    public SignalLocker(int nCount, long waitTime) {
        mCounter = nCount;
        mWaitTime = waitTime;
        mMutex = new Object();
    }

    public void lock() {
    	Log.d(TAG, "IN LOCK");
        synchronized (mMutex) {
            Log.d(TAG, "IN LOCK SYNC");
            // Waits once: a notify, the timeout or an interrupt ends the wait, and the method
            // returns without checking the count again.
            if (mCounter > 0 || !mCompleted) {
                try {
                    if (mWaitTime > 0) {
                        mMutex.wait(mWaitTime);
                    } else {
                        mMutex.wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Log.d(TAG, "OUT LOCK");
            }
        }
    }

    public void post(int n) {
    	Log.d(TAG, "IN POST, n=" + n);
        synchronized (mMutex) {
            Log.d(TAG, "IN POST SYNC");
            mCounter += n;
            if (mCounter <= 0 && mCompleted) {
                mMutex.notify();
            }
            Log.d(TAG, "OUT POST");
        }
    }
    
    public void setCompleted() {
    	Log.d(TAG, "IN COMPLETED");
        synchronized (mMutex) {
            Log.d(TAG, "IN COMPLETED SYNC");
            mCompleted = true;
            if (mCounter <= 0 && mCompleted) {
                mMutex.notify();
            }
            Log.d(TAG, "OUT COMPLETED");
        }
    }
    
    /**
     * Clears only the count; mCompleted keeps its value.
     */
    public void reset() {
        synchronized (mMutex) {
            mCounter = 0;
        }
    }
}
