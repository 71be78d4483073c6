package com.welmetra.screenplay;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welmetra.screenplay.service.LimitDeviceService;
import com.welmetra.screenplay.view.ShareMediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import stubserver.StubServer;

/**
 * The start: does the host's part and no more. The box's Wi-Fi is at 127.0.0.1, MainActivity is its
 * top task and SystemClock.sleep really sleeps; Robolectric builds App and the launcher activity from
 * the manifest, the services the app asks for are created and started, ShareMediaPlayer gets its
 * surface, the stubs/ server answers for the outside hosts, the main screen's texts are printed and
 * drawn to target/main-screen.png, and the main looper runs for -Dstart.seconds, so that UDP
 * 20001/20002 and HTTP 8080 answer other processes (send from another loopback address, 127.0.0.2).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = FastClock.class)
public class StartExample {
    static {
        FastClock.divisor = 1; // real time
    }

    @Test
    public void start() throws Exception {
        LimitDeviceService.BROADCAST_ADDRESS = "127.0.0.1";
        StubServer.start(80, new File("target"));
        App app = (App) RuntimeEnvironment.getApplication();
        Box.setAddress("127.0.0.1");
        Box.foreground(true);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(main, launcher).setup().get();
        ShareMediaPlayer player = activity.findViewById(R.id.media_player);
        player.surfaceCreated(player.getHolder());
        Box.pump(3000);

        View root = activity.getWindow().getDecorView();
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888);
        root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1280, 720);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/main-screen.png; serving until the time is up");
        Box.pump(Long.getLong("start.seconds", 60) * 1000);
    }

    private static void printTexts(View view) {
        if (view instanceof TextView && view.isShown()) {
            System.out.println("screen: " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
