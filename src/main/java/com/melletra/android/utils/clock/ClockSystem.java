/*
 * IClock backed by Android's SystemClock.elapsedRealtime, shared through INSTANCE since it holds
 * no state.
 */
package com.melletra.android.utils.clock;

import android.os.SystemClock;

public class ClockSystem implements IClock {

    public static final ClockSystem INSTANCE = new ClockSystem();

    @Override
    public long elapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }
}
