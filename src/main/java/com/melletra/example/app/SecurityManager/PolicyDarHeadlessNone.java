/*
 * Headless policy that reports itself inactive. show returns false without using the activity.
 */
package com.melletra.example.app.SecurityManager;

import android.app.Activity;

class PolicyDarHeadlessNone implements IMapPolicy.IDarHeadless
{
    @Override
    public boolean isActive()
    {
        return false;
    }

    @Override
    public boolean show(Activity activity)
    {
        return false;
    }
}
