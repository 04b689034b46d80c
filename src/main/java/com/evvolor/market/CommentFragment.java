/*
 * Shows a paged list of comments for one download code and lets a signed-in user post a new
 * comment or a reply to one. getCommentList and postComment each run their request on a background
 * thread and post the AHResp to the handler. On the UI thread, the handler appends a LIST_COMMENT
 * page or inserts an ADD_COMMENT result at the top, then refreshes the adapter. The scroll
 * listener, getCommentList and the handler share cPage, cTotalPage and loading. The handler clears
 * loading after every list answer, so the next page can be requested.
 */
package com.evvolor.market;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.evvolor.market.adapters.CommentAdapter;
import com.evvolor.market.components.AHApi;
import com.evvolor.market.components.AHResp;
import com.evvolor.market.models.Comment;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 评论回复
 *
 * 组件：
 *  ListView 评论列表
 *  EditText 评论内容输入框
 *  ProgressBar 请求进度条
 *  Button 提交按钮
 *  Button 取消回复按钮
 *
 */
public class CommentFragment extends Fragment {
    private static final String TAG = "AHD.CommentFragment";
    /**
     * Message codes that tell the handler which kind of request produced the AHResp in msg.obj.
     */
    private static final int LIST_COMMENT = 0;
    private static final int ADD_COMMENT = 1;

    private List<Comment> comments = new ArrayList<Comment>(); // 评论列表数据
    private ListView commentList; // 评论列表
    private EditText content; // 评论内容输入框
    private ProgressBar progress; // 请求进度条
    private Button button; // 提交按钮
    private Button cancelReply; // 取消回复按钮
    private CommentAdapter adapter; // 评论Adapter

    private String code; // 下载代码
    /**
     * Zero means a top-level comment; a list click sets it to the chosen comment's id, and cancel
     * resets it.
     */
    private int reply = 0; // 回复的id
    private int cPage = 1; // 当前页码
    /**
     * Zero means no page has been loaded yet, so the first getCommentList call is never stopped by
     * the page check.
     */
    private int cTotalPage = 0; // 总页码
    /**
     * Lets the "no more comments" toast appear at most once for the life of this fragment.
     */
    private boolean showNoMore = true; // 是否显示没有更多数据的提示
    /**
     * True while a list request is out, so the same page is not asked for twice.
     */
    private boolean loading = false;

