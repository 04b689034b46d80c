/*
 * A text view that lets the user download an app's APK, pause or resume it, wait in a queue, and
 * install it, all driven by a database row keyed by APK code and version. A caller first calls
 * bind or setAppInfo, which set the item fields and, with refresh, call refreshStatus to read the
 * row, set the label and adopt or start the running task. Then setup attaches the click listener,
 * which switches on the row's status. Tasks live in a shared App pool under the same key. Both the
 * static listener and the per-button listener update the row, free the pool slot and start the
 * next queued task. restoreTasks and startQueuedTask do the same work with no view.
 */
package com.evvolor.market.views;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.View;

import com.evvolor.market.App;
import com.evvolor.market.R;
import com.evvolor.market.api.ApiManager;
import com.evvolor.market.api.ApiModels;
import com.evvolor.market.task.TaskDbController;
import com.evvolor.market.utils.ApkInstaller;
import com.evvolor.market.utils.LogUtil;
import com.evvolor.market.utils.ToastUtil;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;

import my.android.util.DateUtils;
import my.android.util.PercentFormatter;

/**
 * Entrence of download
 */

public class DownloadButton extends AppCompatTextView {
    /**
     * apkName, apkCode and apkVersion identify the bound item; code plus version is the key for
     * both the database row and the App task pool.
     */
    private String apkName;
    private String apkCode;
    private String apkVersion;
    /**
     * Supplies the URL, target path, signature and code used to build a task; rebuilt on every
     * bind or setAppInfo.
     */
    private ApiManager.AppDownload manager;
    /**
     * install delegates to this, so setInstaller has to run before any install path is reached.
     */
    private ApkInstaller installer;
    private TaskDbController.TaskModel model;
    private BaseDownloadTask task;
    /**
     * While true, setup leaves the install click listener set by refreshStatus in place.
     */
    private boolean installReady = false;
    /**
     * Holds the label from the layout at construction, and the error callback puts it back.
     */
    private String defaultText = "";

    public DownloadButton(Context context) {
        this(context, null);
    }

    public DownloadButton(Context context, AttributeSet attrs) {
        // Passing textViewStyle as the default style makes the button look like a plain TextView;
        // defaultText is read after super so any layout text is already applied.
        super(context, attrs, android.R.attr.textViewStyle);
        defaultText = this.getText().toString();
    }

    /**
     * Builds a download task that is neither started nor given a listener; callers attach one and
     * decide when to start it.
     */
    public static BaseDownloadTask createTask(ApiManager.AppDownload manager,String apkName, String apkCode, String apkVersion) {
        String url = manager.getUrl();
        LogUtil.debug("AH:DownloadButton" ,url);
        String path = manager.getPath();
        // One timestamp in seconds feeds the Timestamp header, the signature and the code, so all
        // three headers agree.
        String timestamp = Long.toString(DateUtils.currentTimeSeconds());
        String signature = manager.getSignature(timestamp);
        String code = manager.getCode(timestamp);
        LogUtil.debug("AH:DownloadButton" ,timestamp + ":" + signature + " - " +code);
        // The returned row is ignored; the call only ensures a row exists so later lookups by code
        // and version find it.
        TaskDbController.getInstance().getOrInsertTask(url, apkName, apkCode, apkVersion, path);
        BaseDownloadTask task = FileDownloader.getImpl().create(url).addHeader("Timestamp", timestamp).addHeader("Signature", signature).addHeader("code", code).setPath(path);
        LogUtil.debug("AH:DownloadButton" ,"Create unattached task success");
        return task;
    }

