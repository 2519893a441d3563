/*
 * Builds the profile tab as a fragment. onViewCreated binds the views and click handlers. The
 * paint methods then fill rows from local state (Session, Prefs, the upload queue), while the load
 * methods fetch remote state through Bg.run and repaint in their callbacks. Each callback checks
 * isAdded before touching views, because the fragment may be detached by the time a reply arrives.
 * The last stats reply is kept in mStats and drives the accounts, AI name, family auto, inbox and
 * profile rows, so those paints wait for a successful load. onResume refreshes everything and
 * starts watching USB status, and onPause stops watching, so the USB card only repaints live while
 * the tab is in the foreground.
 */
package com.ralrinex.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;

import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/** The "me" tab: profile, host, upload settings, keys and cache. */
public class MeFragment extends Fragment {

    /**
     * Request code that onActivityResult matches to take the host picker's result; REQ_PERM plays
     * the same part for the media permission request that turnAutoOn makes.
     */
    private static final int REQ_HOST = 73;
    private static final int REQ_PERM = 74;

    private TextView mVersionNote;
    private ImageView mFace;
    private TextView mName;
    private TextView mStatsNote;
    private TextView mDupNote;
    private TextView mCacheNote;
    private View mAccountsBox;
    private View mFamAutoBox;
    private SwitchCompat mFamAutoSwitch;
    /**
     * True while a familyautoset call is in flight; toggleFamAuto ignores taps until the callback
     * clears it.
     */
    private boolean mFamAutoBusy;
    private TextView mImportNote;
    private TextView mAutoNote;
    private TextView mHostNote;
    private TextView mUsbNote;
    private TextView mBleNote;
    private View mUsbBox;
    private SwitchCompat mAutoSwitch;
    private View mCellLine;
    private View mCellRow;
    private TextView mCellNote;
    private SwitchCompat mCellSwitch;
    private View mCapLine;
    private View mCapRow;
    private TextView mCapNote;
    /**
     * info object of the last successful stats reply; null until the first load succeeds, and
     * paintStats and toggleFamAuto return early while it is null.
     */
    private JSONObject mStats;
    /**
     * True from the start of clearCache until its background work ends; blocks a second clear and
     * keeps loadCache from starting or painting meanwhile.
     */
    private boolean mClearing;
    /**
     * Counter bumped by every clear and every cache-size load; a load's callback paints only if
     * its captured value still equals this.
     */
    private int mCacheSeq;
    private View mTodoBox;
    private View mTodoDot;
    private TextView mTodoNote;
    private TextView mInboxNote;
    private View mInboxDot;
    /**
     * Last Bluetooth key state reported by loadBle; askBle picks between unbinding and binding on
     * it, so it can lag until a status reply arrives.
     */
    private boolean mBleOn;
    /**
     * Profile card built from the stats reply's "me" object; null before stats arrive or when the
     * reply has no such object.
     */
    private CardItem mMe;

    // Repaints the USB card when its status changes.
    private final Usb.Watcher mUsbWatch = new Usb.Watcher() {
        @Override
        public void onUsb(Usb.Status s) {
            // Guards against a status change arriving while the fragment has no views to paint.
            if (!isAdded()) {
                return;
            }
            paintUsb();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup box, Bundle state) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(R.layout.fragment_me, box, false);
    }

