package in.melvarel;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

/**
 * Shown by MainActivity, which finishes itself, when the hub has no menu dates. The user can
 * change the locality here as on the menu.
 */
public class ClosedActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_closed);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.app_name);
        toolbar.setTitleTextColor(Color.WHITE);
    }

    public void changeLocality(View v) {
        Intent intent = new Intent(this, TypeLocationActivity.class);
        intent.putExtra("msg", "Show Form Menu");
        startActivity(intent);
    }
}
