package com.norberen.citeboard;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.ListView;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: runs it under Robolectric, its host, against the stand-in of Microsoft's
 * servers (stubs/GraphServer.java), and prints what the screen shows once the page has synced:
 * mvn -q test -Dtest=AppHost [-Dnotebook=folder]. Plays only the host's parts that Robolectric
 * lacks: the sign-in screen's WebView and the passing of time.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
    static Process standIn;

    static void startStandIn(String notebook) throws Exception {
        File log = new File("target/stand-in.log");
        log.delete();
        standIn = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/GraphServer.java", notebook).redirectErrorStream(true).redirectOutput(log).start();
        for (int i = 0; i < 300 && standIn.isAlive(); i++) {
            if (log.exists() && new String(Files.readAllBytes(log.toPath()), "UTF-8").startsWith("listening")) {
                return;
            }
            Thread.sleep(100);
        }
        standIn.destroy();
        throw new IllegalStateException("the stand-in did not start, see " + log);
    }

    static void stopStandIn() throws InterruptedException {
        standIn.destroy();
        standIn.waitFor();
    }

    /** The WebView's part: loads the URL it was asked for, follows redirects, reports the page. */
    static void loadWebView(WebView webView) throws Exception {
        String url = shadowOf(webView).getLastLoadedUrl();
        for (int i = 0; i < 10; i++) {
            HttpsURLConnection conn = (HttpsURLConnection) new URL(url).openConnection();
            conn.setInstanceFollowRedirects(false);
            int status = conn.getResponseCode();
            String location = conn.getHeaderField("Location");
            conn.disconnect();
            if (status / 100 != 3 || location == null) {
                break;
            }
            url = location;
        }
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
    }

    /**
     * Time's part: lets the sync thread and the refresh timer run in real time while Robolectric's
     * clock moves 10 s each 0.1 s, past the sync's two-minute gate. Gives up after a minute.
     */
    static boolean runUntil(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 600 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            Thread.sleep(100);
        }
        return done.call();
    }

    static List<String> headings(MainActivity activity) {
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    static List<String> entries(MainActivity activity, String key) {
        ListView list = (ListView) activity.findViewById(R.id.list_view_sentence);
        List<String> values = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            values.add(((Map<?, ?>) list.getAdapter().getItem(i)).get(key).toString());
        }
        return values;
    }

    @Test
    public void show() throws Exception {
        startStandIn(System.getProperty("notebook", "stubs/notebook"));
        try {
            final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            Intent signIn = shadowOf(activity).getNextStartedActivity();
            if (signIn != null) {
                loadWebView(Robolectric.buildActivity(LoginOnlineOneNoteActivity.class, signIn).setup().get().webView);
            }
            runUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return !headings(activity).isEmpty();
                }
            });
            System.out.println("Headings: " + headings(activity));
            System.out.println("Entries:");
            for (String name : entries(activity, "name")) {
                System.out.println("  " + name);
            }
        } finally {
            stopStandIn();
        }
    }
}