    @Override
    public void onViewCreated(View view, Bundle state) {
        Ui.padTop(view);
        mVersionNote = view.findViewById(R.id.version_note);
        mFace = view.findViewById(R.id.me_face);
        mName = view.findViewById(R.id.me_name);
        mStatsNote = view.findViewById(R.id.stats_note);
        mDupNote = view.findViewById(R.id.dup_note);
        mCacheNote = view.findViewById(R.id.cache_note);
        mAccountsBox = view.findViewById(R.id.box_accounts);
        mFamAutoBox = view.findViewById(R.id.box_famauto);
        mFamAutoSwitch = view.findViewById(R.id.famauto_switch);
        mImportNote = view.findViewById(R.id.import_note);
        mAutoNote = view.findViewById(R.id.auto_note);
        mHostNote = view.findViewById(R.id.host_note);
        mUsbNote = view.findViewById(R.id.usb_note);
        mBleNote = view.findViewById(R.id.ble_note);
        mUsbBox = view.findViewById(R.id.box_usb);
        mAutoSwitch = view.findViewById(R.id.auto_switch);
        mCellLine = view.findViewById(R.id.cell_line);
        mCellRow = view.findViewById(R.id.row_cell);
        mCellNote = view.findViewById(R.id.cell_note);
        mCellSwitch = view.findViewById(R.id.cell_switch);
        mCapLine = view.findViewById(R.id.cap_line);
        mCapRow = view.findViewById(R.id.row_cap);
        mCapNote = view.findViewById(R.id.cap_note);
        mTodoBox = view.findViewById(R.id.box_todo);
        mTodoDot = view.findViewById(R.id.todo_dot);
        mTodoNote = view.findViewById(R.id.todo_note);
        mInboxNote = view.findViewById(R.id.inbox_note);
        mInboxDot = view.findViewById(R.id.inbox_dot);
        view.findViewById(R.id.row_todo).setOnClickListener(i -> TodoActivity.open(requireContext()));
        view.findViewById(R.id.row_inbox).setOnClickListener(i -> InboxActivity.open(requireContext()));
        // cloud mode hides the USB and Bluetooth key rows.
        View ble = view.findViewById(R.id.row_ble);
        if (Prefs.cloud(requireContext())) {
            if (mUsbBox != null) {
                mUsbBox.setVisibility(View.GONE);
            }
            if (ble != null) {
                ble.setVisibility(View.GONE);
            }
        }
        Ui.circle(mFace);
        view.findViewById(R.id.row_import).setOnClickListener(v -> ImportActivity.open(requireContext()));
        view.findViewById(R.id.row_usb).setOnClickListener(v -> UsbActivity.open(requireContext()));
        view.findViewById(R.id.row_auto).setOnClickListener(v -> toggleAuto());
        view.findViewById(R.id.row_cell).setOnClickListener(v -> toggleCell());
        // The picker's callback repaints the upload rows so the capture note shows the new choice,
        // but only if the fragment is still attached.
        mCapRow.setOnClickListener(v -> VideoCap.pick(requireContext(), () -> {
            if (isAdded()) {
                paintUpload();
            }
        }));
        view.findViewById(R.id.row_host).setOnClickListener(v -> pickHost());
        view.findViewById(R.id.row_stats).setOnClickListener(v -> StatsActivity.open(requireContext()));
        view.findViewById(R.id.row_ai).setOnClickListener(v -> AiNameActivity.open(requireContext()));
        view.findViewById(R.id.row_accounts).setOnClickListener(v -> AccountsActivity.open(requireContext()));
        view.findViewById(R.id.row_famauto).setOnClickListener(v -> toggleFamAuto());
        view.findViewById(R.id.row_dup).setOnClickListener(v -> DupActivity.open(requireContext()));
        view.findViewById(R.id.row_passwd).setOnClickListener(v -> askPwd());
        view.findViewById(R.id.row_ble).setOnClickListener(v -> askBle());
        view.findViewById(R.id.row_cache).setOnClickListener(v -> confirmCache());
        view.findViewById(R.id.row_about).setOnClickListener(v ->
                Ui.alert(requireContext(), getString(R.string.me_about_body)));
        view.findViewById(R.id.logout).setOnClickListener(v -> confirmLogout());
        // First paint uses local state only; the loads that follow repaint their rows when their
        // replies come back.
        paint();
        paintUpload();
        paintUsb();
        load();
        loadDup();
        loadUsb();
        if (!Prefs.cloud(requireContext())) {
            // Bluetooth status is only queried outside cloud mode, matching the row hidden above.
            loadBle();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Repeats the paints and loads so changes made in other screens (import, to-do, inbox,
        // USB, host) show when the user returns.
        paint();
        paintUpload();
        paintTodo();
        paintInbox();
        paintUsb();
        load();
        loadDup();
        loadUsb();
        loadCache();
        if (!Prefs.cloud(requireContext())) {
            loadBle();
        }
        // watch USB status while in the foreground.
        Usb.watch(mUsbWatch);
    }

    @Override
    public void onPause() {
        // Unwatching before super.onPause stops repaints from reaching a paused fragment.
        Usb.unwatch(mUsbWatch);
        super.onPause();
    }

    private void load() {
        // A null or failed reply leaves mStats and the rows as they were; only a good reply
        // replaces the stored stats.
        Bg.run(() -> Session.call("stats", Api.form()), r -> {
            if (!isAdded() || r == null || !r.ok()) {
                return;
            }
            // Stored before the inbox and badge updates so paintStats and later toggles read this
            // reply.
            mStats = r.info;
            // take the unread inbox state from the stats reply.
            Inbox.takeUnread(requireContext(), r.info);
            // refresh the tab badge.
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).paintMeBadge();
            }
            paintStats();
        });
    }

