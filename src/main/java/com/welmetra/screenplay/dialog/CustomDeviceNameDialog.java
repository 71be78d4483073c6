/*
 * Dialog for editing the device name. The field is prefilled from Config's device name, and a
 * radio group serves as the cancel and confirm buttons. Confirm saves the trimmed text with
 * setCustomDeviceName, hides the keyboard, notifies the optional listener and closes. Cancel only
 * hides the keyboard and closes.
 */
package com.welmetra.screenplay.dialog;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.welmetra.screenplay.R;
import com.welmetra.screenplay.tool.Config;

public class CustomDeviceNameDialog extends BaseDialog {

    /**
     * This is null when the no-argument constructor is used, and then confirm only saves.
     */
    private CustomNameChangeListener listener;
    public CustomDeviceNameDialog() {
    }
    @SuppressLint("ValidFragment")
    public CustomDeviceNameDialog(CustomNameChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public View layout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_custom_device_name, container, false);
        initView(view);
        return view;
    }

    private void initView(View v) {
        EditText etCustomName = v.findViewById(R.id.etCustomName);
        // The watcher is added before setText, so the prefilled name also leaves the cursor at the
        // end, as does every later edit.
        etCustomName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                etCustomName.setSelection(etCustomName.getText().length()); //将光标移到末尾
            }

        });

        etCustomName.setText(Config.getSingle().getDeviceName());
        RadioGroup rgChoose = v.findViewById(R.id.rgChoose);
        // The handler acts only when the new id belongs to a checked RadioButton, so clearing the
        // group, which reports no view, does nothing.
        rgChoose.setOnCheckedChangeListener((group, checkedId) -> {
            View rbItem = group.findViewById(checkedId);
            if (rbItem instanceof RadioButton && ((RadioButton) rbItem).isChecked()) {
                switch (checkedId) {
                    case R.id.cancel:
                        hideSoftInput(etCustomName);
                        dismiss();
                        break;
                    case R.id.confirm:
                        // The check uses the trimmed text, so whitespace-only input is refused too.
                        if (TextUtils.isEmpty(etCustomName.getText().toString().trim())) {
                            // A rejected name shows both a toast and a field error and keeps the
                            // dialog open.
                            Toast.makeText(getActivity(), "设备名不能为空", Toast.LENGTH_SHORT).show();
                            etCustomName.setError("设备名不能为空");
                        } else {
                            // change custom device name
                            Config.getSingle().setCustomDeviceName(etCustomName.getText().toString().trim());
                            hideSoftInput(etCustomName);
                            if (listener != null) {
                                listener.onChange();
                            }
                            dismiss();
                        }
                        break;
                }
            }
        });
    }

    /**
     * Called after a new custom name has been saved, just before the dialog closes.
     */
    public interface CustomNameChangeListener{
        void onChange();
    }
}
