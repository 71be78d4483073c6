/*
 * Asks the user to confirm or cancel, passes true or false to an optional MessageCallback, then
 * dismisses.
 */
package com.welmetra.screenplay.dialog;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welmetra.screenplay.R;
import com.welmetra.screenplay.impl.MessageCallback;

public class LimitDeviceDialog extends BaseDialog {

    /**
     * Null when the no-argument constructor is used, in which case either button only dismisses.
     */
    private MessageCallback<Boolean> callback;

    @SuppressLint("ValidFragment")
    public LimitDeviceDialog( @NonNull MessageCallback<Boolean> callback) {
        this();
        this.callback = callback;
    }

    @SuppressLint("ValidFragment")
    public LimitDeviceDialog() {
    }

    @Override
    public View layout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_limit_device_2, container,false);
        initView(view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        setSize(0.5f, 0.5f);
    }

    private void initView(View view) {
        view.findViewById(R.id.btnConfirm).setOnClickListener(v-> {
            // Confirm reports true and cancel reports false; both dismiss afterwards.
            if (callback != null) callback.callback(true);
            dismiss();
        });

        view.findViewById(R.id.btnCancel).setOnClickListener(v-> {
            if (callback != null) callback.callback(false);
            dismiss();
        });

    }

    /**
     * Only delegates to the superclass show.
     */
    public void show(FragmentManager manager, String tag) {
        super.show(manager, tag);
    }
}