    /** Get Dup note from backend. */
    private void loadDup() {
        // The reply's count is shown as a number of groups; a missing or zero count shows the
        // "none" text.
        Bg.run(() -> Session.call("phashlist", Api.form()), r -> {
            if (!isAdded() || mDupNote == null || r == null || !r.ok()) {
                return;
            }
            int n = r.info.optInt("count", 0);
            // Example: count 3 shows "3 组".
            mDupNote.setText(n > 0 ? n + " 组" : "没有");
        });
    }

    /** Stats line and the rows that depend on the stats reply. */
    private void paintStats() {
        if (mStats == null) {
            return;
        }
        // Missing keys read as 0, which hides the stats line below.
        int photos = mStats.optInt("photos", 0);
        int albums = mStats.optInt("galleries", 0);
        // Example: photos 12345 and galleries 8 give "1.2 万 张 · 相册 8"; with photos 0 the line is
        // blank even when albums exist.
        mStatsNote.setText(photos > 0 ? num(photos) + " 张 · 相册 " + albums : "");
        // accounts row only for a main host.
        if (mAccountsBox != null) {
            mAccountsBox.setVisibility(mStats.optInt("is_main", 0) == 1 ? View.VISIBLE : View.GONE);
        }
        paintAi();
        paintFamAuto();
        paintInbox();
        // Rebuilt on every reply, so a reply without "me" sets mMe back to null and paintMe falls
        // back to the account name.
        mMe = CardItem.from(mStats.optJSONObject("me"));
        paintMe();
    }

    private void paintFamAuto() {
        if (mFamAutoBox == null) {
            return;
        }
        // shown when the host reports the setting; for a main host only when it has sub accounts.
        boolean listed = mStats.has("family_auto")
                && (mStats.optInt("is_main", 0) == 0 || mStats.optInt("sub_count", 0) > 0);
        // Example: is_main 1 with sub_count 0 hides the row; is_main 0 shows it whenever the host
        // sends family_auto.
        mFamAutoBox.setVisibility(listed ? View.VISIBLE : View.GONE);
        // The switch is set even while the row is hidden, so it is already correct when the row
        // appears.
        mFamAutoSwitch.setChecked(mStats.optInt("family_auto", 0) == 1);
    }

    /** Turning off is immediate, turning on asks first. */
    private void toggleFamAuto() {
        // The current state is read from mStats, not from the switch, so a tap acts on the host's
        // last reported value.
        if (mStats == null || mFamAutoBusy) {
            return;
        }
        boolean on = mStats.optInt("family_auto", 0) == 1;
        if (on) {
            sendFamAuto(false);
            return;
        }
        Sheet.of(requireContext())
                .title(getString(R.string.famauto_on_title))
                .label(getString(R.string.famauto_on_note))
                .item(getString(R.string.famauto_on_ok), R.drawable.ic_family, () -> sendFamAuto(true))
                .cancel()
                .show();
    }

    private void sendFamAuto(boolean on) {
        // The busy flag is set before the switch is flipped, and the callback clears it first,
        // even when detached, so later taps are not blocked forever.
        mFamAutoBusy = true;
        // show the new state at once.
        mFamAutoSwitch.setChecked(on);
        // The requested state goes to the host as "1" or "0".
        Bg.run(() -> Session.call("familyautoset", Api.form("on", on ? "1" : "0")), r -> {
            mFamAutoBusy = false;
            if (!isAdded()) {
                return;
            }
            if (r != null && r.ok()) {
                // take the value the host reports.
                try {
                    // If the reply omits "on", the requested value is stored. On failure mStats
                    // keeps the old value, so paintFamAuto below moves the switch back to it.
                    mStats.put("family_auto", r.info.optInt("on", on ? 1 : 0));
                } catch (Exception ignored) {
                }
            }
            paintFamAuto();
            // Shows the host's message, or a cannot-connect text when the call produced no reply.
            Toast.makeText(requireContext(),
                    r == null ? "连不上相册主机" : r.msg, Toast.LENGTH_SHORT).show();
        });
    }

