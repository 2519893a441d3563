/*
 * Robolectric tests of importing the phone's media, auto-upload and their notices, run against an
 * albumhost Host and the PhoneMedia media store. up clears static app state, starts a host,
 * installs an empty media folder and reports an unmetered Wi-Fi network. Each test logs in, adds
 * media with PhoneMedia.add, starts work through the screens or importAll, then runs the upload
 * service through serve, since Robolectric records a started service but does not run it. Results
 * are read back from the host's fields, the upload database tally, notifications and toasts.
 */
package com.ralrinex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import albumhost.Host;
import albumhost.Reply;
import mediastub.PhoneMedia;

/** Import, auto-upload, the launcher badge and the video cap, against the stand-ins of the host and the MediaStore. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class UploadTest {
    /**
     * One day before the test runs, for media that should count as already on the phone.
     */
    private static final long PAST = System.currentTimeMillis() - 86_400_000L;
    @Rule public TemporaryFolder roll = new TemporaryFolder();
    private Host host;

    @Before public void up() throws Exception {
        // Robolectric gives each test a new application but keeps static fields, so these are
        // reset by reflection to stop an earlier test's values leaking in.
        ReflectionHelpers.setStaticField(UploadDb.class, "sInst", null);
        ReflectionHelpers.setStaticField(LauncherBadge.class, "sLast", "");
        ReflectionHelpers.<List<?>>getStaticField(UploadQueue.class, "WATCHERS").clear();
        host = Stand.host();
        // Each test gets an empty temporary folder for the phone's media, which the
        // TemporaryFolder rule deletes afterwards.
        PhoneMedia.install(Stand.ctx(), roll.newFolder());
        homeWifi();
    }

    /** Home Wi-Fi: unmetered, as LanGate wants. */
    static void homeWifi() {
        ConnectivityManager cm = Stand.ctx().getSystemService(ConnectivityManager.class);
        NetworkCapabilities nc = ShadowNetworkCapabilities.newInstance();
        shadowOf(nc).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(nc).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        // Attached to the active network, so code reading its capabilities sees Wi-Fi with
        // internet and no metering.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), nc);
    }

    @After public void down() { host.stop(); }

    /**
     * Grants every permission MediaIndex.needed lists, so media can be read without a permission
     * dialog.
     */
    static void grant() { shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MediaIndex.needed()); }

    private static byte[] noise(int n) {
        byte[] b = new byte[n];
        // Seeding with n makes the bytes depend only on the size: two calls with the same n return
        // equal contents.
        new Random(n).nextBytes(b);
        return b;
    }

    /** Runs the upload service the app started, as the system would, until it stops itself. */
    private static void serve() {
        Intent[] got = new Intent[1];
        // getNextStartedService takes the record off the list, so the intent is kept in got for
        // building the service.
        Stand.await(() -> (got[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null, "service start");
        // startCommand(0, 1) delivers the intent with no flags and start id 1, as for a first
        // start.
        ServiceController<UploadService> s = Robolectric.buildService(UploadService.class, got[0]).create().startCommand(0, 1);
        // The round ends when the service stops itself; one that never does makes await fail after
        // 10 s.
        Stand.await(() -> shadowOf(s.get()).isStoppedBySelf(), "upload round");
    }

    /** What ImportActivity's count and go do: scan the phone, then the import service. */
    static void importAll() {
        // The queue is filled from the phone's media first, so the round serve runs has items to
        // send.
        UploadQueue.enqueueAll(Stand.ctx());
        assertTrue(UploadService.startImport(Stand.ctx()));
        serve();
    }

    /** The main screen, logged in, on the Me tab. */
    private static MainActivity meTab() {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        Stand.click(m, R.id.tab_me);
        // Lets the tab switch settle before callers look up the Me rows.
        Stand.idle(100);
        return m;
    }

    /**
     * Counts are kept per host id and account, so they are read for the current session.
     */
    private UploadDb.Tally tally() { return UploadDb.get(Stand.ctx()).counts(Session.hid(), Session.account()); }

    /** Taps the row of the showing sheet whose label reads this. */
    private static void tapSheet(String label) {
        // The label is found as a TextView and the walk climbs its parents to the first view with
        // a click listener; a label that is not found leaves row null and fails here.
        View row = Stand.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), label);
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        row.performClick();
        Stand.idle(50);
    }

    /** The notification posted on this channel or with this title, or null. */
    private static Notification note(String key) {
        NotificationManager nm = Stand.ctx().getSystemService(NotificationManager.class);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            // Matching channel or title lets one helper find the auto-upload notice by its channel
            // and the import notice by its title.
            if (key.equals(n.getChannelId()) || key.equals(n.extras.getString(Notification.EXTRA_TITLE))) return n;
        }
        return null;
    }

    @Test public void importAsksConsentAndPermissionThenUploadsAll() {
        host.privgate = 1;
        Stand.login(host);
        PhoneMedia.add(Stand.ctx(), "IMG_1.jpg", Stand.jpeg(40, 30, 0x3366cc), PAST);
        PhoneMedia.add(Stand.ctx(), "IMG_2.jpg", Stand.jpeg(40, 30, 0xcc6633), PAST);
        PhoneMedia.add(Stand.ctx(), "VID_1.mp4", noise(30_000), PAST);
        Stand.click(meTab(), R.id.row_import);
        ImportActivity a = Stand.follow(ImportActivity.class);
        assertTrue(a.findViewById(R.id.consent_box).isShown());
        Stand.click(a, R.id.consent_ok);
        // After consent, with no media permission yet, the go button offers to grant access to the
        // album.
        assertEquals("授权读取相册", Stand.text(a, R.id.go));
        Stand.click(a, R.id.go);
        grant();
        // Robolectric shows no permission dialog, so the grant is made directly and the result is
        // fed back by hand, both entries 0, which is PERMISSION_GRANTED.
        a.onRequestPermissionsResult(71, MediaIndex.needed(), new int[] {0, 0});
        // The count comes from the three items added above: two JPEGs and one MP4.
        Stand.await(() -> Stand.text(a, R.id.count_line).contains("手机里有 2 张照片、1 个视频"), "count");
        Stand.click(a, R.id.go);
        serve();
        Stand.await(() -> Stand.text(a, R.id.state_line).contains("都办完了"), "done");
        assertEquals(3, host.photos.size());
        assertTrue(Stand.text(a, R.id.state_line).contains("已上传 3 张"));
        // The finish notice is found by its title, and its text counts all 3 items, the video
        // among them.
        assertEquals("新传进 3 张照片", note("导入完成").extras.getString(Notification.EXTRA_TEXT));
    }

    @Test public void autoUploadSendsOnlyNewMediaAndShowsTheNotice() {
        Stand.login(host);
        grant();
        // Added with a past time before auto-upload is turned on; the test expects it not to be
        // sent.
        PhoneMedia.add(Stand.ctx(), "IMG_old.jpg", Stand.jpeg(40, 30, 0x888888), PAST);
        MainActivity m = meTab();
        Stand.click(m, R.id.row_auto);
        tapSheet("打开");
        assertTrue(Prefs.autoUpload(m, Session.hid(), Session.account()));
        // Dated now, after auto-upload was turned on, so it is the only item the test expects on
        // the host.
        PhoneMedia.add(Stand.ctx(), "IMG_new.jpg", Stand.jpeg(40, 30, 0x22aa22), System.currentTimeMillis());
        serve();
        assertEquals(1, host.photos.size());
        assertEquals("IMG_new.jpg", host.photos.get(0).name);
        // number carries the unseen count on the auto-upload channel's notice.
        assertEquals(1, note("auto_unseen_v2").number);
        // The test expects the app to start the notice screen by itself after the round.
        AutoUploadNoticeActivity n = Stand.follow(AutoUploadNoticeActivity.class);
        assertEquals("有 1 张新照片进了相册", Stand.text(n, R.id.title));
        Stand.click(n, R.id.ok);
        // Tapping ok on the notice screen clears the unseen-count notification.
        assertNull(note("auto_unseen_v2"));
    }

    @Test public void badgeNoticeAndImportNoticeStandApart() {
        Stand.login(host);
        grant();
        Prefs.setAutoUpload(Stand.ctx(), Session.hid(), Session.account(), true);
        // The unseen count of 2 is set directly, with no auto-upload round; the import below must
        // neither change it nor merge with its notice.
        Prefs.addUnseenAuto(Stand.ctx(), Session.hid(), Session.account(), 2);
        PhoneMedia.add(Stand.ctx(), "IMG_1.jpg", Stand.jpeg(40, 30, 0x3366cc), PAST);
        importAll();
        assertEquals(2, note("auto_unseen_v2").number);
        assertNotNull(note("导入完成"));
        // Marking auto uploads seen removes only the channel notice; the import notice stays.
        AutoNotice.seen(Stand.ctx());
        assertNull(note("auto_unseen_v2"));
        assertNotNull(note("导入完成"));
    }

    @Test public void videoCapSkipsBigVideosAndRaisingItReopensThem() {
        // The host's video cap in MB; the video below is 21 << 20 bytes, which is 21 MB, one over
        // the cap.
        host.videoCap = 20;
        Stand.login(host);
        grant();
        PhoneMedia.add(Stand.ctx(), "VID_big.mp4", new byte[21 << 20], PAST);
        importAll();
        // The first recorded problem is the skipped video, with its size and the cap both in MB.
        assertEquals("视频 21 MB，超过上限 20 MB", UploadQueue.problems(Stand.ctx(), 9).get(0).reason);
        MainActivity m = meTab();
        Stand.click(m, R.id.row_cap);
        tapSheet("50 MB");
        Stand.await(() -> "视频上限改成了 50 MB".equals(ShadowToast.getTextOfLatestToast()), "cap toast");
        assertEquals(50, host.videoCap);
        // Raising the cap to 50 MB reaches the host and puts the skipped video back among the
        // waiting items.
        assertEquals(1, tally().waiting);
    }

    /** Paused after two of four chunks; the next round sends only the other two to the same session. */
    @Test public void pausedChunkedUploadResumesWhereItStopped() {
        // With a 40 000-byte threshold and 16 384-byte chunks, the 60 000-byte video goes chunked:
        // 60 000 / 16 384 is about 3.66, so parts 0 to 3.
        host.threshold = 40_000;
        host.chunkSize = 16_384;
        Stand.login(host);
        grant();
        byte[] big = noise(60_000);
        PhoneMedia.add(Stand.ctx(), "VID_1.mp4", big, PAST);
        List<Integer> sent = new ArrayList<>();
        Host.Act part = host.acts.get("chunkpart");
        // Wraps the host's own chunkpart act, so each part is still stored; its index is recorded
        // and the import is paused once two parts are in.
        host.act("chunkpart", r -> {
            Reply rep = part.run(r);
            sent.add(r.i("index"));
            // Paused while part 1 is being answered, so the test expects no later part in this
            // round.
            if (sent.size() == 2) UploadService.pauseImport(Stand.ctx());
            return rep;
        });
        importAll();
        assertEquals(Arrays.asList(0, 1), sent);
        assertTrue(host.photos.isEmpty());
        // The second round sends only parts 2 and 3, and the stored file's MD5 matches the whole
        // video.
        importAll();
        assertEquals(Arrays.asList(0, 1, 2, 3), sent);
        assertEquals(Host.md5(big), host.photos.get(0).md5);
    }

    /** Held on the host already: the small one found by the probe, the chunked one by chunkdone. */
    @Test public void duplicatesAreNotStoredTwice() {
        // Files over 40 000 bytes go chunked, so the 60 000-byte video takes the chunked path and
        // the small JPEG the direct one.
        host.threshold = 40_000;
        Stand.login(host);
        grant();
        byte[] small = Stand.jpeg(40, 30, 0x3366cc), big = noise(60_000);
        // The same bytes are put on the host first, with taken time 0, so both phone items are
        // already held there.
        Stand.upload(host, "a.jpg", small, 0);
        Stand.upload(host, "b.mp4", big, 0);
        PhoneMedia.add(Stand.ctx(), "IMG_1.jpg", small, PAST);
        PhoneMedia.add(Stand.ctx(), "VID_1.mp4", big, PAST);
        importAll();
        assertEquals(2, host.photos.size());
        // The host still holds just the two earlier uploads, and the tally counts both phone items
        // as already there.
        assertEquals(2, tally().already);
    }

    /** A photo over the host's limit is skipped; a video that size is under its own limit and goes. */
    @Test public void fileOverTheLimitIsSkipped() {
        // A 100 000-byte limit; both files below are 150 000 bytes, and only the photo is expected
        // to be refused.
        host.maxSize = 100_000;
        Stand.login(host);
        grant();
        PhoneMedia.add(Stand.ctx(), "IMG_big.jpg", noise(150_000), PAST);
        PhoneMedia.add(Stand.ctx(), "VID_1.mp4", noise(150_000), PAST);
        importAll();
        assertEquals(1, host.photos.size());
        assertTrue(host.photos.get(0).video);
        UploadDb.Item skipped = UploadQueue.problems(Stand.ctx(), 9).get(0);
        assertEquals("IMG_big.jpg", skipped.name);
        // The reason begins with "太大了" (too big); it is also the assertion's message if the check
        // fails.
        assertTrue(skipped.reason, skipped.reason.startsWith("太大了"));
    }

    @Test public void fullHostStopsTheImportBeforeAnythingIsSent() {
        // 100 << 20 is 104 857 600; with this value the test expects the full-space toast and
        // nothing stored.
        host.disk = 100 << 20;
        Stand.login(host);
        grant();
        PhoneMedia.add(Stand.ctx(), "IMG_1.jpg", Stand.jpeg(40, 30, 0x3366cc), PAST);
        Stand.click(meTab(), R.id.row_import);
        ImportActivity a = Stand.follow(ImportActivity.class);
        // go is enabled once counting finishes.
        Stand.await(() -> a.findViewById(R.id.go).isEnabled(), "count");
        Stand.click(a, R.id.go);
        Stand.await(() -> a.getString(R.string.space_full_main).equals(ShadowToast.getTextOfLatestToast()), "full toast");
        assertTrue(host.photos.isEmpty());
    }
}
