/*
 * Tests PhotoActivity against a Host. Photos are uploaded with chosen taken times, and the static
 * Feed is reset before each test. The viewer opens either from the timeline wall or through pager,
 * which loads the home feed and builds the viewer from the intent that PhotoActivity.open started.
 * Gestures reuse HomeTest's static tap, swipe and doubleTap, sheets are driven through
 * ShadowDialog's latest dialog with info and answer, and voice comments use Robolectric's audio
 * record, media player and speech recognizer shadows to feed input and capture output. Checks read
 * the host's Photo objects and the PhotoActs or HubActs state.
 */
package com.ralrinex.app;

import static com.ralrinex.app.HomeTest.doubleTap;
import static com.ralrinex.app.HomeTest.swipe;
import static com.ralrinex.app.HomeTest.tap;
import static com.ralrinex.app.HomeTest.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import albumhost.Host;
import albumhost.HubActs;
import albumhost.Photo;
import albumhost.PhotoActs;

/** The photo viewer against the stand-in: paging, drag to close, video, info and edits, comments, trash, share. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PhotoViewerTest {
    private Host host;
    /**
     * Kept by pager so a test can pause the viewer after it finishes.
     */
    private ActivityController<PhotoActivity> viewer;

    @Before public void up() {
        // Feed.home and Feed.shared are static, so they are reset before the host and login are
        // set up.
        Feed.resetAll();
        host = Stand.host();
        Stand.login(host);
    }

    @After public void down() { host.stop(); }

    private void upload(long... taken) {
        // Each value is both the file name and the taken time, and also the colour argument;
        // 1_000_000 for example uploads p1000000.jpg.
        for (long t : taken) Stand.upload(host, "p" + t + ".jpg", Stand.jpeg(40, 30, (int) t), t);
    }

    /** The timeline loaded as a wall loads it, then the viewer opened in page mode at index, as a wall with a pager does. */
    private PhotoActivity pager(int index) {
        // Loads the first page with a null argument, as a wall does, and waits until the feed has
        // photos.
        Feed.home.loadMore(null);
        Stand.await(() -> !Feed.home.isEmpty(), "timeline");
        // PhotoActivity.open gets only an index, so Feed.shared is pointed at the home feed first
        // for that index to address its photos.
        Feed.shared = Feed.home;
        PhotoActivity.open(Robolectric.setupActivity(Activity.class), index);
        // Robolectric does not launch started intents, so the viewer is built from the one open
        // started.
        viewer = Robolectric.buildActivity(PhotoActivity.class, Stand.started()).setup();
        return viewer.get();
    }

    @Test public void timelineWallOpensTheReelViewerThatPagesAndDragsAway() {
        upload(1_000_000, 2_000_000);
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(m.findViewById(R.id.channel_tabs), Stand.ctx().getString(R.string.reel_timeline));
        RecyclerView grid = m.findViewById(R.id.timeline_host).findViewById(R.id.list);
        Stand.await(() -> grid.getChildCount() > 1, "timeline wall");
        // Child 1 is the first photo cell, showing the newest photo taken at 2_000_000, as the
        // header check after opening confirms.
        grid.getChildAt(1).performClick();
        PhotoActivity a = Stand.follow(PhotoActivity.class);
        assertEquals(PhotoActivity.headerTime(2_000_000), Stand.text(a, R.id.when));
        ReelHost r = a.findViewById(R.id.reel);
        // This swipe must page to the photo taken at 1_000_000; the second swipe, with other end
        // points, must close the viewer.
        swipe(r, 300, 900, 300, 300);
        Stand.await(() -> Stand.text(a, R.id.when).equals(PhotoActivity.headerTime(1_000_000)), "next photo");
        swipe(r, 100, 600, 600, 620);
        Stand.await(a::isFinishing, "dragged away");
    }

    /** The wall's one photo deleted in the viewer: back on the wall, its row is gone and the empty hint shows. */
    @Test public void photoDeletedInTheViewerLeavesTheWall() {
        upload(1_000_000);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity m = c.get();
        tap(m.findViewById(R.id.channel_tabs), Stand.ctx().getString(R.string.reel_timeline));
        View wall = m.findViewById(R.id.timeline_host);
        RecyclerView grid = wall.findViewById(R.id.list);
        Stand.await(() -> grid.getChildCount() > 1, "timeline wall");
        grid.getChildAt(1).performClick();
        // The wall is paused while the viewer is in front and resumed after the delete, so its
        // return to the screen shows the removed row and the empty hint.
        c.pause();
        PhotoActivity a = Stand.follow(PhotoActivity.class);
        info(a);
        ShadowDialog.getLatestDialog().findViewById(R.id.info_trash).performClick();
        tap(null, Stand.ctx().getString(R.string.batch_del));
        // The delete sets the photo's trash time on the host and closes the viewer.
        Stand.await(() -> host.photos.get(0).trash > 0 && a.isFinishing(), "deleted");
        c.resume();
        Stand.idle(50);
        assertTrue(wall.findViewById(R.id.hint).isShown());
        assertEquals(0, grid.getChildCount());
    }

    /** Page mode: a double tap zooms (reported to the host as a zoomed view), a swipe pages, a drag closes. */
    @Test public void pageViewerZoomsPagesAndDragsAway() {
        upload(1_000_000, 2_000_000);
        PhotoActivity a = pager(0);
        ViewPager2 pager = a.findViewById(R.id.pager);
        // The active page's image view; after the idle its bitmap is replaced with a 400x300 one,
        // so the double tap has a known size to zoom.
        ZoomImageView img = ((PhotoPagerAdapter) pager.getAdapter()).activeImage();
        Stand.idle(1000);                                      // the image load has settled
        img.setImageBitmap(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
        doubleTap(img);
        Stand.await(img::isZoomed, "zoomed");
        // Jumps straight to page 1 without smooth scrolling.
        pager.setCurrentItem(1, false);
        Stand.await(() -> Stand.text(a, R.id.when).equals(PhotoActivity.headerTime(1_000_000)), "second page");
        Stand.idle(100);
        swipe(((PhotoPagerAdapter) pager.getAdapter()).activeImage(), 300, 300, 310, 800);
        Stand.await(a::isFinishing, "dragged away");
        // The viewer is paused after finishing, and the host's feedback list is then awaited.
        viewer.pause();
        List<int[]> fb = PhotoActs.state(host).feedback;
        // Feedback entries are int arrays: one must start with 1, and one must start with 2 with 1
        // as its third value, which the test's comment ties to the zoomed view.
        Stand.await(() -> fb.stream().anyMatch(f -> f[0] == 1), "view reports");
        assertTrue(fb.stream().anyMatch(f -> f[0] == 2 && f[2] == 1));
    }

    /** A WAV file of n samples of a loud tone, 16 kHz mono 16-bit. */
    static byte[] wav(int n) {
        // A 44-byte header plus two bytes per sample; wav(16000) is 32,044 bytes.
        ByteBuffer b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
        // The standard little-endian RIFF header: chunk size 36 plus data, a 16-byte fmt chunk,
        // PCM format 1, one channel, 16000 Hz, byte rate 32000 (16000 × 2), block align 2 and 16
        // bits per sample, then the data size.
        b.put("RIFF".getBytes()).putInt(36 + 2 * n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(16000).putInt(32000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(2 * n);
        // A square wave of 20 samples at +8000 and 20 at −8000, a 40-sample period, that is 400 Hz
        // at 16 kHz.
        for (int i = 0; i < n; i++) b.putShort((short) (i % 40 < 20 ? 8000 : -8000));
        return b.array();
    }

    @Test public void videoPlaysFromTheHostThroughTheCache() {
        Stand.upload(host, "v.mp4", wav(16000), 1_000_000);      // a sound-only clip: no picture decoder runs here
        PhotoActivity a = pager(0);
        Stand.await(() -> a.findViewById(R.id.video).getVisibility() == View.VISIBLE, "player shown");
        // Playing must have put bytes in VideoCache, which shows the clip came from the host
        // through it.
        Stand.await(() -> VideoCache.bytes(a) > 0, "video bytes in the cache");
    }

    /** Answers the latest Sheet.ask with text. */
    static void answer(String text) {
        // Fills the ask input and confirms; the idle lets the answer's request go out.
        Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.ask_input)).setText(text);
        d.findViewById(R.id.ask_ok).performClick();
        Stand.idle(50);
    }

    /** Opens the info sheet of the viewer's photo and waits for its detail. */
    static void info(Activity a) {
        Stand.click(a, R.id.info_btn);
        // The info sheet counts as ready once its scene row text appears.
        Stand.await(() -> Stand.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "场景") != null, "detail");
    }

    @Test public void infoSheetEditsSceneStoryTagsAndTime() {
        upload(1_000_000);
        PhotoActivity a = pager(0);
        Photo p = host.photos.get(0);
        info(a);
        tap(null, "场景");
        answer("海边");
        Stand.await(() -> "海边".equals(p.scene), "scene");
        tap(null, "故事");
        answer("那天风很大");
        Stand.await(() -> "那天风很大".equals(p.story), "story");
        tap(null, "标签");
        tap(null, Stand.ctx().getString(R.string.people_chip_add));
        answer("海");
        // The tag must be saved on the host, then shown as a chip in the latest sheet, which is
        // dismissed before the time row.
        Stand.await(() -> p.tags.equals(List.of("海")), "tags");
        Stand.await(() -> Stand.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "海") != null, "tag chip");
        ShadowDialog.getLatestDialog().dismiss();
        tap(null, "拍摄时间");
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Months are zero-based in the date picker and in Calendar, so 4 is May.
        date.updateDate(2020, 4, 1);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Stand.idle(50);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(8, 30);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Stand.idle(50);
        tap(null, "确定改");
        Calendar c = Calendar.getInstance();
        // set leaves the Calendar's current milliseconds in place, which is why only whole seconds
        // are compared below.
        c.set(2020, 4, 1, 8, 30, 0);
        Stand.await(() -> p.taken / 1000 == c.getTimeInMillis() / 1000, "shot time");
        // The header is repainted from the new time in seconds.
        Stand.await(() -> Stand.text(a, R.id.when).equals(PhotoActivity.headerTime((int) (p.taken / 1000))), "header repainted");
    }

    @Test public void rotateTurnsTheStoredPhoto() {
        upload(1_000_000);
        PhotoActivity a = pager(0);
        Photo p = host.photos.get(0);
        info(a);
        tap(null, Stand.ctx().getString(R.string.reel_rotate));
        Stand.click(a, R.id.rotate_save);                   // the panel opens a quarter turn clockwise
        // The host records rot 90 and version 1, and the stored 40 by 30 photo becomes 30 wide and
        // 40 high.
        Stand.await(() -> p.rot == 90 && PhotoVer.of(p.id) == 1, "rotated on the host");
        assertEquals(30, p.w);
        assertEquals(40, p.h);
        assertEquals(Stand.ctx().getString(R.string.rotate_done), toast());
    }

    /** Comments: the AI caption written again, a text comment, a voice comment recorded, uploaded and played, a delete, a hold on the mic while a voice is heard and a voice heard while words are awaited. */
    @Test public void commentsTextCaptionVoiceAndDelete() throws Exception {
        upload(1_000_000);
        PhotoActivity a = pager(0);
        Photo p = host.photos.get(0);
        Stand.click(a, R.id.comment_btn);
        Dialog d = ShadowDialog.getLatestDialog();
        TextView title = d.findViewById(R.id.title);
        // At first the only comment is the AI caption.
        Stand.await(() -> title.getText().toString().equals("1 条评论"), "caption loaded");
        p.scene = "海边";                                    // the photo's data changed: the caption is written again from it
        tap(null, Stand.ctx().getString(R.string.comment_regen));
        // The new caption the host wrote must appear in the sheet, and the home feed's copy must
        // include the new scene.
        Stand.await(() -> Stand.find(d.getWindow().getDecorView(), PhotoActs.state(host).captions.get(p.id)) != null, "new caption");
        assertTrue(Feed.home.photos.get(0).caption.contains("海边"));

        ((TextView) d.findViewById(R.id.input)).setText("真好看");
        // The sheet title counts 2 with the caption, while the viewer's count shows 1.
        d.findViewById(R.id.send).performClick();
        Stand.await(() -> title.getText().toString().equals("2 条评论"), "text comment");
        assertEquals("1", Stand.text(a, R.id.comment_count));

        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInByteArray(byte[] b, int off, int size, boolean blocking) {
                // Each read fills up to 3200 bytes, setting only the high byte of each
                // little-endian sample to 0x20 or 0xE0, which switch every 40 bytes, then sleeps
                // 100 ms.
                int n = Math.min(size, 3200);                  // 100 ms of a loud tone, as the microphone gives it
                for (int i = 0; i < n; i += 2) b[off + i + 1] = (byte) (i % 80 < 40 ? 0x20 : 0xE0);
                try { Thread.sleep(100); } catch (InterruptedException e) { return 0; }
                return n;
            }
        });
        View mic = d.findViewById(R.id.mic);
        long t = SystemClock.uptimeMillis();
        // Holding the mic for 1.5 s of idle and then releasing it records the third comment, which
        // the host must store as a voice with more than 16000 audio bytes.
        mic.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        Stand.idle(1500);
        mic.dispatchTouchEvent(MotionEvent.obtain(t, t + 1500, MotionEvent.ACTION_UP, 10, 10, 0));
        Stand.await(() -> title.getText().toString().equals("3 条评论"), "voice comment");
        PhotoActs.Comment voice = PhotoActs.state(host).comments.get(1);
        assertEquals("voice", voice.kind);
        assertTrue(voice.audio.length > 16000);

        // The cache file where the player is expected to find the fetched voice, named by comment
        // id.
        File cached = new File(a.getCacheDir(), "comment_voice_" + voice.id + ".bin");
        byte[][] played = {null};
        // Every data source gets a 2000 ms info; when the source is the cached file its bytes are
        // captured, so the test can compare them with the host's audio.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            if (ds.equals(DataSource.toDataSource(cached.getAbsolutePath())))
                try { played[0] = Files.readAllBytes(cached.toPath()); } catch (IOException e) { throw new RuntimeException(e); }
            return new ShadowMediaPlayer.MediaInfo(2000, 0);
        });
        RecyclerView list = d.findViewById(R.id.list);
        list.getChildAt(1).findViewById(R.id.voice).performClick();
        Stand.await(() -> played[0] != null, "voice fetched from commentplay and played");
        assertTrue(Arrays.equals(voice.audio, played[0]));
        ImageView btn = list.getChildAt(1).findViewById(R.id.voice_play);
        // While playing, the voice button shows the pause icon.
        assertEquals(R.drawable.ic_voice_pause, shadowOf(btn.getDrawable()).getCreatedFromResId());

        // Child 2 is the text comment: after its delete, the host's first remaining comment is the
        // voice.
        list.getChildAt(2).findViewById(R.id.more).performClick();
        tap(null, Stand.ctx().getString(R.string.photo_delete));
        Stand.await(() -> title.getText().toString().equals("2 条评论"), "deleted");
        assertEquals("voice", PhotoActs.state(host).comments.get(0).kind);

        // with a recognizer on the phone, the unheard voice played again is heard; a hold on the mic meanwhile keeps its own words
        ComponentName rs = new ComponentName("com.example.speech", "com.example.speech.Recognizer");
        // Registering a service with the recognition intent filter makes a speech recognizer
        // available to the app.
        shadowOf(a.getPackageManager()).addServiceIfNotPresent(rs);
        shadowOf(a.getPackageManager()).addIntentFilterForService(rs, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        Stand.idle(2500);                                   // the first play has ended
        assertEquals(R.drawable.ic_voice_play, shadowOf(btn.getDrawable()).getCreatedFromResId());
        // Playing the voice again now starts a recognizer that hears it.
        list.getChildAt(1).findViewById(R.id.voice).performClick();
        Stand.await(() -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null, "hearing the voice comment");
        SpeechRecognizer hearing = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        t = SystemClock.uptimeMillis();
        mic.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The mic press makes its own recognizer, not the one hearing the voice.
        SpeechRecognizer speech = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertTrue(speech != hearing);
        shadowOf(speech).triggerOnReadyForSpeech(new Bundle());
        shadowOf(speech).triggerOnPartialResults(words("你好"));
        // Waits min(12000, audio bytes / 32 + 4000) ms plus 500; 32,000 bytes for example give
        // 1000 + 4000 = 5000, so 5500 ms.
        Stand.idle(Math.min(12000, voice.audio.length / 32 + 4000) + 500);   // past the hearing's time-out
        mic.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(speech).triggerOnResults(words("你好呀"));
        Stand.await(() -> title.getText().toString().equals("3 条评论"), "spoken comment");
        // The spoken comment keeps its final words, while the voice comment's text stays empty
        // because its hearing ran past its time-out.
        assertEquals("你好呀", PhotoActs.state(host).comments.get(1).text);
        assertEquals("", PhotoActs.state(host).comments.get(0).text);

        // a voice played while the words just spoken are awaited sends those words first
        t = SystemClock.uptimeMillis();
        // No final result is sent this time, so the partial words are what must be posted when the
        // voice at child 2 is played.
        mic.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        speech = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        shadowOf(speech).triggerOnReadyForSpeech(new Bundle());
        shadowOf(speech).triggerOnPartialResults(words("再见"));
        Stand.idle(1000);
        mic.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
        list.getChildAt(2).findViewById(R.id.voice).performClick();
        // The words go out as the fourth comment before the voice is heard.
        Stand.await(() -> title.getText().toString().equals("4 条评论"), "words sent before the voice is heard");
        assertEquals("再见", PhotoActs.state(host).comments.get(2).text);
    }

    private static Bundle words(String text) {
        Bundle b = new Bundle();
        // Results come as a list of strings under RESULTS_RECOGNITION, one entry here.
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(text)));
        return b;
    }

    /** The trash page with the host's keep_days: restore on a card, purge from the viewer, empty it. */
    @Test public void trashRestorePurgeAndEmpty() {
        upload(1_000_000, 2_000_000, 3_000_000);
        // Every photo is trashed now, and keepDays 7 drives the note shown on the page.
        for (Photo p : host.photos) p.trash = System.currentTimeMillis();
        PhotoActs.state(host).keepDays = 7;
        TrashActivity t = Robolectric.buildActivity(TrashActivity.class).setup().get();
        RecyclerView grid = t.findViewById(R.id.list);
        Stand.await(() -> grid.getChildCount() == 3, "trashed photos");
        // Yes on card 0 restores photos.get(2), the one taken at 3_000_000.
        grid.getChildAt(0).findViewById(R.id.yes).performClick();
        Stand.await(() -> host.photos.get(2).trash == 0 && grid.getChildCount() == 2, "restored");
        assertEquals(Stand.ctx().getString(R.string.trash_keep_note, 7), ((TextView) t.findViewById(R.id.count)).getText().toString());

        grid.getChildAt(0).performClick();
        PhotoActivity v = Stand.follow(PhotoActivity.class);
        // Purging from the viewer removes the photo from the host outright.
        Stand.click(v, R.id.trash_purge);
        tap(null, Stand.ctx().getString(R.string.trash_purge));
        Stand.await(() -> host.photos.size() == 2, "purged");

        // Emptying the trash removes the last trashed photo and leaves only the restored one.
        Stand.click(t, R.id.empty);
        tap(null, Stand.ctx().getString(R.string.trash_empty));
        Stand.await(() -> host.photos.size() == 1 && host.photos.get(0).trash == 0, "emptied");
    }

    @Test public void notRecommendedLineRestoresThePhoto() {
        upload(1_000_000);
        Photo p = host.photos.get(0);
        // A reason on the photo makes the info sheet show the norec line with it.
        p.norec = "不好看";
        PhotoActivity a = pager(0);
        info(a);
        String line = Stand.ctx().getString(R.string.norec_line, "不好看");
        assertTrue(Stand.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), line) != null);
        tap(null, Stand.ctx().getString(R.string.norec_restore));
        // Restoring clears the reason on the host, removes the line from the sheet and toasts.
        Stand.await(() -> p.norec.isEmpty() && Stand.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), line) == null, "restored");
        assertEquals(Stand.ctx().getString(R.string.norec_restored), toast());
    }

    /** The frame button: sent to a frame (batchframe), or to WeChat: the original from act=view through the FileProvider. */
    @Test public void sendToAFrameOrShareToWeChat() throws Exception {
        upload(1_000_000);
        HubActs.Frame f = new HubActs.Frame();
        f.id = 1;
        f.name = "客厅";
        // waiting false marks the frame as already paired, so the sheet lists it as online.
        f.waiting = false;                                   // a frame already paired
        HubActs.state(host).frames.add(f);
        PhotoActivity a = pager(0);
        Stand.click(a, R.id.album_btn);
        Stand.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), "frame sheet");
        // The row text joins the frame name and its online status.
        tap(null, "客厅 · 在线");
        // The frame must now hold photo 1, the only photo uploaded.
        Stand.await(() -> f.photos.contains(1), "sent to the frame");
        Stand.click(a, R.id.album_btn);
        // Opening the sheet again shows the share row with its wechat_btn.
        Stand.await(() -> ShadowDialog.getLatestDialog().findViewById(R.id.wechat_btn) != null, "share row");
        ShadowDialog.getLatestDialog().findViewById(R.id.wechat_btn).performClick();
        Intent[] got = {null};
        Stand.await(() -> (got[0] = Stand.started()) != null, "share intent");
        assertEquals(Intent.ACTION_SEND, got[0].getAction());
        // The send intent names one chat app's package and the image/jpeg type.
        assertEquals("com.tencent.mm", got[0].getPackage());
        assertEquals("image/jpeg", got[0].getType());
        Uri u = got[0].getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream URI's authority is the package name plus .share, and reading through the
        // content resolver must give the host's original bytes.
        assertEquals(a.getPackageName() + ".share", u.getAuthority());
        try (InputStream in = a.getContentResolver().openInputStream(u)) {
            assertTrue(Arrays.equals(host.photos.get(0).bytes, in.readAllBytes()));
        }
    }
}