    private void paintAi() {
        // Only called from paintStats after its null check, so mStats is set here; the missing
        // view is the only case guarded.
        View v = getView();
        if (v == null) {
            return;
        }
        // row only when the host reports an AI name.
        boolean has = mStats.has("ai_name");
        v.findViewById(R.id.ai_line).setVisibility(has ? View.VISIBLE : View.GONE);
        v.findViewById(R.id.row_ai).setVisibility(has ? View.VISIBLE : View.GONE);
        // A missing name, or one that AiName.clean reduces to empty, shows the "unset" string.
        String name = AiName.clean(mStats.optString("ai_name", ""));
        ((TextView) v.findViewById(R.id.ai_note)).setText(
                name.isEmpty() ? getString(R.string.ai_unset) : name);
    }

    /** 12345 -> "1.2 万", small counts stay bare. */
    private static String num(int n) {
        // Example: 9999 stays "9999".
        if (n < 10000) {
            return String.valueOf(n);
        }
        // Example: 12345 / 10000f = 1.2345, shown as "1.2 万"; 99999 rounds to "10.0 万".
        // Locale.CHINA keeps the decimal point a dot.
        return String.format(Locale.CHINA, "%.1f 万", n / 10000f);
    }

    /** Host, capture, auto upload and import rows, all from local state. */
    private void paintUpload() {
        String hid = Session.hid();
        String acct = Session.account();

        // An empty host id shows the not-chosen text; otherwise the short form of the session's
        // base address is shown.
        mHostNote.setText(hid.isEmpty() ? "还没选定" : HostPickActivity.shortHost(Session.base()));

        // the capture row needs a linked host and account.
        boolean linked = !hid.isEmpty() && !acct.isEmpty();
        boolean capAvail = linked && VideoCap.supported();
        mCapLine.setVisibility(capAvail ? View.VISIBLE : View.GONE);
        mCapRow.setVisibility(capAvail ? View.VISIBLE : View.GONE);
        if (capAvail) {
            mCapNote.setText(VideoCap.note(requireContext()));
        }
        // Without a linked host and account, the switch is unchecked and the cellular row is
        // hidden. It returns before reading Prefs, whose values are keyed by host and account.
        if (!linked) {
            mImportNote.setText("");
            mAutoNote.setVisibility(View.VISIBLE);
            mAutoNote.setText("要先连上相册主机");
            mAutoSwitch.setChecked(false);
            showCell(false, false);
            return;
        }

        // Upload settings are stored per host and account pair, so changing host shows that pair's
        // own settings.
        boolean on = Prefs.autoUpload(requireContext(), hid, acct);
        // cellular switch only when auto is on in cloud mode.
        boolean cell = Prefs.autoCellular(requireContext(), hid, acct);
        mAutoSwitch.setChecked(on);
        // Example: auto on in cloud mode with cellular off shows the row with the switch off and
        // its note hidden.
        showCell(on && Session.cloudMode(), cell);
        if (on) {
            mAutoNote.setVisibility(View.VISIBLE);
            mAutoNote.setText(unseenNote(hid, acct));
        } else {
            mAutoNote.setText("");
            mAutoNote.setVisibility(View.GONE);
        }

        // While the queue runs, progress is settled plus skipped over total: 40 settled, 2
        // skipped, 100 total shows "正在传 42/100". It returns so the stored counts are not read.
        if (UploadQueue.running()) {
            UploadDb.Tally c = UploadQueue.state().n;
            mImportNote.setText("正在传 " + (c.settled() + c.skipped) + "/" + c.total());
            return;
        }
        // An empty import state for this pair means no import has run for it.
        if (Prefs.importState(requireContext(), hid, acct).isEmpty()) {
            mImportNote.setText("还没导过");
            return;
        }
        UploadDb.Tally c = UploadDb.get(requireContext()).counts(hid, acct);
        // Waiting and failed items both count as left: 3 waiting and 2 failed put 5 into the
        // paused string, and 0 shows the finished text.
        int left = c.waiting + c.failed;
        mImportNote.setText(left > 0 ? getString(R.string.import_me_paused, left) : "已导完");
    }

