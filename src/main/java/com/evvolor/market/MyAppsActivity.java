/*
 * Shows the signed-in user's download history as a paged list, loading the next page when the user
 * scrolls to the bottom, and opens an app when its row is tapped. getAppList posts the token and
 * the page number to center/downloads on a background thread. The handler parses the page on the
 * UI thread, appends the entries to apps, advances cPage and sets cTotalPage. The loading flag,
 * cPage and cTotalPage work as in the comment list: zero pages means not yet known, and loading
 * blocks a second request until the handler clears it.
 */
package com.evvolor.market;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.evvolor.market.adapters.AppAdapter;
import com.evvolor.market.components.AHApi;
import com.evvolor.market.components.AHResp;
import com.evvolor.market.components.Tools;
import com.evvolor.market.models.App;
import com.evvolor.market.views.SingleActivity;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的APP
 * 展示下载历史
 *
 * 组件：
 *  ListView 下载历史
 *  ProgressBar 请求进度条
 *
 */
public class MyAppsActivity extends SingleActivity {
    private static final String TAG = "AHD.MyAppsActivity";
    private static final int LIST_APP = 0;

    /**
     * The list holds models.App entries, which is why the application class is written out in full
     * further down.
     */
    private List<App> apps = new ArrayList<App>(); // 下载历史数据
    private ListView appList; // 下载历史列表
    private ProgressBar progress; // 请求进度条
    private AppAdapter adapter; // 下载历史适配器

    private int cPage = 1; // 当前页码
    private int cTotalPage = 0; // 总页码
    private boolean showNoMore = true; // 是否显示没有更多数据的提示
    /**
     * True while a list request is out, so the same page is not asked for twice.
     */
    private boolean loading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_apps);

        // 下载历史列表视图
        appList = findViewById(R.id.app_list);
        adapter = new AppAdapter(this, R.layout.item_app, apps);
        appList.setAdapter(adapter);

        // 点击列表打开APP
        appList.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
            App app = apps.get(position);
            // The apkcode of the tapped entry is what Tools.openApp receives.
            String code = app.getApkcode();
            Log.v(TAG,"Open app "+code);
            Tools.openApp(this, code);
        });

        // 列表滑动监听器，滑动到当前列表底部即请求下一页数据
        appList.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int lastItemIndex;
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Same trigger as the comment list: scrolling has stopped with the last row
                // visible, since lastItemIndex equals count - 1.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE &&
                        lastItemIndex == adapter.getCount() - 1) {
                    // 请求下载列表
                    getAppList();
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                lastItemIndex = firstVisibleItem + visibleItemCount - 1;
            }
        });

        // 请求进度条视图
        progress = findViewById(R.id.progress);

        // 第一次打开页面时请求列表
        getAppList();
    }

    /**
     * 请求APP列表，流程与评论列表类似
     */
    private void getAppList() {
        Log.d(TAG,"Page "+cPage+"/"+cTotalPage);
        // After the final page, cPage exceeds cTotalPage; the toast appears once, then later calls
        // return silently.
        if (cTotalPage != 0 && cPage > cTotalPage)
        {
            if (showNoMore) {
                showNoMore = false;
                notice(R.string.no_more_apps);
            }
            return;
        }
        // Prevents a second request for the same page while one is running.
        if (loading) {
            return;
        }
        loading = true;
        progress.setVisibility(View.VISIBLE);
        new Thread(()->{
            Map<String, String> data = new HashMap<>();
            // Fully qualified because the imported models.App would otherwise hide the application
            // class that holds the token.
            data.put("token",com.evvolor.market.App.token);
            data.put("page",cPage+"");
            AHResp resp = AHApi.post("center/downloads", data);

            Message msg = new Message();
            msg.what = LIST_APP;
            msg.obj = resp;
            handler.sendMessage(msg);
        }).start();
    }

    /**
     * Message处理：解析APP列表并刷新
     */
    private Handler handler =new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==LIST_APP) {
                AHResp respList = (AHResp) msg.obj;
                if(!respList.isOk()){
                    notice(R.string.read_data_error);
                } else {
                    if(respList.getCode()==0) {
                        // Advanced before parsing, so a parse error still moves on to the next
                        // page.
                        cPage++;
                        // 解析APP列表
                        JSONObject obj = AHApi.singleJson(respList.getData());
                        try {
                            cTotalPage = obj.getInt("totalPage"); // 获取总页数
                            // An empty history reports 0 pages; storing 1 stops further requests
                            // once page 1 is loaded.
                            if(cTotalPage==0){
                                cTotalPage = 1;
                            }
                            JSONArray rs = new JSONArray(obj.getString("rs"));
                            Gson gson = new Gson();
                            for(int i=0;i<rs.length();i++) {
                                JSONObject object = rs.getJSONObject(i);

                                App app = gson.fromJson(object.toString(), App.class);
                                apps.add(app);
                            }
                        }catch (JSONException e){
                            Log.e(TAG,"parse app data"+e.getMessage());
                            e.printStackTrace();
                        }
                        // Refreshes even after a parse error, showing whatever entries were added.
                        adapter.notifyDataSetChanged();
                    } else {
                        notice(respList.getMsg());
                    }
                }
                progress.setVisibility(View.GONE);
                // Reset on every result so the next scroll can load again.
                loading = false;
            }
        }
    };

    /**
     * Shows a string resource as a short toast.
     */
    private void notice(int id) {
        Toast.makeText(this, id, Toast.LENGTH_SHORT).show();
    }

    /**
     * 用Toast提示消息通知
     * @param msg 消息
     */
    private void notice(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
}
