/*
 * Shows the privacy text from a string resource, rendered as HTML, with a back image whose tap
 * onClick turns into onBackPressed.
 */
package com.ixravel.humminggo.activity.settings;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixravel.humminggo.R;

public class PrivacyActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.privacy_btn_back: {
                onBackPressed();
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Set content view resource file
        setContentView(R.layout.activity_privacy);

        TextView content = findViewById(R.id.privacy_content);
        // The resource is parsed as HTML, so its tags appear as styled text rather than literal
        // markup.
        content.setText(Html.fromHtml(this.getString(R.string.privacy_content)));

        // Register button listener for back
        ImageView backBtn = findViewById(R.id.privacy_btn_back);
        backBtn.setOnClickListener(this);
    }
}
