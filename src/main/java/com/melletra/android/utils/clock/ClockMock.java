/*
 * Test clock whose elapsedRealtime returns a fixed value, starting at zero or the constructor's
 * value, until setElapsedRealtime changes it.
 */
package com.melletra.android.utils.clock;

public class ClockMock implements IClock {

    private long mElapsedRealtime = 0;

    public ClockMock() {}

    public ClockMock(long initTime) {
        mElapsedRealtime = initTime;
    }

    @Override
    public long elapsedRealtime() {
        return mElapsedRealtime;
    }

    public void setElapsedRealtime(long value) {
        mElapsedRealtime = value;
    }
}