    /** USB card, shown per the last known USB status. */
    private void paintUsb() {
        if (mUsbBox != null) {
            // Paints from Usb.last, the last known status, without fetching; loadUsb and the
            // watcher supply new statuses.
            mUsbBox.setVisibility(Usb.showOnMe(Usb.last) ? View.VISIBLE : View.GONE);
        }
        if (mUsbNote == null) {
            return;
        }
        mUsbNote.setText(Usb.meNote(Usb.last));
    }

    /** Fetches the USB status when logged in and repaints the card. */
    private void loadUsb() {
        // Skips the fetch when logged out; the card still shows whatever Usb.last holds.
        if (!Session.loggedIn()) {
            return;
        }
        Usb.fetch(requireContext(), s -> {
            if (!isAdded()) {
                return;
            }
            paintUsb();
        });
    }

    /** Loads whether this phone's Bluetooth key is on. */
    private void loadBle() {
        // The querying placeholder only fills an empty note, so a repeated load keeps the previous
        // answer visible until the reply.
        if (mBleNote != null && mBleNote.getText().length() == 0) {
            mBleNote.setText("查询中…");
        }
        Bg.run(() -> BleKey.status(), r -> {
            if (!isAdded() || mBleNote == null) {
                return;
            }
            if (r == null || !r.ok()) {
                // errors read as off.
                mBleNote.setText("未开启");
                mBleOn = false;
                return;
            }
            // Only an explicit on value of 1 counts as on.
            mBleOn = r.info.optInt("on", 0) == 1;
            mBleNote.setText(mBleOn ? "已开启（本机）" : "未开启");
        });
    }