    @Override
     public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_comments, container, false);

        // 获取下载代码
        code = getArguments().getString("code");

        // 评论列表视图
        commentList = rootView.findViewById(R.id.comments_list);
        // The adapter wraps the same comments list the handler adds to, so notifyDataSetChanged is
        // enough to show new rows.
        adapter = new CommentAdapter(getActivity(), R.layout.item_comment, comments);
        commentList.setAdapter(adapter);

        // 点击评论时改变评论回复ID，并显示取消回复按钮
        commentList.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
            Comment comment = comments.get(position);
            // The comment id arrives as a string and must parse as an int, or parseInt throws
            // NumberFormatException.
            reply = Integer.parseInt(comment.getId());
            // The hint names the user being answered; the cancel button below restores it to
            // empty.
            content.setHint(getString(R.string.reply_to)+" "+comment.getUname()+":");
            cancelReply.setVisibility(View.VISIBLE);
        });

        // 评论列表滑动监听器，滑动到当前列表底部即请求下一页数据
        commentList.setOnScrollListener(new AbsListView.OnScrollListener() {
            private int lastItemIndex;
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                Log.d(TAG,"list scroll "+lastItemIndex+"/"+adapter.getCount());
                // Loads more only when scrolling stops with the last adapter row visible: with 20
                // rows and rows 15 to 19 on screen, lastItemIndex is 15+5-1 = 19 = 20-1.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE &&
                        lastItemIndex == adapter.getCount() - 1) {
                    // 请求评论列表接口
                    getCommentList();
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Index of the last visible row, kept for onScrollStateChanged to compare against
                // the adapter count.
                lastItemIndex = firstVisibleItem + visibleItemCount - 1;
            }
        });

        // 评论内容输入框
        content = rootView.findViewById(R.id.content);

        // 请求进度条视图
        progress = rootView.findViewById(R.id.progress);

        // 提交按钮点击监听器，请求评论新增接口
        button = rootView.findViewById(R.id.send);
        button.setOnClickListener(view -> {
            postComment();
        });

        // 取消回复按钮点击监听器，清空评论ID、清空输入框，隐藏自己
        cancelReply = rootView.findViewById(R.id.cancel_reply);
        cancelReply.setOnClickListener(view -> {
            // Clearing reply makes the next post a top-level comment again.
            reply = 0;
            content.setHint("");
            content.setText("");
            cancelReply.setVisibility(View.GONE);
        });

        // 第一次打开页面时请求评论列表接口
        getCommentList();

        return rootView;
    }

    /**
     * 请求评论列表接口，将调用该接口前评论最大页码+1设置为请求的页码
     */
    private void getCommentList() {
        Log.d(TAG,"Page "+cPage+"/"+cTotalPage);
        // Once the last page is loaded, cPage is past cTotalPage: after page 3 of 3, cPage is 4,
        // so no request is made.
        if (cTotalPage != 0 && cPage > cTotalPage) {
            if (showNoMore) {
                showNoMore = false;
                notice(R.string.no_more_comments);
            }
            return;
        }
        // Drops scroll-triggered calls while a page is still on its way, since cPage only advances
        // in the handler.
        if (loading) {
            return;
        }
        loading = true;
        progress.setVisibility(View.VISIBLE);
        // The request runs off the UI thread; its result is passed to the handler because the
        // views may only be touched on the UI thread.
        new Thread(()->{
            Map<String, String> data = new HashMap<>();
            data.put("code",code);
            data.put("page",cPage+"");
            AHResp resp = AHApi.get("comment/list", data);
            Message msg = new Message();
            msg.what = LIST_COMMENT;
            msg.obj = resp;
            handler.sendMessage(msg);
        }).start();
    }

    /**
     * 请求评论新增接口
     */
    private void postComment() {
        // 判断用户是否已经登陆
        String token = App.token;
        // An empty App.token is how a signed-out user is recognised here.
        if(token.equals("")) {
            notice(R.string.not_login);
            return;
        }
        // 判断输入框是否为空
        if(content.getText().toString().equals("")) {
            notice(R.string.comment_content_required);
            content.requestFocus();
        } else {
            progress.setVisibility(View.VISIBLE);
            // The button stays unclickable until the handler processes ADD_COMMENT, which blocks
            // double submissions.
            button.setClickable(false);
            new Thread(()->{
                Map<String, String> data = new HashMap<>();
                data.put("token",token);
                data.put("code",code);
                // The text is read when the thread runs, not when the button was pressed.
                data.put("content",content.getText().toString());
                data.put("reply",reply+"");
                AHResp resp = AHApi.post("comment/do", data);
                Message msg = new Message();
                msg.what = ADD_COMMENT;
                msg.obj = resp;
                handler.sendMessage(msg);
            }).start();
        }
    }

    /**
     * Message处理
     *
     * LIST_COMMENT：
     *  1. 若请求失败，提示网络错误
     *  2. 若返回状态码为0，评论列表最大页为+1，解析数据并添加到评论列表，刷新数据
     *  3. 若返回状态码不为0，提示服务器错误
     *
     * ADD_COMMENT：
     *  1. 若请求失败，提示网络错误
     *  2. 若返回状态码为0，解析数据，将评论添加到列表第一条，刷新数据，清空输入框
     *  3. 若返回状态码不为0，提示服务器错误
     *
     */
    private Handler handler =new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case LIST_COMMENT:
                    AHResp respList = (AHResp) msg.obj;
                    if(!respList.isOk()){
                        notice(R.string.read_data_error);
                    } else {
                        // cPage advances before parsing, so if a JSONException stops the loop
                        // partway, the next request still asks for the following page.
                        if(respList.getCode()==0) {
                            // 当前页数设置为下一页
                            cPage++;
                            // 解析评论列表
                            JSONObject obj = AHApi.singleJson(respList.getData());
                            try {
                                cTotalPage = obj.getInt("totalPage"); // 获取总页数
                                // A totalPage of 0 becomes 1 so the page check can take effect:
                                // after the first load cPage is 2 > 1, and no further request goes
                                // out.
                                if(cTotalPage==0){
                                    cTotalPage = 1;
                                }
                                // The "rs" value is read as a string and parsed again as a JSON
                                // array; each element becomes a Comment through Gson.
                                JSONArray rs = new JSONArray(obj.getString("rs"));
                                Gson gson = new Gson();
                                for(int i=0;i<rs.length();i++) {
                                    JSONObject object = rs.getJSONObject(i);
                                    Comment comment = gson.fromJson(object.toString(), Comment.class);
                                    comments.add(comment);
                                }
                            }catch (JSONException e){
                                Log.e(TAG,"parse comment data"+e.getMessage());
                                e.printStackTrace();
                            }
                            // Runs even after a parse error, so rows added before the failure are
                            // still shown.
                            adapter.notifyDataSetChanged();
                        } else {
                            notice(respList.getMsg());
                        }
                    }
                    progress.setVisibility(View.GONE);
                    // Cleared on every outcome, including network and server errors, so scrolling
                    // can retry.
                    loading = false;
                    break;
                case ADD_COMMENT:
                    AHResp respAdd = (AHResp) msg.obj;
                    if(!respAdd.isOk()){
                        notice(R.string.read_data_error);
                    } else {
                        if(respAdd.getCode()==0) {
                            // 解析评论数据
                            Gson gson = new Gson();
                            Comment comment = gson.fromJson(respAdd.getData(), Comment.class);
                            // Inserted at index 0 so the new comment shows at the top, ahead of
                            // the loaded pages.
                            comments.add(0,comment);
                            adapter.notifyDataSetChanged();
                            // Only the text is cleared; reply and the hint keep their values for
                            // the next post.
                            content.setText("");
                            notice(R.string.comment_posted);
                        } else {
                            notice(respAdd.getMsg());
                        }
                    }
                    // Re-enabled on every outcome so the user can submit again.
                    button.setClickable(true);
                    progress.setVisibility(View.GONE);
                    break;
            }
        }
    };

    /**
     * 用Toast提示消息通知
     * @param id 字符串ID
     */
    private void notice(int id) {
        // An answer that arrives after the screen was left has no one to tell.
        if (getActivity() == null) return;
        Toast.makeText(getActivity(), id, Toast.LENGTH_SHORT).show();
    }

    /**
     * 用Toast提示消息通知
     * @param msg 消息
     */
    private void notice(String msg) {
        // Same guard as the resource-id version, for messages text taken from the server response.
        if (getActivity() == null) return;
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }
}
