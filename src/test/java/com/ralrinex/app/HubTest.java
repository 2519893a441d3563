/*
 * Walks the hub tab's screens against a Host started for each test. The tests also act as the
 * other side through the shared HubActs.State: they pair frames, scan the WeChat QR and plug a
 * drive. Helpers open the hub tab, pick rows from the newest sheet and answer ask sheets. Each
 * flow then clicks through the activities the app starts, found with Stand.follow. It waits with
 * Stand.await until the view text, the toasts and the fields of hub agree.
 */
package com.ralrinex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import albumhost.Host;
import albumhost.HubActs;

/** The hub tab: web admin address, admin page, frames, WeChat push, the USB drive on the host. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HubTest {
    /**
     * Holds the folder that hub.plug serves as the USB drive; JUnit deletes it after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private Host host;
    /**
     * The same object the host reads and writes, so changes made by a test are seen by the app,
     * and saves made by the app can be asserted here.
     */
    private HubActs.State hub;

    @Before public void up() {
        host = Stand.host();
        Stand.login(host);
        hub = HubActs.state(host);
    }

    @After public void down() { host.stop(); }

    /** The hub tab's view in a logged-in MainActivity, once act terminal has painted it. */
    private View hubTab() {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The click selects the tab with id tab_search, and the TerminalFragment found there is
        // taken as the hub.
        Stand.click(m, R.id.tab_search);
        // A one-element array lets the await lambda hand the found view back out.
        View[] v = new View[1];
        Stand.await(() -> {
            for (androidx.fragment.app.Fragment f : m.getSupportFragmentManager().getFragments())
                if (f instanceof TerminalFragment) v[0] = f.getView();
            // The view counts as painted only once wx_note has some text.
            return v[0] != null && ((TextView) v[0].findViewById(R.id.wx_note)).length() > 0;
        }, "hub tab");
        return v[0];
    }

    /** Taps the latest sheet's row that reads text. */
    private static void pick(String text) {
        LinearLayout body = ShadowDialog.getLatestDialog().findViewById(R.id.sheet_body);
        for (int i = 0; i < body.getChildCount(); i++) {
            TextView t = body.getChildAt(i).findViewById(R.id.label);
            // contentEquals compares the characters of the label even when its text is not a plain
            // String.
            if (t != null && text.contentEquals(t.getText())) {
                body.getChildAt(i).performClick();
                Stand.idle(50);
                return;
            }
        }
        // Reached only when no row's label matches, so the test fails naming the text.
        fail("no sheet row " + text);
    }

    /** Types into the latest ask sheet and confirms. */
    private static void ask(String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.ask_input)).setText(text);
        d.findViewById(R.id.ask_ok).performClick();
    }

    @Test public void webAdminAddressIsShownAndCopied() {
        hubTab().findViewById(R.id.row_web).performClick();
        WebHubActivity w = Stand.follow(WebHubActivity.class);
        assertEquals(host.base(), Stand.text(w, R.id.url));
        Stand.click(w, R.id.url);
        ClipboardManager cm = (ClipboardManager) w.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(host.base(), cm.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test public void adminRowsCarryTheHostNotes() {
        hubTab().findViewById(R.id.action).performClick();
        AdminActivity a = Stand.follow(AdminActivity.class);
        LinearLayout list = a.findViewById(R.id.list);
        // The wait needs seven children. The rows checked sit at the even indices 0, 2, 4 and 6,
        // and child 4 is the third row, which opens FramesActivity.
        Stand.await(() -> list.getChildCount() == 7, "four rows");
        String[] notes = {"还没绑定微信", "还没绑定微信", "还没有相框", "1 部手机登录着"};
        for (int i = 0; i < 4; i++) assertEquals(notes[i], ((TextView) list.getChildAt(i * 2).findViewById(R.id.note)).getText().toString());
        list.getChildAt(4).performClick();
        Stand.follow(FramesActivity.class);
    }

    @Test public void frameIsAddedPairedSetPushedAndDeleted() {
        // Keeps the returned photo id for the check that the frame holds it.
        int pid = Stand.upload(host, "a.jpg", Stand.jpeg(8, 8, 0xff0000), 1_600_000_000);
        Stand.click(Robolectric.buildActivity(FramesActivity.class).setup().get(), R.id.action);
        ask("客厅");
        FrameActivity f = Stand.follow(FrameActivity.class);
        Stand.await(() -> f.findViewById(R.id.wait_box).isShown(), "code");
        // The only frame created so far; pairing with its code, as the device would, moves the
        // screen from the code box to the tabs.
        HubActs.Frame frame = hub.frames.get(0);
        assertEquals(frame.code, Stand.text(f, R.id.code));
        assertTrue(hub.pair(frame.code, "客厅的平板"));
        Stand.click(f, R.id.action);
        pick("改名字");
        ask("卧室");
        Stand.await(() -> f.findViewById(R.id.tab_bar).isShown() && Stand.text(f, R.id.title).equals("卧室"), "renamed and paired");
        Stand.click(f, R.id.tab_set);
        Stand.click(f, R.id.row_stay);
        pick("5 分钟");
        Stand.await(() -> Stand.text(f, R.id.stay_note).equals("5 分钟"), "stay saved");
        Stand.click(f, R.id.tab_photos);
        Stand.click(f, R.id.add_photos);
        PickActivity p = Stand.follow(PickActivity.class);
        // The pick page's title must already use the new name from the rename.
        assertEquals("挑照片进「卧室」", Stand.text(p, R.id.title));
        RecyclerView list = p.findViewById(R.id.list);
        Stand.await(() -> list.getChildCount() == 1, "pickable");
        list.getChildAt(0).performClick();
        Stand.click(p, R.id.go);
        // The wait passes only after PickActivity finishes and the frame's photo list holds pid.
        Stand.await(() -> p.isFinishing() && frame.photos.contains(pid), "added");
        assertEquals("加进「卧室」1 张", Stand.toast());
        Stand.click(f, R.id.push_btn);
        Stand.await(() -> Stand.toast().equals("推到「卧室」了，1 张"), "pushed");
        LinearLayout grid = f.findViewById(R.id.photos);
        Stand.await(() -> grid.getChildCount() == 1, "grid");
        ((LinearLayout) grid.getChildAt(0)).getChildAt(0).performLongClick();
        pick("拿掉");
        Stand.await(() -> f.findViewById(R.id.photos_empty).isShown() && frame.photos.isEmpty(), "removed");
        Stand.click(f, R.id.action);
        pick("停用");
        // After the disable, the subtitle must read 停用了. The delete must then finish the screen
        // and leave hub.frames empty.
        Stand.await(() -> Stand.text(f, R.id.sub).equals("停用了"), "disabled");
        Stand.click(f, R.id.action);
        pick("删除这台相框");
        Stand.await(f::isFinishing, "deleted");
        assertTrue(hub.frames.isEmpty());
    }

    /** WxActivity bound by QR: WeChat scans it and asks for a code, which is typed in. */
    private WxActivity bound() {
        WxActivity w = Robolectric.buildActivity(WxActivity.class).setup().get();
        Stand.await(() -> w.findViewById(R.id.bind_box).isShown(), "unbound");
        Stand.click(w, R.id.qr_btn);
        Stand.await(() -> ((ImageView) w.findViewById(R.id.qr)).getDrawable() != null, "QR drawn");
        // Acts as WeChat scanning the QR as 小明 with code 4321. The same code is typed in below,
        // after which the tab bar must show.
        hub.scan("小明", "4321");
        Stand.await(() -> w.findViewById(R.id.code_row).isShown(), "code asked");
        Stand.type(w, R.id.code_input, "4321");
        Stand.click(w, R.id.code_btn);
        Stand.await(() -> w.findViewById(R.id.tab_bar).isShown(), "bound");
        return w;
    }

    @Test public void wechatBindsSendsLogsAndUnbinds() {
        Stand.upload(host, "b.jpg", Stand.jpeg(8, 8, 0x00ff00), 1_600_000_000);
        WxActivity w = bound();
        assertEquals("已绑定：小明", Stand.text(w, R.id.status_title));
        Stand.click(w, R.id.send_btn);
        // The toast must name b.jpg, the only photo uploaded in this test.
        Stand.await(() -> Stand.toast().equals("推了一张到微信：b.jpg"), "sent");
        Stand.click(w, R.id.tab_push);
        Stand.click(w, R.id.tile_logs);
        LogsActivity logs = Stand.follow(LogsActivity.class);
        Stand.await(() -> ((LinearLayout) logs.findViewById(R.id.list)).getChildCount() == 1, "push log");
        Stand.click(w, R.id.tab_conn);
        Stand.click(w, R.id.unbind_btn);
        pick("解除绑定");
        Stand.await(() -> w.findViewById(R.id.bind_box).isShown(), "unbound again");
        // After the unbind is confirmed, the host's bound name is empty.
        assertEquals("", hub.wx);
    }

    @Test public void wechatPushSettingsAndLines() {
        WxActivity w = bound();
        Stand.click(w, R.id.tab_push);
        Stand.click(w, R.id.tile_set);
        WxPushActivity p = Stand.follow(WxPushActivity.class);
        Stand.await(() -> p.findViewById(R.id.push_box).isShown(), "settings");
        for (int id : new int[] {R.id.sw_enable, R.id.row_next, R.id.sw_slot_noon, R.id.row_night, R.id.sw_otd,
                R.id.row_reserve, R.id.sw_keepalive, R.id.row_origcount, R.id.row_linestyle, R.id.row, R.id.row_tplotd})
            assertTrue(p.findViewById(id).isShown());
        Stand.click(p, R.id.sw_enable);
        Stand.click(p, R.id.row_dailymax);
        pick("5 条");
        // The save counts only when the note reads 5 条 and the host's push map has enable set to
        // 1.
        Stand.await(() -> Stand.text(p, R.id.dailymax_note).equals("5 条") && hub.push.get("enable").equals(1), "saved");
        // The click goes to WxActivity, which is still open under the settings page; its queue
        // must list one morning push.
        Stand.click(w, R.id.tile_queue);
        LogsActivity queue = Stand.follow(LogsActivity.class);
        Stand.await(() -> ((LinearLayout) queue.findViewById(R.id.list)).getChildCount() == 1, "morning push queued");
        Stand.click(p, R.id.row);
        LinesActivity l = Stand.follow(LinesActivity.class);
        LinearLayout list = l.findViewById(R.id.list);
        Stand.await(() -> list.getChildCount() == 3, "lines");
        list.getChildAt(0).performClick();
        LineEditActivity e = Stand.follow(LineEditActivity.class);
        Stand.type(e, R.id.text, "早安\n今天也好");
        Stand.click(e, R.id.save);
        // The first row's text is saved under the key daily/mix, and the editor must finish.
        Stand.await(() -> "早安\n今天也好".equals(hub.lines.get("daily/mix")) && e.isFinishing(), "lines saved");
    }

    @Test public void usbDriveIsClaimedImportedBrowsedAndEjected() throws Exception {
        // The drive holds a.jpg at its root and b.jpg inside a trip folder.
        File dir = tmp.newFolder();
        Files.write(new File(dir, "a.jpg").toPath(), Stand.jpeg(8, 8, 0x0000ff));
        new File(dir, "trip").mkdir();
        Files.write(new File(dir, "trip/b.jpg").toPath(), Stand.jpeg(8, 8, 0xffff00));
        hub.plug("旅行盘", dir);
        // Opening the main screen while the drive is plugged in must start UsbActivity by itself.
        Robolectric.buildActivity(MainActivity.class).setup();
        UsbActivity u = Stand.follow(UsbActivity.class);
        Stand.await(() -> u.findViewById(R.id.primary).isShown(), "asked");
        Stand.click(u, R.id.primary);
        Stand.await(() -> Stand.text(u, R.id.pause).equals("暂停"), "importing");
        // The pause button toggles between 暂停 and 继续.
        Stand.click(u, R.id.pause);
        Stand.await(() -> Stand.text(u, R.id.pause).equals("继续"), "paused");
        Stand.click(u, R.id.pause);
        // The copy is expected one file at a time, so done passes 1 before the button reads 完成.
        // Both files end up counted, including the one in the subfolder.
        Stand.await(() -> hub.drive.done == 1, "one file copied a poll");
        Stand.await(() -> Stand.text(u, R.id.pause).equals("完成"), "imported");
        assertEquals(2, hub.drive.done);
        Stand.click(u, R.id.label_line);
        UsbBrowseActivity b = Stand.follow(UsbBrowseActivity.class);
        RecyclerView list = b.findViewById(R.id.list);
        // The browse root lists two items: the trip folder and a.jpg.
        Stand.await(() -> list.getAdapter().getItemCount() == 2, "a folder and a file");
        Stand.click(u, R.id.eject);
        Stand.await(u::isFinishing, "ejected");
        // After the eject, the activity finishes and the status in Usb.last has no drive present.
        assertFalse(Usb.last.present);
        // plugged in again: the page opened now shows it, though the status kept from before has no drive
        hub.plug("旅行盘", dir);
        UsbActivity again = Robolectric.buildActivity(UsbActivity.class).setup().get();
        Stand.await(() -> again.findViewById(R.id.primary).isShown(), "asked again");
        assertFalse(again.isFinishing());
    }

    @Test public void hostRefusalIsShown() {
        // Saving with the name left empty must toast 给相框起个名字, keep the screen open and create no
        // frame.
        FrameAddActivity a = Robolectric.buildActivity(FrameAddActivity.class).setup().get();
        Stand.click(a, R.id.save);
        Stand.await(() -> Stand.toast().equals("给相框起个名字"), "refusal");
        assertFalse(a.isFinishing());
        assertTrue(hub.frames.isEmpty());
    }
}
