/*
 * Shows the current user's replies as a list that pages in from the "center/replies" endpoint as
 * the user scrolls. onCreate wires the list, its listeners and the adapter, then asks for the
 * first page. getList sends the request on a background thread, and the handler gets the result
 * back on the main thread, where it appends the parsed items and advances the paging state. The
 * cPage, cTotalPage and loading fields are shared by getList and the handler, and the loading flag
 * holds back a second request until the handler has run. Tapping a row opens
 * MyReplyDetailActivity, and a long press opens an app by the row's code.
 */
package com.evvolor.market;

import android.content.Intent;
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

import com.evvolor.market.adapters.StreamAdapter;
import com.evvolor.market.components.AHApi;
import com.evvolor.market.components.AHResp;
import com.evvolor.market.components.Tools;
import com.evvolor.market.models.Stream;
import com.evvolor.market.views.SingleActivity;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyRepliesActivity extends SingleActivity {

    private static final String TAG = "AHD." + MyRepliesActivity.class.getSimpleName();

    /**
     * Message code that getList's worker sets so the handler treats the message as a page-list
     * response.
     */
    private static final int LIST = 0X00;
    private ListView listView;


    private StreamAdapter adapter;
    /**
     * The adapter is built on this same list, so the handler only appends to it and then calls
     * notifyDataSetChanged.
     */
    private List<Stream> streams = new ArrayList<>();
    private ProgressBar progress;


    /**
     * One-based number of the next page to request; the handler moves it forward after each
     * successful response.
     */
    private int cPage = 1;//current page
    /**
     * Stays 0 until the first successful response, and getList reads 0 as "total not known yet".
     */
    private int cTotalPage = 0;//total pages

    /**
     * Lets the "no more comments" toast appear only once, however often the user scrolls to the
     * bottom.
     */
    private boolean showNoMore = true;
    /**
     * Set in getList and cleared only in the handler, so scroll events that arrive during a fetch
     * start no second request.
     */
    private boolean loading = false;//a list request is out


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_replies);

        listView = findViewById(R.id.item_list);
        adapter = new StreamAdapter(this, R.layout.item_stream, streams);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((AdapterView<?> adapterView, View view, int pos, long l) -> {
            Stream item = streams.get(pos);
            String id;
            // For the user's own rows the rid is passed, and for other rows the uid; both go out
            // under the same "rid" extra that the detail screen sends back to the server.
            if (App.isMe(item.getUname())) {
                id = item.getRid();
            } else {
                id = item.getUid();
            }
            Intent i = new Intent(this, MyReplyDetailActivity.class);
            i.putExtra("rid", id);
            i.putExtra("origin", item.getOrigin());
            startActivity(i);
        });
        listView.setOnItemLongClickListener((AdapterView<?> adapterView, View view, int pos, long l) -> {
            Stream item = streams.get(pos);
            String code = item.getCode();
            Log.v(TAG, "Open app " + code);
            Tools.openApp(this, code);
            // Returning true marks the long press as handled, so the click listener does not also
            // run.
            return true;
        });
        listView.setOnScrollListener(new ListView.OnScrollListener() {
            private int lastItemIndex;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Loads the next page only when scrolling stops with the adapter's last row
                // visible, e.g. 20 rows, first visible 14 and 6 visible gives 14+6-1 = 19 =
                // getCount()-1.
                if (scrollState == SCROLL_STATE_IDLE && lastItemIndex == adapter.getCount() - 1) {
                    getList();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                lastItemIndex = firstVisibleItem + visibleItemCount - 1;
            }
        });

        progress = findViewById(R.id.progress);
        getList();
    }

    private void getList() {
        Log.d(TAG, "Page " + cPage + "/" + cTotalPage);
        // Once a total is known, every page has been loaded; e.g. with totalPage 3, three
        // successful responses leave cPage at 4.
        if (cTotalPage != 0 && cPage > cTotalPage) {
            if (showNoMore) {
                showNoMore = false;
                notice(R.string.no_more_comments);
            }
        } else if (!loading) {
            loading = true;
            progress.setVisibility(View.VISIBLE);
            // The network call runs off the main thread, and the result goes through the handler,
            // so the views are touched only on the main thread.
            new Thread(() -> {
                Map<String, String> data = new HashMap<>();

                data.put("token", App.token);
                data.put("page", "" + cPage);

                AHResp resp = AHApi.post("center/replies", data);

                Message msg = new Message();
                msg.what = LIST;
                msg.obj = resp;
                handler.sendMessage(msg);
            }).start();
        }
    }

    /**
     * Created during construction on the main thread, so handleMessage runs there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            JSONObject obj;
            JSONArray rs;
            Stream stream;
            AHResp respList;
            switch (msg.what) {
                case LIST:
                    respList = (AHResp) msg.obj;
                    // A response that is not ok counts as a failed read; an ok response with a
                    // nonzero code shows the server's own message instead.
                    if (!respList.isOk()) {
                        notice(R.string.read_data_error);
                    } else if (respList.getCode() == 0) {
                        cPage++;
                        obj = AHApi.singleJson(respList.getData());
                        try {
                            cTotalPage = obj.getInt("totalPage");
                            // A reported total of 0 is raised to 1 so it can't look like
                            // "unknown"; getList then stops after the first page.
                            if (cTotalPage == 0) cTotalPage = 1;

                            rs = new JSONArray(obj.getString("rs"));

                            Gson gson = new Gson();
                            JSONObject temp;
                            for (int i = 0; i < rs.length(); i++) {
                                temp = rs.getJSONObject(i);
                                stream = gson.fromJson(temp.toString(), Stream.class);
                                streams.add(stream);
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "parse app data" + e.getMessage());
                            e.printStackTrace();
                        }
                        adapter.notifyDataSetChanged();
                    } else {
                        notice(respList.getMsg());
                    }
                    // Runs for every outcome, so the spinner hides and later scrolling can fetch
                    // again.
                    progress.setVisibility(View.GONE);
                    loading = false;
                    break;
            }
        }
    };

    private void notice(int msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    private void notice(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
}
