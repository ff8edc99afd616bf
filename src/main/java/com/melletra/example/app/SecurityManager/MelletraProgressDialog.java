/*
 * Base for a background job that shows an indeterminate, non-cancelable progress dialog while the
 * subclass's doWork runs off the UI thread. Afterwards it closes the dialog and calls
 * onActionCompleted on the UI thread. A static slot holds the most recently executed task, so
 * dismissProgressTask can close its dialog from elsewhere. execute fills that slot, and dismiss
 * empties it only while it still points at this task.
 */
package com.melletra.example.app.SecurityManager;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

public abstract class MelletraProgressDialog extends AsyncTask<Void, Void, Void>
{
    /**
     * Only one task is tracked. Registering a new one overwrites the reference without dismissing
     * the earlier task's dialog.
     */
    private static MelletraProgressDialog sOngoingProgressTask = null;

    private ProgressDialog mProgress;
    private Context mContext;
    private String mMessage;
    private String mProgressMessage;

    static void dismissProgressTask()
    {
        if (sOngoingProgressTask != null)
        {
            sOngoingProgressTask.dismiss();
            sOngoingProgressTask = null;
        }
    }

    static void registerProgressTask(MelletraProgressDialog task)
    {
        sOngoingProgressTask = task;
    }

    private static void clearOngoingProgressTask(MelletraProgressDialog task)
    {
        if (task == sOngoingProgressTask)
        {
            sOngoingProgressTask = null;
        }
    }

    protected MelletraProgressDialog(Context context, String progressMessage)
    {
        mContext = context;
        mMessage = progressMessage;
    }

    /**
     * Before onPreExecute has created the dialog, this does nothing and leaves the static slot
     * untouched.
     */
    public void dismiss()
    {
        if (mProgress != null)
        {
            mProgress.dismiss();
            clearOngoingProgressTask(this);
        }
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        // Any Throwable from doWork is printed and swallowed, so onPostExecute still runs and
        // onActionCompleted is called even after a failure.
        try
        {
            doWork();
        }
        catch(Throwable throwable)
        {
            throwable.printStackTrace();
        }

        return null;
    }

    protected abstract void doWork();

    /**
     * As with AsyncTask.execute, this must be called on the UI thread.
     */
    public void execute()
    {
        registerProgressTask(this);
        super.execute();
    }

    protected abstract void onActionCompleted();

    @Override
    protected void onCancelled(Void result)
    {
        dismiss();
    }

    @Override
    protected void onPostExecute(final Void unused)
    {
        dismiss();
        onActionCompleted();
    }

    @Override
    protected void onPreExecute()
    {
        mProgress = new ProgressDialog(mContext);
        mProgress.setMessage(mMessage);
        mProgress.setIndeterminate(true);
        mProgress.setCancelable(false);
        mProgress.show();
    }

    /**
     * For example, a message of "Saving" with a status of "step 2" is shown as "Saving\nstep 2".
     */
    protected void onProgressUpdate(Void... progress)
    {
        if (mProgressMessage != null)
        {
             mProgress.setMessage(mMessage + "\n" + mProgressMessage);
        }
    }

    /**
     * Meant to be called from doWork. publishProgress makes onProgressUpdate run on the UI thread
     * with the new text.
     */
    protected void setStatusMessage(String message)
    {
        mProgressMessage = message;
        publishProgress();
    }
}
