package com.welmetra.screenplay;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.welmetra.screenplay.tool.Config;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The main screen and renaming the device. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = FastClock.class)
public class MainScreenTest {
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        Box.setUp();
        main = Box.startMain();
    }

    @After
    public void tearDown() {
        main.pause().stop().destroy();
    }

    private String text(int id) {
        return ((TextView) main.get().findViewById(id)).getText().toString();
    }

    /** Name, address, tips per radio button, download QR code, VIP text, version; back twice exits. */
    @Test
    public void mainScreen() throws Exception {
        MainActivity activity = main.get();
        String name = Config.getSingle().getDeviceName();
        ImageView qr = activity.findViewById(R.id.qrcode);
        Box.pump(5000, () -> qr.getDrawable() != null && text(R.id.shareshow_device_name).length() > 0);
        assertEquals(name, text(R.id.shareshow_device_name));
        assertEquals("设备地址：127.0.0.1", text(R.id.shareshow_device_address));
        assertEquals("版本：2.4.6.2", text(R.id.telphone));
        assertEquals("可免费试用VIP", text(R.id.tvVipHintContent));
        assertEquals("免费试用VIP", text(R.id.tvVipBottomContent));
        assertTrue(text(R.id.shareshow_tip).startsWith("1.电脑与本设备连接同一网络"));
        assertTrue(text(R.id.shareshow_tip).endsWith("\n\n5.开通VIP后可不限次数投屏"));
        ((RadioButton) activity.findViewById(R.id.radio_android)).setChecked(true);
        assertTrue(text(R.id.shareshow_tip).contains("安卓投屏软件\n3.在设备列表中选择“" + name + "”"));
        ((RadioButton) activity.findViewById(R.id.radio_ios)).setChecked(true);
        assertTrue(text(R.id.shareshow_tip).contains("苹果投屏软件"));

        Bitmap bitmap = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        int[] pixels = new int[600 * 600];
        bitmap.getPixels(pixels, 0, 600, 0, 0, 600, 600);
        String url = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(600, 600, pixels)))).getText();
        assertEquals("http://www.vendor.example/download/index.html?ssid=TV+Room&ip=127.0.0.1", url);

        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    /** An empty name is refused; a name is saved, shown and carried by the XML replies. */
    @Test
    public void rename() throws Exception {
        View dialog = renameTo("");
        assertEquals("设备名不能为空", ((EditText) dialog.findViewById(R.id.etCustomName)).getError().toString());
        assertEquals("", Config.getSingle().getCustomDeviceName());
        ((RadioButton) dialog.findViewById(R.id.cancel)).setChecked(true);
        renameTo(" 客厅电视 ");
        assertEquals("客厅电视", Config.getSingle().getDeviceName());
        Box.pump(5000, () -> "客厅电视".equals(text(R.id.shareshow_device_name)));

        DatagramSocket phone = Box.phone("127.0.0.2");
        Box.send(phone, 20002, "<xtxk><request category=\"102\"/></xtxk>");
        assertTrue(Box.sent("/127.0.0.2:20002", "name=\"客厅电视\"").endsWith("</xtxk>"));
        Box.send(phone, 20001, Box.request(100, "phone-7", "127.0.0.2"));
        assertTrue(Box.sent("/127.0.0.2:20001", "name=\"客厅电视\"").endsWith("</xtxk.ipz.android>"));
        phone.close();
    }

    /** Opens "update name" (a fresh dialog), types the name and confirms. */
    private View renameTo(String name) {
        main.get().findViewById(R.id.btnUpdateName).performClick();
        Box.pump(2000, () -> main.get().getFragmentManager().findFragmentByTag("device_name") != null);
        View view = main.get().getFragmentManager().findFragmentByTag("device_name").getView();
        ((EditText) view.findViewById(R.id.etCustomName)).setText(name);
        ((RadioButton) view.findViewById(R.id.confirm)).setChecked(true);
        return view;
    }
}
