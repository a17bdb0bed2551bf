/*
 * Shows the about screen with the app icon and a second, clickable icon that opens a web page
 * through whichever app handles it; the action bar's Up arrow closes the screen.
 */
package com.galmenia.noisesensor;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

public class AboutActivity extends AppCompatActivity {

    public static String FACEBOOK_URL = "https://www.facebook.com/YourPageName";
    public static String FACEBOOK_PAGE_ID = "YourPageName";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // Shows the Up arrow; a tap on it is routed to onSupportNavigateUp below.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("About");

        final ImageView imageView2 = findViewById(R.id.display_icon);
        imageView2.setImageDrawable(getResources().getDrawable(R.drawable.noise52));

        final ImageView imageView_1 = findViewById(R.id.wordpressicon);
        imageView_1.setImageDrawable(getResources().getDrawable(R.drawable.wordpressicon));
        imageView_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openWordPressApp();
            }
        });

    }


    @Override
    public boolean onSupportNavigateUp() {
        // finish() returns to the screen below in the back stack; returning true marks the Up
        // event as handled.
        finish();
        return true;
    }

    private void openWordPressApp() {
        Uri uri = Uri.parse("https://maker-blog.example");
        // An implicit ACTION_VIEW intent, so the system chooses the app that opens this web
        // address.
        Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(likeIng);
    }

}
