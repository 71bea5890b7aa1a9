/*
 * Shows the support screen: it applies the saved theme, then offers several external payment
 * pages, an ads button and a hidden switch. The Settings.Launched counter goes up by one on each
 * payment-page tap, and on each opening of the screen while the switch is still hidden. Once the
 * counter exceeds 9 the switch appears. Turning the switch on stores a flag through
 * Settings.DonateBtn and starts the app's launch activity again.
 */
package ru.talrolor.kino.hd.Views;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;

import ru.talrolor.kino.hd.Extensions.Reward;
import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

public class Donate extends AppCompatActivity {
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is chosen before super.onCreate and setContentView so the inflated views use
        // it; a stored name containing neither marker keeps the manifest theme.
        if(Settings.Theme.GetTheme(this).contains("White")){
            setTheme(R.style.AppTheme);
        } else if(Settings.Theme.GetTheme(this).contains("Dark")){
            setTheme(R.style.AppDarkTheme_actionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_donate);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.help_to_project));

        final SwitchCompat switchCompat = (SwitchCompat) (findViewById(R.id.switch1));
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Only switching on does anything; switching off leaves the stored flag and the
                // running app as they are.
                if(b){
                    Settings.DonateBtn.set(Donate.this);
                    // The launch intent for the app's own package points back at its start screen,
                    // and CLEAR_TOP drops any activities stacked above that screen.
                    Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());

                    // перезапуск приложения с очисткой активностей над стартовой
                    mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(mStartActivity);
                }
            }
        });

        // Worked example: with a stored count of 9 the switch stays hidden and 10 is written, so
        // the next opening shows it; from then on openings no longer change the count.
        if(Settings.Launched.get(this) > 9){
            switchCompat.setVisibility(View.VISIBLE);
        } else {
            switchCompat.setVisibility(View.GONE);
            Settings.Launched.set(Donate.this, Settings.Launched.get(Donate.this) + 1);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation only closes this screen.
        finish();
        return true;
    }

    /**
     * Opens a payment page through ACTION_VIEW with an HTML type, then adds one to the counter
     * that reveals the switch; the next three handlers repeat this with other pages.
     */
    public void on_yandex_click(View view) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setDataAndType(Uri.parse("http://money.yandex.ru/to/000000000000000"), "text/html");
        startActivity(browserIntent);
        Settings.Launched.set(Donate.this, Settings.Launched.get(Donate.this) + 1);
    }

    public void on_web_money_click(View view) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setDataAndType(Uri.parse("https://funding.webmoney.ru/example-project/donate"), "text/html");
        startActivity(browserIntent);
        Settings.Launched.set(Donate.this, Settings.Launched.get(Donate.this) + 1);
    }

    public void on_qiwi_click(View view) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setDataAndType(Uri.parse("https://qiwi.me/00000000-0000-0000-0000-000000000000"), "text/html");
        startActivity(browserIntent);
        Settings.Launched.set(Donate.this, Settings.Launched.get(Donate.this) + 1);
    }

    public void on_pp_click(View view) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setDataAndType(Uri.parse("https://www.paypal.me/exampleuser"), "text/html");
        startActivity(browserIntent);
        Settings.Launched.set(Donate.this, Settings.Launched.get(Donate.this) + 1);
    }

    /**
     * Hands this activity to Reward.Show; unlike the payment handlers it leaves the counter
     * untouched.
     */
    public void on_ads_click(View view) {
        Reward.Show(Donate.this);
    }
}
