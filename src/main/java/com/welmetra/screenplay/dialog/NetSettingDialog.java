/*
 * Shows a network-problem hint whose text depends on a type code. Its settings button tries a
 * chain of Wi-Fi settings screens chosen by device model, and every click dismisses the dialog.
 */
package com.welmetra.screenplay.dialog;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.hd.nethelper.NetHelper;
import com.welmetra.screenplay.App;
import com.welmetra.screenplay.R;

public class NetSettingDialog extends BaseDialog implements View.OnClickListener{

    private int type;

    public NetSettingDialog() {
    }

    /**
     * Type is also stored in the arguments so a dialog recreated through the no-argument
     * constructor can restore it in layout.
     */
    @SuppressLint("ValidFragment")
    public NetSettingDialog(int type){
        this.type=type;
        Bundle args=new Bundle();
        args.putInt("type",type);
        setArguments(args);
    }

    public static final int VIP_INFO_ERROR=0;
    public static final int SYSTEM_NET_ERROR = 1;

    @Override
    public View layout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_net_setting_hint, container, false);
        // Without arguments, type stays at its default 0, which is VIP_INFO_ERROR.
        if (getArguments()!=null) type=getArguments().getInt("type");
        initView(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        setSize(0.4f, 0.3f);

    }

    private void initView(View view) {
        view.findViewById(R.id.btnSetting).setOnClickListener(this);
        view.findViewById(R.id.btnCancel).setOnClickListener(this);
        TextView content= view.findViewById(R.id.content);
        // Only SYSTEM_NET_ERROR shows the network hint; any other value, VIP_INFO_ERROR included,
        // shows the VIP error text.
        content.setText(type==SYSTEM_NET_ERROR?R.string.net_set_hint:R.string.vip_error_hint);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnSetting) {
                try {
                    // Screens are tried in order: a vendor Wi-Fi activity on matching devices, a
                    // model-specific action for MODEL4 or MODEL8, then the standard Wi-Fi
                    // settings.
                    if (App.isSP3OrV201()) {
                        Intent intent = new Intent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ComponentName comp = new ComponentName("com.coolux.setting", "com.coolux.wifi.MyWifiActivity");
                        intent.setComponent(comp);
                        startActivity(intent);
                    } else if (App.MODEL4.equals(App.model) || App.MODEL8.equals(App.model)) {
                        startActivity(new Intent("com.rk_itvui.settings.network.wifi.kitkat.Wifi_setting"));
                    } else {
                        // 其它设备 跳转系统网络设置
                        try {
                            startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                        } catch (Exception e) {
                            e.printStackTrace();
                            try {
                                 // If the standard Wi-Fi settings action throws, NetHelper is
                                 // tried next, and after that the accessibility settings as a last
                                 // resort.
                                 NetHelper.openNetSetting(App.getApp());
                            } catch (Exception e2) {
                                e2.printStackTrace();
                                startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Reached when the chosen screen, or the accessibility fallback, fails to
                    // start; it tells the user to open network settings by hand.
                    Toast.makeText(App.getApp(), "界面跳转失败,请手动进入网络设置界面进行设置!", Toast.LENGTH_SHORT).show();
                }
        }

        // Runs after every click, whether or not a settings screen was opened.
        dismiss();
    }
}
