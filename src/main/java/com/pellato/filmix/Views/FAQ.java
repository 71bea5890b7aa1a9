/*
 * Shows a themed list of four question titles, and tapping a row opens a dialog with the matching
 * answer text. The floating button opens the Support screen instead. The title array and its
 * adapter are rebuilt from string resources on every onCreate, so list position i always pairs
 * with answer i+1 in the click switch below.
 */
package com.pellato.filmix.Views;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pellato.filmix.Helpers.Domain;

import ru.talrolor.kino.hd.Helpers.Settings;
import ru.talrolor.kino.hd.R;

public class FAQ extends AppCompatActivity {

    ListView lst;
    private static String[] FAQS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView so the inflated layout
        // uses it; a theme value containing neither word keeps the theme the activity was declared
        // with.
        if(Settings.Theme.GetTheme(this).contains("White")) {
            setTheme(R.style.AppTheme_NoActionBar);
        } else if(Settings.Theme.GetTheme(this).contains("Dark")) {
            setTheme(R.style.AppDarkTheme_NoActionBar);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The order of this array sets the row order: row 0 is faq_1_title and row 3 is
        // faq_4_title, matching cases 0 to 3 in the item click listener.
        FAQS = new String[] {
                getString(R.string.faq_1_title),
                getString(R.string.faq_2_title),
                getString(R.string.faq_3_title),
                getString(R.string.faq_4_title),
        };
        setTitle(R.string.faq);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setSubtitle(getString(R.string.faq_ru));
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(FAQ.this, Support.class);
                startActivity(i);
            }
        });
        lst = (ListView)findViewById(R.id.faq_lst);
        ArrayAdapter adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, FAQS);
        lst.setAdapter(adapter);
        lst.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The dialog is built before the position is checked, so for a position outside 0
                // to 3 it is created but never shown.
                MaterialDialog.Builder dialog = new MaterialDialog.Builder(FAQ.this)
                        .title(R.string.faq)
                        .negativeText(R.string.ok_button);
                MaterialDialog md = dialog.build();
                switch (i) {
                    case 0:
                        // Only the first answer is treated as a format string: the current domain
                        // from Domain.Get is placed into its placeholder, so the text follows the
                        // domain in use.
                        md.setContent(String.format(getString(R.string.faq_1), Domain.Get(FAQ.this)));
                        md.show();
                        break;
                    case 1:
                        md.setContent(R.string.faq_2);
                        md.show();
                        break;
                    case 2:
                        md.setContent(R.string.faq_3);
                        md.show();
                        break;
                    case 3:
                        md.setContent(R.string.faq_4);
                        md.show();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Finishing returns to the activity below, and returning true tells the support library
        // that the up action was handled.
        finish();
        return true;
    }
}
