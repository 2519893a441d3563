package com.ralrinex.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.concurrent.Callable;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * Values of EXTRA_HOME that openHomeExtra acts on; any other value returns early and leaves
     * the intent's extras in place.
     */
    static final String HOME_TIMELINE = "timeline";
    static final String HOME_PICK = "pick";
    static final String HOME_SHARE = "share";
    static final String EXTRA_HOME = "home";
    static final String EXTRA_PICK = "pick";
    /**
     * EXTRA_TODO opens the auto-upload switch only when its value is "auto"; EXTRA_INBOX is read
     * as a boolean that defaults to false.
     */
    static final String EXTRA_TODO = "todo";
    static final String EXTRA_INBOX = "inbox";

    /**
     * The three nav arrays are parallel and indexed by tab position 0 to 3, the same positions as
     * mTabs; bindNav reads all three at the same index, so a reorder must change every array
     * together.
     */
    private static final int[] NAV_IDS = {R.id.tab_photos, R.id.tab_albums, R.id.tab_search, R.id.tab_me};
    private static final int[] NAV_ICONS = {R.drawable.ic_tab_home, R.drawable.ic_tab_albums,
            R.drawable.ic_tab_hub, R.drawable.ic_tab_me};
    private static final int[] NAV_LABELS = {R.string.tab_photos, R.string.tab_albums,
            R.string.tab_hub, R.string.tab_me};

    /**
     * Tab fragments by position: 0 home, 1 collections, 2 terminal, 3 me. Each is added under the
     * tag "tab" plus its index, which is how restore and dropStaleTab find it after recreation.
     */
    private final Fragment[] mTabs = new Fragment[4];
    private View[] mNavCells;
    private ImageView[] mNavIcons;
    private TextView[] mNavLabels;
    private TextView mMeBadge;
    private View mMeDot;
    private View mNav;
    private View mNavLine;
    private View mNavWrap;
    /**
     * -1 means no tab shown yet; show() returns early when asked for this index, which is why the
     * restore path resets it to -1 first.
     */
    private int mCurrent = -1;
    private boolean mResumed;
    /**
     * Time of the last import probe in milliseconds; it starts at 0, so the first resumeImport
     * call always probes.
     */
    private long mResumeAt;
    /**
     * Set in onCreate and cleared by the first onStart, which then skips the host recovery and
     * upload kick that creation already started.
     */
    private boolean mSkipFirstStartCheck;

    /**
     * Registered in onCreate and unregistered in onDestroy. Each tick repaints the badge only
     * while resumed, but it always forwards the queue state to AutoNotice.
     */
    private final UploadQueue.Watch mBadgeWatch = new UploadQueue.Watch() {
        @Override
        public void onTick(UploadQueue.State state) {
            if (mResumed) paintMeBadge();
            AutoNotice.onQueueIdle(MainActivity.this, state);
        }
    };

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Logged out -> straight to the login screen.
        Session.load(this);
        if (!Session.loggedIn()) {
            // Prefs.cloud chooses which login screen opens; finish() removes this shell so it
            // stays off the back stack while logged out.
            startActivity(new Intent(this, Prefs.cloud(this)
                    ? CloudLoginActivity.class : LoginActivity.class));
            finish();
            return;
        }
        // No callback is given, so the recovery result is not acted on here; later starts pass a
        // callback in onStart.
        Session.recoverHostAsync(null);
        // onStart right after this creation skips its own host check.
        mSkipFirstStartCheck = true;
        setContentView(R.layout.activity_main);
        // Edge-to-edge content; the nav strip pads itself clear of the system bar.
        Ui.edgeToEdge(this, true);
        Ui.padBottom(findViewById(R.id.nav_wrap));
        Updater.watch(this);
        UploadQueue.watch(mBadgeWatch);

        // A restored tab of an unexpected class is removed and built fresh.
        dropStaleTab(0, HomeFragment.class);
        // Only tabs 0 and 2 are class-checked; tabs 1 and 3 are reused by tag as found, and later
        // casts on them are guarded by instanceof.
        dropStaleTab(2, TerminalFragment.class);
        // restore returns the fragment the manager kept under "tabN" after recreation, or else the
        // fresh instance, which is added to the container only when show() first picks it.
        mTabs[0] = restore(0, new HomeFragment());
        mTabs[1] = restore(1, new CollectionsFragment());
        mTabs[2] = restore(2, new TerminalFragment());
        mTabs[3] = restore(3, new MeFragment());

        mNav = findViewById(R.id.nav);
        mNavLine = findViewById(R.id.nav_line);
        mNavWrap = findViewById(R.id.nav_wrap);
        // The nav views are found and bound before any show() call, because paintHomeChrome
        // returns early without mNav and paintNavTint returns early without mNavCells.
        bindNav();
        BleKey.ensureBound(this);

        if (state == null) {
            show(0);
            // On a fresh launch show(0) runs first, so a tab extra of 0 reaches the re-tap branch
            // of onNavTap and sends home to its recommendation. An out-of-range tab is ignored by
            // goTab.
            int tab = getIntent().getIntExtra("tab", -1);
            if (tab >= 0) goTab(tab);
            openHomeExtra(getIntent());
            if ("auto".equals(getIntent().getStringExtra(EXTRA_TODO))) {
                getIntent().removeExtra(EXTRA_TODO);
                openAutoSwitch();
            }
            openInboxExtra(getIntent());
            InviteJoin.offerPassword(this, getIntent());
        } else {
            // Restored launch: the saved index comes from onSaveInstanceState. With mCurrent reset
            // to -1, show() does not skip it and hides nothing before showing it.
            int tab = state.getInt("tab", 0);
            mCurrent = -1;
            show(tab);
        }

        // The home tab gets the first chance to consume back.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // This runs whichever tab is visible. When tab 0 is not a HomeFragment or its
                // onBack returns false, the callback disables itself, re-dispatches so the next
                // handler or the default action runs, and then re-enables so the next back press
                // reaches home again.
                if (!(mTabs[0] instanceof HomeFragment)
                        || !((HomeFragment) mTabs[0]).onBack()) {
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                }
            }
        });

        checkToken();
        paintMeBadge();
        kickAutoUpload();
    }

    public int currentTab() {
        // Maps the not-yet-shown state -1 to tab 0.
        return mCurrent < 0 ? 0 : mCurrent;
    }

    /** Measured nav-bar height, or 48dp before it is laid out. */
    public int navHeight() {
        // paintHomeChrome uses this height as the body's bottom pad, so an unmeasured bar still
        // reserves 48dp.
        if (mNavWrap == null) return Ui.dp(this, 48);
        int h = mNavWrap.getHeight();
        return h > 0 ? h : Ui.dp(this, 48);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mResumed = true;
        Updater.attach(this);
        askInboxUnread();
        InboxJob.sync(this);
        paintMeBadge();
        refreshTodo();
        AutoNotice.onHostReady(this);
        // USB attach happens only while logged in; onPause always detaches.
        if (Session.loggedIn()) Usb.attach(this);
    }

    @Override
    protected void onPause() {
        mResumed = false;
        Usb.detach(this);
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The update check runs on every start, even when logged out.
        Updater.check(this);
        // Logged out: no host to recover and no upload to run.
        if (!Session.loggedIn()) return;
        if (mSkipFirstStartCheck) {
            mSkipFirstStartCheck = false;
            return;
        }
        // From the second start onward, an upload kick and a host recovery with a callback run on
        // each return to the foreground.
        kickAutoUpload();
        // A changed host reloads the home tab; otherwise it retries if it is still empty.
        Session.recoverHostAsync(new Bg.Done<Boolean>() {
            @Override
            public void run(Boolean verified) {
                // The callback can arrive after the activity is finishing, so it drops the result
                // then.
                if (isFinishing() || !(mTabs[0] instanceof HomeFragment)) return;
                HomeFragment home = (HomeFragment) mTabs[0];
                if (Boolean.TRUE.equals(verified)) home.reloadForNewHost();
                else home.retryIfEmpty();
            }
        });
    }

    void reloadAfterHostChange() {
        if (isFinishing()) return;
        if (mTabs[0] instanceof HomeFragment) {
            ((HomeFragment) mTabs[0]).reloadForNewHost();
        }
    }

    /**
     * Indices outside 0 to 3 are ignored. Going through onNavTap keeps the re-tap and me-tab rules
     * the same as a real tap.
     */
    public void goTab(int index) {
        if (index >= 0 && index < mTabs.length) onNavTap(index);
    }

    private void bindNav() {
        mNavCells = new View[4];
        mNavIcons = new ImageView[4];
        mNavLabels = new TextView[4];
        for (int i = 0; i < 4; i++) {
            // Each cell layout must contain nav_icon and nav_label; the me cell at index 3 must
            // also hold the nav_badge and nav_dot read after the loop.
            View cell = findViewById(NAV_IDS[i]);
            ImageView icon = cell.findViewById(R.id.nav_icon);
            TextView label = cell.findViewById(R.id.nav_label);
            icon.setImageResource(NAV_ICONS[i]);
            label.setText(NAV_LABELS[i]);
            cell.setContentDescription(getString(NAV_LABELS[i]));
            final int index = i;
            cell.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onNavTap(index);
                }
            });
            mNavCells[i] = cell;
            mNavIcons[i] = icon;
            mNavLabels[i] = label;
        }
        mMeBadge = mNavCells[3].findViewById(R.id.nav_badge);
        mMeDot = mNavCells[3].findViewById(R.id.nav_dot);
    }

    private void onNavTap(int index) {
        if (index == mCurrent) {
            // Re-tapping the home tab goes back to the recommendation. Its own
            // branch: show() returns early on an unchanged tab.
            if (index == 0) goHomeRecommend();
            return;
        }
        // Moving to the me tab marks the auto-upload notice as seen, except while no tab has been
        // shown yet (mCurrent is -1).
        if (index == 3 && mCurrent != -1) AutoNotice.seen(this);
        show(index);
        // Switching to home also resets it to the recommendation, so a tap on home always lands
        // there.
        if (index == 0) goHomeRecommend();
    }

    /** Tints every nav icon and label by its selected state from the given list. */
    private void paintNavTint(ColorStateList base) {
        if (mNavCells == null || base == null) return;
        int[] sel = {android.R.attr.state_selected};
        // An empty state set asks the list for its unselected colour; the default colour is used
        // when a state has no entry.
        int[] off = {};
        for (int i = 0; i < mNavCells.length; i++) {
            // This compares each cell with mCurrent, so show() must update mCurrent before it
            // paints.
            boolean active = (i == mCurrent);
            mNavCells[i].setSelected(active);
            int color = base.getColorForState(active ? sel : off,
                    base.getDefaultColor());
            // SRC_IN replaces the icon's colours with the tint and keeps its alpha shape.
            mNavIcons[i].setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN);
            mNavLabels[i].setTextColor(color);
        }
    }

    /** Shows or hides the nav strip; hidden, the body loses its bottom pad.
     *  {@link #paintHomeChrome} owns the state while the nav shows. */
    public void setNavVisible(boolean visible) {
        if (mNavWrap != null) mNavWrap.setVisibility(visible ? View.VISIBLE : View.GONE);
        View body = findViewById(R.id.tab_host);
        if (body == null) return;
        if (visible) {
            // Showing the nav repaints the full chrome; reel mode applies only when the home tab
            // is visible and reports isReel.
            paintHomeChrome(mCurrent == 0 && mTabs[0] instanceof HomeFragment
                    && ((HomeFragment) mTabs[0]).isReel());
        } else {
            body.setPadding(0, 0, 0, 0);
        }
    }

    /** Reel = full-bleed body under a translucent dark bar; everything
     *  else = the body stops above the bar on the light surface. */
    void paintHomeChrome(boolean reel) {
        // Status bar icons go dark on the light surface and light over the reel.
        Ui.lightStatus(this, !reel);
        if (mNav == null) return;
        View body = findViewById(R.id.tab_host);
        if (body != null) {
            // The body gets a bottom pad only outside reel mode and while the nav is visible. For
            // example, with the nav shown at 56dp and no reel, the pad is 56dp in pixels; in reel
            // mode or with the nav hidden it is 0.
            boolean width_hidden = mNavWrap != null
                    && mNavWrap.getVisibility() != View.VISIBLE;
            body.setPadding(0, 0, 0, (reel || width_hidden) ? 0 : navHeight());
        }
        if (mNavWrap != null) {
            // No shadow over the reel; otherwise a 10dp elevation lifts the bar off the surface.
            mNavWrap.setElevation(reel ? 0 : Ui.dp(this, 10));
        }
        if (reel) {
            if (mNavWrap != null) mNavWrap.setBackgroundColor(0xCC111111);
            mNav.setBackgroundColor(Color.TRANSPARENT);
            paintNavTint(ContextCompat.getColorStateList(this, R.color.nav_home_tint));
            if (mNavLine != null) mNavLine.setBackgroundColor(0x33FFFFFF); // white@20%
        } else {
            if (mNavWrap != null) mNavWrap.setBackgroundColor(
                    ContextCompat.getColor(this, R.color.surface));
            mNav.setBackgroundColor(Color.TRANSPARENT);
            paintNavTint(ContextCompat.getColorStateList(this, R.color.nav_light_tint));
            if (mNavLine != null) mNavLine.setBackgroundColor(
                    ContextCompat.getColor(this, R.color.divider));
        }
    }

    /**
     * CLEAR_TOP with SINGLE_TOP makes an instance already in the task come to the front and
     * receive the extras in onNewIntent, instead of stacking a new one.
     */
    static void openShare(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(EXTRA_HOME, HOME_SHARE);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    static void openPick(Context context, String pick) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(EXTRA_HOME, HOME_PICK);
        intent.putExtra(EXTRA_PICK, pick);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        context.startActivity(intent);
    }

    /** Routes a home extra (timeline, pick or share) to the home tab, once. */
    private void openHomeExtra(Intent intent) {
        if (intent == null) return;
        String home = intent.getStringExtra(EXTRA_HOME);
        // Extras are read before removal because removing them makes the intent's later reads
        // return null.
        if (!HOME_TIMELINE.equals(home) && !HOME_PICK.equals(home) && !HOME_SHARE.equals(home)) return;
        String pick = intent.getStringExtra(EXTRA_PICK);
        intent.removeExtra(EXTRA_HOME);
        intent.removeExtra(EXTRA_PICK);
        // executePendingTransactions makes the asynchronous commit from show() run now, so tab 0
        // is attached before it is told where to go.
        if (mCurrent != 0) show(0);
        getSupportFragmentManager().executePendingTransactions();
        if (!(mTabs[0] instanceof HomeFragment)) return;
        HomeFragment homeTab = (HomeFragment) mTabs[0];
        if (HOME_PICK.equals(home)) homeTab.goPick(pick);
        else if (HOME_SHARE.equals(home)) homeTab.goShare();
        else homeTab.goTimeline();
    }

    private void goHomeRecommend() {
        if (mTabs[0] instanceof HomeFragment) {
            ((HomeFragment) mTabs[0]).goRecommend();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest launch, so later code reads the newest
        // extras.
        setIntent(intent);
        // Same routing as a fresh onCreate, but without show(0) first, so a tab extra switches
        // from whatever tab is showing.
        int tab = intent.getIntExtra("tab", -1);
        if (tab >= 0) goTab(tab);
        openHomeExtra(intent);
        if ("auto".equals(intent.getStringExtra(EXTRA_TODO))) {
            intent.removeExtra(EXTRA_TODO);
            openAutoSwitch();
        }
        openInboxExtra(intent);
    }

    private void openInboxExtra(Intent intent) {
        // The inbox flag is removed even when logged out, and in that case nothing opens.
        if (intent == null || !intent.getBooleanExtra(EXTRA_INBOX, false)) return;
        intent.removeExtra(EXTRA_INBOX);
        if (!Session.loggedIn()) return;
        goTab(3);
        InboxActivity.open(this);
    }

    void openAutoSwitch() {
        // If tab 3 is already showing, goTab does nothing; pending transactions are run so a newly
        // added MeFragment is attached before askAuto.
        goTab(3);
        getSupportFragmentManager().executePendingTransactions();
        if (mTabs[3] instanceof MeFragment) {
            ((MeFragment) mTabs[3]).askAuto();
        }
    }

    private void refreshTodo() {
        TodoBook.refresh(this, new Bg.Done<TodoBook.Book>() {
            @Override
            public void run(TodoBook.Book book) {
                if (isFinishing()) return;
                paintMeBadge();
                if (book != null && mCurrent == 0 && mTabs[0] instanceof HomeFragment) {
                    ((HomeFragment) mTabs[0]).onTodo(book);
                }
                if (mTabs[3] instanceof MeFragment) {
                    ((MeFragment) mTabs[3]).paintTodo();
                }
            }
        });
    }

    /** Removes a saved tab fragment that is not of the expected class. */
    private void dropStaleTab(int index, Class<? extends Fragment> kind) {
        // The tag format must match the one show() uses when it adds a tab.
        Fragment f = getSupportFragmentManager().findFragmentByTag("tab" + index);
        if (f != null && !kind.isInstance(f)) {
            getSupportFragmentManager().beginTransaction().remove(f).commitNow();
        }
    }

    private Fragment restore(int index, Fragment fresh) {
        Fragment found = getSupportFragmentManager().findFragmentByTag("tab" + index);
        return found != null ? found : fresh;
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // A -1 (nothing shown) is saved as tab 0.
        out.putInt("tab", Math.max(mCurrent, 0));
    }

    private void show(int index) {
        // An unchanged tab does nothing here, chrome repaint included; onNavTap handles re-taps
        // separately.
        if (index == mCurrent) return;
        FragmentTransaction tx = getSupportFragmentManager().beginTransaction();
        Fragment next = mTabs[index];
        // A tab is added with its tag on its first visit and shown on later visits. Tabs are never
        // removed, so each keeps its state while hidden.
        if (!next.isAdded()) tx.add(R.id.tab_host, next, "tab" + index);
        else tx.show(next);
        // The old tab is hidden only if it was actually added, which skips the -1 start and
        // unvisited tabs.
        if (mCurrent >= 0 && mTabs[mCurrent].isAdded()) {
            tx.hide(mTabs[mCurrent]);
            // Leaving the home tab pauses its reel.
            if (mCurrent == 0 && mTabs[0] instanceof HomeFragment) {
                ((HomeFragment) mTabs[0]).pauseReel();
            }
        }
        // commit is asynchronous; callers that need the fragment attached at once run
        // executePendingTransactions afterwards, as openHomeExtra and openAutoSwitch do.
        tx.commit();
        // mCurrent changes before the chrome paint so the nav tint selects the new tab.
        mCurrent = index;
        // Per-tab chrome: the reel home runs into the bar, every other tab
        // has the bar on solid paper below its body.
        if (index == 0 && mTabs[0] instanceof HomeFragment) {
            paintHomeChrome(((HomeFragment) mTabs[0]).isReel());
        } else {
            paintHomeChrome(false);
        }
    }

    /** One probe of "me" on launch: a token the server resets kicks back to
     *  login; a live one refreshes the account info. */
    private void checkToken() {
        Bg.run(new Callable<Api.Res>() {
            @Override
            public Api.Res call() {
                return Session.call("me", null);
            }
        }, new Bg.Done<Api.Res>() {
            @Override
            public void run(Api.Res res) {
                // A logout during the request makes the result irrelevant.
                if (isFinishing() || !Session.loggedIn()) return;
                // Only a failure flagged as reset sends the user to login; a null result or a
                // plain failure falls through with the session kept.
                if (res != null && !res.ok() && res.reset()) {
                    Session.kickToLogin(MainActivity.this, res.msg, res.wipe());
                    finish();
                    return;
                }
                // A failure without reset leaves the token alone.
                if (res != null && res.ok()) {
                    Session.readServer(MainActivity.this,
                            res.info.optJSONObject("server"));
                    // The server block carries the unread number.
                    JSONObject server = res.info.optJSONObject("server");
                    Inbox.takeUnread(MainActivity.this, server);
                    Prefs.syncUploadFromHost(MainActivity.this, Session.hid(),
                            Session.account(), res.info.optJSONObject("device"));
                    // MediaWatch starts only after a successful probe and is stopped in onDestroy.
                    // The second upload kick runs after the host's device settings have been
                    // passed to Prefs, and kickAutoUpload rereads Prefs.autoUpload on each call.
                    MediaWatch.start(MainActivity.this);
                    kickAutoUpload();
                }
            }
        });
    }

    /** Whether the activity is currently resumed. */
    boolean hostResumed() {
        return mResumed;
    }

    /** Asks the server's unread number, then repaints the badge. */
    private void askInboxUnread() {
        if (!Session.loggedIn()) return;
        Bg.run(new Callable<Api.Res>() {
            @Override
            public Api.Res call() {
                return Inbox.unreadCall();
            }
        }, new Bg.Done<Api.Res>() {
            @Override
            public void run(Api.Res res) {
                // The badge is repainted even when the request fails, using the count already
                // stored.
                if (!isFinishing() && res != null && res.ok()) {
                    Inbox.takeCount(MainActivity.this, res.info);
                }
                paintMeBadge();
            }
        });
    }

    /** "Me" badge: inbox count, or else unseen auto-upload items; collapses to 99+ past 99. */
    public void paintMeBadge() {
        // The launcher badge updates before the null check, so it runs even when the nav is not
        // bound.
        LauncherBadge.apply(this);
        if (mMeBadge == null) return;
        Session.load(this);
        // The inbox count wins. The unseen auto-upload count is used only when the inbox count is
        // 0 or less, both hid and account are non-empty, and auto-upload is on for that pair.
        int n = Inbox.badge(this);
        if (n <= 0 && !Session.hid().isEmpty() && !Session.account().isEmpty()
                && Prefs.autoUpload(this, Session.hid(), Session.account())) {
            n = Prefs.unseenAuto(this, Session.hid(), Session.account());
        }
        // With no number to show, the count badge hides and the dot may appear; the dot and the
        // number are never visible together.
        if (n <= 0) {
            mMeBadge.setVisibility(View.GONE);
            // The last todo book with open items shows a dot instead.
            TodoBook.Book book = TodoBook.last(this);
            if (mMeDot != null) mMeDot.setVisibility(
                    book == null || book.allDone() ? View.GONE : View.VISIBLE);
            return;
        }
        if (mMeDot != null) mMeDot.setVisibility(View.GONE);
        mMeBadge.setVisibility(View.VISIBLE);
        // For example, 150 shows "99+" and 7 shows "7".
        mMeBadge.setText(n > 99 ? "99+" : String.valueOf(n));
    }

    /**
     * Resumes a killed folder import, then, with auto-upload on, enqueues new
     * media off the UI thread and starts the uploader if there is work.
     */
    public void kickAutoUpload() {
        if (!Session.loggedIn()) return; // logged out: no host, no queue, no uploads
        Session.load(this);
        // Import resume runs before the auto-upload check, so it is attempted even with
        // auto-upload off.
        resumeImport();
        if (!Prefs.autoUpload(this, Session.hid(), Session.account())) return;
        UploadJob.sync(this);
        // Queue work stays off the UI thread.
        Bg.run(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                UploadQueue.enqueueNew(MainActivity.this);
                return UploadQueue.hasWork(MainActivity.this, 1);
            }
        }, new Bg.Done<Boolean>() {
            @Override
            public void run(Boolean has) {
                if (isFinishing()) return;
                boolean work = Boolean.TRUE.equals(has);
                // One of two log lines is written, chosen by whether the queue reported work.
                AutoLog.note(MainActivity.this, work
                        ? "打开 App，有要传的" : "打开 App，没有要传的");
                if (!work) {
                    // Nothing to push: never leave a held notice hanging.
                    AutoNotice.finishNow(MainActivity.this);
                    return;
                }
                // A trial block stops the upload and is logged.
                String trial = Session.trialBlock();
                // Every exit that does not start an upload calls AutoNotice.finishNow, so no path
                // leaves the notice held.
                if (trial != null) {
                    AutoLog.note(MainActivity.this, trial);
                    AutoNotice.finishNow(MainActivity.this);
                    return;
                }
                // The notice waits until the queue is idle before the uploader is started.
                AutoNotice.waitUntilIdle(MainActivity.this);
                // Could not start: log why and finish the notice.
                if (!UploadService.startVisible(MainActivity.this)) {
                    AutoLog.note(MainActivity.this,
                            LanGate.autoWhy(MainActivity.this));
                    AutoNotice.finishNow(MainActivity.this);
                }
            }
        });
    }

    /**
     * Resume a killed folder import, throttled to one probe per 10 seconds.
     */
    private void resumeImport() {
        long now = System.currentTimeMillis();
        // Calls at 0s and 4s give one probe; a call at 12s probes again. The stamp is updated
        // before the probe, whatever its result.
        if (now - mResumeAt < 10000) return;
        mResumeAt = now;
        Bg.run(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return UploadService.canResumeImport(MainActivity.this);
            }
        }, new Bg.Done<Boolean>() {
            @Override
            public void run(Boolean can) {
                // The toast appears only when the import can resume and startImport reports that
                // it started.
                if (!isFinishing() && Boolean.TRUE.equals(can)
                        && UploadService.startImport(MainActivity.this)) {
                    Toast.makeText(MainActivity.this, R.string.import_resumed,
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Unregistering the queue watcher here stops its ticks from reaching a destroyed activity.
        UploadQueue.unwatch(mBadgeWatch);
        MediaWatch.stop(this);
        super.onDestroy();
    }
}
