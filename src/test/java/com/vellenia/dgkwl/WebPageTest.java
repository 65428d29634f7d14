package com.vellenia.dgkwl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellenia.dgkwl.activity.MainActivity;
import com.vellenia.dgkwl.activity.WebViewActivity;
import com.youth.banner.Banner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class WebPageTest extends AppTestBase {

    @Test
    public void probe() {
        bluetoothReady();
        login(newPhone(), "pw123456");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.menu_tip_ll).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        System.out.println("INTENT " + intent + " " + intent.getExtras());
        ActivityController<WebViewActivity> c = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        WebViewActivity web = c.get();
        android.webkit.WebView wv = web.findViewById(R.id.webview);
        System.out.println("URL " + shadowOf(wv).getLastLoadedUrl());
        System.out.println("TITLE " + ((TextView) web.findViewById(R.id.title_tv)).getText());
        Banner banner = web.findViewById(R.id.banner);
        waitFor(() -> banner.getChildCount() == 3);
        final ImageView iv = (ImageView) banner.getChildAt(0);
        long end = System.currentTimeMillis() + 5000;
        while (iv.getDrawable() == null && System.currentTimeMillis() < end) {
            idleFor(10);
            try { Thread.sleep(20); } catch (InterruptedException e) { }
        }
        System.out.println("DRAWABLE " + iv.getDrawable() + " " + iv.getWidth());
    }
}
