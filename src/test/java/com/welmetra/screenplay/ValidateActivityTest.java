/*
 * Robolectric test of ValidateActivity's refusal path. With a fixed serial it checks the shown
 * serial, that a click with an empty code shows no toast, and that a wrong code shows a failure
 * toast while the app stays unauthorised on the same screen.
 */
package com.welmetra.screenplay;

import android.os.Build;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welmetra.screenplay.tool.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ValidateActivityTest {

    /** Not authorised, the SN is shown; an empty code does nothing, a wrong one is refused. */
    @Test
    public void wrongCodeIsRefused() {
        // Build.SERIAL is a static final field, so it is set by reflection before the activity is
        // built; the expected label keeps only the digits after the letter prefix.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "TVBOX123456789");
        ValidateActivity activity = Robolectric.buildActivity(ValidateActivity.class).setup().get();
        assertEquals("设备SN码：123456789", ((TextView) activity.findViewById(R.id.tvSn)).getText().toString());
        EditText code = activity.findViewById(R.id.etCode);
        LinearLayout root = (LinearLayout) code.getParent();

        // The third child of the code field's parent is clicked as the submit button, found only
        // by its position in the layout.
        root.getChildAt(2).performClick();
        assertNull(ShadowToast.getLatestToast());

        code.setText("123456");
        root.getChildAt(2).performClick();
        assertEquals("验证失败", ShadowToast.getTextOfLatestToast());
        assertFalse(Config.getSingle().isAuthorization());
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