    /** Key on: confirm and unbind. Key off: bind this phone. */
    private void askBle() {
        // Branches on the cached state, so a tap before the first status reply takes the bind
        // path.
        if (mBleOn) {
            Sheet.of(requireContext())
                    .title("关闭本机蓝牙钥匙？")
                    .label("关闭后忘记密码时不能用这台手机找回，除非再登录一次重新开启。")
                    .danger("解绑", R.drawable.ic_close, () ->
                            Bg.run(() -> BleKey.unbind(), r -> {
                                if (!isAdded()) {
                                    return;
                                }
                                Toast.makeText(requireContext(),
                                        r == null ? "连不上相册主机" : r.msg, Toast.LENGTH_SHORT).show();
                                // Status is reloaded whatever the unbind result was, so the note
                                // and mBleOn follow the host again.
                                loadBle();
                            }))
                    .cancel()
                    .show();
            return;
        }
        // ensureBound needs a FragmentActivity; without one the tap does nothing.
        if (!(getActivity() instanceof FragmentActivity)) {
            return;
        }
        FragmentActivity act = (FragmentActivity) getActivity();
        // Interim text while binding; success reloads the status instead of trusting the reply,
        // and failure resets to off.
        mBleNote.setText("正在开启…");
        BleKey.ensureBound(act, new BleKey.Done<Api.Res>() {
            @Override
            public void ok(Api.Res r) {
                if (isAdded()) {
                    loadBle();
                }
            }

            @Override
            public void fail(String msg) {
                if (!isAdded() || mBleNote == null) {
                    return;
                }
                mBleNote.setText("未开启");
                mBleOn = false;
                Toast.makeText(requireContext(),
                        msg == null || msg.isEmpty() ? "开启失败" : msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    private String unseenNote(String hid, String acct) {
        // One item and several items use separate phrasing; 0 or less falls back to a text chosen
        // by the session mode.
        int n = Prefs.unseenAuto(requireContext(), hid, acct);
        if (n == 1) {
            return "刚传进 1 张。桌面上没有数字的话，到系统设置打开本应用的桌面角标";
        }
        if (n > 1) {
            return "刚传进 " + n + " 张。桌面上没有数字的话，到系统设置打开本应用的桌面角标";
        }
        return getString(Session.cloudMode() ? R.string.auto_note_cloud : R.string.auto_note_home);
    }

    /** Shows or hides the cellular row; its note only while shown and on. */
    private void showCell(boolean line, boolean on) {
        // Example: line false with on true hides the row and note but leaves the switch checked
        // for when it shows again.
        int v = line ? View.VISIBLE : View.GONE;
        if (mCellLine != null) {
            mCellLine.setVisibility(v);
        }
        if (mCellRow != null) {
            mCellRow.setVisibility(v);
        }
        if (mCellSwitch != null) {
            mCellSwitch.setChecked(on);
        }
        if (mCellNote != null) {
            mCellNote.setVisibility(line && on ? View.VISIBLE : View.GONE);
        }
    }

    /** Flips cellular upload; only in cloud mode with auto upload on. */
    private void toggleCell() {
        String hid = Session.hid();
        String acct = Session.account();
        // Repeats the conditions under which paintUpload shows the row, so a tap in any other
        // state changes nothing.
        if (!Session.cloudMode() || hid.isEmpty() || acct.isEmpty()
                || !Prefs.autoUpload(requireContext(), hid, acct)) {
            return;
        }
        // Flips the stored value and then repaints from Prefs, so the switch shows what was saved.
        boolean on = !Prefs.autoCellular(requireContext(), hid, acct);
        Prefs.setAutoCellular(requireContext(), hid, acct, on);
        paintUpload();
        // Only turning cellular on kicks an upload.
        if (on && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).kickAutoUpload();
        }
    }

    /**
     * Turning off happens at once; turning on goes through the cloud notice, a confirmation sheet,
     * and then turnAutoOn.
     */
    private void toggleAuto() {
        String hid = Session.hid();
        String acct = Session.account();
        if (hid.isEmpty() || acct.isEmpty()) {
            Toast.makeText(requireContext(), "先连上相册主机再打开这个开关", Toast.LENGTH_SHORT).show();
            return;
        }
        if (Prefs.autoUpload(requireContext(), hid, acct)) {
            Prefs.setAutoUpload(requireContext(), hid, acct, false);
            // turning auto off also turns cellular off.
            Prefs.setAutoCellular(requireContext(), hid, acct, false);
            // stop any upload already running.
            UploadQueue.stop();
            // The job sync comes after both prefs are cleared, so it sees auto upload as off.
            UploadJob.sync(requireContext());
            MediaWatch.stop(requireContext());
            // The launcher badge and the tab badge are refreshed because turning auto off changes
            // what they count.
            LauncherBadge.apply(requireContext());
            paintUpload();
            paintTodo();
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).paintMeBadge();
            }
            return;
        }
        // cloud notice first, then ask.
        CloudNotice.ensure(requireContext(), () -> {
            if (!isAdded()) {
                return;
            }
            Sheet.of(requireContext())
                    .title(getString(Session.cloudMode()
                            ? R.string.auto_on_cloud : R.string.auto_on_home))
                    .item("打开", R.drawable.ic_upload, () -> turnAutoOn(hid, acct))
                    .cancel()
                    .show();
        });
    }

    private void turnAutoOn(String hid, String acct) {
        // Without media read access it asks and returns; onRequestPermissionsResult calls back
        // here with the session's current pair.
        if (!MediaIndex.canRead(requireContext())) {
            Perms.ask(this, REQ_PERM);
            return;
        }
        // The pref is set before UploadJob.sync and MediaWatch.start so both see auto upload as
        // on.
        Prefs.setAutoUpload(requireContext(), hid, acct, true);
        UploadJob.sync(requireContext());
        // start watching for new media right away.
        MediaWatch.start(requireContext());
        paintUpload();
        paintTodo();
        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).kickAutoUpload();
            ((MainActivity) getActivity()).paintMeBadge();
        }
        Toast.makeText(requireContext(), "开好了。下次打开 App 会把新拍的传上去", Toast.LENGTH_LONG).show();
    }

    private void pickHost() {
        HostPickActivity.scanAndPick(this, REQ_HOST);
    }

