/*
 * Edits one group of push lines as plain text. open copies the fields of one JSON row into Intent
 * extras, and onCreate fills the title, the note, a hint line and the editor from them. Saving
 * posts "linesave" with the scene, style and text, then shows the returned message and closes.
 * Restoring sends the same request with empty text after a confirmation sheet.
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

/** 改一组推送话术——直接打字 */
public class LineEditActivity extends AppCompatActivity {

    /**
     * Scene and style identify which group is saved; both save paths send them.
     */
    private String mScene = "";
    private String mStyle = "";

    /**
     * Missing fields fall back to defaults, for example a 30-line maximum.
     */
    public static void open(Context c, JSONObject o) {
        Intent i = new Intent(c, LineEditActivity.class);
        i.putExtra("scene", o.optString("scene", ""));
        i.putExtra("style", o.optString("style", ""));
        i.putExtra("label", o.optString("label", "话术"));
        i.putExtra("note", o.optString("note", ""));
        i.putExtra("text", o.optString("text", ""));
        i.putExtra("hint", o.optString("hint", ""));
        i.putExtra("max", o.optInt("max", 30));
        c.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        Session.load(this);
        setContentView(R.layout.activity_line_edit);
        Ui.edgeToEdge(this, true);
        Ui.padTop(findViewById(R.id.root));

        // A missing extra yields null, so it is normalized to "" before it reaches the request
        // form.
        mScene = getIntent().getStringExtra("scene");
        mStyle = getIntent().getStringExtra("style");
        if (mScene == null) mScene = "";
        if (mStyle == null) mStyle = "";

        ((TextView) findViewById(R.id.title)).setText(getIntent().getStringExtra("label"));
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { finish(); }
        });

        String note = getIntent().getStringExtra("note");
        ((TextView) findViewById(R.id.when)).setText(note != null ? note : "");

        int max = getIntent().getIntExtra("max", 30);
        String hint = getIntent().getStringExtra("hint");
        // The maximum only appears in this text: with max 30 and hint "X" the line reads
        // "<line_hint>，最多 30 句。可用 X。". Nothing here enforces the limit.
        String line = getString(R.string.line_hint) + "，最多 " + max + " 句。";
        if (hint != null && !hint.isEmpty()) line += "可用 " + hint + "。";
        ((TextView) findViewById(R.id.hint)).setText(line);

        String text = getIntent().getStringExtra("text");
        ((EditText) findViewById(R.id.text)).setText(text != null ? text : "");

        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Text is sent exactly as typed, with no trimming or line count check.
                String t = ((EditText) findViewById(R.id.text)).getText().toString();
                save(t);
            }
        });

        findViewById(R.id.restore).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Restoring asks for confirmation first, and confirming sends empty text.
                Sheet.of(LineEditActivity.this)
                        .title("这一组改回内置的句子？你改过的会清掉")
                        .item(getString(R.string.line_restore), R.drawable.ic_trash,
                                new Runnable() { @Override public void run() { save(""); } })
                        .cancel().show();
            }
        });
    }

    /**
     * finish sits inside the success callback, so the screen closes only after the post reports
     * success.
     */
    private void save(String text) {
        Hub.post(this, "linesave", Api.form(
                "scene", mScene, "style", mStyle, "text", text),
                new Hub.Ok() {
                    @Override
                    public void run(JSONObject json, String msg) {
                        Toast.makeText(LineEditActivity.this, msg, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
    }
}
