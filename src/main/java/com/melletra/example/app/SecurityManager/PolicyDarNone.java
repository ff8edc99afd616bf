/*
 * Empty IDar policy whose init accepts the context and does nothing.
 */
package com.melletra.example.app.SecurityManager;

import android.content.Context;

class PolicyDarNone implements IMapPolicy.IDar {

    @Override
    public void init(Context context) {
    }

}
