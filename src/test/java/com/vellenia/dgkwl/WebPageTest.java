/*
 * Tests of the web-page screens and the ad banner, run under Robolectric against the test server
 * and helpers of AppTestBase. A test reaches a page screen either by a click, whose started intent
 * open checks and builds, or by an explicit intent. load then stands in for the web engine: it
 * fetches the URL the view last loaded and passes the page title or the failure to the view's
 * clients. The checks cover headings, toasts, whether the screen finishes, banner visibility and
 * the ads cached as JSON under "ads".
 */
package com.vellenia.dgkwl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.vellenia.context.activity.WebviewSimpleActivity;
import com.vellenia.dgkwl.activity.LoginActivity;
import com.vellenia.dgkwl.activity.MainActivity;
import com.vellenia.dgkwl.activity.WebViewActivity;
import com.vellenia.dgkwl.activity.WelcomeActivity;
import com.vellenia.dgkwl.uitl.SharedPreferencesUtil2;
import com.youth.banner.Banner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The web pages (agreement, privacy, guide, tips, about, by URL) and the banner. */
public class WebPageTest extends AppTestBase {

    /**
     * Fails unless the started intent targets clazz, so a click that opens the wrong screen is
     * caught before anything is built.
     */
    private <T extends Activity> T open(Class<T> clazz, Intent started) {
        assertEquals(clazz.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(clazz, started).setup().get();
    }

    /** Plays the web engine: fetches the page the view last loaded and reports its title or failure to the view's clients. */
    private static String load(WebView view) {
        final String url = shadowOf(view).getLastLoadedUrl();
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(2000);
            c.setReadTimeout(2000);
            // Any status other than 200, such as the 404 for an unknown page type, goes to the
            // WebViewClient as a main-frame HTTP error.
            if (c.getResponseCode() != 200) {
                // WebResourceRequest is an interface, so a dynamic proxy stands in for it:
                // isForMainFrame answers true, getUrl answers the page URL, and every other method
                // answers null, which throws NullPointerException for a method that returns a
                // primitive.
                WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(WebPageTest.class.getClassLoader(),
                        new Class<?>[]{WebResourceRequest.class}, (p, m, a) -> m.getName().equals("isForMainFrame") ? Boolean.TRUE
                                : m.getName().equals("getUrl") ? Uri.parse(url) : null);
                shadowOf(view).getWebViewClient().onReceivedHttpError(view, request,
                        new WebResourceResponse("text/html", "utf-8", c.getResponseCode(), "Error", null, null));
            } else {
                // The non-greedy group takes the first title, and it must sit on one line because
                // . does not match line breaks: "<title>User Agreement</title>" yields "User
                // Agreement".
                Matcher m = Pattern.compile("<title>(.*?)</title>").matcher(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
                // A 200 page without a title fails the test here.
                assertTrue(m.find());
                shadowOf(view).getWebChromeClient().onReceivedTitle(view, m.group(1));
            }
        } catch (IOException e) {
            // A refused or failed connection, such as one to the port from unreachable, is
            // reported with ERROR_CONNECT.
            shadowOf(view).getWebViewClient().onReceivedError(view, WebViewClient.ERROR_CONNECT, e.toString(), url);
        }
        return url;
    }

    /** A local port that was bound and closed again: nothing listens there. */
    private static String unreachable() throws IOException {
        // Port 0 lets the system pick a free port, and the socket is closed before the URL is
        // used, so connections to that port are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    private static String title(Activity web) {
        return ((TextView) web.findViewById(R.id.title_tv)).getText().toString();
    }

    private String page(int type) {
        // Types 1 and 2 are the agreement and privacy pages; types 3, 4 and 6 are the drawer's
        // items.
        return server.getBaseUrl() + "/sjtyApi/app/page?type=" + type;
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void consentLinksOpenAgreementAndPrivacyTitledByThePage() {
        bluetoothReady();
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        int[] links = {R.id.view5, R.id.view7};
        String[] titles = {"User Agreement", "Privacy Policy"};
        for (int i = 0; i < 2; i++) {
            // Under Robolectric the welcome screen stays where it is when the next activity
            // starts, so the consent dialog is still the latest dialog on the second pass.
            ShadowDialog.getLatestDialog().findViewById(links[i]).performClick();
            Activity web = open(WebviewSimpleActivity.class, shadowOf(welcome).getNextStartedActivity());
            assertEquals(page(i + 1), load(web.findViewById(R.id.webview)));
            assertEquals(titles[i], title(web));
        }
    }

    @Test
    public void loginAgreementRowOpensTheAgreementWithoutBanner() {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.xieyi_tv).performClick();
        Activity web = open(WebViewActivity.class, shadowOf(login).getNextStartedActivity());
        assertEquals(page(1), load(web.findViewById(R.id.webview)));
        assertEquals("User Agreement", title(web));
        assertEquals(View.GONE, web.findViewById(R.id.banner).getVisibility());
    }

    @Test
    public void drawerOpensTipsGuideAndAboutKeepingTheirTitles() {
        bluetoothReady();
        login(newPhone(), "pw123456");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        int[] items = {R.id.menu_tip_ll, R.id.menu_optor_ll, R.id.menu_about_ll};
        int[] types = {4, 3, 6};
        String[] titles = {app.getString(R.string.tips), app.getString(R.string.optor), app.getString(R.string.aboutme)};
        for (int i = 0; i < 3; i++) {
            main.findViewById(items[i]).performClick();
            Activity web = open(WebViewActivity.class, shadowOf(main).getNextStartedActivity());
            assertEquals(page(types[i]), load(web.findViewById(R.id.webview)));
            // The heading stays the item's string resource even after load reports the page title.
            assertEquals(titles[i], title(web));
            // Only the tips item, type 4, shows the banner.
            assertEquals(i == 0 ? View.VISIBLE : View.GONE, web.findViewById(R.id.banner).getVisibility());
            assertFalse(web.isFinishing());
        }
    }

    @Test
    public void pageThatFailsToLoadToastsAndCloses() throws IOException {
        // An unknown page type (404), then an unreachable host.
        Intent intent = new Intent(app, WebViewActivity.class).putExtra("web_type", 5);
        Activity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        // Type 5 is unknown to the server, so load reports a 404.
        load(web.findViewById(R.id.webview));
        assertEquals(app.getString(R.string.loading_fail), ShadowToast.getTextOfLatestToast());
        assertTrue(web.isFinishing());

        System.setProperty("backend.url", unreachable());
        // Clearing the record makes the next assertion depend on the second screen's toast, not on
        // the first one's.
        ShadowToast.reset();
        // The copy keeps web_type 5 but targets WebviewSimpleActivity, so the same failure is
        // checked on the other page screen.
        web = Robolectric.buildActivity(WebviewSimpleActivity.class, new Intent(intent).setClass(app, WebviewSimpleActivity.class)).setup().get();
        load(web.findViewById(R.id.webview));
        assertEquals(app.getString(R.string.loading_fail), ShadowToast.getTextOfLatestToast());
        assertTrue(web.isFinishing());
    }

    @Test
    public void startWithoutTypeOrUrlToastsParamsErrAndCloses() {
        Activity web = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        assertEquals(app.getString(R.string.params_err), ShadowToast.getTextOfLatestToast());
        assertTrue(web.isFinishing());
    }

    private static List<String> cachedIds() {
        List<String> ids = new ArrayList<>();
        // Collects each cached ad's id as a string, in the order the JSON array stores them.
        for (JsonElement e : JsonParser.parseString(SharedPreferencesUtil2.getString(RuntimeEnvironment.getApplication(), "ads")).getAsJsonArray()) {
            ids.add(e.getAsJsonObject().get("id").getAsString());
        }
        return ids;
    }

    @Test
    public void bannerShowsNewAdsCachesThemAndOpensTheirPages() {
        bluetoothReady();
        login(newPhone(), "pw123456");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Banner banner = main.findViewById(R.id.banner);
        // Ads arrive asynchronously, so the wait ends only once three slides exist and the first
        // image has been decoded.
        waitFor(() -> banner.getChildCount() == 3 && ((ImageView) banner.getChildAt(0)).getDrawable() != null);
        assertEquals(List.of("4", "3", "2"), cachedIds());   // ad 5 comes without a page: left out

        banner.getChildAt(0).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        Activity web = open(WebViewActivity.class, started);
        assertEquals(server.getBaseUrl() + "/webHtml/html/ad4.html", load(web.findViewById(R.id.webview)));
        assertEquals(app.getString(R.string.app_name), title(web));
        assertEquals(View.GONE, web.findViewById(R.id.banner).getVisibility());

        // Ad 3 is of type1 5: it opens outside the app.
        banner.getChildAt(1).performClick();
        started = shadowOf(main).getNextStartedActivity();
        // ACTION_VIEW with the page URL as its data hands the page to another app.
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(server.getBaseUrl() + "/webHtml/html/ad3.html", started.getDataString());
    }

    @Test
    public void tipsPageShowsCachedAdsAtOnceThenNewOnesFirstKeepingFive() throws IOException {
        JsonArray cache = new JsonArray();
        for (String id : new String[]{"1", "0", "-1"}) {
            // Gson's parser is lenient, so the single quotes and unquoted keys are accepted.
            cache.add(JsonParser.parseString("{id:'" + id + "',html:{coverUrl:'" + server.getBaseUrl()
                    + "/webFile/file/ad1.png',contentUrl:'old" + id + ".html',type1:1}}"));
        }
        SharedPreferencesUtil2.putString(app, "ads", cache.toString());
        Intent tips = new Intent(app, WebViewActivity.class).putExtra("web_type", 4);

        System.setProperty("backend.url", unreachable());
        Banner offline = Robolectric.buildActivity(WebViewActivity.class, tips).setup().get().findViewById(R.id.banner);
        // With the backend closed, the three cached ads show during setup.
        assertEquals(3, offline.getChildCount());

        System.setProperty("backend.url", server.getBaseUrl());
        Activity web = Robolectric.buildActivity(WebViewActivity.class, tips).setup().get();
        Banner banner = web.findViewById(R.id.banner);
        // With the server back, the new ads come first and the cache is cut to five, which drops
        // -1.
        waitFor(() -> banner.getChildCount() == 5);
        assertEquals(List.of("4", "3", "2", "1", "0"), cachedIds());
        // Slide 4 is the old ad 0. Its relative contentUrl is resolved against the fixed https
        // host expected below, not against the test server.
        banner.getChildAt(4).performClick();
        assertEquals("https://app.vendor.example/webHtml/html/old0.html",
                shadowOf(web).getNextStartedActivity().getStringExtra("web_url"));
    }

    @Test
    public void withoutAdsTheThreeLocalImagesShow() {
        server.noAds(true);
        try {
            Activity web = Robolectric.buildActivity(WebViewActivity.class,
                    new Intent(app, WebViewActivity.class).putExtra("web_type", 4)).setup().get();
            Banner banner = web.findViewById(R.id.banner);
            waitFor(() -> banner.getChildCount() == 3);
            for (int i = 0; i < 3; i++) {
                // Robolectric's drawable shadow records the resource each slide's image was
                // created from.
                assertEquals(R.mipmap.gundong1, shadowOf(((ImageView) banner.getChildAt(i)).getDrawable()).getCreatedFromResId());
            }
            assertEquals("", SharedPreferencesUtil2.getString(app, "ads"));
        } finally {
            // Ads are turned back on even if an assertion fails, so later tests still get them.
            server.noAds(false);
        }
    }
}
