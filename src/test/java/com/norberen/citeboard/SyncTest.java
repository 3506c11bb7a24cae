package com.norberen.citeboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Sign-in and sync against the stand-in of Microsoft's servers, serving the sample notebook. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    MainActivity activity;
    LoginOnlineOneNoteActivity login;

    @BeforeClass
    public static void startStandIn() throws Exception {
        AppHost.startStandIn("stubs/notebook");
    }

    @AfterClass
    public static void stopStandIn() throws Exception {
        AppHost.stopStandIn();
    }

    @Before
    public void startWithoutCache() throws Exception {
        activity = MainActivityTest.startApp(null);
        login = Robolectric.buildActivity(LoginOnlineOneNoteActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
    }

    @Test
    public void signInRedirectStoresCodeAndClearsTokens() throws Exception {
        AppSettings.syncEnabled = false;
        assertTrue(shadowOf(login.webView).getLastLoadedUrl()
                .startsWith("https://login.microsoftonline.com/common/oauth2/v2.0/authorize?"));
        AppSettings.accessToken = "old";
        AppSettings.refreshToken = "old";
        AppSettings.pageId = "old";
        OneNoteSync.lastCheckMillis = 5;
        AppHost.loadWebView(login.webView);
        assertFalse(AppSettings.authCode.isEmpty());
        assertEquals("", AppSettings.accessToken + AppSettings.refreshToken + AppSettings.pageId);
        assertEquals(0, OneNoteSync.lastCheckMillis);
        assertTrue(login.isFinishing());

        WebView webView = login.webView;
        shadowOf(webView).getWebViewClient().onPageFinished(webView,
                "https://login.microsoftonline.com/common/oauth2/nativeclient?code=c1&username=me%40mail.example");
        assertEquals("c1", AppSettings.authCode);
        assertEquals("me@mail.example", AppSettings.userId);
    }

    @Test
    public void syncedPageIsCachedAndShown() throws Exception {
        AppHost.loadWebView(login.webView);
        assertTrue(AppHost.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !AppHost.headings(activity).isEmpty();
            }
        }));
        assertFalse(AppSettings.accessToken.isEmpty() || AppSettings.userId.isEmpty());
        assertEquals(Arrays.asList("Greetings", "Addresses", "Links"), AppHost.headings(activity));
        assertEquals(Arrays.asList("Kind regards,\nAnn", "Thank you for your message."),
                AppHost.entries(activity, "value"));
        String page = String.join("", Files.readAllLines(Paths.get("stubs/notebook/CiteBoard/CiteBoard.html")));
        assertEquals(page, WebTextUtils.readTextFile(AppSettings.htmlFilePath));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void rejectedAccessTokenIsRefreshed() throws Exception {
        AppHost.loadWebView(login.webView);
        assertTrue(AppHost.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !AppSettings.userId.isEmpty();
            }
        }));
        final String refreshToken = AppSettings.refreshToken;
        AppSettings.accessToken = "rejected";
        AppSettings.pageId = "";
        OneNoteSync.lastCheckMillis = 0;
        assertTrue(AppHost.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !AppSettings.refreshToken.equals(refreshToken);
            }
        }));
        assertNotEquals("rejected", AppSettings.accessToken);
    }
}
