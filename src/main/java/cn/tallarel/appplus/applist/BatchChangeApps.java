/*
 * Runs one BatchRunnable over each selected app on a background thread while a spinner dialog that
 * cannot be cancelled names the app in progress. Afterwards it reports how many of the selected
 * apps succeeded, clears AppPlus.APPS and asks AppPlus to reload the list. Only the first runnable
 * passed to execute is used.
 */
package cn.tallarel.appplus.applist;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;

import cn.tallarel.appplus.AppEntry;
import cn.tallarel.appplus.AppPlus;
import cn.tallarel.appplus.R;

import java.util.List;

public class BatchChangeApps extends AsyncTask<BatchRunnable, AppEntry, Integer> {

    private List<AppEntry> mSelectedApps;
    private int successCount = 0;
    private ProgressDialog mDialog;
    private int mTitleResId;

    public BatchChangeApps(Context context, List<AppEntry> selectedApps, int batchTitleResId) {
        mSelectedApps = selectedApps;
        // The dialog's context is reused later to format messages and to show the result dialog.
        mDialog = new ProgressDialog(context);
        mTitleResId = batchTitleResId;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        mDialog.setTitle(R.string.batching);
        mDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mDialog.setCancelable(false);
        mDialog.setProgress(0);
        mDialog.setIndeterminate(true);
        mDialog.setMax(mSelectedApps.size());
        mDialog.show();
    }

    @Override
    protected void onProgressUpdate(AppEntry... values) {
        super.onProgressUpdate(values);
        // The message counts the app being changed. successCount is written by doInBackground
        // meanwhile.
        mDialog.setMessage(mDialog.getContext().getString(mTitleResId, mSelectedApps.indexOf(values[0]) + 1, mSelectedApps.size()));
        mDialog.setProgress(successCount);
    }

    @Override
    protected void onPostExecute(Integer integer) {
        super.onPostExecute(integer);
        // For example, with 5 apps selected and 3 successes, batch_change_result is formatted with
        // 5 and 3.
        mDialog.dismiss();
        new AlertDialog.Builder(mDialog.getContext())
                .setTitle(R.string.batch_change_finished)
                .setMessage(mDialog.getContext().getString(R.string.batch_change_result, mSelectedApps.size(), successCount))
                .setPositiveButton(android.R.string.yes, null)
                .show();
        // Clearing APPS first makes the reload rescan the installed apps.
        AppPlus.APPS.clear();
        AppPlus.reloadAllApps();
    }

    @Override
    protected Integer doInBackground(BatchRunnable... runnables) {
        // Reset so the count covers only this run.
        successCount = 0;
        for (AppEntry appEntry : mSelectedApps) {
            // Only runnables[0] is used; if it is null, every app is skipped, no progress is
            // published and the result is 0.
            BatchRunnable run = runnables[0];
            if (run == null)
                continue;
            // Published before the change runs, so the dialog names the app that is about to be
            // changed.
            publishProgress(appEntry);
            if (run.run(appEntry))
                ++successCount;
        }
        return successCount;
    }
}
