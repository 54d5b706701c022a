/*
 * Backs the about screen, showing a toolbar with an up arrow and no title. It offers two actions:
 * sending prefilled feedback by e-mail and opening the app's store page. Both action methods take
 * a View so they can serve as click handlers.
 */
package offlinemaps.shankar.com.offlinemaps;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Toast;

public class about_activity extends AppCompatActivity {

    //Sends feedback by e-mail
    public void about_feedback(View view) {
        // ACTION_SENDTO with a mailto URI restricts the chooser to e-mail apps. The body is the
        // fill-in template from buildFeedbackBody.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", "feedback@offline-maps.example", null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Feedback from Offline Maps user");
        emailIntent.putExtra(Intent.EXTRA_TEXT, buildFeedbackBody().toString());
        startActivity(Intent.createChooser(emailIntent, "Choose an Email client :"));

    }

    //Opens the store page to rate the app
    public void about_rateapp(View view) {
        String url = "market://details?id=" + getPackageName();
        // On a device with no app for market: links, starting the intent throws; the exception is
        // caught here and reported with a toast.
        try {
            Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(rateAppIntent);
        } catch (Exception e) {
            Toast.makeText(this, "Error! Contact developer.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation acts like the back button, so this screen closes and returns to whatever
        // started it.
        onBackPressed();
        return true;
    }

    /**
     * Returns the builder rather than a String; the caller converts it with toString.
     */
    public StringBuilder buildFeedbackBody() {
        // This function builds the feedback message for app feedback
        StringBuilder body = new StringBuilder()
                .append("On the basis of 5 stars, I would rate the app \'Offline Maps\' (...) stars.")
                .append('\n').append('\n')
                .append("I want to see the following new features in the app: ")
                .append('\n')
                .append("1. \n")
                .append("2. \n")
                .append("3. \n")
                .append('\n')
                .append("Features that are not working correctly in my device(s) are: ")
                .append('\n')
                .append("1. \n")
                .append("2. \n")
                .append("3. \n")
                .append('\n')
                .append("(Your optional queries here.)");
        return body;
    }

    // Main OnCreate method
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        // Sets actionbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // getSupportActionBar may be null, so it is checked before the title is hidden and the up
        // arrow shown.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }
}
