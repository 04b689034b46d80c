/*
 * Gson-mapped data classes for a market API, plus static helpers that push their values into
 * Android views. Response carries a status code, two message strings and a payload of type T.
 * SiteConfig, Categories, AppDetail and Home are payload shapes. AppInList is the short record
 * shown in lists, and AppDetail.toAppInList builds one from a detail record. The static helpers
 * take a view and a value and set text, an image, visibility or a click listener, so each call
 * works on its own.
 */
package com.evvolor.market.api;

import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.widget.TextView;

import com.evvolor.market.R;
import com.evvolor.market.utils.ApkInstaller;
import com.evvolor.market.utils.FileSizeFormatter;
import com.evvolor.market.utils.JumpUtil;
import com.evvolor.market.utils.LogUtil;
import com.evvolor.market.views.DownloadButton;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.squareup.picasso.Picasso;

import java.io.Serializable;
import java.util.Arrays;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;

public class ApiModels {
    @Getter
    @EqualsAndHashCode
    public static class Response<T> {
        @Expose
        @SerializedName("code")
        private int code;

        /**
         * "_msg" and "msg" are separate JSON keys held in separate fields, so a response can carry
         * both.
         */
        @Expose
        @SerializedName("_msg")
        private String statusMessage;

        @Expose
        @SerializedName("msg")
        private String message;

        @Expose
        @SerializedName("data")
        private T data;

        @Override
        public String toString() {
            return "M.Response(code=" + getCode() + ", message=" + getStatusMessage() + ", msg=" + getMessage()
                    + ", data=" + getData() + ")";
        }
    }

    @Data
    public static class SiteConfig implements Serializable {

        @Expose
        @SerializedName("domain")
        private String domain;

        /**
         * For a boolean field named isLatest, Lombok names the getter isLatest() rather than
         * isIsLatest(), which is why toString calls isLatest().
         */
        @Expose
        @SerializedName("is_latest")
        private boolean isLatest;

        @Expose
        @SerializedName("latest_version")
        private String latestVersion;

        @Override
        public String toString() {
            return "M.SiteConfig(domain=" + getDomain() + ", isLatest=" + isLatest() + ", latestVersion="
                    + getLatestVersion() + ")";
        }
    }

    @Data
    public static class AppDetail implements Serializable {
        @Expose
        @SerializedName("id")
        private int id;

        @Expose
        @SerializedName("apkcode")
        private String apkcode;

        @Expose
        @SerializedName("name")
        private String name;

        @Expose
        @SerializedName("icon")
        private String icon;

        @Expose
        @SerializedName("description")
        private String description;

        @Expose
        @SerializedName("editor_comment")
        private String editorComment;

        /**
         * Snapshots arrive as a plain string array, and the array is null when the key is absent.
         */
        @Expose
        @SerializedName("snapshots")
        private String[] snapshots;

        @Expose
        @SerializedName("filesize")
        private int fileSize;

        @Expose
        @SerializedName("version")
        private String version;

        @Expose
        @SerializedName("cat_id")
        private int categoryId;

        @Expose
        @SerializedName("cat_name")
        private String categoryName;

        /**
         * Each Revision holds its own version and size, separate from the top-level version and
         * fileSize of the app.
         */
        @Expose
        @SerializedName("revisions")
        private Revision[] revisions;

        @Expose
        @SerializedName("updated_time")
        private int updatedAt;

        @Expose
        @SerializedName("min_sdk")
        private int minSdk;

        @Expose
        @SerializedName("min_sdk_version")
        private String minSdkVersion;

        /**
         * Revision.downloadClick reads this field directly to decide whether the download button
         * is hidden.
         */
        @Expose
        @SerializedName("is_blocked")
        private boolean isBlocked;

        /**
         * Only id, apkcode, name, icon, description, fileSize, version and updatedAt are copied.
         */
        public AppInList toAppInList() {
            // AppInList has exactly the eight fields copied below, so the result is fully filled,
            // and detail-only data such as revisions and isBlocked is dropped. Each call returns a
            // new object, and the String references are shared with this record.
            AppInList app = new AppInList();
            app.setId(this.id);
            app.setApkcode(this.apkcode);
            app.setName(this.name);
            app.setIcon(this.icon);
            app.setDescription(this.description);
            app.setFileSize(this.fileSize);
            app.setVersion(this.version);
            app.setUpdatedAt(this.updatedAt);
            return app;
        }

        @Override
        public String toString() {
            // Arrays.deepToString prints element contents rather than array identities, so each
            // Revision appears through its own toString. A null array prints as "null".
            return "M.App(id=" + getId() + ", apkcode=" + getApkcode() + ", name=" + getName() + ", icon=" + getIcon()
                    + ", description=" + getDescription() + ", editorComment=" + getEditorComment() + ", snapshots="
                    + Arrays.deepToString(getSnapshots()) + ", fileSize=" + getFileSize() + ", version=" + getVersion()
                    + ", categoryId=" + getCategoryId() + ", categoryName=" + getCategoryName() + ", revisions="
                    + Arrays.deepToString(getRevisions()) + ", updatedAt=" + getUpdatedAt() + ", minSdk=" + getMinSdk()
                    + ", minSdkVersion=" + getMinSdkVersion() + ", isBlocked=" + isBlocked() + ")";
        }
    }

    @Data
    public static class Category implements Serializable {
        @Expose
        @SerializedName("id")
        private int id;

