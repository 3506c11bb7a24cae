/*
 * Holds the app's process-wide state in static fields: storage paths, the Microsoft Graph tokens
 * and user id, and the OneNote page data that the sync thread fills in. init must run first,
 * because it sets appContext, which loadTokens, saveTokens and the license code all use to open
 * the shared preferences file named by prefsName.
 */
package com.norberen.citeboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;

public class AppSettings {
    public static Context appContext;
    /**
     * Read by the sync loop in OneNoteSync; setting it true ends that loop at its next pass, after
     * the current one-second sleep.
     */
    public static boolean stopRequested;
    public static boolean syncEnabled = true;

    public static String prefsName = "CiteBoard";
    public static String documentsDir = "";
    public static String htmlFilePath = "";

    public static String userId = "";
    public static String authCode = "";
    public static String accessToken = "";
    public static String refreshToken = "";
    public static String pageId = "";
    public static String pageUrl = "";
    public static String lastModified = "";
    public static String pageContent = "";
    public static String lastSync = "";

    public static void loadTokens() {
        SharedPreferences prefs = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        accessToken = prefs.getString("OnlineOneNoteAccessToken", "");
        refreshToken = prefs.getString("OnlineOneNoteRefreshToken", "");
        userId = prefs.getString("OnlineOneNoteUserId", "");
    }

    public static void init(Context context) {
        appContext = context;
        documentsDir = appContext.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString();
        htmlFilePath = documentsDir + File.separator + "CiteBoard.Html";

        loadTokens();
    }

    /**
     * Writes with commit, which blocks until the values are on disk, so a later loadTokens sees
     * them.
     */
    public static void saveTokens() {
        SharedPreferences prefs = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        prefs.edit()
                .putString("OnlineOneNoteAccessToken", accessToken)
                .putString("OnlineOneNoteRefreshToken", refreshToken)
                .putString("OnlineOneNoteUserId", userId)
                .commit();
    }
}
