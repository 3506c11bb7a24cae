/*
 * Shows the sections of a synced HTML page as a drawer menu and lets the user copy entries to the
 * clipboard. The sync puts content in AppSettings.pageContent; a RefreshTask on a daemon timer
 * polls it every second, saves changes to htmlFilePath and rebuilds the menu. Each h1 heading
 * becomes a menu item, and choosing one runs parseSection to fill the list. The static started
 * flag, timer and refreshTask outlive the activity, so sync and the timer start once per process
 * while a recreated activity replaces the refresh task.
 */
package com.norberen.citeboard;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    private ProgressDialog progressDialog = null;
    private Menu menu = null;
    private ListView listView = null;
    /**
     * Backing data for adapter: each entry maps name to the list text and value to the text copied
     * on a tap.
     */
    private List<Map<String, Object>> items = null;
    private SimpleAdapter adapter = null;
    /**
     * Cached page markup; while it is empty, showSection and loadMenu read the saved file instead.
     */
    private String xmlContent = "";
    private String selectedTitle = "";
    /**
     * Shared by the recursive parseSection calls: 0 while looking for the chosen heading, 1 inside
     * its section, 2 once the next heading ends it. showSection resets it to 0 before each parse.
     */
    private int parseState = 0;
    /**
     * Created once by start; scheduleRefresh does nothing while it is null.
     */
    private static Timer timer;
    /**
     * Static, so start() starts sync and the timer once per process even when the activity is
     * recreated.
     */
    static boolean started = false;

    /**
     * Returns the first menu item whose title matches exactly, or null; duplicate headings resolve
     * to the first.
     */
    MenuItem findMenuItem(String title) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem mi = menu.getItem(i);
            if (mi.getTitle().equals(title)) {
                return mi;
            }
        }
        return null;
    }

    /**
     * Walks the children of node depth-first and adds name/value maps to list for the section
     * under the h1 titled headerTitle. Inside the section each p adds a line: the first line of an
     * entry is its trimmed name and starts its value, later lines are appended after a newline,
     * and two br elements in a row close the entry. For example, p Hello, br, p World, br, br
     * gives name Hello with value Hello\nWorld.
     */
    void parseSection(String headerTitle, Node node, List<Map<String, Object>> list) {
        Node n = node.getFirstChild();
        // Each recursion level keeps its own name, value and br count, so p elements at different
        // depths never join one entry.
        String name = "";
        String value = "";
        int brCount = 0;
        while (n != null) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                if (n.getNodeName().equals("h1")) {
                    String title = GraphUtils.getElementText(n);
                    if (parseState == 0) {
                        if (title.equals(headerTitle)) {
                            // Any heading seen while searching drops the pending entry; only the
                            // matching heading starts the section.
                            parseState = 1;
                        }
                        name = "";
                        value = "";
                        brCount = 0;
                    } else if (parseState == 1) {
                        // The next h1 ends the section, and state 2 makes every enclosing call
                        // stop as well.
                        parseState = 2;
                        break;
                    } else {
                        break;
                    }
                } else if (n.getNodeName().equals("br")) {
                    brCount++;
                    if (brCount == 2) {
                        // Entries with an empty name are dropped.
                        if (!name.isEmpty()) {
                            Map<String, Object> map = new HashMap<String, Object>();
                            map.put("name", name);
                            map.put("value", value);
                            list.add(map);
                        }
                        name = "";
                        value = "";
                        brCount = 0;
                    }
                } else if (n.getNodeName().equals("p")) {
                    if (parseState == 1) {
                        String content = GraphUtils.getElementText(n);
                        // With no br or one br since the last p, the line joins the current entry;
                        // the first line also becomes the name.
                        switch (brCount) {
                            case 0:
                                if (name.isEmpty()) {
                                    name = content.trim();
                                    value = content;
                                } else {
                                    value = value + "\n" + content;
                                }
                                break;
                            case 1:
                                value = value + "\n" + content;
                                break;
                        }
                    }
                    // Every p resets the br count, so only two br elements with no p between them
                    // close an entry.
                    brCount = 0;
                }
                // Descends into every element, including h1 and p, so nested markup is searched
                // too; a state of 2 afterwards means the section ended inside.
                parseSection(headerTitle, n, list);
                if (parseState == 2) {
                    break;
                }
            }
            n = n.getNextSibling();
        }
        // Emits an entry still open when this level runs out of siblings or stops at the next
        // heading.
        if (!name.isEmpty()) {
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("name", name);
            map.put("value", value);
            list.add(map);
        }
    }

    /**
     * Adds the text of every h1 to the menu in document order, depth-first; duplicate titles
     * become separate items.
     */
    void collectHeadings(Node node) {
        Node n = node.getFirstChild();
        while (n != null) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                if (n.getNodeName().equals("h1")) {
                    String title = GraphUtils.getElementText(n);
                    menu.add(title);
                }
                collectHeadings(n);
            }
            n = n.getNextSibling();
        }
    }

    /**
     * true builds and shows a new cancelable spinner on each call; false cancels the current one,
     * if there is one.
     */
    void showProgress(boolean visible) {
        if (visible) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(false);
            progressDialog.setIcon(R.mipmap.progress);
            progressDialog.setMessage(getString(R.string.strGetCiteBoard));
            progressDialog.setCancelable(true);
            progressDialog.show();
        } else {
            if (progressDialog != null) {
                progressDialog.cancel();
                progressDialog = null;
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        // Kept so loadMenu can reopen this section after the content changes.
        selectedTitle = item.getTitle().toString();
        showSection(selectedTitle);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Loads the page from the saved file if the cache is empty, parses it, then rebuilds items
     * from the chosen section. Parsing happens before the list is cleared, so if parsing throws,
     * the old list stays; failures are only logged.
     */
    void showSection(String title) {
        try {
            if (xmlContent.isEmpty()) {
                if (new File(AppSettings.htmlFilePath).exists()) {
                    xmlContent = WebTextUtils.readTextFile(AppSettings.htmlFilePath);
                }
            }
            Document doc = WebTextUtils.parseXml(xmlContent);
            parseState = 0;
            items.clear();
            adapter.notifyDataSetChanged();
            parseSection(title, doc.getDocumentElement(), items);
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            Log.d("Error", e.getMessage());
        }
    }

    /**
     * Starts sync and the timer once; a recreated activity only fills its own list and menu and
     * takes over the refresh task. Settings come first, then the list before the menu, because
     * loadMenu fills the list through showSection. Without a token or user id it opens sign-in
     * and shows progress until RefreshTask receives content. Then sync starts and polling begins.
     */
    void start() {
        if (started) {
            setupList();
            loadMenu();
            scheduleRefresh();
            return;
        }
        started = true;
        // Settings are loaded only on the first start; recreated activities use the static values
        // already set.
        AppSettings.init(this);
        setupList();
        loadMenu();
        if (AppSettings.accessToken.isEmpty() || AppSettings.userId.isEmpty()) {
            Intent i = new Intent(this, LoginOnlineOneNoteActivity.class);
            startActivity(i);
            showProgress(true);
        }
        setProgressBarIndeterminateVisibility(true);
        OneNoteSync.startSync();
        // Created before scheduleRefresh, which skips scheduling while the timer is null; its
        // thread is a daemon.
        timer = new Timer(true);
        scheduleRefresh();
    }

    /**
     * Each call makes a fresh list and adapter bound to this activity's views; only the name key
     * is displayed.
     */
    void setupList() {
        items = new ArrayList<Map<String, Object>>();
        adapter = new SimpleAdapter(this,
                items,
                R.layout.listview_item,
                new String[]{"name"},
                new int[]{R.id.listview_name});
        listView = (ListView) findViewById(R.id.list_view_sentence);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Taps without a license do nothing and show no message.
                if (!LicenseManager.isLicensed()) {
                    return;
                }
                Map<String, Object> map = items.get(i);
                // The full value, including the untrimmed first line, is copied as plain text.
                String value = map.get("value").toString();
                ClipboardManager myClipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                ClipData myClip = ClipData.newPlainText("text", value);
                myClipboard.setPrimaryClip(myClip);
                Toast toast = Toast.makeText(getApplicationContext(),
                        R.string.strClipSuccess, Toast.LENGTH_SHORT);
                toast.show();
            }
        });
    }

    /**
     * Turns the first HTML link on the clipboard into plain text made of the link text, a space
     * and the href. It needs a license, a clip, and API 16 or later for HTML text; otherwise, or
     * when no link is found, it returns without a change. For example, <A href="u">Title</A>
     * becomes Title u.
     */
    void decompClipboardLink() {
        if (!LicenseManager.isLicensed()) {
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (!clipboard.hasPrimaryClip()) {
            return;
        }
        String clipData = "";
        ClipData clip = clipboard.getPrimaryClip();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Only the first clip item is read; its HTML text may be null, which the next check
            // covers.
            clipData = clip.getItemAt(0).getHtmlText();
        }
        if ((clipData == null) || (clipData.length() == 0)) {
            return;
        }
        // The text between the first <a and </a, matched case-insensitively: the tag's attributes,
        // then > and the link text.
        String linkTag = WebTextUtils.substringBetweenIgnoreCase(clipData, "<a", "</a");
        if (linkTag.length() == 0) {
            return;
        }
        // The attribute part up to the first >, from which href is read.
        String aTag = WebTextUtils.substringBetween(linkTag, "", ">");
        if (aTag.length() == 0) {
            return;
        }
        String url = WebTextUtils.getAttributeValue(aTag, "href");
        String name = WebTextUtils.substringBetween(linkTag, ">", "");
        clipData = name + " " + url;
        clip = ClipData.newPlainText("text", clipData);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(getApplicationContext(), R.string.strDecompSuccess,
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Polls for content from the sync; the work is posted to the UI thread because it touches
     * xmlContent, the menu and the progress dialog.
     */
    class RefreshTask extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (!AppSettings.syncEnabled)
                            return;
                        // Only content that differs from the cache is saved and rebuilt into the
                        // menu, and only then is the sign-in progress dialog closed.
                        if (!AppSettings.pageContent.isEmpty()) {
                            if (!xmlContent.equals(AppSettings.pageContent)) {
                                xmlContent = AppSettings.pageContent;
                                WebTextUtils.writeTextFile(AppSettings.htmlFilePath, xmlContent);
                                loadMenu();
                                if (progressDialog != null) {
                                    showProgress(false);
                                }
                            }
                            // Consumed whether or not it changed, so the same content is not
                            // compared again on the next tick.
                            AppSettings.pageContent = "";
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    /**
     * Static, so a recreated activity can cancel the task left by the previous one before it
     * schedules its own.
     */
    private static RefreshTask refreshTask = null;

    public void scheduleRefresh() {
        // The old task is cancelled before a new one is scheduled; the new one first runs after
        // 1000 ms and then every 1000 ms.
        if (timer != null) {
            if (refreshTask != null)
                refreshTask.cancel();
            refreshTask = new RefreshTask();
            timer.schedule(refreshTask, 1000, 1000);
        }
    }

    /**
     * Rebuilds the drawer menu from the page headings and shows a section: the previously selected
     * title if it still exists, otherwise the first heading. With no headings the list is left as
     * it is, and any failure leaves the menu as far as it was built.
     */
    void loadMenu() {
        try {
            DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
            NavigationView navigationView = (NavigationView) drawer.findViewById(R.id.nav_view);
            menu = navigationView.getMenu();
            // Cleared first so that headings from older content do not remain.
            menu.clear();
            if (xmlContent.isEmpty()) {
                if (new File(AppSettings.htmlFilePath).exists()) {
                    xmlContent = WebTextUtils.readTextFile(AppSettings.htmlFilePath);
                }
            }
            Document doc = WebTextUtils.parseXml(xmlContent);
            collectHeadings(doc.getDocumentElement());
            if (menu.size() > 0) {
                MenuItem mi = null;
                if ((selectedTitle != null) && (!selectedTitle.isEmpty())) {
                    mi = findMenuItem(selectedTitle);
                }
                if (mi == null) {
                    mi = menu.getItem(0);
                }
                showSection(mi.getTitle().toString());
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        NavigationView navigationView = (NavigationView) drawer.findViewById(R.id.nav_view);
        menu = navigationView.getMenu();
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        navigationView.setNavigationItemSelectedListener(this);
        // start runs last because it needs the drawer, the menu and the list view in place.
        start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:     //Send the task to the background instead of finishing
                // An open drawer is left to onBackPressed, which closes it.
                if (((DrawerLayout) findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START))
                    break;
                moveTaskToBack(true);
                return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();
        if (id == R.id.action_login) {
            Intent i = new Intent(this, LoginOnlineOneNoteActivity.class);
            startActivity(i);
            return true;
        } else if (id == R.id.action_openlink) {
            Uri uri = Uri.parse(AppSettings.pageUrl);
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(it);
            return true;
        } else if (id == R.id.action_refresh) {
            // Zeroes the same OneNoteSync.lastCheckMillis value that the sign-in screen resets
            // after receiving a new code.
            OneNoteSync.lastCheckMillis = 0;
            return true;
        } else if (id == R.id.action_status) {
            Intent i = new Intent(this, InfoActivity.class);
            startActivity(i);
            return true;
        } else if (id == R.id.action_DecompositionClipboardLink) { //Split the clipboard link into title and URL
            decompClipboardLink();
            return true;
        } else if (id == R.id.action_help) {
            Uri uri = Uri.parse(getString(R.string.linkHelp));
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(it);
        } else if (id == R.id.action_register) {
            Intent i = new Intent(this, RegisterActivity.class);
            startActivity(i);
            return true;
        } else if (id == R.id.action_about) {
            Intent i = new Intent(this, AboutActivity.class);
            startActivity(i);
            return true;
        } else if (id == R.id.action_exit) {
            // Ending the process also resets the static started flag, timer and task, so the next
            // launch starts sync from the beginning.
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
