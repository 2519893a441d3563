/*
 * Lets the user name a new frame and create it: the save control posts the trimmed name to the
 * server's frameadd call. A positive id in the reply opens that frame's page and closes this
 * screen; otherwise the reply's note is shown as a toast and the form stays open for another try.
 */
package com.ralrinex.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

/** Add Frame — name it, save, then jump into the new frame's page. */
public class FrameAddActivity extends AppCompatActivity {

    public static void open(Context context) {
        context.startActivity(new Intent(context, FrameAddActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Session.load(this);
        setContentView(R.layout.activity_frame_add);
        Ui.edgeToEdge(this, true);
        Ui.padTop(findViewById(R.id.root));
        ((TextView) findViewById(R.id.title)).setText(R.string.frame_add);
        findViewById(R.id.back).setOnClickListener(v -> finish());
        findViewById(R.id.save).setOnClickListener(v -> save());
    }

    private void save() {
        EditText name = findViewById(R.id.name);
        Hub.post(this, "frameadd", Api.form("name", name.getText().toString().trim()),
                (data, note) -> {
                    // A reply without an id falls back to 0, so it counts as a failure and shows
                    // the note.
                    int id = data.optInt("id", 0);
                    if (id > 0) {
                        FrameActivity.open(this, id);
                        // Finishing after the new page is opened means going back from it skips
                        // this form.
                        finish();
                    } else {
                        Toast.makeText(this, note, Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
