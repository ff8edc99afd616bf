/*
 * Headless policy that reports itself active. show returns true without using the activity.
 */
package com.melletra.example.app.SecurityManager;

import android.app.Activity;

class PolicyDarHeadlessSecure implements IMapPolicy.IDarHeadless
{
    @Override
    public boolean isActive()
    {
        return true;
    }

    @Override
    public boolean show(Activity activity)
    {
        return true;
    }
}
