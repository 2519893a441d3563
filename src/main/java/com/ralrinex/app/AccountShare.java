/*
 * Shows a full-screen dialog for sharing one account, either as sign-in details with a password or
 * as an invite code. open() builds the dialog and shows it, then load() fetches the account
 * record, keeps it in mInfo and repaints. paint() redraws the rows for whichever mode mInviteWay
 * selects. The copy button runs a chain: with no password it asks for one, saves it on the server
 * and then copies; with no invite it requests one and copies the returned text. Each network
 * callback checks gone() first, so a dismissed dialog is never updated.
 */
package com.ralrinex.app;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.os.PersistableBundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.security.SecureRandom;

import org.json.JSONObject;

/**
 * Instances exist only through open(); each one owns its dialog and the views inflated into it.
 */
final class AccountShare {

    private final Context mCtx;
    private final int mId;
    private final Dialog mDialog;
    private final View mForm;
    private final TextView mTitle;
    private final TextView mCopy;

    private static final float BODY_MAX_RATIO = 0.65F;
    private static final int PWD_LEN = 8;
    private static final String PWD_LETTERS = "abcdefghijkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ";
    /**
     * Digits 2 to 9. Together with the letters this gives a 56-character pool for
     * randomPassword().
     */
    private static final String PWD_DIGITS = "23456789";

    private JSONObject mInfo;
    /**
     * The password that is shown and copied. It starts as the caller's value, with null turned
     * into "", and is replaced only after the server accepts a new one.
     */
    private String mPassword = "";