    @Override
    public void onActivityResult(int req, int resultCode, Intent data) {
        super.onActivityResult(req, resultCode, data);
        if (req != REQ_HOST) {
            return;
        }
        // A null pick, such as when the picker is closed without a choice, leaves everything
        // unchanged.
        Api.Host picked = HostPickActivity.result(data);
        if (picked == null) {
            return;
        }
        // The login a new host asks for is the cloud one for a cloud host, the home one otherwise.
        Prefs.setMode(requireContext(), Discovery.isCloudBase(picked.base) ? Prefs.MODE_CLOUD : Prefs.MODE_LOCAL);
        // The callback runs once the new host is pinned; the empty-token check tells whether a
        // session exists there.
        Session.pinHost(requireContext(), picked, () -> {
            if (!isAdded()) {
                return;
            }
            if (Session.token().isEmpty()) {
                // no session on the new host: log in again.
                Session.kickToLogin(requireContext(), "换了一台相册主机，请重新登录");
                // The hosting activity is finished after sending the user to login, so back does
                // not return to the old host's screens.
                requireActivity().finish();
                return;
            }
            // Repaints the upload rows from the new host's prefs and reloads stats from it.
            paintUpload();
            load();
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).reloadAfterHostChange();
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] perms, int[] grants) {
        super.onRequestPermissionsResult(req, perms, grants);
        if (req != REQ_PERM) {
            return;
        }
        // Permission is checked again instead of reading the grants array, and a grant resumes
        // turning auto upload on.
        if (MediaIndex.canRead(requireContext())) {
            turnAutoOn(Session.hid(), Session.account());
            return;
        }
        Sheet.of(requireContext())
                .title("没有读取相册的权限，自动上传做不了。到系统设置里打开「照片和视频」，记得选「允许全部」。")
                .item("去设置", 0, () -> Perms.openSettings(requireContext()))
                .cancel()
                .show();
    }

    private void paintMe() {
        if (mStats != null) {
            // The session's has-profile flag changes only once stats have arrived, so the early
            // paint from paint() cannot clear it.
            Session.setHasMe(mMe != null && mMe.sid > 0);
        }
        // A positive sid is what makes the face tappable; otherwise the listener is removed.
        boolean hasMe = mMe != null && mMe.sid > 0;
        mFace.setClickable(hasMe);
        mFace.setOnClickListener(hasMe ? v -> MeFaceActivity.open(
                requireContext(), mMe.sid, mMe.face) : null);
        if (mMe == null) {
            // no profile from the host yet.
            mName.setText(Session.account());
            mFace.setImageResource(R.drawable.user_photo);
            return;
        }
        mName.setText(mMe.label());
        // A positive face id is loaded through Glide, with the default photo as placeholder and on
        // error; any other value shows the default photo.
        if (mMe.face > 0) {
            Glide.with(this)
                    .load(Session.faceUrl(mMe.face))
                    .placeholder(R.drawable.user_photo)
                    .error(R.drawable.user_photo)
                    .centerCrop()
                    .into(mFace);
        } else {
            mFace.setImageResource(R.drawable.user_photo);
        }
    }

    private void askPwd() {
        Sheet sheet = Sheet.of(requireContext()).title(getString(R.string.me_passwd));
        // Inflated without a parent because the sheet hosts the view.
        View v = LayoutInflater.from(requireContext()).inflate(R.layout.sheet_passwd, null);
        sheet.content(v);
        EditText o = v.findViewById(R.id.old_pwd);
        EditText n = v.findViewById(R.id.new_pwd);
        EditText n2 = v.findViewById(R.id.new_pwd2);
        v.findViewById(R.id.ok).setOnClickListener(b -> {
            String op = o.getText().toString();
            String np = n.getText().toString();
            String np2 = n2.getText().toString();
            // All three fields must be filled and the two new entries must match; the old password
            // is only checked by the host.
            if (op.isEmpty() || np.isEmpty() || np2.isEmpty()) {
                Toast.makeText(requireContext(), "现在的密码和新密码都要填，还要再确认一遍", Toast.LENGTH_SHORT).show();
                return;
            }
            if (!np.equals(np2)) {
                Toast.makeText(requireContext(), "两次新密码不一样", Toast.LENGTH_SHORT).show();
                return;
            }
            // The sheet closes before the request, so the result is reported only by the toast in
            // sendPwd.
            sheet.dismiss();
            sendPwd(op, np);
        });
        sheet.show();
    }

    private void sendPwd(String oldp, String newp) {
        Bg.run(() -> Session.call("passwd", Api.form("oldpwd", oldp, "newpwd", newp)), r -> {
            if (!isAdded()) {
                return;
            }
            Toast.makeText(requireContext(),
                    r == null ? "连不上相册主机" : r.msg, Toast.LENGTH_LONG).show();
        });
    }

    // Cache: only the copies on this phone are cleared.

    private void confirmCache() {
        Sheet.of(requireContext())
                .title("清掉这台手机上存着的缩略图、大图和看过的视频？"
                        + "照片本身在相册主机上，一张都不会少，只是下次翻旧照片要重新下一遍")
                .item(getString(R.string.me_clear_cache), R.drawable.ic_trash, this::clearCache)
                .cancel()
                .show();
    }

