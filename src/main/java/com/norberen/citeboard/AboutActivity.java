/*
 * Shows the app's version name and the license holder's name; the floating button opens a mail
 * link through an ACTION_VIEW intent.
 */
package com.norberen.citeboard;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

public class AboutActivity extends AppCompatActivity {
    public String getAppVersion() {
        try {
            // Looks up this package's own info. Any failure is printed and gives an empty string,
            // which leaves the version field blank.
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            return pinfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The mailto URI is opened with ACTION_VIEW, so the app that handles mailto is
                // asked to compose a message.
                Uri uri = Uri.parse("mailto:contact@mail.example");
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(it);
            }
        });
        String value = getAppVersion();
        ((TextView) findViewById(R.id.appVersionValue)).setText(value);
        // The license name is shown as LicenseManager returns it, with no check for empty text.
        value = LicenseManager.getLicenseName();
        ((TextView) findViewById(R.id.appGrantToValue)).setText(value);
    }
}