    private AccountShare(Context ctx, int id, String password) {
        mCtx = ctx;
        mId = id;
        mPassword = password == null ? "" : password;

        mDialog = new Dialog(mCtx, R.style.CenterDialog);
        mForm = LayoutInflater.from(mCtx).inflate(R.layout.dialog_account_share, null);
        mDialog.setContentView(mForm);

        mTitle = mForm.findViewById(R.id.title);
        mCopy = mForm.findViewById(R.id.copy);

        CapScroll body = mForm.findViewById(R.id.body_box);
        body.setMaxRatio(BODY_MAX_RATIO);

        mForm.findViewById(R.id.scrim).setOnClickListener(v -> mDialog.dismiss());
        mForm.findViewById(R.id.set_password).setOnClickListener(v -> askPassword(false));
        // Chooses the action from the current state. An invite with no text yet is fetched and
        // then copied. A missing password opens the password sheet, which saves and then copies.
        mCopy.setOnClickListener(v -> {
            if (mInviteWay) {
                if (mInviteText.isEmpty()) {
                    makeInvite();
                } else {
                    copyText(mInviteText);
                }
                return;
            }
            if (mPassword.isEmpty()) {
                askPassword(true);
            } else {
                copy();
            }
        });
        mForm.findViewById(R.id.switch_way).setOnClickListener(v -> {
            mInviteWay = !mInviteWay;
            paint();
        });

        // FLAG_SECURE stops screenshots and screen capture of a dialog that shows passwords and
        // codes.
        Window w = mDialog.getWindow();
        if (w != null) {
            w.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            w.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    static void open(Context ctx, int id, String password) {
        // Ids of zero or below are ignored and no dialog is created.
        if (id <= 0) return;
        new AccountShare(ctx, id, password).show();
    }

    private void show() {
        mDialog.show();
        // The request starts only after the dialog is showing, because gone() is false only while
        // it is showing.
        load();
    }

    private boolean gone() {
        return !mDialog.isShowing();
    }

    private void load() {
        Hub.post(mCtx, "accountshare", Api.form("id", String.valueOf(mId)), new Hub.Ok() {
            public void run(JSONObject data, String msg) {
                if (gone()) return;
                mInfo = data;
                // When the record allows invites, the dialog opens in invite mode. A later toggle
                // of switch_way only flips the flag and repaints.
                mInviteWay = canInvite();
                paint();
            }
        });
    }

    /**
     * Fields read by paint() and the copy handler. mInviteText and mInviteCode stay empty until an
     * invitemake request succeeds.
     */
    private boolean mInviteWay;
    private String mInviteText = "";
    private String mInviteCode = "";

    private boolean canInvite() {
        return mInfo != null && mInfo.optInt("invite", 0) == 1;
    }

    private void paint() {
        JSONObject a = mInfo;
        String account = a.optString("account", "");
        String name = a.optString("name", "");
        // The title falls back to the account when the name is empty.
        String shown = name.isEmpty() ? account : name;
        mTitle.setText(mCtx.getString(R.string.share_title, shown));

        String dl = downloadLink();
        View rowDl = mForm.findViewById(R.id.row_download);
        rowDl.setVisibility(dl.isEmpty() ? View.GONE : View.VISIBLE);
        ((TextView) mForm.findViewById(R.id.v_download)).setText(dl);

        boolean cloud = cloud();

        TextView switchWay = mForm.findViewById(R.id.switch_way);
        // The toggle is hidden when invites are not allowed. Its label names the mode the user
        // would switch to.
        switchWay.setVisibility(canInvite() ? View.VISIBLE : View.GONE);
        switchWay.setText(mInviteWay ? R.string.share_use_pwd : R.string.share_use_invite);

        if (mInviteWay) {
            paintInvite();
            return;
        }
        mForm.findViewById(R.id.row_invite).setVisibility(View.GONE);
        mForm.findViewById(R.id.invite_note).setVisibility(View.GONE);
        mForm.findViewById(R.id.row_account).setVisibility(View.VISIBLE);
        mForm.findViewById(R.id.row_password).setVisibility(View.VISIBLE);
        mForm.findViewById(R.id.row_mode).setVisibility(View.VISIBLE);
        ((TextView) mForm.findViewById(R.id.v_account)).setText(account);

        TextView password = mForm.findViewById(R.id.v_password);
        boolean has = !mPassword.isEmpty();
        password.setText(has ? mPassword : mCtx.getString(R.string.share_no_password));
        password.setTextColor(ContextCompat.getColor(mCtx, has ? R.color.text : R.color.text_weak));
        mForm.findViewById(R.id.set_password).setVisibility(has
                ? View.GONE : View.VISIBLE);

        // Host and code are looked up only for cloud accounts, and each row is hidden when its
        // value is empty.
        String host = cloud ? cloudHost() : "";
        String code = cloud ? a.optString("code", "") : "";
        mForm.findViewById(R.id.row_host).setVisibility(host.isEmpty()
                ? View.GONE : View.VISIBLE);
        ((TextView) mForm.findViewById(R.id.v_host)).setText(host);
        mForm.findViewById(R.id.row_code).setVisibility(code.isEmpty()
                ? View.GONE : View.VISIBLE);
        ((TextView) mForm.findViewById(R.id.v_code)).setText(code);
        ((TextView) mForm.findViewById(R.id.v_mode)).setText(cloud
                ? R.string.share_mode_cloud : R.string.share_mode_local);

        // Re-enables the button that makeInvite or savePassword disabled, since both repaint on
        // success.
        mCopy.setText(has ? R.string.share_copy : R.string.share_set_and_copy);
        mCopy.setEnabled(true);

        mForm.findViewById(R.id.body).setVisibility(View.VISIBLE);
    }

    private void paintInvite() {
        mForm.findViewById(R.id.row_account).setVisibility(View.GONE);
        mForm.findViewById(R.id.row_password).setVisibility(View.GONE);
        mForm.findViewById(R.id.row_host).setVisibility(View.GONE);
        mForm.findViewById(R.id.row_code).setVisibility(View.GONE);
        mForm.findViewById(R.id.row_mode).setVisibility(View.GONE);
        mForm.findViewById(R.id.row_invite).setVisibility(View.VISIBLE);
        mForm.findViewById(R.id.invite_note).setVisibility(View.VISIBLE);
        TextView v = mForm.findViewById(R.id.v_invite);
        boolean has = !mInviteCode.isEmpty();
        v.setText(has ? mInviteCode : mCtx.getString(R.string.share_invite_none));
        v.setTextColor(ContextCompat.getColor(mCtx, has ? R.color.text : R.color.text_weak));
        // The button label shows whether a click will create an invite or copy the one that
        // exists.
        mCopy.setText(has ? R.string.share_invite_copy : R.string.share_invite_make);
        mCopy.setEnabled(true);
        mForm.findViewById(R.id.body).setVisibility(View.VISIBLE);
    }

    private void makeInvite() {
        mCopy.setEnabled(false);
        Hub.post(mCtx, "invitemake", Api.form(
                "id", String.valueOf(mId), "link", downloadLink()), 10000, new Hub.Ok() {
            public void run(JSONObject data, String msg) {
                if (gone()) return;
                mInviteText = data.optString("text", "");
                mInviteCode = data.optString("invite", "");
                paint();
                if (!mInviteText.isEmpty()) copyText(mInviteText);
            }
        }, new Runnable() {
            public void run() {
                // Re-enables the button unless the dialog has been dismissed.
                if (!gone()) mCopy.setEnabled(true);
            }
        });
    }

    private boolean cloud() {
        return mInfo != null && mInfo.optInt("cloud", 0) == 1;
    }

    private static String downloadLink() {
        String root = "https://www.sample.example/";
        // Adds a trailing slash to the root if it has none, then appends the query path.
        if (root.isEmpty()) return "";
        if (!root.endsWith("/")) root += "/";
        return root + "app?from=invite";
    }

    private String cloudHost() {
        String sso = Session.base();
        if (sso != null && !sso.isEmpty()) {
            String authority = Uri.parse(sso).getAuthority();
            if (authority != null && !authority.isEmpty()) return authority;
        }
        String host = Prefs.cloudHost(mCtx);
        return host.isEmpty() ? "" : Discovery.expandCloudHost(mCtx, host);
    }

    /**
     * Builds the plain-text block that gets copied. The host and code lines appear only for cloud
     * accounts, and line() drops any empty value.
     */
    private String text() {
        StringBuilder sb = new StringBuilder();
        line(sb, R.string.share_k_download, downloadLink());
        line(sb, R.string.share_k_account, mInfo.optString("account", ""));
        line(sb, R.string.share_k_password, mPassword);
        if (cloud()) {
            line(sb, R.string.share_k_host, cloudHost());
            line(sb, R.string.share_k_code, mInfo.optString("code", ""));
        }
        line(sb, R.string.share_k_mode, mCtx.getString(
                cloud() ? R.string.share_mode_cloud : R.string.share_mode_local));
        return sb.toString();
    }

    private void line(StringBuilder sb, int label, String value) {
        if (value == null || value.isEmpty()) return;
        // The newline goes only between entries, so the result has no leading or trailing blank
        // line.
        if (sb.length() > 0) sb.append('\n');
        // Each line is the label, a full-width colon, then the value.
        sb.append(mCtx.getString(label)).append('\uff1a').append(value);
    }

    private void copy() {
        if (mInfo == null) return;
        copyText(text());
    }

    private void copyText(String plain) {
        ClipboardManager cm = (ClipboardManager)
                mCtx.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null) return;

        ClipData clip = ClipData.newPlainText(mCtx.getString(R.string.accounts_share), plain);
        PersistableBundle b = new PersistableBundle();
        // Marks the clip as sensitive, which lets the system hide its contents in clipboard
        // previews.
        b.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
        clip.getDescription().setExtras(b);
        cm.setPrimaryClip(clip);

        Toast.makeText(mCtx, R.string.share_copied, Toast.LENGTH_SHORT).show();
    }

    private void askPassword(boolean thenCopy) {
        // Needs the loaded record, because savePassword reads the account and name from it.
        if (mInfo == null) return;
        Sheet sheet = Sheet.of(mCtx).title(mCtx.getString(R.string.share_set_password));
        sheet.label(mCtx.getString(R.string.share_pwd_note));

        View ask = LayoutInflater.from(mCtx).inflate(R.layout.sheet_ask, null);
        EditText input = ask.findViewById(R.id.ask_input);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);

        // The field is prefilled with a random password that already passes weak(). The cursor is
        // placed at its end.
        String generated = randomPassword();
        input.setText(generated);
        input.setSelection(generated.length());

        sheet.content(ask);

        ask.findViewById(R.id.ask_ok).setOnClickListener(v -> {
            String pwd = input.getText().toString().trim();
            // Rejected input keeps the sheet open so the user can edit it.
            if (weak(pwd)) {
                Toast.makeText(mCtx, R.string.share_pwd_weak, Toast.LENGTH_SHORT).show();
                return;
            }
            sheet.dismiss();
            savePassword(pwd, thenCopy);
        });

        Window w = sheet.window();
        if (w != null) {
            w.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            w.setSoftInputMode(WindowManager.LayoutParams
                    .SOFT_INPUT_ADJUST_RESIZE);
        }
        sheet.show();
    }

