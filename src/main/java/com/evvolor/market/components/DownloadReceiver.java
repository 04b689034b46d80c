/*
 * Handles a download broadcast by looking up that download in DownloadManager. A successful
 * download is handed to Tools.installApp with its local URI. A failed one logs its reason and is
 * removed. Other statuses do nothing.
 */
package com.evvolor.market.components;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

public class DownloadReceiver extends BroadcastReceiver {
    private final static String TAG = "AHD.DownloadReceiver";
    /**
     * Set in onReceive and read by queryDownloadStatus, so it must be assigned before that method
     * is called.
     */
    protected Context ctx;

    @Override
    public void onReceive(Context context, Intent intent) {
        ctx = context;
        DownloadManager srv = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);

        // A broadcast without the id extra yields 0.
        Long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
        Log.v(TAG, id + "");
        queryDownloadStatus(srv, id);
    }

    protected void queryDownloadStatus(DownloadManager srv, Long id) {
        Log.v(TAG, "download id: " + id);
        DownloadManager.Query q = new DownloadManager.Query();
        q.setFilterById(id);

        String msg;
        Cursor c = srv.query(q);
        // moveToFirst is false when no row matches the id; nothing is done then, but the cursor is
        // still closed below.
        if (c != null && c.moveToFirst()) {
            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            String localUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
            switch (status) {
                case DownloadManager.STATUS_SUCCESSFUL:
                    Tools.installApp(ctx, localUri);
                    break;
                case DownloadManager.STATUS_FAILED:
                    msg = "Download Error: " + c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
                    Log.e(TAG, msg);
                    srv.remove(id);
                    break;
            }
        }
        // Runs on every path once the query returns, so the cursor is never left open.
        if (c != null) {
            c.close();
        }
    }

}
