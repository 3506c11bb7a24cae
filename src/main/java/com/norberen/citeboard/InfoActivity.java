/*
 * Shows the sign-in status, last sync time and last modified time, taken from the static
 * AppSettings values when the activity is created.
 */
package com.norberen.citeboard;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

public class InfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);
        String value;
        // The user counts as signed in only when both the access token and the user id are
        // non-empty.
        if (AppSettings.accessToken.isEmpty() || AppSettings.userId.isEmpty()) {
            value = getString(R.string.logout);
        } else {
            value = getString(R.string.login);
        }
        ((TextView)findViewById(R.id.loginStatusValue)).setText(value);
        value = AppSettings.lastSync;
        ((TextView)findViewById(R.id.lastAccessValue)).setText(value);
        value = AppSettings.lastModified;
        // An empty value is shown as it is; any other value is parsed and formatted again for
        // display.
        if (!value.isEmpty()) {
            value = WebTextUtils.formatDate(WebTextUtils.parseDate(value));
        }
        ((TextView) findViewById(R.id.lastModifiedValue)).setText(value);

    }

}
