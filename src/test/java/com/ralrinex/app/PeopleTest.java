package com.ralrinex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import albumhost.Host;
import albumhost.PeopleActs;

/** People and faces: the people page, a person's faces, a face box, people on a photo, editing a person. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PeopleTest {
    private Host host;
    private PeopleActs.People people;
    private int colour = 0x203040;

    @Before public void up() {
        host = Stand.host();
        Stand.login(host);
        people = PeopleActs.of(host);
    }

    @After public void down() { host.stop(); }

    /** A person with a confirmed face on each of n new photos. */
    private PeopleActs.Person person(String name, int photos) {
        PeopleActs.Person p = people.person(host.account(Stand.ACCOUNT).id, name);
        for (int i = 0; i < photos; i++) face(photo(), p.id, 1);
        return p;
    }

    private int photo() {
        return Stand.upload(host, "p.jpg", Stand.jpeg(40, 40, colour += 0x0a0a0a), 0);
    }

    private PeopleActs.Face face(int photo, int person, int confirm) {
        return people.face(host.photo(photo), person, confirm, .2, .2, .6, .6);
    }

    private static RecyclerView list(android.app.Activity a) { return a.findViewById(R.id.list); }

    private static void awaitRows(android.app.Activity a, int n) {
        Stand.await(() -> list(a).getAdapter().getItemCount() == n && list(a).getChildCount() == n, n + " rows");
    }

    private static View row(android.app.Activity a, int i) {
        return list(a).findViewHolderForAdapterPosition(i).itemView;
    }

    private static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    /** Taps the row of the showing sheet that reads text. */
    private static void tap(String text) {
        Stand.await(() -> dialog() != null && find(dialog().getWindow().getDecorView(), text) != null, "sheet row " + text);
        View v = find(dialog().getWindow().getDecorView(), text);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        Stand.idle(50);
    }

    /** Types into the showing ask sheet and confirms. */
    private static void answer(String text) {
        Stand.await(() -> dialog() != null && dialog().findViewById(R.id.ask_input) != null, "ask sheet");
        Dialog d = dialog();
        ((EditText) d.findViewById(R.id.ask_input)).setText(text);
        d.findViewById(R.id.ask_ok).performClick();
        Stand.idle(50);
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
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
        a.getOnBackPressedDispatcher().onBackPressed();
        Stand.idle(300);
        assertTrue(banner.getText().toString().startsWith("还没有指定「我」"));
        assertFalse(a.isFinishing());
        Stand.click(a, R.id.action);
        tap("只有 1 张照片");
        Stand.await(() -> find(list(a), "小红") != null && find(list(a), "阿明") == null, "one-photo list");
        banner.performClick();
        row(a, 0).performClick();
        Stand.await(() -> one.me && Session.hasMe(), "小红 is me");
        assertFalse(two.me);
    }
}
