package cocktail.floating.splitscreen.multiwindow.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cocktail.floating.splitscreen.multiwindow.mainservice.StandOutExampleActivity;

/**
 * Launcher entry, also opened from the service's notification: opens the main screen.
 */
public class StartActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, StandOutExampleActivity.class));
        finish();
    }
}
