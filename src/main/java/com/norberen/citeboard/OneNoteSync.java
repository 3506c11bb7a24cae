/*
 * Keeps a copy of a OneNote page in AppSettings through Microsoft Graph, using one background
 * thread. The thread loops once per second: it trades a pending authorization code for tokens,
 * looks up the user id, and then, at most every two minutes, finds the page titled CiteBoard in a
 * section named CiteBoard and downloads its content. All state, including tokens, ids and the
 * fetched HTML, lives in AppSettings static fields, and each network step swallows its errors so
 * the loop keeps running.
 */
package com.norberen.citeboard;

import android.os.SystemClock;

import java.util.Date;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class OneNoteSync {

    // Replace with the client ID for your native app
    public static String clientId = "YOUR_CLIENT_ID";
    /**
     * Set once by startSync and never cleared, so later calls do nothing even after the loop has
     * ended.
     */
    static Thread syncThread;
    /**
     * Uptime in milliseconds of the last page check. It starts at 0, so the first check runs at
     * once unless the device has been up for less than two minutes.
     */
    public static long lastCheckMillis;

    public static void startSync() {
        if (syncThread == null) {
            syncThread = new Thread(syncLoop);
            syncThread.start();
        }
    }

    static Runnable syncLoop = new Runnable() {
        @Override
        public void run() {
            try {
                // Order matters: the code exchange yields the access token that fetchUserId needs,
                // and refreshPageContent needs both.
                while (!AppSettings.stopRequested) {
                    if (AppSettings.syncEnabled) {
                        if (AppSettings.accessToken.isEmpty() && !AppSettings.authCode.isEmpty()) {
                            exchangeAuthCode();
                        }
                        if (AppSettings.userId.isEmpty()) {
                            fetchUserId();
                        }
                        refreshPageContent();
                    }
                    // An interrupt during sleep throws, which leaves the loop through the catch
                    // below and ends the thread.
                    Thread.sleep(1000);
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    static boolean findPageByTitle(String body, String title) {
        try {
            JSONObject result = new JSONObject(body);
            JSONArray items = result.getJSONArray("value");
            for (int i = 0; i < items.length(); i++) {
                JSONObject page = items.getJSONObject(i);
                // Only the page title is lowercased here, so callers must pass an already
                // lowercased title; searchSections receives it lowercased from ensureSection.
                if (title.equals(page.getString("title").toLowerCase())) {
                    AppSettings.pageId = page.getString("id");
                    AppSettings.lastModified = page.getString("lastModifiedDateTime");

                    JSONObject obj = page.getJSONObject("links");
                    obj = obj.getJSONObject("oneNoteClientUrl");
                    AppSettings.pageUrl = obj.getString("href");
                    return true;
                }
            }
        }
        catch(Exception ex) { }
        return false;
    }

    public static void fetchUserId() {
        if (AppSettings.accessToken.isEmpty()) {
            return;
        }
        try {
            String authHeader = "Bearer " + AppSettings.accessToken;
            HttpsURLConnection conn = HttpHelper.openConnection("https://graph.microsoft.com/v1.0/me");
            conn.setRequestMethod("GET");
            conn.addRequestProperty("Authorization", authHeader);
            String body = HttpHelper.readResponse(conn);
            conn.disconnect();
            // The id is pulled from the raw reply text by WebTextUtils.substringBetween with an
            // "id":" marker and a closing quote, not by a JSON parser, and is then persisted along
            // with the tokens.
            AppSettings.userId = WebTextUtils.substringBetween(body, "\"id\":\"", "\"");
            AppSettings.saveTokens();
        }
        catch (Exception ex) { }
    }

    public static void exchangeAuthCode() {
        if (AppSettings.authCode.isEmpty()) {
            return;
        }
        try {
            String body = String.format("grant_type=authorization_code&client_id=%s&code=%s&redirect_uri=%s",
                    clientId, AppSettings.authCode, "https://login.microsoftonline.com/common/oauth2/nativeclient");
            HttpsURLConnection conn = HttpHelper.openConnection("https://login.microsoftonline.com/common/oauth2/v2.0/token");
            conn.setRequestMethod("POST");
            HttpHelper.sendBody(conn, body);
            body = HttpHelper.readResponse(conn);
            conn.disconnect();
            // Both tokens are read from the raw reply text and persisted. authCode is not cleared,
            // but the loop only calls this method while accessToken is empty.
            AppSettings.accessToken = WebTextUtils.substringBetween(body, "\"access_token\":\"", "\"");
            AppSettings.refreshToken = WebTextUtils.substringBetween(body, "\"refresh_token\":\"", "\"");
            AppSettings.saveTokens();
        }
        catch (Exception ex) { }
    }

    /**
     * Called from ensureSection when a section query returns nothing, which readResponse yields
     * for any non-200 reply; the new tokens take effect from the next check.
     */
    public static void refreshAccessToken() {
        if (AppSettings.refreshToken.isEmpty()) {
            return;
        }
        try {
            String body = String.format("grant_type=refresh_token&client_id=%s&refresh_token=%s&redirect_uri=%s",
                    clientId, AppSettings.refreshToken, "https://login.microsoftonline.com/common/oauth2/nativeclient");
            HttpsURLConnection conn = HttpHelper.openConnection("https://login.microsoftonline.com/common/oauth2/v2.0/token");
            conn.setRequestMethod("POST");
            HttpHelper.sendBody(conn, body);
            body = HttpHelper.readResponse(conn);
            conn.disconnect();
            AppSettings.accessToken = WebTextUtils.substringBetween(body, "\"access_token\":\"", "\"");
            AppSettings.refreshToken = WebTextUtils.substringBetween(body, "\"refresh_token\":\"", "\"");
            AppSettings.saveTokens();
        }
        catch (Exception ex) { }
    }

    static void refreshPageContent() {
        // Limits checks to one per 120000 ms of uptime. For example, with lastCheckMillis at
        // 450000 and uptime at 500000, the difference of 50000 returns early.
        if (SystemClock.uptimeMillis()-lastCheckMillis < 120000) {
            return;
        }

        // The timestamp is taken before the network and token checks, so an offline or signed-out
        // attempt still uses up the two-minute window.
        lastCheckMillis = SystemClock.uptimeMillis();
        if (!WebTextUtils.isNetworkConnected(AppSettings.appContext)) {
            return;
        }

        if (AppSettings.accessToken.isEmpty() || AppSettings.userId.isEmpty()) {
            return;
        }

        try {
            // Set before any request, so it records the time of the attempt even when nothing is
            // fetched.
            AppSettings.lastSync = WebTextUtils.formatDate(new Date());
            String userEndpoint = GraphUtils.userEndpoint(AppSettings.userId);
            String authHeader = "Bearer " + AppSettings.accessToken;

            // Find the CiteBoard page
            if (AppSettings.pageId.isEmpty()) {
                // Runs only while no page is known; on a match, findPageByTitle fills pageId, so
                // the check below can fetch the content in the same pass.
                ensureSection("CiteBoard", "CiteBoard");
            }

            if (!AppSettings.pageId.isEmpty()) {
                try {
                    HttpsURLConnection conn = HttpHelper.openConnection(String.format("%s/onenote/pages/%s/content?includeIDs=true", userEndpoint, AppSettings.pageId));
                    conn.setRequestMethod("GET");
                    conn.addRequestProperty("Authorization", authHeader);
                    AppSettings.pageContent = HttpHelper.readResponse(conn);
                    conn.disconnect();
                    // An empty reply, such as a non-200 status for a page that no longer exists,
                    // clears pageId so the next check searches again.
                    if (AppSettings.pageContent.isEmpty()) {
                        AppSettings.pageId = "";
                    }
                }
                catch (Exception ex) {
                    AppSettings.pageId = "";
                }
            }
        }
        catch (Exception ex) { }
    }

    static void ensureSection(String name, String defaultTitle) {
        try {
            String userEndpoint = GraphUtils.userEndpoint(AppSettings.userId);
            String authHeader = "Bearer " + AppSettings.accessToken;
            // Asks Graph for the sections whose lowercased name equals the lowercased name given;
            // the reply is a JSON object with a value array.
            HttpsURLConnection conn = HttpHelper.openConnection(String.format("%s/onenote/sections?filter=tolower(name) eq '%s'", userEndpoint, name.toLowerCase()));
            conn.setRequestMethod("GET");
            conn.addRequestProperty("Authorization", authHeader);
            String s = HttpHelper.readResponse(conn);
            conn.disconnect();
            // An empty reply is treated as an expired token and triggers a refresh; the page
            // search waits for the next check.
            if (s.isEmpty()) {
                refreshAccessToken();
            }
            else {
                searchSections(s, defaultTitle.toLowerCase());
            }
        }
        catch (Exception ex) { }
    }

    static void searchSections(String body, String title) {
        try {
            JSONObject result = new JSONObject(body);
            JSONArray items = result.getJSONArray("value");
            for (int i = 0; i < items.length(); i++) {
                JSONObject section = items.getJSONObject(i);
                String secId = section.getString("id");
                // Sections are tried in reply order, with one request each, stopping at the first
                // one that holds a matching page.
                if (searchPagesInSection(secId, title)) {
                    break;
                }
            }
        }
        catch (Exception ex) {}
    }

    static boolean searchPagesInSection(String secId, String title) {
        boolean found = false;
        try {
            String userEndpoint = GraphUtils.userEndpoint(AppSettings.userId);
            String authHeader = "Bearer " + AppSettings.accessToken;
            HttpsURLConnection conn = HttpHelper.openConnection(String.format("%s/onenote/sections/%s/pages", userEndpoint, secId));
            conn.setRequestMethod("GET");
            conn.addRequestProperty("Authorization", authHeader);
            String s = HttpHelper.readResponse(conn);
            conn.disconnect();
            // A failed request gives an empty string, which fails JSON parsing in findPageByTitle,
            // so the result is false.
            found = findPageByTitle(s, title);
        }
        catch(Exception ex) { }
        return found;
    }

}
