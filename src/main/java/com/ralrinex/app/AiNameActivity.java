/*
 * Lets the user set the assistant's name, what it calls the user, and one of four speaking styles,
 * and previews a sample sentence as they type. onCreate wires the two text fields and the style
 * chips to paintPersona, then load fetches the current settings from the host and fills the
 * screen. paintPersona and example share mPersona and the field text to choose the highlighted
 * chip and the sample sentence. save checks the lengths and posts the three values, and the screen
 * closes only when the host's reply callback runs.
 */
package com.ralrinex.app;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import org.json.JSONObject;

/** 设置 AI 名字、自己的叫法和说话风格。**/
public class AiNameActivity extends AppCompatActivity {

    /**
     * Chip views in the same order as AiName.KEYS. Index i here, in EXAMPLE_RES and in KEYS must
     * name the same style, and KEYS needs at least this many entries or the loops below run past
     * its end.
     */
    private static final int[] PERSONA_IDS = {
            R.id.persona_warm,
            R.id.persona_lively,
            R.id.persona_brief,
            R.id.persona_steady,
    };

    /**
     * One row per style. Within a row, column 0 is the sentence with no names, 1 takes the
     * assistant name, 2 takes the user's name, and 3 takes both names in that order.
     */
    private static final int[][] EXAMPLE_RES = {
            {R.string.ai_persona_eg_warm,
             R.string.ai_persona_eg_warm_ai,
             R.string.ai_persona_eg_warm_me,
             R.string.ai_persona_eg_warm_both},
            {R.string.ai_persona_eg_lively,
             R.string.ai_persona_eg_lively_ai,
             R.string.ai_persona_eg_lively_me,
             R.string.ai_persona_eg_lively_both},
            {R.string.ai_persona_eg_brief,
             R.string.ai_persona_eg_brief_ai,
             R.string.ai_persona_eg_brief_me,
             R.string.ai_persona_eg_brief_both},
            {R.string.ai_persona_eg_steady,
             R.string.ai_persona_eg_steady_ai,
             R.string.ai_persona_eg_steady_me,
             R.string.ai_persona_eg_steady_both},
    };

    private EditText mAi, mMe;
    private TextView mEg;
    private View mSave;
    /**
     * Current style key. It starts as "warm" so the first preview has a value before load answers,
     * and load replaces it with the host's value.
     */
    private String mPersona = "warm";

    public static void open(Context c) {
        c.startActivity(new Intent(c, AiNameActivity.class));
    }

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        Session.load(this);
        setContentView(R.layout.activity_ai_name);

        Ui.edgeToEdge(this, true);
        Ui.padTop(findViewById(R.id.root));
        ((TextView) findViewById(R.id.title)).setText(R.string.ai_title);
        findViewById(R.id.back).setOnClickListener(v -> finish());

        mAi = findViewById(R.id.ai_name);
        mMe = findViewById(R.id.call_me);
        mEg = findViewById(R.id.eg_persona);
        mSave = findViewById(R.id.save);

        TextWatcher tw = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence c, int a, int b, int d) {}
            @Override public void onTextChanged(CharSequence c, int a, int b, int d) {}
            // Any edit in either field redraws the preview so the sample uses the typed names. The
            // setText calls in load also fire this.
            @Override public void afterTextChanged(Editable e) { paintPersona(); }
        };
        mAi.addTextChangedListener(tw);
        mMe.addTextChangedListener(tw);

        for (int i = 0; i < PERSONA_IDS.length; i++) {
            // Copied into a final local so each click listener captures its own key rather than
            // the loop index.
            final String k = AiName.KEYS[i];
            findViewById(PERSONA_IDS[i]).setOnClickListener(v -> {
                mPersona = k;
                paintPersona();
            });
        }
        // Draws the default style once before the host replies.
        paintPersona();

        mSave.setOnClickListener(v -> save());
        load();
    }

    private void paintPersona() {
        int on = ContextCompat.getColor(this, R.color.white);
        int off = ContextCompat.getColor(this, R.color.text);
        // If mPersona matches no key, no chip is highlighted and the preview falls back to row 0.
        int pick = 0;
        for (int i = 0; i < PERSONA_IDS.length; i++) {
            boolean sel = AiName.KEYS[i].equals(mPersona);
            TextView t = findViewById(PERSONA_IDS[i]);
            t.setBackgroundResource(sel ? R.drawable.chip_on : R.drawable.chip_off);
            t.setTextColor(sel ? on : off);
            if (sel) pick = i;
        }
        mEg.setText(example(pick));
        mEg.setVisibility(View.VISIBLE);
    }

    /** 按已填的名字和叫法挑对应的示例句。**/
    private String example(int p) {
        String ai = AiName.clean(mAi.getText());
        String me = AiName.clean(mMe.getText());
        int[] r = EXAMPLE_RES[p];
        // Both names filled beats either one alone. For example, ai "Mo" with me empty selects
        // column 1 and formats it with "Mo".
        if (!ai.isEmpty() && !me.isEmpty()) {
            return getString(r[3], ai, me);
        } else if (!ai.isEmpty()) {
            return getString(r[1], ai);
        } else if (!me.isEmpty()) {
            return getString(r[2], me);
        }
        return getString(r[0]);
    }

    private void load() {
        Hub.get(this, "ainame", new Hub.Ok() {
            @Override public void run(JSONObject j, String msg) {
                String me = j.optString("call_me", "");
                String guess = j.optString("call_me_guess", "");
                mAi.setText(j.optString("ai_name", ""));
                mMe.setText(me.isEmpty() ? guess : me); // 没设过叫法才回显猜的叫法
                // AiName.persona derives the style key from the reply, and the chips are redrawn
                // to match it.
                mPersona = AiName.persona(j);
                paintPersona();
                // Save is enabled here, once the fields hold the host's values.
                mSave.setEnabled(true);
            }
        });
    }

    private void save() {
        String ai = AiName.clean(mAi.getText());
        String me = AiName.clean(mMe.getText());
        // Checks the cleaned values, the same ones that get sent. The toast and early return keep
        // the screen open for editing.
        if (AiName.tooLong(ai) || AiName.tooLong(me)) {
            Toast.makeText(this, R.string.ai_too_long, Toast.LENGTH_SHORT).show();
            return;
        }
        // Disabled while the request is out so it cannot be sent twice. The final Runnable passed
        // to Hub.post turns it back on for another attempt, and the success path finishes the
        // screen instead.
        mSave.setEnabled(false);
        Hub.post(this, "ainameset",
                Api.form("ai_name", ai, "call_me", me, "persona", mPersona),
                10000,
                new Hub.Ok() { @Override public void run(JSONObject j, String msg) {
                    // 回复里没有 persona 字段就当作老主机
                    if (j != null && j.has("persona")) {
                        Toast.makeText(AiNameActivity.this, msg, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(AiNameActivity.this, R.string.ai_persona_old_host,
                                Toast.LENGTH_LONG).show();
                    }
                    // The screen closes after either message, so a save answered by a host that
                    // does not echo persona still leaves the page.
                    finish();
                } },
                new Runnable() { @Override public void run() { mSave.setEnabled(true); } });
    }
}
