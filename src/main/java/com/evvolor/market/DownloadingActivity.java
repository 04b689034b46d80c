/*
 * Lists the download tasks recorded by TaskDbController and lets the user delete the completed
 * ones or all of them. reloadList fills the adapter with every stored task; it runs on create, on
 * swipe-to-refresh and on scrolling to the end. Deleting removes each task's file when it is
 * writable and its database record in every case, then reloads the list. The activity also asks
 * for storage permission on create and shows a notice if that request comes back denied.
 */
package com.evvolor.market;

import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.evvolor.market.holders.AppInDownloadHolder;
import com.evvolor.market.task.TaskDbController;
import com.evvolor.market.task.TaskDbController.TaskModel;
import com.evvolor.market.utils.ApkInstaller;
import com.evvolor.market.utils.LogUtil;
import com.evvolor.market.utils.OnScrollListener;
import com.evvolor.market.utils.PermissionUtil;
import com.evvolor.market.utils.ToastUtil;
import com.evvolor.market.utils.ViewAdapter;

import java.io.File;
import java.util.List;

public class DownloadingActivity extends AppCompatActivity {

    private static String TAG = "DownloadingActivity";
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private ViewAdapter<TaskModel, AppInDownloadHolder> listAdapter;

    /**
     * The task list is read synchronously, so the refresh indicator is shown and hidden within
     * this one call.
     */
    private void reloadList() {
        swipeRefresh.setRefreshing(true);
        List<TaskModel> tasks = TaskDbController.getInstance().listAll();
        // This passes true, the same flag AppListActivity uses for a first page, with the full
        // database listing each time.
        listAdapter.addData(tasks, true);
        swipeRefresh.setRefreshing(false);
    }

    protected void deleteTasks(List<TaskModel> tasks) {
        for (TaskModel task : tasks) {
            String path = task.getPath();
            File file = new File(path);
            LogUtil.debug(TAG, "Deleting `" + path + "`:");
            // Files that cannot be written, including ones that do not exist, stay on disk, but
            // the record below is removed either way.
            if (file.canWrite()){
                LogUtil.debug(TAG, "Done.");
                // The result of delete is not checked, and "Done." is logged before the attempt.
                file.delete();
            }
            TaskDbController.getInstance().deleteTask(task.getId());
        }

        // The adapter is emptied before reloadList refills it from the database.
        listAdapter.clearItems();

        reloadList();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloading);
        Toolbar toolbar = findViewById(R.id.list_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.title_download);
        }

        // One installer is created per activity and shared by every row holder.
        ApkInstaller apkInstaller = new ApkInstaller();

        swipeRefresh = findViewById(R.id.swipe);
        swipeRefresh.setOnRefreshListener(() -> this.reloadList());

        recyclerView = findViewById(R.id.list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(ViewAdapter.create(this, (context, inflater, parent) -> new AppInDownloadHolder(context,
                inflater.inflate(R.layout.item_app_in_downloading, parent, false), apkInstaller)));
        // Reaching the end of the list reloads the whole list rather than fetching more.
        recyclerView.setOnScrollListener(new OnScrollListener(layoutManager, this::reloadList));
        listAdapter = (ViewAdapter<TaskModel, AppInDownloadHolder>) recyclerView.getAdapter();

        reloadList();
        PermissionUtil.checkStoragePermission(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.download_bar, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        LogUtil.debug(TAG, item.getItemId() + "");

        switch (item.getItemId()) {
            case R.id.delete_all_completed:
                // Confirming deletes only the tasks that the database lists as completed.
                new AlertDialog.Builder(this)
                        .setTitle(R.string.title_clear_completed)
                        .setMessage(R.string.notice_delete_all_completed)
                        .setNegativeButton(R.string.action_nope, (dialog, what) -> {})
                        .setPositiveButton(R.string.action_yes, (dialog, what) -> this.deleteTasks(TaskDbController.getInstance().listCompleted()))
                        .show();
                break;

            case R.id.delete_all:
                new AlertDialog.Builder(this)
                        .setTitle(R.string.title_clear_all)
                        .setMessage(R.string.notice_delete_all)
                        .setNegativeButton(R.string.action_nope, (dialog, what) -> {})
                        .setPositiveButton(R.string.action_yes, (dialog, what) -> {
                            // The in-memory download tasks are paused and the task map is emptied
                            // before every file and record is deleted.
                            App.clearTasks();
                            this.deleteTasks(TaskDbController.getInstance().listAll());
                        })
                        .show();
                break;

            case android.R.id.home:
                onBackPressed();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        LogUtil.debug(TAG, requestCode + " - " + permissions.toString() + " - " + grantResults.toString());
        switch (requestCode) {
            // download storage permission request
            case 3003:
                // Only the first permission's result is checked. An empty result array, as when
                // the request is interrupted, shows nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                    ToastUtil.showToast(this, R.string.notice_download_no_permission);
                }

                break;
        }
    }
}
