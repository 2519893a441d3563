/*
 * Robolectric tests for SearchActivity's keyword fragment ("search_kw") and AI chat fragment
 * ("search_ai"), and for AiNameActivity, each run against a freshly logged-in Host. photos() seeds
 * eleven tagged photos. part() finds a view inside one fragment by that fragment's tag. reply()
 * reads a chat bubble by its 1-based message position once its spinner is gone. The tests check
 * bubble text, toasts, saved recent searches, the photos a stream shows and settings read back by
 * a second activity.
 */
package com.ralrinex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import albumhost.Host;

/** Search (keyword and AI chat) and the AI's name, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SearchTest {
    private Host host;

    @Before public void up() {
        host = Stand.host();
        Stand.login(host);
    }

    @After public void down() { host.stop(); }

    /** Ten photos tagged 海边, two of them from 2023; one more photo of something else. */
    private void photos() {
        for (int i = 0; i < 11; i++) {
            // The first two photos get the earlier base time 1_690_000_000 and the rest
            // 1_720_000_000, plus i so every timestamp differs. The colour i * 0x101010 makes each
            // JPEG different.
            int id = Stand.upload(host, i + ".jpg", Stand.jpeg(8, 8, i * 0x101010), (i < 2 ? 1_690_000_000L : 1_720_000_000L) + i);
            host.photo(id).tags.add(i < 10 ? "海边" : "猫");
        }
    }

    private static View part(SearchActivity a, String tag, int id) {
        // findFragmentByTag gives null for a tag that was never added, and requireView throws if
        // the fragment has no view yet.
        Fragment f = a.getSupportFragmentManager().findFragmentByTag(tag);
        return f.requireView().findViewById(id);
    }

    /** The text of the reply bubble that is the n-th message, once it is no longer waiting. */
    private static String reply(SearchActivity a, String tag, int n) {
        RecyclerView list = (RecyclerView) part(a, tag, R.id.list);
        // A one-element array carries the text out of the lambda, because lambdas can only capture
        // effectively final locals.
        String[] got = new String[1];
        Stand.await(() -> {
            if (list.getAdapter().getItemCount() < n) return false;
            // Scrolling first binds a holder for position n-1, because
            // findViewHolderForAdapterPosition gives null for a position that is not laid out.
            list.scrollToPosition(n - 1);
            RecyclerView.ViewHolder vh = list.findViewHolderForAdapterPosition(n - 1);
            // A bubble counts as finished only when its spinner is GONE. Until then the check
            // returns false and no text is taken.
            boolean done = vh != null && vh.itemView.findViewById(R.id.spin).getVisibility() == View.GONE;
            got[0] = done ? ((TextView) vh.itemView.findViewById(R.id.text)).getText().toString() : null;
            return done;
        }, "a reply");
        return got[0];
    }

    @Test public void keywordSearchShowsPhotosKeepsTheWordAndOpensTheStream() {
        photos();
        SearchActivity a = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // Switches to keyword mode so the "search_kw" fragment is the one in use.
        Stand.click(a, R.id.mode_kw);
        ((TextView) part(a, "search_kw", R.id.input)).setText("海边");
        part(a, "search_kw", R.id.send).performClick();
        // Message 1 is the typed query and message 2 is the reply.
        assertEquals(a.getString(R.string.search_ai_found), reply(a, "search_kw", 2));
        assertEquals(Arrays.asList("海边"), Prefs.recentSearches(a));
        TextView more = (TextView) part(a, "search_kw", R.id.list).findViewById(R.id.more);
        // The count shown is 10, not 11, so the photo with the other tag is left out.
        assertEquals("看全部 10 张", more.getText().toString());
        more.performClick();
        StreamActivity s = Stand.follow(StreamActivity.class);
        Stand.await(() -> AlbumsTest.feed(s).photos.size() == 10, "the ten photos of 海边");
        assertTrue(AlbumsTest.feed(s).photos.stream().allMatch(p -> host.photo(p.id).tags.contains("海边")));
    }

    @Test public void askKeepsTheChatForAFollowUpAndANewTopicStartsOver() {
        photos();
        SearchActivity a = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ((ViewGroup) part(a, "search_ai", R.id.samples)).getChildAt(0).performClick();    // 去年夏天在海边拍的照片
        assertEquals("找到 10 张。", reply(a, "search_ai", 2));
        ((TextView) part(a, "search_ai", R.id.input)).setText("2023年的");
        part(a, "search_ai", R.id.send).performClick();
        // The follow-up reply, message 4, narrows the earlier 10 results to the 2 photos from the
        // earlier timestamp.
        assertEquals("在刚才的 10 张里找到 2 张。", reply(a, "search_ai", 4));
        assertEquals(View.VISIBLE, a.findViewById(R.id.new_topic).getVisibility());
        Stand.click(a, R.id.new_topic);
        // After a new topic the chat goes back to its empty view.
        assertEquals(View.VISIBLE, part(a, "search_ai", R.id.empty).getVisibility());
    }

    @Test public void anEmptySearchIsNotSent() {
        SearchActivity a = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // Send is pressed with no input, so the send is refused with a toast and no message is
        // added.
        part(a, "search_ai", R.id.send).performClick();
        assertEquals(a.getString(R.string.search_say), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, part(a, "search_ai", R.id.empty).getVisibility());
    }

    @Test public void theAiGetsANameAndAPersona() {
        AiNameActivity a = Robolectric.buildActivity(AiNameActivity.class).setup().get();
        // Save being enabled shows that the current settings have finished loading.
        Stand.await(() -> a.findViewById(R.id.save).isEnabled(), "ainame");
        assertEquals("主人", ((TextView) a.findViewById(R.id.call_me)).getText().toString());
        Stand.type(a, R.id.ai_name, "小忆");
        Stand.click(a, R.id.persona_lively);
        Stand.click(a, R.id.save);
        Stand.await(a::isFinishing, "saved");
        assertEquals("记住了", ShadowToast.getTextOfLatestToast());
        // A second activity reads back the saved name, and the example text is formatted from the
        // name and the form of address.
        AiNameActivity b = Robolectric.buildActivity(AiNameActivity.class).setup().get();
        Stand.await(() -> b.findViewById(R.id.save).isEnabled(), "ainame");
        assertEquals("小忆", ((TextView) b.findViewById(R.id.ai_name)).getText().toString());
        assertEquals(b.getString(R.string.ai_persona_eg_lively_both, "小忆", "主人"),
                ((TextView) b.findViewById(R.id.eg_persona)).getText().toString());
    }

    @Test public void aTooLongNameIsRefusedBeforeSending() {
        AiNameActivity a = Robolectric.buildActivity(AiNameActivity.class).setup().get();
        Stand.await(() -> a.findViewById(R.id.save).isEnabled(), "ainame");
        // The name has eleven characters. It is refused before sending, so the toast is checked
        // without waiting and save stays enabled.
        Stand.type(a, R.id.ai_name, "一二三四五六七八九十一");
        Stand.click(a, R.id.save);
        assertEquals(a.getString(R.string.ai_too_long), ShadowToast.getTextOfLatestToast());
        assertTrue(!a.isFinishing() && a.findViewById(R.id.save).isEnabled());
    }
}
