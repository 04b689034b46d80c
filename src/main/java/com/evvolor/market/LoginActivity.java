/*
 * Sign-in screen that checks both fields are filled, then posts them to user/login on a background
 * thread. The handler receives the AHResp on the UI thread. On code 0 it passes the token,
 * username and avatar from the response data to App.login and closes the screen; on any failure it
 * shows a toast and stays open. The sign-up button opens SignUpActivity instead.
 */
package com.evvolor.market;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.evvolor.market.components.AHApi;
import com.evvolor.market.components.AHResp;
import com.evvolor.market.views.SingleActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登陆界面
 *
 * 布局变量：
 *  EditText 用户名输入框
 *  EditText 密码输入框
 *
 */

public class LoginActivity extends SingleActivity implements View.OnClickListener {
    private static final String TAG = "AHD.LoginActivity";
    /**
     * The only message code the handler acts on; other codes are ignored.
     */
    private static final int MSG_SIGN_IN = 1;

    private EditText iUsername; // 用户名输入框
    private EditText iPassword; // 密码输入框

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // 获取输入框ID并设置点击事件监听
        iUsername = findViewById(R.id.username);
        iPassword = findViewById(R.id.password);
        Button signIn = findViewById(R.id.signin);
        Button signUp = findViewById(R.id.signup);
        signIn.setOnClickListener(this);
        signUp.setOnClickListener(this);
    }

    /**
     * 按钮点击事件
     * @param view 按钮视图对象
     */
    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.signin:
                // 提交登陆
                String username = iUsername.getText().toString();
                String password = iPassword.getText().toString();
                // Both fields must be non-empty before any request is made; whitespace-only input
                // still passes this check.
                if(username.equals("") || password.equals("")) {
                    Toast.makeText(this, getString(R.string.username_password_required), Toast.LENGTH_SHORT).show();
                    return;
                }
                // The post runs off the UI thread, and the result returns through the handler.
                new Thread(() -> {
                    Map<String, String> data = new HashMap<>();
                    data.put("username", username);
                    data.put("password", password);
                    AHResp resp = AHApi.post("user/login", data);

                    Message msg = new Message();
                    msg.what = MSG_SIGN_IN;
                    msg.obj = resp;
                    handler.sendMessage(msg);
                }).start();
                break;
            case R.id.signup:
                // 跳转至注册页面
                Intent intent = new Intent(this, SignUpActivity.class);
                // With CLEAR_TOP, if SignUpActivity is already in the task, the activities above
                // it are closed and that one is shown.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                break;
        }
    }

    /**
     * Message处理函数
     *
     * MSG_SIGN_IN：
     *      1. 请求失败或AHResp请求过程出错，提示网络错误
     *      2. 若返回状态码为0，解析数据，登陆成功
     *      3. 若返回状态码不为0，提示服务器错误
     *
     */
    private Handler handler =new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==MSG_SIGN_IN) {
                AHResp resp = (AHResp) msg.obj;
                // isOk being false covers a failed request; a reply from the server with a
                // non-zero code goes to the else branch.
                if(!resp.isOk()){
                    Toast.makeText(LoginActivity.this, getString(R.string.read_data_error), Toast.LENGTH_SHORT).show();
                } else {
                    if(resp.getCode()==0) {
                        String data = resp.getData();
                        JSONObject obj = AHApi.singleJson(data);
                        try {
                            //存储登陆信息
                            App.login(obj.getString("token"),obj.getString("username"),obj.getString("avatar"));
                            Log.v(TAG, "signed in");
                            // Closes the login screen only after the login data was handed to
                            // App.login.
                            finish();
                        }catch (JSONException e){
                            Log.e(TAG,"parse login data"+e.getMessage());
                            Toast.makeText(LoginActivity.this, getString(R.string.read_data_error), Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    } else {
                        // Non-zero codes show the message text the server sent back.
                        Toast.makeText(LoginActivity.this, resp.getMsg(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    };
}
