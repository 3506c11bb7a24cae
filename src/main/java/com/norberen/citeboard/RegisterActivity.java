/*
 * Lets the user enter a license name and code, offering the email addresses from the device
 * owner's profile contact as suggestions for the name field. On submit it checks both fields
 * locally, then passes them to LicenseManager.activateLicense on the UI thread; a valid pair
 * closes the screen and an invalid one shows a dialog. Suggestions load through a CursorLoader
 * once READ_CONTACTS is available, with the permission requested at runtime on Android M and
 * later, and the loaded rows feed an ArrayAdapter on the autocomplete field.
 */
package com.norberen.citeboard;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A screen for entering a license name and code.
 */
public class RegisterActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private final static String demoCredentials[] = {
            "foo@example.com:hello",
            "bar@example.com:world"
    };

    /**
     * attemptLogin returns at once while this is non-null; LoginTask's completion and cancellation
     * handlers set it back to null.
     */
    private RegisterActivity.LoginTask loginTask = null;

    private View formView;
    private View progressView;
    private AutoCompleteTextView emailView;
    private EditText passwordView;

    /**
     * Builds a new adapter each time the loader delivers, so the suggestions always match the
     * latest cursor.
     */
    private void populateEmailAdapter(List<String> emails) {
        ArrayAdapter<String> emailsAdapter = new ArrayAdapter<String>(
                this,
                android.R.layout.simple_dropdown_item_1line,
                emails);
        emailView.setAdapter(emailsAdapter);
    }

    /**
     * Swaps the form and the progress spinner. On API 13 and later it fades them over the system
     * short animation time, setting visibility both before the fade and again when the fade ends;
     * older versions only toggle visibility.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            formView.setVisibility(show ? View.GONE : View.VISIBLE);
            formView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    formView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            progressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            formView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        emailView = (AutoCompleteTextView) findViewById(R.id.email);
        // emailView must already be set here, because checkContactsPermission anchors its Snackbar
        // on it.
        attemptLoadContacts();


        passwordView = (EditText) findViewById(R.id.password);
        passwordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Both the keyboard Done action and IME_NULL, which a hardware Enter key produces,
                // submit the form.
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_NULL) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });

        Button mEmailSignInButton = (Button) findViewById(R.id.email_sign_in_button);
        mEmailSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });

        // formView and progressView are looked up last; showProgress uses them, so it must not run
        // before onCreate finishes.
        formView = findViewById(R.id.login_form);
        progressView = findViewById(R.id.login_progress);
    }

    private void attemptLoadContacts() {
        if (!checkContactsPermission()) {
            return;
        }
        // Uses loader id 0 with no arguments; initLoader reuses an existing loader with that id
        // instead of starting a new query.
        getLoaderManager().initLoader(0, null, this);
    }

    /**
     * Returns true only when contacts can be read right now. Below Android M permissions are
     * granted at install, so the result is true at once. Otherwise a missing grant starts a
     * request, preceded by a Snackbar rationale if the system asks for one, and the method returns
     * false, with the answer arriving later in onRequestPermissionsResult.
     */
    private boolean checkContactsPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        if (checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }

        if (shouldShowRequestPermissionRationale(Manifest.permission.READ_CONTACTS)) {
            Snackbar.make(emailView, R.string.permission_rationale, Snackbar.LENGTH_INDEFINITE)
                    .setAction(android.R.string.ok,
                            new View.OnClickListener() {
                                @Override
                                @TargetApi(Build.VERSION_CODES.M)
                                public void onClick(View v) {
                                    requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 0);
                                }
                            }).show();
        } else {
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 0);
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 0 matches both requestPermissions calls above; loading is retried only when
        // exactly one result came back granted.
        if (requestCode == 0) {
            if (grantResults.length == 1
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                attemptLoadContacts();
            }
        }
    }

    /**
     * Validates before activating. The code is checked before the name, so when both are empty
     * both fields show an error but focus lands on the name field, because it is the last one
     * assigned to focusView.
     */
    private void attemptLogin() {
        if (loginTask != null) {
            return;
        }

        // Reset errors.
        emailView.setError(null);
        passwordView.setError(null);

        String name = emailView.getText().toString();
        String code = passwordView.getText().toString();

        boolean cancel = false;
        View focusView = null;

        if (TextUtils.isEmpty(code)) {
            passwordView.setError(getString(R.string.error_field_required));
            focusView = passwordView;
            cancel = true;
        }

        if (TextUtils.isEmpty(name)) {
            emailView.setError(getString(R.string.error_field_required));
            focusView = emailView;
            cancel = true;
        }

        if (cancel) {
            focusView.requestFocus();
        } else {
            // Runs synchronously; a rejected pair also wipes any license stored earlier, since
            // activateLicense then saves empty strings.
            boolean ok = LicenseManager.activateLicense(name, code);
            if (!ok) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.action_register);
                builder.setMessage(R.string.strLicenseInvalid);
                // A null listener only dismisses the dialog, leaving the entered text in place for
                // correction.
                builder.setPositiveButton("OK", null);
                builder.show();
            } else {
                this.finish();
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        return new CursorLoader(this,
                // Retrieve data rows for the device user's 'profile' contact.
                Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI,
                        ContactsContract.Contacts.Data.CONTENT_DIRECTORY), EmailQuery.projection,

                // Select only email addresses.
                ContactsContract.Contacts.Data.MIMETYPE +
                        " = ?", new String[]{ContactsContract.CommonDataKinds.Email
                .CONTENT_ITEM_TYPE},

                // Show primary email addresses first. Note that there won't be
                // a primary email address if the user hasn't specified one.
                ContactsContract.Contacts.Data.IS_PRIMARY + " DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        addEmailsFromCursor(loader, cursor);
    }

    /**
     * moveToFirst on an empty cursor leaves isAfterLast true, so the loop is skipped and an empty
     * list reaches the adapter. Column ADDRESS is index 0 because the email address comes first in
     * EmailQuery.projection.
     */
    public void addEmailsFromCursor(Loader<Cursor> cursorLoader, Cursor cursor) {
        List<String> emails = new ArrayList<String>();
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            emails.add(cursor.getString(EmailQuery.ADDRESS));
            cursor.moveToNext();
        }

        populateEmailAdapter(emails);
    }

    /**
     * Nothing keeps the cursor beyond addEmailsFromCursor, so there is nothing to release here.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
    }

    /**
     * Column order in projection fixes the indexes below: ADDRESS, at 0, must stay in step with
     * the first entry.
     */
    private interface EmailQuery {
        String[] projection = {
                ContactsContract.CommonDataKinds.Email.ADDRESS,
                ContactsContract.Contacts.Data.IS_PRIMARY,
        };
        int ADDRESS = 0;
    }

    public class LoginTask extends AsyncTask<Void, Void, Boolean> {
        RegisterActivity activity;
        private String email;
        private String password;

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                return false;
            }

            for (String credential : demoCredentials) {
                String[] pieces = credential.split(":");
                if (pieces[0].equals(email)) {
                    // Account exists, return true if the password matches.
                    return pieces[1].equals(password);
                }
            }

            return true;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            activity.loginTask = null;
            activity.showProgress(false);

            if (success) {
                activity.finish();
            } else {
                activity.passwordView.setError(activity.getString(R.string.error_incorrect_password));
                activity.passwordView.requestFocus();
            }
        }

        @Override
        protected void onCancelled() {
            activity.loginTask = null;
            activity.showProgress(false);
        }
    }
}
