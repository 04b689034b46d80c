/*
 * Keeps download tasks in a local SQLite table and moves each one through statuses. getInstance
 * opens one writable database on first use, and every method works on it. insertTask and
 * getOrInsertTask add rows as queued, the mark methods change status by apk code and version, and
 * the list and find methods read rows back through toTaskModel. A unique index on apk code and
 * version allows one row per pair, and the lookups by that pair rely on it. TaskDbHelper builds
 * the schema on a fresh install and migrates a version 1 database.
 */
package com.evvolor.market.task;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.evvolor.market.App;
import com.liulishuo.filedownloader.util.FileDownloadUtils;

import java.util.ArrayList;
import java.util.List;

import my.android.util.DateUtils;

/**
 * Singleton over the "Task" table in EvvoLorMain.db. The status column uses 9 for queued, 5 for
 * downloading, 1 for completed and 0 for new or paused, as set by markQueued, markDownloading,
 * markCompleted, markNew and markPaused.
 */
public class TaskDbController {
    /**
     * Created lazily by getInstance and reused after that.
     */
    private static TaskDbController instance;
    private final SQLiteDatabase database;

    private TaskDbController() {
        // getWritableDatabase runs TaskDbHelper's onCreate or onUpgrade when needed, before any
        // query can reach the table.
        database = new TaskDbHelper(App.getAppContext()).getWritableDatabase();
    }

    public static TaskDbController getInstance() {
        if (instance == null)
            instance = new TaskDbController();
        return instance;
    }