        @Expose
        @SerializedName("name")
        private String name;
        @Expose
        @SerializedName("code")
        private String code;
        @Expose
        @SerializedName("total")
        private int total;
        /**
         * The server sends this flag as an int, not a boolean, so callers compare numbers.
         */
        @Expose
        @SerializedName("is_game")
        private int isGame;

        /**
         * Calling this again on the same view replaces the earlier listener. The category is
         * captured by the lambda, so its name and id are read when the click happens, not when the
         * listener is set.
         */
        public static void categoryClick(View view, Category category) {
            view.setOnClickListener(v -> {
                JumpUtil.openHotAppList(view.getContext(), category.getName(), category.getId());
            });
        }

        @Override
        public String toString() {
            return "M.Category(id=" + getId() + ", name=" + getName() + ", code=" + getCode() + ", total=" + getTotal()
                    + ", isGame=" + getIsGame() + ")";
        }
    }

    @Data
    public static class Categories implements Serializable {
        @Expose
        @SerializedName("game")
        private Category[] game;

        /**
         * The JSON key "apk" fills the field named app, so accessors are getApp/setApp.
         */
        @Expose
        @SerializedName("apk")
        private Category[] app;

        @Override
        public String toString() {
            return "M.Categories(game=" + Arrays.deepToString(getGame()) + ", app=" + Arrays.deepToString(getApp())
                    + ")";
        }
    }

    @Data
    public static class Revision implements Serializable {
        @Expose
        @SerializedName("version")
        private String version;

        @Expose
        @SerializedName("filesize")
        private int fileSize;

        @Expose
        @SerializedName("upload_time")
        private int uploadedAt;

        /**
         * The localized column_version label is joined to the value with one space; "2.1.0"
         * becomes the label, a space, then "2.1.0".
         */
        public static void fullVersion(TextView view, String fullVersion) {
            view.setText(view.getContext().getString(R.string.column_version) + " " + fullVersion);
        }

        /**
         * Formatting of the raw int is delegated entirely to FileSizeFormatter.
         */
        public static void installSize(TextView view, int installSize) {
            view.setText(FileSizeFormatter.formatSize(installSize));
        }

        public static void downloadClick(TextView view, AppDetail app, Revision revision, ApkInstaller installer) {
            // Hiding does not return early, so a blocked app's button is still bound below while
            // it is GONE.
            if (app.isBlocked) {
                view.setVisibility(View.GONE);
            }
            // The view must really be a DownloadButton; any other TextView throws
            // ClassCastException here.
            DownloadButton btn = (DownloadButton) view;
            try {
                // Order matters: bind supplies the name, apkcode and version, setInstaller
                // attaches the installer to the bound button, and setup runs last. If bind reports
                // missing info, the failure is only logged with apkcode and version, and the
                // button is left without setup.
                btn.bind(app.name, app.apkcode, revision.version, false).setInstaller(installer).setup();
            } catch (DownloadButton.MissingInfoException e) {
                LogUtil.error("AH:ApiModels", "Missing download info: " + app.apkcode + " " + revision.version);
            }
        }

        @Override
        public String toString() {
            return "M.Revision(version=" + getVersion() + ", fileSize=" + getFileSize() + ", uploadedAt="
                    + getUploadedAt() + ")";
        }
    }

    @Data
    public static class AppInList implements Serializable {
        @Expose
        @SerializedName("id")
        private int id;

        @Expose
        @SerializedName("apkcode")
        private String apkcode;

        @Expose
        @SerializedName("name")
        private String name;

        @Expose
        @SerializedName("description")
        private String description;

        @Expose
        @SerializedName("filesize")
        private int fileSize;

        @Expose
        @SerializedName("version")
        private String version;

        @Expose
        @SerializedName("icon")
        private String icon;

        @Expose
        @SerializedName("updated_time")
        private int updatedAt;

        public static void loadIcon(AppCompatImageView view, String iconURL) {
            // Picasso loads the image off the main thread and puts it into the view when it
            // arrives. Any load error shows ic_app_default instead.
            Picasso.get().load(iconURL).error(R.mipmap.ic_app_default).into(view);
        }

        public static void loadFileSize(TextView view, int fileSize) {
            view.setText(FileSizeFormatter.formatSize(fileSize));
        }

        public static void itemClick(View view, AppInList app) {
            // Only apkcode, name and icon are passed on; the app page is keyed by apkcode, not by
            // the numeric id.
            view.setOnClickListener(
                    v -> JumpUtil.openAppPage(view.getContext(), app.apkcode, app.name, app.icon));
        }

        @Override
        public String toString() {
            return "M.AppInList(id=" + getId() + ", apkcode=" + getApkcode() + ", name=" + getName() + ", description="
                    + getDescription() + ", fileSize=" + getFileSize() + ", version=" + getVersion() + ", icon="
                    + getIcon() + ", updatedAt=" + getUpdatedAt() + ")";
        }
    }

    @Data
    public static class Home implements Serializable {
        /**
         * Home splits the list records into two arrays, keyed "app" and "game" in the JSON.
         */
        @Expose
        @SerializedName("app")
        private AppInList[] app;

        @Expose
        @SerializedName("game")
        private AppInList[] game;

        @Override
        public String toString() {
            // The arrays are printed element by element through AppInList.toString.
            return "M.Home(app=" + Arrays.deepToString(getApp()) + ", game=" + Arrays.deepToString(getGame()) + ")";
        }
    }
}
