/*
 * Package-private integer result codes, numbered 1 to 10 with no gaps, naming outcomes such as
 * rejection, lockout, recovery, data wipe and cancelled authentication.
 */
package com.melletra.example.app.SecurityManager;

public class MelletraCodes{

    /**
     * Numbering starts at 1, and each value is distinct.
     */
    static final int RESULT_REJECT = 1;

    static final int RESULT_BACK_BTN_PRESSED = 2;

    static final int RESULT_BACK_GROUNDED = 3;

    static final int RESULT_USER_LOCKED_OUT = 4;

    static final int RESULT_USER_LOCKOUT_COMPLETE = 5;

    static final int RESULT_USER_RECOVERY_COMPLETE = 6;

    static final int RESULT_EXIT_APP = 7;

    static final int RESULT_VPN_PENDING = 8;

    static final int RESULT_USER_DATA_WIPED = 9;

    static final int RESULT_AUTH_CANCELLED = 10;

}
