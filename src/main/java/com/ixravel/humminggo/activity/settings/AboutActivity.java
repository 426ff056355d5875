/*
 * Shows a static about screen; the activity listens to its own back image, and onClick turns a tap
 * on it into onBackPressed.
 */
package com.ixravel.humminggo.activity.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixravel.humminggo.R;

public class AboutActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    public void onClick(View v) {

        // Only the back button id is handled; any other view given this listener is ignored.
        switch (v.getId()) {
            case R.id.about_btn_back: {

                onBackPressed();
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Setting content view resource file
        setContentView(R.layout.activity_about);

        // Get reference to back button and set its click event listener
        ImageView backBtn = findViewById(R.id.about_btn_back);

        backBtn.setOnClickListener(this);
    }
}
