/*
 * Shows the about screen from activity_about under a toolbar set as the action bar, titled
 * about_activity_title, with an up arrow whose press runs the usual back handling and so closes
 * the screen.
 */
package com.zalnezo.android.simcardmgr.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.zalnezo.android.simcardmgr.R;

/**
 * Names the app and tells what it does, under a toolbar whose back arrow closes the screen.
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // getSupportActionBar below returns this toolbar's bar only once it is set here.
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.about_activity_title);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