    private void savePassword(final String pwd, final boolean thenCopy) {
        mCopy.setEnabled(false);
        // Sends the account and name again unchanged along with the new password. The local
        // password changes only in the success callback.
        Hub.post(mCtx, "accountedit", Api.form(
                "id", String.valueOf(mId),
                "account", mInfo.optString("account", ""),
                "name", mInfo.optString("name", ""),
                "password", pwd), 10000, new Hub.Ok() {
            public void run(JSONObject data, String msg) {
                if (gone()) return;
                mPassword = pwd;
                paint();
                // When the save came from the copy button, the full details are copied. Otherwise
                // the server's message is shown.
                if (thenCopy) copy();
                else Toast.makeText(mCtx, msg, Toast.LENGTH_SHORT).show();
            }
        }, new Runnable() {
            public void run() {
                if (!gone()) mCopy.setEnabled(true);
            }
        });
    }

    /**
     * A password counts as weak when it is null, shorter than 8, or lacks either an ASCII letter
     * or an ASCII digit. Other characters count toward length but satisfy neither check. For
     * example, "abcdefgh" is weak, while "abc12345" is not.
     */
    static boolean weak(String pwd) {
        if (pwd == null || pwd.length() < PWD_LEN) return true;
        boolean letter = false, digit = false;
        for (int i = 0; i < pwd.length(); i++) {
            char c = pwd.charAt(i);
            if (c >= '0' && c <= '9') digit = true;
            else if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')) letter = true;
        }
        return !(letter && digit);
    }

    static String randomPassword() {
        SecureRandom random = new SecureRandom();
        String chars = PWD_LETTERS + PWD_DIGITS;
        String s;
        // Draws 8 characters from the pool and retries until weak() passes. This rejects
        // all-letter and all-digit draws, so the result always has at least one letter and one
        // digit.
        do {
            StringBuilder sb = new StringBuilder(PWD_LEN);
            for (int i = 0; i < PWD_LEN; i++)
                sb.append(chars.charAt(random.nextInt(chars.length())));
            s = sb.toString();
        } while (weak(s));
        return s;
    }
}
