package com.melletra.android.policy.gates;

import android.app.Activity;

import com.melletra.android.policy.IPolicyContext;
import com.melletra.android.policy.PolicyGateBase;
import com.melletra.example.app.SecurityManager.MelletraSupportInitializer;
import com.melletra.example.app.SecurityManager.SecureActivityManager;
import com.melletra.version.com.renvivan.atp.MapVersionProvider;

import java.util.Timer;
import java.util.TimerTask;

public class PolicyGateInactivityTimeout extends  PolicyGateBase
{
	private static final boolean ENABLE_DEBUG = false;
    private static final String TAG = "PolicyGateInactivityTimeout";
    /**
     * The pass timeout is in minutes. For example, 5 min gives 300000 ms.
     */
    private static final int MS_PER_MINUTE = 60000;
	
	private Timer mMainTimer;
	private TimerTask mInactivityTask;
	
	private void debugLog(String msg)
	{
		if(ENABLE_DEBUG)
		{
			android.util.Log.d(TAG, msg);
		}
	}
	
    /**
     * The timer is created on the first schedule. onAppInteraction restarts the task only after
     * that.
     */
    private Timer getMainTimer()
    {
        if(mMainTimer == null)
        {
            mMainTimer = new Timer();
        }
        return mMainTimer;
    }

    /**
     * Runs on the Timer thread. It marks the PIN-screen state before handing the activity to the
     * expired-PIN handler, and always reports blocked.
     */
    private boolean onTimeout(Activity currActivity)
    {
    	debugLog("Inactivity timeout handler called!");

    	MelletraSupportInitializer.setStateInPinScreen(true);
    	SecureActivityManager.handlePinExpired(currActivity);
		return true;
    }
    
    /**
     * Cancels any pending task before keeping the new one, so at most one inactivity task is live.
     */
    private void resetInactivityTask(TimerTask task)
    {
    	stopInactivityTask();
    	mInactivityTask = task;
    }
    
    private void scheduleInactivityTask(int timeout_ms, TimerTask task)
    {
        debugLog("Scheduling INACTIVITY task [" + task.hashCode() + "] to run after " +
                 timeout_ms/1000/60 + " min");
        resetInactivityTask(task);
        getMainTimer().schedule(task, timeout_ms);
    }
    
    /**
     * A pass timeout of zero or less schedules nothing. Always returns false, so callers report
     * not blocking.
     */
    private boolean startDelayedTask(final IPolicyContext policyContext)
    {
        boolean ret;
        
    	if(MapVersionProvider.getPassTimeout() > 0)
    	{
    		TimerTask task = new TimerTask(){
				@Override
				public void run()
				{
					onTimeout(policyContext.getHostActivity());
				}
    		};
    		// The product is an int. For example, 15 min gives 900000 ms, and the product stays
    		// positive only up to 35791 minutes.
    		scheduleInactivityTask(MapVersionProvider.getPassTimeout() * MS_PER_MINUTE, task);
    	}
    	ret = false;
        return ret;
    }
    
    private void stopInactivityTask()
    {
    	if(mInactivityTask != null)
    	{
    		//handle race condition on cancel so if one view pauses while the other resumes
    		//on captivated play nice and just disable this timer.
    		debugLog("Cancelling active INACTIVITY task ["+ mInactivityTask.hashCode() + "]");
    		mInactivityTask.cancel();
    		mInactivityTask = null;
    	}
    }
    
	@Override
	public boolean isBlocking(IPolicyContext policyContext)
	{
		return false;
	}

    @Override
    public boolean onAppInteraction(IPolicyContext policyContext)
    {
        debugLog("onAppInteraction called");
        // Interaction in a blocked activity neither restarts the timer nor leaves the PIN timeout.
        if(!SecureActivityManager.isActivityBlocked(policyContext.getHostActivity()))
        {
            if (mMainTimer != null)
            {
            	//if initialized then we can restart the inactivity timer
                startDelayedTask(policyContext);
            }
            MelletraSupportInitializer.pinTimeoutLeave();
        }
        else
        {
            debugLog("onAppInteraction - activity is BLOCKED -> do nothing");
        }
        return isBlocking(policyContext);            	
    }

    /**
     * Check order matters: blocked activity, then pending initialization, then an expired timeout,
     * and only then a timer restart.
     */
    @Override
    public boolean onAppRestore(IPolicyContext policyContext)
    {
        boolean ret;
        debugLog("onAppRestore called");
        //if blocked then just return true and ignore these events
        if (SecureActivityManager.isActivityBlocked(policyContext.getHostActivity()))
        {
            debugLog("onAppRestore - Activity blocked -> do nothing");
            ret = true;
        }
        else if (MelletraSupportInitializer.needMelletraInitialization())
        {
            debugLog("onAppRestore - needMelletraInitialization -> do nothing");
            ret = true; // unclear if we should return true or false here.
        }
        else if (MelletraSupportInitializer.pinTimeoutHasExpired())
        //this condition may hold if we get multiple PIN Expired or
        // inactivity events.
        //these might happen for a variety of reasons (queued intent
        //received a second time before app active etc). Regardless
        //we assume this is NOT a real resume event, just a
        //lingering unwanted call.
        {
            debugLog("onAppRestore - pinTimeoutHasExpired is TRUE");
            // A timeout that has already expired re-runs the PIN handling instead of extending the
            // timer.
            ret = onTimeout(policyContext.getHostActivity());
        }
        else if (!MelletraSupportInitializer.isInPinScreen())
        // we should only extend timeout on notifyResume in
        // cases where we are sure that we have not yet been
        // captivated, and ultimately still have a pin and
        // psk available.
        {
            debugLog("onAppRestore - isInPinScreen is FALSE");
            ret = startDelayedTask(policyContext);
        }
        else
        {
            debugLog("onAppRestore - should never happen!!!");
            ret = isBlocking(policyContext);
        }
        return ret;
    }

 
    /**
     * Suspending cancels the pending task but keeps the Timer, so a later restore can reschedule
     * on it.
     */
    @Override
    public boolean onAppSuspend(IPolicyContext policyContext)
    {
        debugLog("onAppSuspend called");
        stopInactivityTask();
        return isBlocking(policyContext);
    }
	    
}
