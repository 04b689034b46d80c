/*
 * Collects sign-up fields, posts them to the server on a worker thread and hands the reply back to
 * the main thread as a Message. The click listener checks that username and password are filled
 * in, then builds a form map and calls AHApi.post on the new thread. It wraps the AHResp in a
 * Message tagged MSG_SIGN_UP and sends it to the handler. The handler reports a failed request,
 * logs in and closes the screen on code 0, and otherwise shows the server's message.
 */
package com.evvolor.market;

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

public class SignUpActivity extends SingleActivity {
    private static final String TAG = "AHD.SignUpActivity";
    /**
     * Tags sign-up results so handleMessage can tell them apart; the sender and the check must use
     * the same value.
     */
    private static final int MSG_SIGN_UP = 1;

    private EditText iUsername;
    private EditText iPassword;
    private EditText iRePassword;
    private EditText iEmail;
    private Button signup;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        iUsername = findViewById(R.id.username);
        iPassword = findViewById(R.id.password);
        iRePassword = findViewById(R.id.repeat_password);
        iEmail = findViewById(R.id.email);
        signup = findViewById(R.id.signup);

        signup.setOnClickListener((e) -> {
            String username = iUsername.getText().toString();
            String password = iPassword.getText().toString();
            String rePassword = iRePassword.getText().toString();
            String email = iEmail.getText().toString();

            // Only username and password are required here; rePassword and email are sent as
            // typed, even when empty.
            if (username.equals("") || password.equals("")) {
                String info = getString(R.string.username_password_required);
                Toast.makeText(this, info , Toast.LENGTH_SHORT).show();
            } else {
                // The request runs off the main thread, and its result goes back through the
                // handler rather than touching views here.
                new Thread(() -> {
                    Map<String, String> data= new HashMap<String, String>();
                    data.put("username", username);
                    data.put("password", password);
                    data.put("rePassword", rePassword);
                    data.put("email", email);

                    AHResp resp = AHApi.post("user/signup", data);
                    Message msg = new Message();
                    msg.what = MSG_SIGN_UP;
                    msg.obj = resp;
                    handler.sendMessage(msg);
                }).start();
            }
        });
    }

    /**
     * A no-argument Handler binds to the Looper of the thread that creates it; this field is set
     * while the activity is built on the main thread, so Toasts and finish() run there.
     */
    private Handler handler = new Handler () {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_SIGN_UP) {
                AHResp resp = (AHResp) msg.obj;
                // isOk is false only when the AHResp came from its no-argument constructor,
                // meaning no usable reply was read.
                if (!resp.isOk()) {
                    String info = getString(R.string.read_data_error);
                    Toast.makeText(SignUpActivity.this, info, Toast.LENGTH_SHORT).show();
                } else if (resp.getCode() == 0) {
                    String data = resp.getData();
                    JSONObject obj = AHApi.singleJson(data);

                    try {
                        // getString throws JSONException if any of the three keys is missing, so
                        // the screen then stays open and the error is only logged.
                        App.login(obj.getString("token"), obj.getString("username"), obj.getString("avatar"));
                        finish();
                    } catch (JSONException e) {
                        Log.e(TAG, "parse login data" + e.getMessage());
                        e.printStackTrace();
                    }

                } else {
                    // Any non-zero code is treated as a server-side refusal, and its msg is shown
                    // as is.
                    Toast.makeText(SignUpActivity.this, resp.getMsg(), Toast.LENGTH_SHORT).show();
                }
            }
        }
    };
}
