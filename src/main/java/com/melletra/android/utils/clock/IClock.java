/*
 * Abstracts an elapsed-time reading so code can use ClockSystem or the settable ClockMock.
 */
package com.melletra.android.utils.clock;

public interface IClock {
    public long elapsedRealtime();
}
