package com.norberen.citeboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String PAGE = "<html><head><title>CiteBoard</title></head><body>"
            + "<h1>Quotes</h1><p>To be</p><br/><p>or not</p><br/><br/><p>Carpe diem</p>"
            + "<h1>Links</h1><p>Docs https://docs.example</p></body></html>";

    MainActivity activity;

    /** Resets the static state an earlier test left, writes the cached page and starts the app. */
    static MainActivity startApp(String cachedPage) throws Exception {
        MainActivity.started = false;
        AppSettings.syncEnabled = true;
        AppSettings.authCode = "";
        AppSettings.accessToken = "";
        AppSettings.refreshToken = "";
        AppSettings.userId = "";
        AppSettings.pageId = "";
        AppSettings.pageContent = "";
        OneNoteSync.lastCheckMillis = 0;
        File docs = RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        docs.mkdirs();
        File cache = new File(docs, "CiteBoard.Html");
        cache.delete();
        if (cachedPage != null) {
            WebTextUtils.writeTextFile(cache.getPath(), cachedPage);
        }
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Draws the screen while the clock moves, so the drawer's animation runs to its end. */
    static void settle(MainActivity activity) {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            activity.getWindow().getDecorView().draw(new android.graphics.Canvas(
                    android.graphics.Bitmap.createBitmap(10, 10, android.graphics.Bitmap.Config.ARGB_8888)));
        }
    }

    @Before
    public void setUp() throws Exception {
        activity = startApp(PAGE);
    }

    @Test
    public void startListsHeadingsAndFirstSectionAndOpensSignIn() {
        assertEquals(java.util.Arrays.asList("Quotes", "Links"), AppHost.headings(activity));
        assertEquals(java.util.Arrays.asList("To be", "Carpe diem"), AppHost.entries(activity, "name"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoginOnlineOneNoteActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void choosingHeadingListsItsEntriesAndClosesDrawer() {
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
        activity.onNavigationItemSelected(nav.getMenu().getItem(1));
        settle(activity);
        assertEquals(java.util.Arrays.asList("Docs https://docs.example"), AppHost.entries(activity, "name"));
        assertFalse(drawer.isDrawerVisible(GravityCompat.START));
    }

    @Test
    public void backClosesOpenDrawer() {
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        activity.onBackPressed();
        settle(activity);
        assertFalse(drawer.isDrawerVisible(GravityCompat.START));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void recreatedActivityShowsThePageAndTakesNewContent() throws Exception {
        final MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        assertEquals(java.util.Arrays.asList("Quotes", "Links"), AppHost.headings(again));
        assertEquals(java.util.Arrays.asList("To be", "Carpe diem"), AppHost.entries(again, "name"));
        AppSettings.pageContent = "<html><body><h1>News</h1><p>fresh</p></body></html>";
        assertTrue(AppHost.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return AppHost.headings(again).equals(java.util.Arrays.asList("News"));
            }
        }));
    }

    @Test
    public void sectionEntriesJoinLinesUntilDoubleBreak() throws Exception {
        activity = startApp("<html><body><h1>Rules</h1><p>a</p><p>b</p><br/><br/>"
                + "<p>x</p><br/><p>y</p><br/><br/><p>z</p><h1>Next</h1><p>n</p></body></html>");
        assertEquals(java.util.Arrays.asList("a\nb", "x\ny", "z"), AppHost.entries(activity, "value"));
    }
}
