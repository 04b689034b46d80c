/*
 * Shows the paged replies for one item and lets the user reply to one of them. The origin and rid
 * come from the launching intent and go with every page request to "center/replyDetail", while
 * postComment sends a new reply to "comment/do". Both background threads post to one handler,
 * which tells them apart by the LIST and ADD codes. Tapping a row written by someone else makes it
 * the reply target, storing its id and code, and shows the reply area; the cancel button clears
 * that target.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.evvolor.market.adapters.ReplyAdapter;
import com.evvolor.market.components.AHApi;
import com.evvolor.market.components.AHResp;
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

public class MyReplyDetailActivity extends SingleActivity {

    private static final String TAG = "AHD." + MyReplyDetailActivity.class.getSimpleName();

    /**
     * Message codes for the handler: LIST marks a page response and ADD marks the response to a
     * posted reply.
     */
    private static final int LIST = 0x00;
    private static final int ADD = 0x01;
    /**
     * Read once from the intent in onCreate and sent unchanged with every page request.
     */
    private String origin;
    private String rid;


    private ListView listView;

    private EditText content;
    private Button button;
    private Button cancelReply;
    private ReplyAdapter adapter;
    private List<Stream> items = new ArrayList<>();
    /**
     * Code of the selected reply target; it is empty when no row is selected and is sent with each
     * post.
     */
    private String code = "";


    private ProgressBar progress;
    private LinearLayout replyArea;

    /**
     * 0 when no row is selected; it is set from a tapped row's id and set back to 0 by cancel.
     */
    private int reply = 0;//the id of replying comment

    private int cPage = 1;//current page
    private int cTotalPage = 0;//total pages

    private boolean showNoMore = true;
    private boolean loading = false;//a list request is out

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_reply_detail);


        Intent intent = getIntent();
        origin = intent.getStringExtra("origin");
        rid = intent.getStringExtra("rid");

        listView = findViewById(R.id.reply_list);
        adapter = new ReplyAdapter(this, R.layout.item_reply, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((AdapterView<?> adapterView, View view, int pos, long l) -> {
            Stream item = items.get(pos);
            // Rows whose username matches the current user can't be picked as a target.
            if (!App.username.equals(item.getUname())) {
                replyArea.setVisibility(View.VISIBLE);
                code = item.getCode();
                // Integer.parseInt throws NumberFormatException if the row's id is not a decimal
                // integer.
                reply = Integer.parseInt(item.getId());
                // The hint names the target, e.g. the reply_to text, then a space, then the
                // username and a colon.
                content.setHint(getString(R.string.reply_to) + " " + item.getUname() + ":");
            }
        });
        listView.setOnScrollListener(new ListView.OnScrollListener() {
            private int lastItemIndex;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                Log.d(TAG, "list scroll " + lastItemIndex + "/" + adapter.getCount());
                // Uses the same paging trigger as the replies list: scrolling has stopped and the
                // adapter's last row is visible.
                if (scrollState == SCROLL_STATE_IDLE && lastItemIndex == adapter.getCount() - 1) {
                    getReplyList();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                lastItemIndex = firstVisibleItem + visibleItemCount - 1;
            }
        });


        content = findViewById(R.id.content);
        // Must be found before getReplyList runs at the end of onCreate, because getReplyList
        // shows this spinner.
        progress = findViewById(R.id.progress);
        replyArea = findViewById(R.id.reply_area);

        button = findViewById(R.id.send);
        button.setOnClickListener((View v) -> postComment());
        cancelReply = findViewById(R.id.cancel_reply);
        cancelReply.setOnClickListener((view) -> {
            reply = 0;
            code = "";
            content.setHint("");
            content.setText("");
            replyArea.setVisibility(View.GONE);
        });
        getReplyList();
    }

    private void getReplyList() {
        // The token is read on the main thread before the worker starts; the worker reads cPage
        // when it runs.
        String token = App.token;
        Log.d(TAG, "Page " + cPage + "/" + cTotalPage);
        if (cTotalPage != 0 && cPage > cTotalPage) {
            if (showNoMore) {
                showNoMore = false;
                notice(R.string.no_more_comments);
            }
        } else if (!loading) {
            loading = true;
            progress.setVisibility(View.VISIBLE);
            new Thread(() -> {
                Map<String, String> data = new HashMap<>();
                data.put("token", token);
                data.put("origin", origin);
                data.put("rid", rid);
                data.put("page", "" + cPage);

                AHResp resp = AHApi.post("center/replyDetail", data);

                Message msg = new Message();
                msg.what = LIST;
                msg.obj = resp;
                handler.sendMessage(msg);
            }).start();
        }
    }


    private void postComment() {
        String token = App.token;
        // An empty token means the user is not logged in, and only a notice is shown.
        if (!token.equals("")) {
            if (content.getText().toString().equals("")) {
                notice(R.string.comment_content_required);
                content.requestFocus();
            } else {
                progress.setVisibility(View.VISIBLE);
                // Send stays disabled until the handler's ADD branch turns it back on, so a second
                // tap can't post twice during a request.
                button.setClickable(false);
                new Thread(() -> {
                    Map<String, String> data = new HashMap<>();
                    data.put("token", token);
                    data.put("content", content.getText().toString());
                    // Sends the target selected at this moment; posting does not clear it, so
                    // later posts go to the same target until cancel.
                    data.put("reply", reply + "");
                    data.put("code", code);


                    AHResp resp = AHApi.post("comment/do", data);

                    Message msg = new Message();
                    msg.what = ADD;
                    msg.obj = resp;
                    handler.sendMessage(msg);
                }).start();
            }
        } else {
            notice(R.string.not_login);
        }
    }


    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            JSONObject obj;
            JSONArray rs;
            Stream item;
            AHResp respList;
            AHResp respAdd;
            switch (msg.what) {
                case LIST:
                    respList = (AHResp) msg.obj;
                    if (!respList.isOk()) {
                        notice(R.string.read_data_error);
                    } else if (respList.getCode() == 0) {
                        // The page counter moves forward before parsing, as in the replies list; a
                        // total of 0 is then raised to 1 so paging stops.
                        cPage++;
                        obj = AHApi.singleJson(respList.getData());
                        try {
                            cTotalPage = obj.getInt("totalPage");
                            if (cTotalPage == 0) cTotalPage = 1;

                            rs = new JSONArray(obj.getString("rs"));

                            Gson gson = new Gson();
                            JSONObject temp;
                            for (int i = 0; i < rs.length(); i++) {
                                temp = rs.getJSONObject(i);
                                item = gson.fromJson(temp.toString(), Stream.class);
                                items.add(item);
                            }
                        } catch (JSONException e) {
                            Log.e(TAG, "parse comment data" + e.getMessage());
                            e.printStackTrace();
                        }
                        adapter.notifyDataSetChanged();
                    } else {
                        notice(respList.getMsg());
                    }
                    progress.setVisibility(View.GONE);
                    loading = false;
                    break;
                case ADD:
                    respAdd = (AHResp) msg.obj;
                    if (!respAdd.isOk()) {
                        notice(R.string.read_data_error);
                    } else if (respAdd.getCode() == 0) {
                        Gson gson = new Gson();
                        // The response data of a successful post is parsed as one Stream and put
                        // at index 0 so it appears first; it does not change cPage or cTotalPage.
                        item = gson.fromJson(respAdd.getData(), Stream.class);
                        items.add(0, item);
                        adapter.notifyDataSetChanged();
                        // Only the text is cleared; the reply area and the target stay as they
                        // were.
                        content.setText("");
                        notice(R.string.comment_posted);
                    } else {
                        notice(respAdd.getMsg());
                    }
                    // Runs for every ADD outcome; it leaves the loading flag alone because posting
                    // never sets it.
                    button.setClickable(true);
                    progress.setVisibility(View.GONE);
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
