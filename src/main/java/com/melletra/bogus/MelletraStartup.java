/*
 * Starts the SecurityManager activity from the given activity and asks for a result.
 */
package com.melletra.bogus;

import android.app.Activity;
import android.content.Intent;

public class MelletraStartup
{
    public static void doStartup(Activity mainActivity)
    {
 	   Intent intent = new Intent(mainActivity, com.melletra.example.app.SecurityManager.SecurityManager.class);
       // Its result comes back under request code 0.
       mainActivity.startActivityForResult(intent, 0);
     }
}