    /**
     * Listener for tasks started without a button, from restoreTasks or startQueuedTask; it only
     * touches the database and the pool, never a label.
     */
    private static FileDownloadListener createListener(final String apkCode, final String apkVersion) {
        return new FileDownloadListener() {
            @Override
            protected void completed(BaseDownloadTask task) {
                LogUtil.debug("AH:DownloadButton" ,"Single completed");
                TaskDbController.getInstance().markCompleted(apkCode, apkVersion);
                // The pool slot is freed before startNextTask so the pool-full check there can see
                // the space just released.
                App.removeTask(apkCode, apkVersion);
                startNextTask();
                // With no button here, a fresh ApkInstaller installs the downloaded file.
                new ApkInstaller().install(task.getTargetFilePath());
            }

            @Override
            protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {}

            @Override
            protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                LogUtil.debug("AH:DownloadButton" ,"Single paused");
                TaskDbController.getInstance().markPaused(apkCode, apkVersion);
                App.removeTask(apkCode, apkVersion);
                startNextTask();
            }

            @Override
            protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {}

            @Override
            protected void error(BaseDownloadTask task, Throwable e) {
                // String.valueOf turns a null message into "null", so the contains checks below
                // never see null.
                String message=String.valueOf(e.getMessage());
                LogUtil.error("AH:DownloadButton", "Single download error.");
                LogUtil.debug("AH:DownloadButton", e.getMessage());
                int notice = R.string.notice_download_error;
                // The first match wins: 404, then 403, then the two permission messages; anything
                // else keeps the generic notice.
                if (message.contains("response code error: 404")){
                    notice = R.string.notice_download_404;
                }
                else if (message.contains("response code error: 403")){
                    notice = R.string.notice_download_403;
                }
                else if (message.contains("open failed: EACCES (Permission denied)")||message.contains("Create parent directory failed")){
                    notice = R.string.notice_download_no_permission;
                }
                ToastUtil.showToast(App.getAppContext(), notice);
                // Drops the item's row, so the next click starts over through getOrInsertTask.
                TaskDbController.getInstance().takePathAndRemove(apkCode, apkVersion);
                App.removeTask(apkCode, apkVersion);
                startNextTask();
            }

            @Override
            protected void warn(BaseDownloadTask task) {
                LogUtil.warn("AH:DownloadButton", "Single Download warn");
            }
        };
    }

    /**
     * Rebuilds a task for every row left downloading and registers it in the App pool. A button
     * bound later can pick it up through App.getTask.
     */
    public static void restoreTasks() {
        // Each restored task is added to the pool and started without checking whether the pool is
        // full.
        for (TaskDbController.TaskModel model : TaskDbController.getInstance().listDownloading()) {
            BaseDownloadTask task = createTask(new ApiManager.AppDownload(model.getName(), model.getApkCode(), model.getVersion()),model.getName(), model.getApkCode(), model.getVersion());
            App.addTask(model.getApkCode(), model.getVersion(), task);
            task.setListener(createListener(model.getApkCode(), model.getVersion()));
            task.start();
        }
    }

    /**
     * Records status 5 before starting. It registers the task in the pool and replaces its
     * listener with this button's, so progress shows on this label. isUsing stops a task that is
     * already running from being started twice.
     */
    private void startTask(BaseDownloadTask task, String apkCode, String apkVersion) {
        LogUtil.debug("AH:DownloadButton" ,"Starting task: " + apkCode + " - " + apkVersion);
        TaskDbController.getInstance().updateStatusByCodeVersion(apkCode, apkVersion, 5);
        App.addTask(apkCode, apkVersion, task);
        task.setListener(createTaskListener());
        if (!task.isUsing()) {
            task.start();
        }
    }

    /**
     * Package-visible entry point for advancing the queue; it delegates to startQueuedTask.
     */
    static void startNextTask() {
        startQueuedTask();
    }

    /**
     * All three item fields must be set; manager is not checked.
     */
    private void checkInfo() throws MissingInfoException {
        if (this.apkName == null || this.apkCode == null || this.apkVersion == null) {
            throw new MissingInfoException();
        }
    }

    /**
     * With no row, the label and listener stay as they are. Otherwise each status sets a label,
     * and status 5 also reattaches this button to the running task.
     */
    private void refreshStatus() throws MissingInfoException {
        this.model = TaskDbController.getInstance().findByCodeVersion(this.apkCode, this.apkVersion);
        if (this.model != null) {
            LogUtil.debug("AH:DownloadButton" ,"Check status: " + this.model.getStatus());
            switch (this.model.getStatus()) {
                // Only the label changes; clicks are handled by the listener from setup.
                case 0:
                    this.setText(R.string.action_paused);
                    break;
                case 1:
                    // Once set, setup no longer replaces the click listener, so the install
                    // listener set here stays until the button is bound again.
                    this.installReady = true;
                    final String apkPath = this.model.getPath();
                    this.setOnClickListener(view -> DownloadButton.this.install(apkPath));
                    this.setText(R.string.action_install);
                    break;
                case 9:
                    this.setText(R.string.action_pending);
                    break;
                // Status 5 has two paths. If the label already reads pending, this button was
                // showing a queued item that startQueuedTask has since started; it adopts that
                // pooled task without starting it. Otherwise it adopts or creates the task and
                // starts it if it is idle.
                case 5:
                    if (this.getText().toString().equals(App.getAppContext().getString(R.string.action_pending))) {
                        this.setText(R.string.action_ongoing);
                        BaseDownloadTask task = App.getTask(this.model.getApkCode(), this.model.getVersion());
                        if (task != null) {
                            this.task = task;
                            this.task.setListener(this.createTaskListener());
                            this.setup();
                        } else {
                            // With no pooled task for a queued-then-started item, the row is set
                            // back to paused and the pool entry is cleared.
                            LogUtil.warn("AH:DownloadButton" ,"Missing local task when reset pending");
                            TaskDbController.getInstance().markPaused(this.apkCode, this.apkVersion);
                            App.removeTask(this.apkCode, this.apkVersion);
                        }
                    } else {
                        this.setText(R.string.action_ongoing);
                        BaseDownloadTask task = App.getTask(this.model.getApkCode(), this.model.getVersion());
                        if (task == null) {
                            LogUtil.warn("AH:DownloadButton" ,"Missing local task");
                            // After bind, task is null, so ensureTask builds a new one from
                            // manager.
                            this.task = this.ensureTask();
                        } else {
                            this.task = task;
                        }
                        this.task.setListener(this.createTaskListener());
                        // setup runs here as well as from the caller, so the click listener is in
                        // place even if the caller never calls setup.
                        this.setup();
                        if (!this.task.isUsing()) {
                            this.task.start();
                        } else {
                            LogUtil.warn("AH:DownloadButton" ,"Task is using");
                        }
                    }
            }
        }
    }

    /**
     * Starts at most one queued item per call, and only when the pool has room. The task is pooled
     * and its row is marked downloading before start, so the callbacks find both.
     */
    private static void startQueuedTask() {
        TaskDbController controller = TaskDbController.getInstance();
        TaskDbController.TaskModel model = controller.findNextQueued();
        if (model != null && !App.isTaskPoolFull()) {
            LogUtil.debug("AH:DownloadButton" ,"AutoStart: " + model.getApkCode() + " - " + model.getVersion());
            BaseDownloadTask task = createTask(new ApiManager.AppDownload(model.getName(), model.getApkCode(), model.getVersion()), model.getName(), model.getApkCode(), model.getVersion());
            App.addTask(model.getApkCode(), model.getVersion(), task);
            controller.markDownloading(model.getId());
            task.setListener(createListener(model.getApkCode(), model.getVersion()));
            task.start();
        }
    }

    /**
     * Creates the task at most once per bound item and attaches this button's listener only to a new
     * task.
     */
    private BaseDownloadTask ensureTask() {
        if (this.task == null) {
            // Relies on manager and the item fields set by bind or setAppInfo.
            this.task = createTask(this.manager, this.apkName, this.apkCode, this.apkVersion);
            LogUtil.debug("AH:DownloadButton" ,"No it's attached");
            this.task.setListener(this.createTaskListener());
        } else {
            LogUtil.debug("AH:DownloadButton" ,"Task exists");
        }
        return this.task;
    }

    // Shared across all buttons: clicks within 500 ms of the last accepted one are ignored
    private static long lastClickTime;
    private View.OnClickListener createClickListener() {
        return view -> {
            // lastClickTime stores a deadline, not the last click time. A click at 1000 ms sets it
            // to 1500; a click at 1400 is dropped, and one at 1501 is accepted.
            if (System.currentTimeMillis() <= lastClickTime) {
                LogUtil.warn("AH:DownloadButton" ,"Click too fast");
                return;
            }
            lastClickTime = System.currentTimeMillis() + 500L;
            // The row is fetched or created on each click, and its status picks the action below.
            model = TaskDbController.getInstance().getOrInsertTask(manager.getUrl(),apkName,apkCode,apkVersion,manager.getPath());
            LogUtil.debug("AH:DownloadButton" ,"Click status:" + this.model.getStatus());
            BaseDownloadTask task = null;
            switch (this.model.getStatus()) {
                // Paused: the button adopts the pooled task if it has none. When the pool is full
                // it marks the row queued and shows the queue-full notice. If there is still no
                // task, the click ends there.
                case 0:
                    if (this.task == null) {
                        this.task = App.getTask(apkCode, apkVersion);
                        if (App.isTaskPoolFull()) {
                            TaskDbController.getInstance().markQueued(apkCode,apkVersion);
                            this.setText(R.string.action_pending);
                            ToastUtil.showToast(App.getAppContext(), R.string.notice_download_queue_full);
                        }
                        else if (this.task == null) {
                            this.task = this.ensureTask();
                        }
                    } else {
                        this.setText(R.string.action_ongoing);
                        // reuse resets a paused FileDownloader task so it can be started again.
                        this.task.reuse();
                    }
                    task = this.task;
                    if (task == null) {
                        return;
                    }
                    break;
                // Queued: while the pool is full the item stays queued and only the notice is
                // shown. Otherwise it takes the pooled task or creates one and starts it.
                case 9:
                    this.setText(R.string.action_pending);
                    if (App.isTaskPoolFull()) {
                        ToastUtil.showToast(App.getAppContext(), R.string.notice_download_queue_full);
                        return;
                    }

                    this.task = App.getTask(apkCode, apkVersion);
                    if (this.task == null) {
                        this.task = this.ensureTask();
                    }

                    task = this.task;
                    break;
                // Completed: installs from the path saved in the row without downloading again.
                case 1:
                    this.setText(R.string.action_install);
                    this.install(this.model.getPath());
                    return;
                // Downloading: a click pauses, and the paused callback then updates the row, frees
                // the slot and advances the queue.
                case 5:
                    if (this.task == null) {
                        this.task = App.getTask(apkCode, apkVersion);
                    }

                    if (this.task != null) {
                        LogUtil.debug("AH:DownloadButton" ,"task will pause");
                        this.task.pause();
                    } else {
                        LogUtil.debug("AH:DownloadButton" ,"ongoing task is null");
                    }
                    return;
                // Any other status makes the click do nothing.
                default:
                    return;
            }

            this.startTask(task, this.apkCode, this.apkVersion);
        };
    }

    /**
     * Button-bound listener. It does the same row, pool and queue steps as createListener and also
     * updates this button's label.
     */
    private FileDownloadListener createTaskListener() {
        return  new FileDownloadListener() {
            @Override
            protected void completed(BaseDownloadTask task) {
                LogUtil.debug("AH:DownloadButton" ,"completed");
                DownloadButton.this.setText(R.string.action_install);
                TaskDbController.getInstance().markCompleted(DownloadButton.this.apkCode, DownloadButton.this.apkVersion);
                App.removeTask(DownloadButton.this.apkCode, DownloadButton.this.apkVersion);
                startNextTask();
                install(task.getTargetFilePath());
            }

            @Override
            protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                // Uses the fraction of bytes received, for example 512 of 2048 gives 0.25,
                // formatted with no decimals. A total of zero or less divides by 1, so an unknown
                // size never yields infinity or NaN.
                String progress = PercentFormatter.formatPercent((float) soFarBytes / (totalBytes <= 0 ? 1 : totalBytes), 0);
                DownloadButton.this.setText(progress);
            }

            @Override
            protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                LogUtil.debug("AH:DownloadButton" ,"paused");
                setText(R.string.action_paused);
                TaskDbController.getInstance().markPaused(apkCode, apkVersion);
                App.removeTask(apkCode, apkVersion);
                startNextTask();
            }

            @Override
            protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                DownloadButton.this.setText(R.string.action_pending);
            }

            @Override
            protected void error(BaseDownloadTask task, Throwable e) {
                // Restores the label captured at construction before showing the error notice.
                setText(defaultText);
                String message=String.valueOf(e.getMessage());
                LogUtil.error("AH:DownloadButton", "Download error.");
                LogUtil.debug("AH:DownloadButton", e.getMessage());
                int notice = R.string.notice_download_error;
                if (message.contains("response code error: 404")){
                    notice = R.string.notice_download_404;
                }
                else if (message.contains("response code error: 403")){
                    notice = R.string.notice_download_403;
                }
                else if (message.contains("open failed: EACCES (Permission denied)")||message.contains("Create parent directory failed")){
                    notice = R.string.notice_download_no_permission;
                }
                // Uses this view's context, where the static listener uses the App context.
                ToastUtil.showToast(getContext(), notice);
                TaskDbController.getInstance().takePathAndRemove(apkCode, apkVersion);
                App.removeTask(apkCode, apkVersion);
                startNextTask();
            }

            @Override
            protected void warn(BaseDownloadTask task) {
                LogUtil.warn("AH:DownloadButton" ,"Download warn");
            }
        };
    }

    /**
     * Same as the two-argument form with refresh on.
     */
    public DownloadButton setAppInfo(ApiModels.AppInList appInfo) throws MissingInfoException {
        return this.setAppInfo(appInfo, true);
    }

    /**
     * Unlike bind, this keeps task and installReady from the previous item.
     */
    public DownloadButton setAppInfo(ApiModels.AppInList appInfo, boolean refresh) throws MissingInfoException {
        this.apkName = appInfo.getName();
        this.apkCode = appInfo.getApkcode();
        this.apkVersion = appInfo.getVersion();
        this.manager = new ApiManager.AppDownload(this.apkName,this.apkCode,this.apkVersion);
        if (refresh) {
            this.refreshStatus();
        }

        return this;
    }

    /**
     * Returns this, so it can be chained with bind and setup.
     */
    public DownloadButton setInstaller(ApkInstaller installer) {
        this.installer = installer;
        return this;
    }

    public DownloadButton bind(String apkName, String apkCode, String apkVersion) throws MissingInfoException {
        return this.bind(apkName, apkCode, apkVersion, true);
    }

    /**
     * Resets the per-item state before refreshStatus, so the status read here is the only thing
     * that decides the label.
     */
    public DownloadButton bind(String apkName, String apkCode, String apkVersion, boolean refresh) throws MissingInfoException {
        this.apkName = apkName;
        this.apkCode = apkCode;
        this.apkVersion = apkVersion;
        this.manager = new ApiManager.AppDownload(apkName,apkCode,apkVersion);
        // A recycled row's button drops what it held for its earlier item.
        this.installReady = false;
        this.task = null;
        if (refresh) {
            this.refreshStatus();
        }

        return this;
    }

    /**
     * Uses the installer from setInstaller.
     */
    public void install(String apkPath) {
        LogUtil.debug("AH:DownloadButton" ,"Installing "+apkPath);
        this.installer.install(apkPath);
    }

    /**
     * Throws MissingInfoException unless bind or setAppInfo has set all three item fields.
     */
    public void setup() throws MissingInfoException {
        this.checkInfo();
        if (!this.installReady) {
            this.setOnClickListener(this.createClickListener());
        }

    }

    public String getApkCode() {
        return this.apkCode;
    }

    public String getApkName() {
        return this.apkName;
    }

    public String getApkVersion() {
        return this.apkVersion;
    }

    public ApiManager.AppDownload getManager(){ return this.manager;}

    public TaskDbController.TaskModel getModel() {
        return this.model;
    }

    /**
     * Null until a task is adopted from the pool or built by ensureTask.
     */
    public BaseDownloadTask getTask() {
        return this.task;
    }

    /**
     * The value is overwritten by the next refreshStatus or click.
     */
    public void setModel(TaskDbController.TaskModel model) {
        this.model = model;
    }

    /**
     * Thrown by checkInfo when any of the item fields is null.
     */
    public static class MissingInfoException extends Exception {
    }
}
