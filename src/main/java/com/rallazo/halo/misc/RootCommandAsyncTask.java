/*
 * Runs one shell command as root on a background thread. If no superuser shell is available, it
 * shows a toast afterwards on the main thread.
 */
package com.rallazo.halo.misc;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.rallazo.halo.R;

import eu.chainfire.libsuperuser.Shell;

public class RootCommandAsyncTask extends AsyncTask<String, String, Boolean> {

    private final Context mContext;
    private final String mCommand;

    public RootCommandAsyncTask(Context context, String command) {
        // The application context is kept so the task does not hold on to an Activity while it
        // runs.
        mContext = context.getApplicationContext();
        mCommand = command;
    }

    @Override
    protected Boolean doInBackground(String... strings) {
        if (Shell.SU.available()) {
            Shell.SU.run(mCommand);
            return true;
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);

        if (!success) {
            Toast.makeText(mContext, mContext.getString(R.string.no_root_access), Toast.LENGTH_SHORT).show();
        }
    }

}
