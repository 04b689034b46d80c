/*
 * Holds process-wide state in static fields that the rest of the app reads directly: the signed-in
 * identity, the site configuration, three SharedPreferences files and a map of in-flight download
 * tasks. onCreate assigns the preference handles first and then loads identity and state from
 * them, so every static helper that touches a preference file depends on onCreate having run.
 * Download tasks are keyed by version code and path. Whenever a new site configuration arrives, it
 * is written to the state file with a two-hour recheck deadline.
 */
package com.evvolor.market;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.evvolor.market.api.ApiManager;
import com.evvolor.market.api.ApiModels.SiteConfig;
import com.evvolor.market.utils.LogUtil;
import com.evvolor.market.views.DownloadButton;
import com.google.android.gms.ads.MobileAds;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;
import java.util.HashMap;

import my.android.util.DateUtils;

public class App extends Application {

    /**
     * The identity fields stay empty until loadIdentity copies them from the identify preferences.
     */
    public static      String userId = "";
    public static      String token  = "";
    public static      String username = "";
    public static      String avatar = "";
    public static      String appVersion = "";

    private static Context appContext;
    private static SiteConfig domainInfo;
    public  static SharedPreferences identifyPrefs, statePrefs, configPrefs;
    private static String userChange = "no";
    public  static final String storageRoot =
            Environment.getExternalStorageDirectory().toString() + "/com.evvolor.market/";
    public  static final String apkDir = storageRoot + "apk/";
    private static HashMap<String, BaseDownloadTask> downloadTasks = new HashMap<>();

    /**
     * Returns null when no task is registered under this version code and path.
     */
    public static BaseDownloadTask getTask(String versionCode, String path) {
        return downloadTasks.get(taskKey(versionCode, path));
    }

    public static void setDomainInfo(SiteConfig config) {
        domainInfo = config;
        persistDomain();
    }

    public static void addTask(String versionCode, String path, BaseDownloadTask task) {
        LogUtil.debug("AH:App", "Add: " + versionCode + " - " + path + ", total: " + downloadTasks.size());
        String key = taskKey(versionCode, path);
        // The first task added for a key wins; a later task for the same version and path is
        // ignored rather than replacing it.
        if (downloadTasks.get(key) == null) {
            downloadTasks.put(key, task);
        }
    }

    // at most three downloads are tracked at once
    public static boolean isTaskPoolFull() {
        return downloadTasks.size() >= 3;
    }

    public static void clearTasks() {
        for (BaseDownloadTask task : downloadTasks.values()) {
            task.pause();
        }
        // The map is replaced only after every task has been paused.
        downloadTasks = new HashMap<>();
    }

    public static void removeTask(String versionCode, String path) {
        LogUtil.debug("AH:App", "Clear: " + versionCode + " - " + path + ", total: " + downloadTasks.size());
        String key = taskKey(versionCode, path);
        downloadTasks.remove(key);
    }

    public static Context getAppContext() {
        return appContext;
    }

    private static String taskKey(String versionCode, String path) {
        // For example, version "12" and path "/a.apk" give the key "12@/a.apk".
        return versionCode + "@" + path;
    }

    public static void loadIdentity() {
        token    = identifyPrefs.getString("token",   "");
        userId   = identifyPrefs.getString("id",   "");
        username = identifyPrefs.getString("username",   "");
        avatar   = identifyPrefs.getString("avatar", "");
    }

    /**
     * Stores a signed-in user under the keys loadIdentity reads, and loads them.
     */
    public static void login(String token, String username, String avatar) {
        identifyPrefs.edit()
                .putString("token", token)
                .putString("username", username)
                .putString("avatar", avatar)
                .apply();
        // Reading back works right away because apply updates the in-memory preferences at once,
        // even though the disk write is asynchronous. Keys not written here keep their stored
        // values.
        loadIdentity();
    }

    public static boolean isMe(String name) {
        return username.equals(name);
    }

    public static void loadUserChange() {
        userChange = statePrefs.getString("user_change", "no");
    }

    public static boolean isLatestVersion() {
        return statePrefs.getBoolean("is_latest", true);
    }

    public static void persistDomain() {
        SharedPreferences.Editor editor = statePrefs.edit();
        editor.putString("domain", domainInfo.getDomain());
        editor.putBoolean("is_latest", domainInfo.isLatest());
        editor.putString("latest_version", domainInfo.getLatestVersion());
        // The next configuration check is set two hours ahead: 60 * 60 * 2 = 7200 seconds past the
        // current time in seconds.
        editor.putLong("next_checked", DateUtils.currentTimeSeconds() + 60 * 60 * 2);
        editor.apply();
    }

    public static void refreshDomainIfStale() {
        // A missing next_checked defaults to 0, so a first launch always counts as stale.
        if (statePrefs.getLong("next_checked", 0) < DateUtils.currentTimeSeconds()) {
            // Until the request answers, domainInfo holds values from the config preferences,
            // falling back to an empty domain, false and an empty version.
            domainInfo = new SiteConfig();
            domainInfo.setDomain(configPrefs.getString("domain", ""));
            domainInfo.setLatest(configPrefs.getBoolean("is_latest", false));
            domainInfo.setLatestVersion(configPrefs.getString("latest_version", ""));
            // On success setDomainInfo stores the new config and moves next_checked forward. On
            // failure the fallback stays and next_checked is untouched, so the next launch checks
            // again.
            ApiManager.getConfig().subscribe(
                    App::setDomainInfo,
                    Throwable::printStackTrace);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtil.debug("AH:App", "Start");
        appContext = getApplicationContext();

        // These handles must be assigned before loadIdentity, loadUserChange and
        // refreshDomainIfStale below, which all read them through the static fields.
        identifyPrefs = getSharedPreferences("identify", MODE_PRIVATE);
        statePrefs    = getSharedPreferences("state",    MODE_PRIVATE);
        configPrefs   = getSharedPreferences("config",   MODE_PRIVATE);

        File dir = new File(storageRoot);
        if (!dir.exists()) {
            // mkdir creates only this last directory level; apkDir beneath it is not created here.
            dir.mkdir();
        }

        appVersion = getString(R.string.app_version);
        loadIdentity();
        loadUserChange();
        refreshDomainIfStale();
        FileDownloader.setup(getApplicationContext());
        DownloadButton.restoreTasks();
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
    }

}