    /**
     * Returns the task for this apk code and version, or null. Because of the unique code_version
     * index there is at most one match, so moveToLast lands on it. The cursor is closed in finally
     * even on the early return.
     */
    public TaskModel findByCodeVersion(String apkCode, String version) {
        String[] args = {apkCode, version};
        Cursor c = database.rawQuery("SELECT * FROM Task WHERE apk_code = ? AND version = ?", args);
        try {
            if (!c.moveToLast())
                return null;
            return toTaskModel(c);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Finds the row first and then updates it by id. Returns the model carrying the new status, or
     * null with nothing written when no row matches.
     */
    public TaskModel updateStatusByCodeVersion(String apkCode, String version, int status) {
        TaskModel task = findByCodeVersion(apkCode, version);
        if (task == null)
            return null;
        updateStatus(task.getId(), status);
        task.setStatus(status);
        return task;
    }

    /**
     * Name, apk code, version and path must be non-empty or null is returned; url is not checked.
     */
    public TaskModel insertTask(String url, String name, String apkCode, String version, String path) {
        if (TextUtils.isEmpty(name)
                || TextUtils.isEmpty(apkCode)
                || TextUtils.isEmpty(version))
            return null;
        if (TextUtils.isEmpty(path))
            return null;
        // Uses the same id FileDownloader computes for this url and path, so the row's primary key
        // matches the downloader's task id.
        int id = FileDownloadUtils.generateId(url, path);
        TaskModel taskModel = new TaskModel();
        taskModel.setId(id);
        taskModel.setName(name);
        taskModel.setApkCode(apkCode);
        taskModel.setVersion(version);
        taskModel.setPath(path);
        // Stored as whole seconds, narrowed to int.
        taskModel.setCreatedAt((int) DateUtils.currentTimeSeconds());
        // New rows start queued (9), so findNextQueued can pick them up.
        taskModel.setStatus(9);
        // insert returns -1 on failure, for example when a row with the same apk code and version
        // already breaks the unique index; the caller then gets null.
        boolean result = database.insert("Task", null, taskModel.toContentValues()) != -1;
        return (result ? taskModel : null);
    }

    public List<TaskModel> queryTasks(String sql) {
        return queryTasks(sql, null);
    }

    /**
     * Rows are read in the query's order: a "created_at DESC" query yields the newest task first.
     * An empty result gives an empty list, never null.
     */
    public List<TaskModel> queryTasks(String sql, String[] selectionArgs) {
        // The SQL runs as given, and selectionArgs fill its ? placeholders; pass null when there
        // are none.
        Cursor c = database.rawQuery(sql, selectionArgs);
        List<TaskModel> list = new ArrayList<>();
        try {
            // With no rows, the empty list is returned at once, and finally still closes the
            // cursor.
            if (!c.moveToFirst())
                return list;
            do {
                list.add(toTaskModel(c));
            } while (c.moveToNext());
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return list;
    }

    public void deleteTask(int id) {
        String[] args = {Integer.toString(id)};
        database.execSQL("DELETE FROM Task WHERE id = ?", args);
    }

    public void updateStatus(int id, int status) {
        // status is an int, so it is joined into the SQL text, while id is bound as an argument.
        String sql = "UPDATE Task SET status = " + status + " WHERE id = ?";
        String[] args = {Integer.toString(id)};
        database.execSQL(sql, args);
    }

    /**
     * Returns an existing task as stored, keeping its path, status and created_at and ignoring
     * url. Otherwise it inserts a queued task. Null if any of name, apk code, version or path is
     * empty.
     */
    public TaskModel getOrInsertTask(String url, String name, String apkCode, String version, String path) {
        if (TextUtils.isEmpty(name)
                || TextUtils.isEmpty(apkCode)
                || TextUtils.isEmpty(version)
                || TextUtils.isEmpty(path))
            return null;
        TaskModel task = findByCodeVersion(apkCode, version);
        if (task != null)
            return task;
        return insertTask(url, name, apkCode, version, path);
    }

    /**
     * Deletes the task and hands back the path it held, so the caller can deal with the file.
     * Returns an empty string when no task matches, and then nothing is deleted.
     */
    public String takePathAndRemove(String apkCode, String version) {
        TaskModel task = findByCodeVersion(apkCode, version);
        if (task == null)
            return "";
        deleteTask(task.getId());
        return task.getPath();
    }

    public List<TaskModel> listAll() {
        return queryTasks("SELECT * FROM Task ORDER BY created_at DESC;");
    }

    public void markDownloading(int id) {
        updateStatus(id, 5);
    }

    public List<TaskModel> listCompleted() {
        return queryTasks("SELECT * FROM Task WHERE status = 1 ORDER BY created_at DESC;");
    }

    public void markCompleted(String apkCode, String version) {
        updateStatusByCodeVersion(apkCode, version, 1);
    }

    public List<TaskModel> listDownloading() {
        return queryTasks("SELECT * FROM Task WHERE status = 5 ORDER BY created_at DESC;");
    }

    public void markNew(String apkCode, String version) {
        updateStatusByCodeVersion(apkCode, version, 0);
    }

    /**
     * Ascending created_at with LIMIT 1 gives the oldest queued task, so queued tasks are picked
     * in the order they were added. Null when nothing is queued.
     */
    public TaskModel findNextQueued() {
        String sql = "SELECT * FROM Task WHERE status = 9 ORDER BY created_at ASC LIMIT 1";
        Cursor c = database.rawQuery(sql, null);
        try {
            if (!c.moveToLast())
                return null;
            return toTaskModel(c);
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    public void markPaused(String apkCode, String version) {
        updateStatusByCodeVersion(apkCode, version, 0);
    }

    public void markQueued(String apkCode, String version) {
        updateStatusByCodeVersion(apkCode, version, 9);
    }

    /**
     * Columns are looked up by name, so the query must return all seven columns, as SELECT * does.
     */
    private TaskModel toTaskModel(Cursor cursor) {
        TaskModel task = new TaskModel();
        task.setId(cursor.getInt(cursor.getColumnIndex("id")));
        task.setName(cursor.getString(cursor.getColumnIndex("name")));
        task.setApkCode(cursor.getString(cursor.getColumnIndex("apk_code")));
        task.setVersion(cursor.getString(cursor.getColumnIndex("version")));
        task.setPath(cursor.getString(cursor.getColumnIndex("path")));
        task.setCreatedAt(cursor.getInt(cursor.getColumnIndex("created_at")));
        task.setStatus(cursor.getInt(cursor.getColumnIndex("status")));
        return task;
    }

    /**
     * One table row in memory; toContentValues and toTaskModel map its seven fields to and from
     * the columns of the same names.
     */
    public static class TaskModel {
        private int id;
        private String name;
        private String apkCode;
        private String version;
        private String path;
        private int createdAt;
        private int status;

        /**
         * id is included, so the inserted row keeps the generated id as its primary key instead of
         * SQLite assigning one.
         */
        public ContentValues toContentValues() {
            ContentValues values = new ContentValues();
            values.put("id", id);
            values.put("name", name);
            values.put("apk_code", apkCode);
            values.put("version", version);
            values.put("path", path);
            values.put("created_at", createdAt);
            values.put("status", status);
            return values;
        }

        public TaskModel() {
        }

        public void setId(int id) {
            this.id = id;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setCreatedAt(int createdAt) {
            this.createdAt = createdAt;
        }

        public void setApkCode(String apkCode) {
            this.apkCode = apkCode;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public void setPath(String path) {
            this.path = path;
        }

        /**
         * equals calls other.canEqual(this), so a subclass that overrides this can refuse equality
         * with a plain TaskModel and keep equals symmetric.
         */
        protected boolean canEqual(Object other) {
            return other instanceof TaskModel;
        }

        public int getId() {
            return this.id;
        }

        public String getName() {
            return this.name;
        }

        public String getApkCode() {
            return this.apkCode;
        }

        public String getVersion() {
            return this.version;
        }

        public String getPath() {
            return this.path;
        }

        public int getCreatedAt() {
            return this.createdAt;
        }

        public int getStatus() {
            return this.status;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) return true;
            if (!(o instanceof TaskModel)) return false;
            TaskModel other = (TaskModel) o;
            if (!other.canEqual(this)) return false;
            if (this.getId() != other.getId()) return false;
            Object this$name = this.getName();
            Object other$name = other.getName();
            if (this$name == null ? other$name != null : !this$name.equals(other$name)) return false;
            Object this$apkCode = this.getApkCode();
            Object other$apkCode = other.getApkCode();
            if (this$apkCode == null ? other$apkCode != null : !this$apkCode.equals(other$apkCode))
                return false;
            Object this$version = this.getVersion();
            Object other$version = other.getVersion();
            if (this$version == null ? other$version != null : !this$version.equals(other$version))
                return false;
            Object this$path = this.getPath();
            Object other$path = other.getPath();
            if (this$path == null ? other$path != null : !this$path.equals(other$path)) return false;
            if (this.getCreatedAt() != other.getCreatedAt()) return false;
            if (this.getStatus() != other.getStatus()) return false;
            return true;
        }

        @Override
        public int hashCode() {
            // Each field is folded in by multiplying by 59 and adding its hash, with 43 for a null
            // string. For example, id 3 gives 1*59+3 = 62, and a null name then gives 62*59+43 =
            // 3701.
            int result = 1;
            result = result * 59 + this.getId();
            Object $name = this.getName();
            result = result * 59 + ($name == null ? 43 : $name.hashCode());
            Object $apkCode = this.getApkCode();
            result = result * 59 + ($apkCode == null ? 43 : $apkCode.hashCode());
            Object $version = this.getVersion();
            result = result * 59 + ($version == null ? 43 : $version.hashCode());
            Object $path = this.getPath();
            result = result * 59 + ($path == null ? 43 : $path.hashCode());
            result = result * 59 + this.getCreatedAt();
            result = result * 59 + this.getStatus();
            return result;
        }

        @Override
        public String toString() {
            return "TaskDBController.TaskModel(id=" + this.getId() + ", name=" + this.getName() + ", apkCode=" + this.getApkCode() + ", version=" + this.getVersion() + ", path=" + this.getPath() + ", createdAt=" + this.getCreatedAt() + ", status=" + this.getStatus() + ")";
        }
    }

    private static class TaskDbHelper extends SQLiteOpenHelper {
        TaskDbHelper(Context context) {
            // Schema version 2: a database opened at version 1 goes through onUpgrade.
            super(context, "EvvoLorMain.db", null, 2);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The format fills in the seven column names. id is INTEGER PRIMARY KEY, so the id
            // given at insert is stored as the row key.
            db.execSQL("CREATE TABLE Task" + String.format(
                    "(%s INTEGER PRIMARY KEY,%s VARCHAR,%s VARCHAR,%s VARCHAR,%s VARCHAR,%s INTEGER,%s INTEGER);",
                    "id", "name", "apk_code", "version", "path", "created_at", "status"
            ));
            // This unique index allows one row per apk code and version. time_status covers the
            // created_at ordering and status filters used by the list queries.
            db.execSQL("CREATE UNIQUE INDEX code_version ON Task(apk_code, version);");
            db.execSQL("CREATE INDEX time_status ON Task(created_at, status);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only a version 1 database is migrated; an old version other than 1 is left as it is.
            if (oldVersion == 1) {
                db.execSQL("ALTER TABLE Task ADD created_at INTEGER;");
                db.execSQL("ALTER TABLE Task ADD status INTEGER;");
                // Map the old is_completed flag onto the new status column
                db.execSQL("UPDATE Task SET status = 1 WHERE is_completed = 1;");
                // Unfinished rows from version 1 become downloading (5), not queued.
                db.execSQL("UPDATE Task SET status = 5 WHERE is_completed = 0;");
                // Every migrated row gets the upgrade time, so their created_at values tie.
                db.execSQL("UPDATE Task SET created_at = " +  DateUtils.currentTimeSeconds() + ";");
                // Rebuild the table without the is_completed column
                db.execSQL("ALTER TABLE Task RENAME TO TaskOld");
                String fields = String.format("%s, %s, %s, %s, %s, %s, %s", "id", "name", "apk_code", "version", "path", "created_at", "status");
                db.execSQL("CREATE TABLE Task(id INTEGER PRIMARY KEY, name VARCHAR, apk_code VARCHAR, version VARCHAR, path VARCHAR, created_at INTEGER, status INTEGER);");
                // Naming the seven columns leaves is_completed behind. WHERE 1 = 1 copies every
                // row from TaskOld.
                db.execSQL("INSERT INTO Task SELECT " + fields + " FROM TaskOld WHERE 1 = 1;");
                // The indexes are rebuilt on the new table so the unique apk code and version rule
                // holds again.
                db.execSQL("CREATE UNIQUE INDEX code_version ON Task(apk_code, version);");
                db.execSQL("CREATE INDEX time_status ON Task(created_at, status);");
                // TaskOld is dropped only after its rows have been copied; dropping it earlier
                // would lose every task.
                db.execSQL("DROP TABLE TaskOld");
            }
        }
    }
}
