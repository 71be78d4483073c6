/*
 * Base DialogFragment that removes the title bar and gives the window a transparent background,
 * then delegates view creation to the subclass's layout method. It also offers helpers that size
 * the dialog window as a fraction of the screen. Other helpers show or hide the soft keyboard,
 * either for an activity's focused view or for a given view.
 */
package com.welmetra.screenplay.dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import com.welmetra.screenplay.App;

public abstract class BaseDialog extends DialogFragment {


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable(0));
        return layout(inflater, container, savedInstanceState);
    }

    public abstract View layout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    /**
     * Multiplies the display's pixel size by each fraction and truncates the result. On a 1920 by
     * 1080 display, 0.8 and 0.9 give 1536 by 972. It reads getDialog and getActivity, so both must
     * be non-null when it is called.
     */
    protected void setSize(float widthPercent,float heightPercent) {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        display.getMetrics(dm);
        int width = (int) (dm.widthPixels*widthPercent);
        int height = (int) (dm.heightPixels*heightPercent);
        getDialog().getWindow().setLayout(width, height);
    }

    protected void showSoftInput(Activity activity){
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm != null) {
            View view = activity.getCurrentFocus();
            // When nothing has focus, a new detached View stands in so the manager still receives
            // a view.
            if(view == null){
                view = new View(activity);
            }
            imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
        }
    }

    protected void showSoftInput(View view){
        InputMethodManager imm = (InputMethodManager) App.getApp().getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm != null) {
            // The view is made focusable and takes focus before the forced show request.
            view.setFocusable(true);
            view.setFocusableInTouchMode(true);
            view.requestFocus();
            imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
        }
    }

    protected void hideSoftInput(Activity activity){
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm != null) {
            View view = activity.getCurrentFocus();
            if(view == null){
                view = new View(activity);
            }
            // With no focused view, the new View's window token is passed as is.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0); //隐藏键盘
        }
    }

    protected void hideSoftInput(View view){
        InputMethodManager imm = (InputMethodManager) App.getApp().getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0); //隐藏键盘
        }
    }
}
