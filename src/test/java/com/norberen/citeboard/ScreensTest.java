package com.norberen.citeboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The options menu and the screens it opens: status, register, about; the licence gates. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /** Picks the item from the toolbar's menu (inflated from R.menu.main) and returns what it starts. */
    static Intent clickMenu(MainActivity main, int id) {
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(main).clearNextStartedActivities();
        Menu menu = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu();
        assertNotNull(menu.findItem(id));
        menu.performIdentifierAction(id, 0);
        return shadowOf(main).getNextStartedActivity();
    }

    static <T extends Activity> T open(MainActivity main, int id, Class<T> screen) {
        Intent intent = clickMenu(main, id);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String storedLicence() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences(AppSettings.prefsName, Context.MODE_PRIVATE);
        return prefs.getString("LicenseName", "?") + "/" + prefs.getString("LicenseCode", "?");
    }

    @Test
    public void menuOpensScreensAndLinksAndRefreshZeroesCheckTime() throws Exception {
        MainActivity main = MainActivityTest.startApp(MainActivityTest.PAGE);
        int[] ids = {R.id.action_login, R.id.action_status, R.id.action_register, R.id.action_about};
        Class<?>[] screens = {LoginOnlineOneNoteActivity.class, InfoActivity.class, RegisterActivity.class,
                AboutActivity.class};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(screens[i].getName(), clickMenu(main, ids[i]).getComponent().getClassName());
        }
        AppSettings.pageUrl = "https://onenote.example/page";
        Intent link = clickMenu(main, R.id.action_openlink);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(Uri.parse(AppSettings.pageUrl), link.getData());
        Intent help = clickMenu(main, R.id.action_help);
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertEquals(Uri.parse(main.getString(R.string.linkHelp)), help.getData());
        OneNoteSync.lastCheckMillis = 12345;
        clickMenu(main, R.id.action_refresh);
        assertEquals(0, OneNoteSync.lastCheckMillis);
    }

    @Test
    public void statusShowsSignInLastSyncAndLastModified() throws Exception {
        MainActivity main = MainActivityTest.startApp(null);
        AppSettings.syncEnabled = false;
        String[][] tokenUserStatus = {{"token", "", main.getString(R.string.logout)},
                {"", "user", main.getString(R.string.logout)}, {"token", "user", main.getString(R.string.login)}};
        AppSettings.lastSync = "2026-03-05 11:00:00";
        AppSettings.lastModified = "2026-03-05T10:20:30Z";
        for (String[] c : tokenUserStatus) {
            AppSettings.accessToken = c[0];
            AppSettings.userId = c[1];
            InfoActivity info = open(main, R.id.action_status, InfoActivity.class);
            assertEquals(c[2], text(info, R.id.loginStatusValue));
            assertEquals("2026-03-05 11:00:00", text(info, R.id.lastAccessValue));
            assertEquals(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault())
                    .format(Instant.parse("2026-03-05T10:20:30Z")), text(info, R.id.lastModifiedValue));
        }
    }

    @Test
    public void registerNeedsBothFieldsThenRefusedLicenceShowsDialogAndErasesStored() throws Exception {
        MainActivity main = MainActivityTest.startApp(null);
        LicenseManager.saveLicense("Ann", "stored");
        RegisterActivity reg = open(main, R.id.action_register, RegisterActivity.class);
        TextView name = (TextView) reg.findViewById(R.id.email);
        TextView code = (TextView) reg.findViewById(R.id.password);
        String required = reg.getString(R.string.error_field_required);

        code.setText("code");
        reg.findViewById(R.id.email_sign_in_button).performClick();
        assertEquals(required, String.valueOf(name.getError()));
        assertNull(code.getError());
        assertEquals("Ann/stored", storedLicence());

        name.setText("Ann");
        code.setText("");
        reg.findViewById(R.id.email_sign_in_button).performClick();
        assertNull(name.getError());
        assertEquals(required, String.valueOf(code.getError()));
        assertEquals("Ann/stored", storedLicence());

        code.setText("code");
        reg.findViewById(R.id.email_sign_in_button).performClick();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(reg.getString(R.string.strLicenseInvalid),
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertEquals("/", storedLicence());
    }

    /** The device's contacts provider, reduced to the owner's profile data. */
    public static class ProfileProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            if (!uri.equals(Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, "data"))) {
                return null;
            }
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"ann@example.com", 1});
            cursor.addRow(new Object[]{"ann@work.example", 0});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void registerSuggestsProfileAddressesWithContactsPermission() throws Exception {
        MainActivity main = MainActivityTest.startApp(null);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(ProfileProvider.class, ContactsContract.AUTHORITY);
        RegisterActivity reg = open(main, R.id.action_register, RegisterActivity.class);
        AutoCompleteTextView name = (AutoCompleteTextView) reg.findViewById(R.id.email);
        ListAdapter adapter = null;
        // The loader queries on a background thread and delivers on the main looper.
        for (int i = 0; i < 500 && adapter == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            adapter = name.getAdapter();
        }
        List<Object> suggested = new ArrayList<Object>();
        for (int i = 0; i < adapter.getCount(); i++) {
            suggested.add(adapter.getItem(i));
        }
        assertEquals(Arrays.asList("ann@example.com", "ann@work.example"), suggested);
    }

    @Test
    public void registerWithoutContactsPermissionAsksOrExplainsFirst() throws Exception {
        MainActivity main = MainActivityTest.startApp(null);
        RegisterActivity reg = open(main, R.id.action_register, RegisterActivity.class);
        assertEquals(Arrays.asList(Manifest.permission.READ_CONTACTS),
                Arrays.asList(shadowOf(reg).getLastRequestedPermission().requestedPermissions));

        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS, true);
        reg = open(main, R.id.action_register, RegisterActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(reg).getLastRequestedPermission());
        assertEquals(reg.getString(R.string.permission_rationale), text(reg, R.id.snackbar_text));
        reg.findViewById(R.id.snackbar_action).performClick();
        assertEquals(Arrays.asList(Manifest.permission.READ_CONTACTS),
                Arrays.asList(shadowOf(reg).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void aboutShowsVersionNoLicenseeForRefusedLicenceAndMailButtonOpensMailto() throws Exception {
        MainActivity main = MainActivityTest.startApp(null);
        LicenseManager.saveLicense("Ann", "stored");
        AboutActivity about = open(main, R.id.action_about, AboutActivity.class);
        assertEquals("1.0", text(about, R.id.appVersionValue));
        assertEquals("", text(about, R.id.appGrantToValue));
        about.findViewById(R.id.fab).performClick();
        Intent mail = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
    }

    @Test
    public void unlicensedTapAndSplitLinkLeaveClipboardAsItWas() throws Exception {
        MainActivity main = MainActivityTest.startApp(MainActivityTest.PAGE);
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        String link = "<a href=\"https://docs.example\">Docs</a>";
        clipboard.setPrimaryClip(ClipData.newHtmlText("text", "Docs", link));
        ListView list = (ListView) main.findViewById(R.id.list_view_sentence);
        assertTrue(list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0));
        clickMenu(main, R.id.action_DecompositionClipboardLink);
        assertEquals(link, clipboard.getPrimaryClip().getItemAt(0).getHtmlText());
    }
}
