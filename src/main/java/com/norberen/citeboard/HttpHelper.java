/*
 * Thin wrappers around HttpsURLConnection used by the OneNote sync: open a connection with fixed
 * timeouts, optionally write a request body, then read the reply as one string. Each helper logs
 * and swallows its own exceptions, so callers see a failure only as a null connection or an empty
 * string.
 */
package com.norberen.citeboard;

import android.os.StrictMode;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class HttpHelper {
    public static int connectTimeout = 5000;
    public static int readTimeout = 30000;

    public static String readResponse(HttpsURLConnection conn) {
        String resp = "";
        try {
            // getResponseCode sends the request if it has not gone out yet; any status other than
            // 200 leaves resp empty, the same result as an exception.
            if (conn.getResponseCode() == 200) {
                InputStreamReader sr = new InputStreamReader(conn.getInputStream());
                BufferedReader br = new BufferedReader(sr);
                while (true) {
                    String line = br.readLine();
                    if (line == null) {
                        break;
                    }
                    // readLine drops line breaks, so a multi-line reply comes back joined with no
                    // separators.
                    resp += line;
                }
                sr.close();
            }
        }
        catch (Exception ex) {
            Log.d("https", ex.getMessage());
            ex.printStackTrace();
        }
        return resp;
    }

    public static HttpsURLConnection openConnection(String url) {
        // Replaces the calling thread's StrictMode policy with one that permits everything, so the
        // network I/O that follows is not reported as a policy violation.
        StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(threadPolicy);
        HttpsURLConnection conn = null;
        try {
            conn = (HttpsURLConnection)new URL(url).openConnection();
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
        }
        catch (Exception ex) {
            Log.d("https", ex.getMessage());
            ex.printStackTrace();
        }
        return conn;
    }

    public static void sendBody(HttpsURLConnection conn, String body) {
        try {
            // setDoOutput must be set before the connection is made, so this has to run before
            // readResponse; getBytes uses the platform default charset.
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();
            os.write(body.getBytes());
            os.flush();
            os.close();
        }
        catch (Exception ex) {
            Log.d("https", ex.getMessage());
            ex.printStackTrace();
        }
    }
}
