/*
 * Collects a name, an email address and a message, and posts them as form fields to a support
 * endpoint. Each of the three EditTexts checks its value when it loses focus, shows an inline
 * error and sets a static flag. Send recomputes all three flags from the current text, so fields
 * that were never focused are still checked. It sends only when all three pass. The JSON reply
 * then decides whether a success toast is shown and the screen closes.
 */
package com.pellato.filmix.Views;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.pellato.filmix.Helpers.IonReset;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import org.json.JSONObject;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

public class Support extends AppCompatActivity {
    /**
     * Static flags, so their values carry over into later instances; each is set when its field
     * loses focus and again from the current field contents when send is pressed.
     */
    private static boolean name_state, email_state, text_state;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (Settings.Theme.GetTheme(this).contains("White")) {
            setTheme(R.style.AppTheme);
        } else if (Settings.Theme.GetTheme(this).contains("Dark")) {
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.send_message));
        name = (EditText) findViewById(R.id.support_user_name);
        // These listeners validate only on losing focus, so an error appears after the user leaves
        // the field and not while typing.
        name.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String name_ = name.getText().toString().trim();
                    // The check uses the trimmed length, so "  ab " counts as 2 characters and
                    // fails.
                    if (name_.length() < 3) {
                        name.setError(getString(R.string.support_error_3_symbols));
                        name_state = false;
                    } else {
                        name.setError(null);
                        name_state = true;
                    }
                }
            }
        });
        text = (EditText) findViewById(R.id.support_user_text);
        text.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String text_ = text.getText().toString().trim();
                    if (text_.length() < 3) {
                        text.setError(getString(R.string.support_error_3_symbols));
                        text_state = false;
                    } else {
                        text.setError(null);
                        text_state = true;
                    }
                }
            }
        });

        // Email validity is decided by isValidEmail, not by a length check.
        email = (EditText) findViewById(R.id.support_user_email);
        email.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (isValidEmail(email.getText())) {
                        email.setError(null);
                        email_state = true;
                    } else {
                        email.setError(getString(R.string.support_email_Err));
                        email_state = false;
                    }
                }
            }
        });

    }

    /**
     * These views are assigned in onCreate before any listener or Send can read them.
     */
    EditText name;

    EditText email;

    EditText text;

    /**
     * Returns false for null; otherwise the whole text must match Android's EMAIL_ADDRESS pattern.
     */
    private static boolean isValidEmail(CharSequence target) {
        return (target != null && Patterns.EMAIL_ADDRESS.matcher(target).matches());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.support, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // After Send starts, the call still falls through to super, and its result is returned.
        if (id == R.id.support_menu_send) {
            Send();
        }
        return super.onOptionsItemSelected(item);
    }

    private void Send() {
        // The send goes ahead only when all three fields are valid.
        name_state = name.getText().toString().trim().length() >= 3;
        email_state = isValidEmail(email.getText());
        text_state = text.getText().toString().trim().length() >= 3;
        // The flags are plain booleans, so the non-short-circuit & gives the same result as &&
        // here.
        if (name_state & email_state & text_state) {
            // The stored cookies are removed before the request is built.
            IonReset.RemoveCookies(this);
            try {
                // The fields are sent untrimmed, even though validation used trimmed lengths. The
                // "v" field carries the app's versionName.
                Ion.with(this)
                        .load("POST", "https://support.example/api/khd/support/index.php?action=add")
                        .noCache()

                        .addHeader("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,image/apng,*/*;q=0.8")
                        .addHeader("Accept-Language", "ru-RU,ru;q=0.8,en-US;q=0.6,en;q=0.4,kk;q=0.2,tg;q=0.2")
                        .addHeader("Cache-Control", "max-age=0")
                        .addHeader("Upgrade-Insecure-Requests", "1")
                        .addHeader("User-Agent", "kino_hd_app")
                        .userAgent("kino_hd_app")
                        .setBodyParameter("name", name.getText().toString())
                        .setBodyParameter("email", email.getText().toString())
                        .setBodyParameter("msg", text.getText().toString())
                        .setBodyParameter("v", getPackageManager().getPackageInfo(getPackageName(), 0).versionName)
                        .asString()
                        .withResponse()
                        .setCallback(new FutureCallback<Response<String>>() {
                            @Override
                            public void onCompleted(Exception e, Response<String> result) {
                                if (e == null) {
                                    try {
                                        JSONObject res = new JSONObject(result.getResult());
                                        // If status is false, nothing is shown and the activity
                                        // stays open.
                                        if (res.getBoolean("status")) {
                                            Toast.makeText(Support.this, R.string.message_sended_success, Toast.LENGTH_SHORT).show();
                                            finish();
                                        }
                                    } catch (Exception err) {
                                        Toast.makeText(Support.this, R.string.message_not_sended, Toast.LENGTH_SHORT).show();
                                        finish();
                                    }

                                } else {
                                    // On a transport error the activity stays open, so the user
                                    // can press send again.
                                    Toast.makeText(Support.this, R.string.message_not_sended, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else Toast.makeText(this, R.string.support_toast_error, Toast.LENGTH_SHORT).show();
    }
}
