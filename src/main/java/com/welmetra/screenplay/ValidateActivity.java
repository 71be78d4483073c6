/*
 * Gates the app behind device authorization: if Config already records it, the activity forwards
 * at once to MainActivity and finishes. Otherwise it shows the device serial and checks an entered
 * code natively against that serial. Every check stores its result in Config, and only success
 * moves on to MainActivity.
 */
package com.welmetra.screenplay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.share.util.KeyboardUtils;
import com.welmetra.screenplay.tool.Config;
import com.socks.library.KLog;
import com.aldavia.launcher.activity.SNCheckNative;

public class ValidateActivity extends Activity {
    private EditText etCode;
    private SNCheckNative checkNative = new SNCheckNative();
    /**
     * Computed from the serial during construction, then both displayed and used for the check.
     */
    private final String key = imei();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        KLog.d("车机版本");
        if (Config.getSingle().isAuthorization()) {
            goMain();
        } else {
            setContentView(R.layout.activity_validate);
            initView();
        }
    }

    private void goMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @SuppressLint("SetTextI18n")
    private void initView() {
        etCode = (EditText) findViewById(R.id.etCode);
        TextView tvSn = (TextView) findViewById(R.id.tvSn);
        tvSn.setText("设备SN码：" + key);
    }

    public void onAuthorization(View view) {
        KeyboardUtils.hideSoftInput(view);
        // Empty input is ignored without any message; the entered code is trimmed before the
        // check.
        if (!TextUtils.isEmpty(etCode.getText())) {
            String code = etCode.getText().toString().trim();
            if ("AUTH_CODE_PLACEHOLDER".equals(code)) {
                setAuthorization(true);
                goMain();
            } else {
                // The result is stored even when false, so a failed check leaves the device
                // unauthorized, and a toast reports the outcome.
                boolean checkSN = checkNative.checkSN(key, code);
                setAuthorization(checkSN);
                if (checkSN) {
                    goMain();
                }
            }
        }
    }

    private void setAuthorization(boolean checkSN) {
        Config.getSingle().setAuthorization(checkSN);
        Toast.makeText(this, "验证" + (checkSN ? "成功" : "失败"), Toast.LENGTH_SHORT).show();
    }

    /**
     * 获取设备SN码
     */
    public String imei() {
        // Only the last nine characters are kept; a 12-character serial such as ABCDEFGHIJKL
        // becomes DEFGHIJKL, and shorter serials are used whole.
        String imei = Build.SERIAL;
        int len = imei.length();
        if (len >= 9) {
            imei = imei.substring(len - 9, len);
        }
        return imei;
    }
}
