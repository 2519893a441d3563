/*
 * Exercises people and faces against a Host seeded through PeopleActs: before every test it logs
 * in, and each test builds persons, photos and faces straight on the host, opens a screen the way
 * its caller would, drives it with taps, touches and sheets, then checks the host's Person and
 * Face objects. person, photo and face build on one another, and photo raises the colour field so
 * each upload differs. tap, answer and find work inside the latest showing dialog, while list,
 * row, awaitRows and awaitCount work on the activity's R.id.list recycler.
 */
package com.ralrinex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import albumhost.Host;
import albumhost.PeopleActs;

/** People and faces: the people page, a person's faces, a face box, people on a photo, editing a person. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PeopleTest {
    private Host host;
    private PeopleActs.People people;
    /**
     * Raised by 0x0a0a0a on each upload, so every seeded JPEG gets a different colour argument;
     * the first photo uses 0x2a3a4a.
     */
    private int colour = 0x203040;

    @Before public void up() {
        host = Stand.host();
        Stand.login(host);
        // The people view of the host that every helper and check below goes through.
        people = PeopleActs.of(host);
    }

    @After public void down() { host.stop(); }

    /** A person with a confirmed face on each of n new photos. */
    private PeopleActs.Person person(String name, int photos) {
        // Each of the n photos gets a face with confirm 1, which the tests treat as confirmed; the
        // guesses elsewhere use 3.
        PeopleActs.Person p = people.person(host.account(Stand.ACCOUNT).id, name);
        for (int i = 0; i < photos; i++) face(photo(), p.id, 1);
        return p;
    }

    private int photo() {
        return Stand.upload(host, "p.jpg", Stand.jpeg(40, 40, colour += 0x0a0a0a), 0);
    }

    private PeopleActs.Face face(int photo, int person, int confirm) {
        // Every face gets the same box coordinates, so tests tell faces apart only by photo,
        // person and id.
        return people.face(host.photo(photo), person, confirm, .2, .2, .6, .6);
    }

    /** An activity to start screens from, as their callers do. */
    private static android.app.Activity caller() {
        // A plain Activity is enough for the static open methods, which need a context to start
        // from; the started screen is then built with Stand.follow.
        return Robolectric.buildActivity(android.app.Activity.class).setup().get();
    }

    private static RecyclerView list(android.app.Activity a) { return a.findViewById(R.id.list); }

    private static void awaitRows(android.app.Activity a, int n) {
        // Waits until the adapter holds n items and all n are laid out as children, so row can
        // find a holder for each position.
        Stand.await(() -> list(a).getAdapter().getItemCount() == n && list(a).getChildCount() == n, n + " rows");
    }

    private static void awaitCount(android.app.Activity a, int n) {
        // Only the item count is awaited, since a long list lays out only what fits; the idle lets
        // the layout catch up.
        Stand.await(() -> list(a).getAdapter().getItemCount() == n, n + " items");
        Stand.idle(100);
    }

    /** A photo item as the viewer holds it after detail: its people from the stand-in. */
    private PhotoItem item(int photo) throws Exception {
        // The host's people for the photo go through their string form into a fresh JSONObject,
        // with id and canrot added, and are parsed as the viewer would parse detail.
        return PhotoItem.from(new JSONObject(PeopleActs.people(host, photo).toString()).put("id", photo).put("canrot", 1));
    }

    private static View row(android.app.Activity a, int i) {
        return list(a).findViewHolderForAdapterPosition(i).itemView;
    }

    private static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // A dismissed dialog can still be the latest one, so only a showing dialog counts.
        return d != null && d.isShowing() ? d : null;
    }

    /** Taps the row of the showing sheet that reads text. */
    private static void tap(String text) {
        Stand.await(() -> dialog() != null && find(dialog().getWindow().getDecorView(), text) != null, "sheet row " + text);
        // After waiting for the sheet and its text, climbs to the first clickable parent, because
        // the text view itself is usually not clickable.
        View v = find(dialog().getWindow().getDecorView(), text);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        Stand.idle(50);
    }

    /** Types into the showing ask sheet and confirms. */
    private static void answer(String text) {
        Stand.await(() -> dialog() != null && dialog().findViewById(R.id.ask_input) != null, "ask sheet");
        // The input must exist first, since other sheets may be showing while the ask sheet opens.
        Dialog d = dialog();
        ((EditText) d.findViewById(R.id.ask_input)).setText(text);
        d.findViewById(R.id.ask_ok).performClick();
        Stand.idle(50);
    }

    private static View find(View v, String text) {
        // EditTexts are skipped so typed input never matches. contentEquals compares the
        // CharSequence directly, and the search goes depth first from the first child, returning
        // the earliest match.
        if (v instanceof TextView && !(v instanceof EditText) && text.contentEquals(((TextView) v).getText())) return v;
        if (!(v instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View got = find(((ViewGroup) v).getChildAt(i), text);
            if (got != null) return got;
        }
        return null;
    }

    /** From the to-do "who is me": pick mode, back leaves it (and stays left), the filter, then a pick. */
    @Test public void personsPagePicksMe() {
        PeopleActs.Person two = person("阿明", 2), one = person("小红", 1);
        TodoActivity t = Robolectric.buildActivity(TodoActivity.class).setup().get();
        Stand.await(() -> find(t.getWindow().getDecorView(), "告诉相册哪个是你") != null, "to-do row");
        View r = find(t.getWindow().getDecorView(), "告诉相册哪个是你");
        while (r.findViewById(R.id.todo_go) == null) r = (View) r.getParent();
        r.findViewById(R.id.todo_go).performClick();
        CardsActivity a = Stand.follow(CardsActivity.class);
        awaitRows(a, 1);
        TextView banner = a.findViewById(R.id.banner_me);
        assertTrue(banner.getText().toString().startsWith("点一个人的头像"));
        // Back while in pick mode leaves pick mode but keeps the page: the banner changes its text
        // and the activity is not finishing.
        a.getOnBackPressedDispatcher().onBackPressed();
        Stand.idle(300);
        assertTrue(banner.getText().toString().startsWith("还没有指定「我」"));
        assertFalse(a.isFinishing());
        // The action menu's one-photo filter keeps the person with one photo and hides the one
        // with two.
        Stand.click(a, R.id.action);
        tap("只有 1 张照片");
        Stand.await(() -> find(list(a), "小红") != null && find(list(a), "阿明") == null, "one-photo list");
        // Tapping the banner goes back into pick mode, and the first row then makes that person me
        // on the host and in Session; the other person must stay unmarked.
        banner.performClick();
        row(a, 0).performClick();
        Stand.await(() -> one.me && Session.hasMe(), "小红 is me");
        assertFalse(two.me);
    }

    /** Long-press 阿明 and drop him on 小红 (drawn, as the hover is found while drawing): asked, then merged. */
    @Test public void dragMergesPersons() {
        PeopleActs.Person ming = person("阿明", 2), hong = person("小红", 3);
        CardsActivity.open(caller(), "persons", "人物", "round", "", "", 0);
        CardsActivity a = Stand.follow(CardsActivity.class);
        awaitRows(a, 2);
        RecyclerView rv = list(a);
        View from = row(a, 1), to = row(a, 0);
        float x0 = from.getX() + from.getWidth() / 2f, y = from.getY() + from.getHeight() / 2f;
        float x1 = to.getX() + to.getWidth() / 2f;
        touch(rv, MotionEvent.ACTION_DOWN, x0, y);
        // Holding 800 ms after the down event gives the long press time to fire and start the
        // drag.
        Stand.idle(800);
        // An off-screen canvas the size of the list; the list is drawn into it after each of four
        // equal move steps, the second step for example at x0 + (x1 - x0) / 2.
        android.graphics.Canvas c = new android.graphics.Canvas(
                android.graphics.Bitmap.createBitmap(rv.getWidth(), rv.getHeight(), android.graphics.Bitmap.Config.ARGB_8888));
        for (int i = 1; i <= 4; i++) {
            touch(rv, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 4, y);
            rv.draw(c);
        }
        touch(rv, MotionEvent.ACTION_UP, x1, y);
        // The drop asks first; only the merge row removes the dragged person.
        tap("合并");
        Stand.await(() -> !people.persons.contains(ming), "阿明 merged");
        // The kept person now counts 3 own faces plus the 2 merged ones, giving 5.
        assertEquals(5, PeopleActs.card(host, hong).map.get("count"));
    }

    private static void touch(View v, int action, float x, float y) {
        long now = android.os.SystemClock.uptimeMillis();
        // Down time and event time are the same instant, with no meta state.
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        // Recycling after dispatch returns the event to MotionEvent's pool.
        e.recycle();
    }

    /** Pending faces: yes confirms, no rejects; a person's faces: a second page, split one and name it, assign one. */
    @Test public void facesConfirmRejectSplitAssign() {
        PeopleActs.Person ming = person("阿明", 1), hong = person("小红", 1);
        int ph = photo();
        // Two guesses with confirm 3 on one new photo, one per person, make a pending list of two
        // rows.
        PeopleActs.Face guess1 = face(ph, ming.id, 3), guess2 = face(ph, hong.id, 3);
        FacesActivity.openPending(caller());
        FacesActivity a = Stand.follow(FacesActivity.class);
        awaitRows(a, 2);
        // Row 0 holds guess2, the face added last: yes sets its confirm to 1 and drops it from the
        // list.
        row(a, 0).findViewById(R.id.yes).performClick();
        Stand.await(() -> guess2.confirm == 1 && list(a).getAdapter().getItemCount() == 1, "confirmed");
        // No on the remaining guess sets its person to 0, and the hint then shows the finished
        // text.
        row(a, 0).findViewById(R.id.no).performClick();
        TextView hint = a.findViewById(R.id.hint);
        Stand.await(() -> guess1.person == 0 && hint.getText().toString().equals("都认完了。"), "rejected");

        // Thirty more confirmed faces, plus her own and the guess just confirmed, give 32 faces,
        // two more than the first page of 30.
        for (int i = 0; i < 30; i++) face(ph, hong.id, 1);
        FacesActivity.openPerson(caller(), hong.id, "小红");
        FacesActivity b = Stand.follow(FacesActivity.class);
        awaitCount(b, 30);
        list(b).scrollBy(0, 20000);
        awaitCount(b, 32);
        list(b).scrollToPosition(0);
        Stand.idle(200);
        // Item ids are face ids, as the later check against the new person's card face shows.
        int split = (int) list(b).getAdapter().getItemId(0);
        row(b, 0).findViewById(R.id.no).performClick();
        tap("拆成新的人");
        answer("小芳");
        // The split must create a person with the typed name whose card face is the split face.
        Stand.await(() -> people.persons.stream().anyMatch(p -> p.name.equals("小芳") && PeopleActs.card(host, p).map.get("face").equals(split)), "split and named");
        // With the split face gone, row 0 now holds the next face.
        int moved = (int) list(b).getAdapter().getItemId(0);
        row(b, 0).findViewById(R.id.no).performClick();
        tap("归到别人");
        // Typing into the pick sheet's query field filters the names before one is tapped.
        Stand.await(() -> dialog() != null && dialog().findViewById(R.id.pick_q) != null, "person pick");
        ((EditText) dialog().findViewById(R.id.pick_q)).setText("阿");
        tap("阿明");
        Stand.await(() -> people.faces.stream().anyMatch(f -> f.id == moved && f.person == ming.id), "assigned");
        // 32 faces less the split one and the moved one leave 30.
        awaitCount(b, 30);
    }

    /** From the add sheet of a photo with no people: box a face, name a new person; a second box starts on the photo too. */
    @Test public void boxAFaceAndName() throws Exception {
        int ph = photo();
        PhotoPeople.open(caller(), item(ph));
        tap(Stand.ctx().getString(R.string.people_add_box));
        FaceBoxActivity a = Stand.follow(FaceBoxActivity.class);
        FaceBoxView box = a.findViewById(R.id.box);
        // The box can be saved only after the photo lies under it.
        Stand.await(box::ready, "photo under the box");
        Stand.click(a, R.id.ok);
        tap(Stand.ctx().getString(R.string.photo_face_new_name));
        answer("阿明");
        Stand.await(a::isFinishing, "box saved");
        PeopleActs.Face f = people.faces.get(0);
        assertEquals("阿明", people.persons.get(0).name);
        // The saved face sits on the photo, belongs to the new person and has x2 greater than x1.
        assertTrue(f.photo == ph && f.person == people.persons.get(0).id && f.x2 > f.x1);
        // A second face: the photo now comes from memory before the box has a size.
        PhotoPeople.openBox(caller(), item(ph));
        FaceBoxActivity b = Stand.follow(FaceBoxActivity.class);
        FaceBoxView box2 = b.findViewById(R.id.box);
        Stand.await(box2::ready, "photo under the second box");
        // The box's four values must lie within 0 to 1, with n[0] and n[2] summing to 1 within
        // 0.01, for example 0.25 and 0.75.
        float[] n = box2.normalized();
        assertTrue(n[0] >= 0 && n[1] >= 0 && n[2] <= 1 && n[3] <= 1 && Math.abs(n[0] + n[2] - 1) < .01);
        Stand.click(b, R.id.ok);
        tap(Stand.ctx().getString(R.string.photo_face_new_name));
        answer("小芳");
        Stand.await(b::isFinishing, "second box saved");
        // Two faces on the host, one per box.
        assertEquals(2, people.faces.size());
    }

    /** On a video the box waits for the player before it can be named. */
    @Test public void videoBoxWaitsForTheVideo() throws Exception {
        int vid = Stand.upload(host, "v.mp4", new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'}, 0);
        // The item is built by hand as a video whose playstate is ready, with no detail fetched.
        PhotoPeople.openBox(caller(), PhotoItem.from(new JSONObject().put("id", vid).put("type", "video").put("playstate", "ready")));
        FaceBoxActivity a = Stand.follow(FaceBoxActivity.class);
        Stand.click(a, R.id.ok);
        // Before the player is ready, ok only toasts the wait text and leaves the activity open.
        assertEquals(a.getString(R.string.photo_face_box_video_wait), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
    }

    /** People on a photo: a person's stream, then tag someone by name and take the tag off again. */
    @Test public void tagPeopleOnAPhoto() throws Exception {
        PeopleActs.Person ming = person("阿明", 2), hong = person("小红", 1);
        int ph = photo();
        // Only one of the two persons has a face on this photo.
        face(ph, hong.id, 1);
        PhotoPeople.open(caller(), item(ph));
        PhotoFacesActivity a = Stand.follow(PhotoFacesActivity.class);
        // Two rows: the tagged face first, which opens that person's stream with the person's id
        // in sid, and a second row that opens the add sheet.
        awaitRows(a, 2);
        row(a, 0).performClick();
        android.content.Intent stream = Stand.started();
        assertEquals(StreamActivity.class.getName(), stream.getComponent().getClassName());
        assertEquals(hong.id, stream.getIntExtra("sid", 0));
        row(a, 1).performClick();
        tap(Stand.ctx().getString(R.string.people_add_name));
        tap("阿明");
        // Tagging by name adds the photo to the person's tags, shows the tag_on box and grows the
        // list to three rows.
        Stand.await(() -> ming.tags.contains(ph) && dialog().findViewById(R.id.tag_on_box).isShown(), "tagged");
        // The first chip in tag_on takes the tag off again, emptying the tags and hiding the box.
        awaitRows(a, 3);
        ((ViewGroup) dialog().findViewById(R.id.tag_on)).getChildAt(0).performClick();
        Stand.await(() -> ming.tags.isEmpty() && !dialog().findViewById(R.id.tag_on_box).isShown(), "untagged");
    }

    /** Edit from the people page: rename, relation, set as me, delete. */
    @Test public void editPerson() {
        PeopleActs.Person ming = person("阿明", 2);
        CardsActivity.open(caller(), "persons", "人物", "round", "", "", 0);
        CardsActivity a = Stand.follow(CardsActivity.class);
        awaitRows(a, 1);
        // The title opens the person's edit sheet; every edit below reopens it.
        row(a, 0).findViewById(R.id.title).performClick();
        tap(Stand.ctx().getString(R.string.person_rename));
        answer("明明");
        Stand.await(() -> ming.name.equals("明明") && find(list(a), "明明") != null, "renamed");
        row(a, 0).findViewById(R.id.title).performClick();
        tap(Stand.ctx().getString(R.string.person_relation));
        tap("朋友");
        Stand.await(() -> ming.relation.equals("朋友"), "relation");
        row(a, 0).findViewById(R.id.title).performClick();
        tap(Stand.ctx().getString(R.string.person_setme));
        Stand.await(() -> ming.me && Session.hasMe(), "me");
        Stand.idle(300);
        row(a, 0).findViewById(R.id.title).performClick();
        tap(Stand.ctx().getString(R.string.person_del));
        // The delete row is tapped twice: once in the sheet, then again to confirm, since both
        // read the same text.
        tap(Stand.ctx().getString(R.string.person_del));
        Stand.await(() -> people.persons.isEmpty(), "deleted");
    }

    /** The me tab's face opens the choice with the current face ringed; another face becomes the picture. */
    @Test public void chooseMyFace() {
        PeopleActs.Person me = person("我自己", 2);
        // me is set on the host's person directly, so the tab shows that person's face.
        me.me = true;
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        Stand.click(m, R.id.tab_me);
        // The me face gets its click listener only after the me person has loaded.
        Stand.await(() -> m.findViewById(R.id.me_face) != null && m.findViewById(R.id.me_face).hasOnClickListeners(), "me face");
        Stand.click(m, R.id.me_face);
        MeFaceActivity a = Stand.follow(MeFaceActivity.class);
        awaitRows(a, 2);
        // Row 1 shows the current face with its ring visible; row 0 is the second face created,
        // which the pick makes the person's face.
        assertEquals(View.VISIBLE, row(a, 1).findViewById(R.id.ring).getVisibility());
        row(a, 0).performClick();
        Stand.await(a::isFinishing, "picked");
        assertEquals(people.faces.get(1).id, me.face);
    }

    /** A refusal from the host is shown: the faces of a person who is gone. */
    @Test public void refusalShown() {
        // No person is seeded, so id 42 asks for a person the host does not have, and the hint
        // must show its refusal.
        FacesActivity.openPerson(caller(), 42, "谁");
        FacesActivity a = Stand.follow(FacesActivity.class);
        Stand.await(() -> ((TextView) a.findViewById(R.id.hint)).getText().toString().startsWith("没有这个人"), "refusal");
    }
}
