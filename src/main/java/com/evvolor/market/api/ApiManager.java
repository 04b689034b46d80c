/*
 * Keeps one Retrofit service, built lazily on the api_base_url string and read with a Gson that
 * fills only @Expose fields. Every public call passes its endpoint's Observable through unwrap.
 * AppDownload works out, from an apk code and a version, the download address, the local file path
 * and two header values. The same caller-chosen timestamp must go into both header values and be
 * sent with them. It also reads shared App state: the stored domain, apkDir and token.
 */
package com.evvolor.market.api;

import com.evvolor.market.App;
import com.evvolor.market.R;
import com.evvolor.market.api.ApiModels.AppDetail;
import com.evvolor.market.api.ApiModels.AppInList;
import com.evvolor.market.api.ApiModels.Categories;
import com.evvolor.market.api.ApiModels.Home;
import com.evvolor.market.api.ApiModels.Response;
import com.evvolor.market.api.ApiModels.SiteConfig;
import com.evvolor.market.utils.AesEncryptor;
import com.google.gson.GsonBuilder;

import java.util.HashMap;

import my.android.util.Sha1Utils;
import my.android.util.UrlParams;
import plugins.scheduler.SchedulerPlugins;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Calls of the market API. Each unwraps the Response envelope: code 0 gives its data, any other
 * code fails with the response's message. Requests run on the io scheduler and their results
 * arrive on the main thread.
 */
public class ApiManager {

    /**
     * Paths are relative to baseUrl, and Retrofit requires that base URL to end with "/".
     */
    interface MarketService {
        @GET("config")
        Observable<Response<SiteConfig>> config(@Query("version") String version);

        @GET("home")
        Observable<Response<Home>> home();

        @GET("hot")
        Observable<Response<Home>> hot();

        @GET("categories")
        Observable<Response<Categories>> categories();

        @GET("apps")
        Observable<Response<AppInList[]>> apps(@Query("type") String type, @Query("category") int category,
                                               @Query("order") String order, @Query("page") int page);

        @GET("search")
        Observable<Response<AppInList[]>> search(@Query("q") String query, @Query("page") int page);

        @GET("app/{code}")
        Observable<Response<AppDetail>> app(@Path("code") String code);
    }

    /**
     * Created on the first service() call and reused after that.
     */
    private static MarketService service;

    public static String baseUrl() {
        return App.getAppContext().getString(R.string.api_base_url);
    }

    private static MarketService service() {
        if (service == null) {
            service = new Retrofit.Builder()
                    .baseUrl(baseUrl())
                    .addConverterFactory(GsonConverterFactory.create(
                            new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()))
                    .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                    .build()
                    .create(MarketService.class);
        }
        return service;
    }

    /**
     * Nothing is sent until the result is subscribed. For example, {code: 0, data: X} emits X,
     * while {code: 2, msg: "m"} reaches onError as an IllegalStateException with message "m".
     */
    private static <T> Observable<T> unwrap(Observable<Response<T>> call) {
        return call
                .map(response -> {
                    if (response.getCode() != 0) {
                        // Throwing inside map is how RxJava turns this into an error for the
                        // subscriber instead of a value.
                        throw new IllegalStateException(response.getMessage());
                    }
                    return response.getData();
                })
                .subscribeOn(SchedulerPlugins.getIoScheduler())
                .observeOn(AndroidSchedulers.mainThread());
    }

    public static Observable<SiteConfig> getConfig() {
        // Sends App.appVersion as the version query parameter.
        return unwrap(service().config(App.appVersion));
    }

    public static Observable<Home> getHome() {
        return unwrap(service().home());
    }

    public static Observable<Home> getHot() {
        return unwrap(service().hot());
    }

    public static Observable<Categories> getCategories() {
        return unwrap(service().categories());
    }

    /**
     * section goes out as the "type" query parameter, and page as "page".
     */
    public static Observable<AppInList[]> getAppList(String section, int category, String order, int page) {
        return unwrap(service().apps(section, category, order, page));
    }

    public static Observable<AppInList[]> search(String query, int page) {
        return unwrap(service().search(query, page));
    }

    public static Observable<AppDetail> getAppDetail(String code) {
        return unwrap(service().app(code));
    }

    /**
     * One download of an app's version: its address, its file and the values of its Signature and
     * code headers.
     */
    public static class AppDownload {
        /**
         * name is stored but is not used by any method below.
         */
        private final String name;
        private final String apkCode;
        private final String version;

        public AppDownload(String name, String apkCode, String version) {
            this.name = name;
            this.apkCode = apkCode;
            this.version = version;
        }

        /**
         * On the domain that the last getConfig stored, else on the base URL.
         */
        public String getUrl() {
            // The default "" means no domain is stored. A stored domain must end with "/", because
            // "download/" is appended right after it: domain D with code com.evvolor.torch and
            // version 1.0.1 gives D + "download/com.evvolor.torch/1.0.1".
            String domain = App.statePrefs.getString("domain", "");
            return (domain.equals("") ? baseUrl() : domain) + "download/" + apkCode + "/" + version;
        }

        public String getPath() {
            // apkDir must end with a separator. Code com.evvolor.torch with version 1.0.1 gives
            // apkDir + "com.evvolor.torch-1.0.1.apk".
            return App.apkDir + apkCode + "-" + version + ".apk";
        }

        /**
         * SHA-1 of the sorted request fields and the timestamp.
         */
        public String getSignature(String timestamp) {
            // HashMap has no iteration order, so a stable result depends on toQueryString sorting
            // the fields.
            HashMap<String, String> fields = new HashMap<>();
            fields.put("code", apkCode);
            fields.put("version", version);
            fields.put("timestamp", timestamp);
            return Sha1Utils.sha1(UrlParams.toQueryString(fields, true));
        }

        /**
         * The signed-in user's token and the timestamp, AES-encrypted with the download key.
         */
        public String getCode(String timestamp) {
            HashMap<String, String> fields = new HashMap<>();
            fields.put("token", App.token);
            fields.put("timestamp", timestamp);
            // The key is the download_key string resource.
            return AesEncryptor.encrypt(UrlParams.toQueryString(fields, true),
                    App.getAppContext().getString(R.string.download_key));
        }
    }
}