    /** Memory cache on the UI thread, disk caches in the background. */
    private void clearCache() {
        // A tap during a clear is ignored.
        if (mClearing) {
            return;
        }
        mClearing = true;
        // Bumping the counter makes any cache-size load already in flight drop its now stale
        // answer.
        mCacheSeq++;
        // Glide's memory cache must be cleared on the main thread and its disk cache off it, hence
        // the split.
        Glide.get(requireContext()).clearMemory();
        mCacheNote.setText("正在清…");
        // The application context keeps the background work from holding onto the activity.
        Context app = requireContext().getApplicationContext();
        Bg.run(() -> {
            Glide.get(app).clearDiskCache();
            VideoCache.clear(app);
            return Boolean.TRUE;
        }, r -> {
            // Reset before the isAdded check so a detached fragment does not leave clearing
            // blocked.
            mClearing = false;
            if (!isAdded()) {
                return;
            }
            Toast.makeText(requireContext(), "清完了", Toast.LENGTH_SHORT).show();
            // Runs after mClearing is reset, so the size load is not skipped.
            loadCache();
        });
    }

    private void loadCache() {
        // Skipped while clearing, because the clear's own callback calls this when it ends.
        if (mClearing || mCacheNote == null) {
            return;
        }
        // two loads can be in flight across a clear and only the last one may paint.
        int seq = ++mCacheSeq;
        Context app = requireContext().getApplicationContext();
        Bg.run(() -> LocalCache.bytes(app), n -> {
            if (!isAdded() || seq != mCacheSeq || mClearing) {
                return;
            }
            // A null byte count is shown as 0.
            mCacheNote.setText(LocalCache.human(requireContext(), n == null ? 0 : n));
        });
    }

    private void paint() {
        // The version text is a literal here, not read from the app package.
        mVersionNote.setText("1.222");
        paintMe();
    }

    private void paintInbox() {
        if (mInboxNote == null) {
            return;
        }
        // A count of 0 clears the text and hides the dot.
        int n = Inbox.badge(requireContext());
        mInboxNote.setText(n > 0 ? String.valueOf(n) : "");
        if (mInboxDot != null) {
            mInboxDot.setVisibility(n > 0 ? View.VISIBLE : View.GONE);
        }
    }

    void paintTodo() {
        // Not private, so it checks isAdded itself before touching views.
        if (!isAdded() || mTodoBox == null) {
            return;
        }
        TodoBook.Book b = TodoBook.last(requireContext());
        // With no to-do book stored, the whole row is hidden.
        if (b == null) {
            mTodoBox.setVisibility(View.GONE);
            return;
        }
        mTodoBox.setVisibility(View.VISIBLE);
        // Example: 3 of 5 items done shows "3/5".
        mTodoNote.setText(b.done() + "/" + b.total());
        // dot while items remain.
        mTodoDot.setVisibility(b.allDone() ? View.GONE : View.VISIBLE);
    }

    /** Offers to turn auto upload on unless it is already on. */
    void askAuto() {
        if (!isAdded()) {
            return;
        }
        String hid = Session.hid();
        String acct = Session.account();
        // When the pair is not linked, toggleAuto only shows its connect-first toast. When auto is
        // already on, nothing runs, so this path never turns upload off.
        if (hid.isEmpty() || acct.isEmpty() || !Prefs.autoUpload(requireContext(), hid, acct)) {
            toggleAuto();
        }
    }

    private void confirmLogout() {
        Sheet.of(requireContext())
                .title("退出之后要重新输一次账号和密码才能再看照片")
                .danger(getString(R.string.logout), R.drawable.ic_close, () -> {
                    // The activity is taken before the async logout so the callback can start the
                    // next screen and finish this one.
                    Activity act = requireActivity();
                    // Import is paused before the session is ended.
                    UploadService.pauseImport(act);
                    Session.logout(act, ok -> {
                        Intent intent = new Intent(act, ModeActivity.class);
                        // NEW_TASK with CLEAR_TASK drops the whole back stack, so back cannot
                        // return to logged-in screens.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        act.startActivity(intent);
                        act.finish();
                    });
                })
                .cancel()
                .show();
    }
}
