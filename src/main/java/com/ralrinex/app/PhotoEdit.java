/*
 * Opens a prompt for one text field of a photo (name, time, place, scene, story or tags), checks
 * the input locally, and posts a form keyed by the photo id through send. send runs Session.call
 * in the background via Bg.run, shows a toast when there is no result or the call fails, hands off
 * to login when the result asks for a reset, and otherwise passes res.info to the caller's Done.
 * Scene goes to the photoscene action and tags to phototags; the other fields use photoedit. The
 * tag sheet keeps one working list shared by its add button and the chip close icons. Each change
 * submits the whole comma-joined list, and the list and chip wall are updated only after the
 * server accepts it.
 */
package com.ralrinex.app;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * 单张照片的文字类修改：名称、时间、地点、场景、标签、故事。
 */
public final class PhotoEdit {

    /**
     * Only static members; the class is never instantiated.
     */
    private PhotoEdit() {}

    /** 改完的收尾；传 null 表示调用方自己不管了。 */
    public interface Done {
        /**
         * Gets res.info from a call the server reported as ok. It is never called on failure or
         * when there is no response.
         */
        void run(JSONObject info);
    }

    /** 标签最多几个，一个最多几个字。 */
    private static final int TAG_MAX = 9;
    /**
     * Both limits are checked only when a tag is added, and the length is String.length in UTF-16
     * units. A passed-in list that is already longer than TAG_MAX is still shown, but adding is
     * refused until tags are removed.
     */
    private static final int TAG_LEN = 12;

    // ── 名称 ───────────────────────────────────────────────────────────────

    public static void name(final Context ctx, final PhotoItem photo, String old, final Done done) {
        // A null old value becomes an empty prefill. The entered text is sent without a length or
        // emptiness check, unlike scene and story.
        Sheet.ask(ctx, "照片名称",
                "不填就用文件名",
                old == null ? "" : old,
                new Sheet.Ask() {
                    public void run(String text) {
                        Map<String, String> f = Api.form("pid", String.valueOf(photo.id), "name", text);
                        send(ctx, "photoedit", f, false, done);
                    }
                });
    }

    // ── 时间 ───────────────────────────────────────────────────────────────

    public static void time(final Context ctx, final PhotoItem photo, int old, final Done done) {
        // The picker returns when as an int plus display strings. Dashes in date become slashes
        // only in the confirmation title, and the int is what gets sent, only after the user taps
        // the confirm item.
        Pickers.dateTime(ctx, old, new Pickers.WhenPicked() {
            public void run(final int when, String date, String time) {
                Sheet.of(ctx).title("拍摄时间会改成 " + date.replace('-', '/') + " " + time
                                + "。改完不能撤销。")
                        .item("确定改", R.drawable.ic_edit, new Runnable() {
                            public void run() {
                                Map<String, String> f = Api.form("pid", String.valueOf(photo.id),
                                        "time", String.valueOf(when));
                                send(ctx, "photoedit", f, false, done);
                            }
                        }).cancel().show();
            }
        });
    }

    // ── 地点 ───────────────────────────────────────────────────────────────

    public static void place(final Context ctx, final PhotoItem photo, final Done done) {
        Batch.pickPlace(ctx, "修改地点", new Batch.PlacePick() {
            public void run(String place, String lat, String lng) {
                Map<String, String> f = Api.form("pid", String.valueOf(photo.id), "place", place);
                // Coordinates are sent both or neither. With only lat filled, the form carries
                // just pid and place.
                if (lat != null && !lat.isEmpty() && lng != null && !lng.isEmpty()) {
                    f.put("lat", lat);
                    f.put("lng", lng);
                }
                send(ctx, "photoedit", f, false, done);
            }
        });
    }

    // ── 场景 ───────────────────────────────────────────────────────────────

    public static void scene(final Context ctx, final PhotoItem photo, String old, final Done done) {
        Sheet.ask(ctx, "场景",
                "最多 90 个字",
                old == null ? "" : old,
                new Sheet.Ask() {
                    public void run(String text) {
                        // The length is counted in UTF-16 units. Over 90 the method returns
                        // without sending, and nothing here reopens the prompt.
                        if (text.length() > 90) {
                            Toast.makeText(ctx, "场景最多 90 个字",
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Map<String, String> f = Api.form("pid", String.valueOf(photo.id), "scene", text);
                        send(ctx, "photoscene", f, false, done);
                    }
                });
    }

    // ── 故事 ───────────────────────────────────────────────────────────────

    public static void story(final Context ctx, final PhotoItem photo, String old, final Done done) {
        Sheet.askLong(ctx, "故事",
                "最多 800 个字",
                old == null ? "" : old,
                new Sheet.Ask() {
                    public void run(String text) {
                        // Same rule as scene with an 800 limit. The text goes to photoedit, not
                        // photoscene.
                        if (text.length() > 800) {
                            Toast.makeText(ctx, "故事最多 800 个字",
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Map<String, String> f = Api.form("pid", String.valueOf(photo.id), "story", text);
                        send(ctx, "photoedit", f, false, done);
                    }
                });
    }

    // ── 标签：逗号分隔存，显示成小胶囊 ───────────────────────────────────────

    /**
     * 标签的编辑：单独的 phototags 接口。
     * 一个面板，里头是胶囊墙，点胶囊的 × 就立刻去掉那个标签；末尾一个 + 加。
     * 改完存一次，原地刷新，不关面板，方便连着加几个。
     */
    public static void tags(final Context ctx, final PhotoItem photo,
                            List<String> list, final Done done) {
        // 拷一份来改
        final List<String> tags = new ArrayList<>();
        // Works on a copy, so the caller's list is never modified. Null and empty entries are
        // dropped so no blank chip appears, but duplicates in the input are kept.
        if (list != null) {
            for (String t : list) {
                if (t != null && !t.isEmpty()) tags.add(t);
            }
        }

        final Sheet sheet = Sheet.of(ctx).title("标签 · 最多 9 个");
        View body = LayoutInflater.from(ctx).inflate(R.layout.sheet_tags, null);
        sheet.content(body);

        final ChipGroup wall = body.findViewById(R.id.chips);
        TextView add = body.findViewById(R.id.add);

        // The chips are painted before the sheet is shown. Later repaints reuse the same wall and
        // the same tags list.
        paintChips(ctx, photo, wall, tags, done);

        add.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Checked before the prompt opens, against the committed count. For example, with
                // 9 tags the prompt never appears.
                if (tags.size() >= TAG_MAX) {
                    Toast.makeText(ctx, "最多 9 个标签",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                Sheet.ask(ctx, "添加标签",
                        "不超过 12 个字", "",
                        new Sheet.Ask() {
                            public void run(String text) {
                                if (text.isEmpty()) {
                                    Toast.makeText(ctx, "请输入标签",
                                            Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                if (text.length() > TAG_LEN) {
                                    Toast.makeText(ctx, "每个标签最多 12 个字",
                                            Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // saveTags joins the tags with commas, so a tag containing a comma
                                // would turn into two tags on the wire.
                                if (text.indexOf(',') >= 0) {
                                    Toast.makeText(ctx, "标签不能包含逗号",
                                            Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // The match is exact and case-sensitive, so "Cat" is allowed when
                                // "cat" exists.
                                if (tags.contains(text)) {
                                    Toast.makeText(ctx, "已经有这个标签了",
                                            Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                // The candidate list is built apart from tags, so a failed save
                                // leaves both the list and the wall unchanged. For example, with
                                // [a, b] and c added, next is [a, b, c], and only the success
                                // callback copies it into tags.
                                final List<String> next = new ArrayList<>(tags);
                                next.add(text);
                                saveTags(ctx, photo, next, new Done() {
                                    public void run(JSONObject info) {
                                        tags.clear();
                                        tags.addAll(next);
                                        // The repaint rebuilds every chip with listeners bound to
                                        // the updated list. The outer done runs after each
                                        // successful change, so a caller may get several calls
                                        // from one sheet.
                                        paintChips(ctx, photo, wall, tags, done);
                                        if (done != null) done.run(info);
                                    }
                                });
                            }
                        });
            }
        });

        sheet.cancel().show();
    }

    /** 把标签墙画出来。删除标签直接走接口，成了就重画。 */
    private static void paintChips(final Context ctx, final PhotoItem photo,
                                   final ChipGroup wall, final List<String> tags,
                                   final Done done) {
        // Clears the old chips so a repaint does not stack duplicates.
        wall.removeAllViews();
        for (final String tag : tags) {
            Chip c = new Chip(ctx);
            c.setText(tag);
            c.setCheckable(false);
            // The chip body does nothing; only the close icon acts.
            c.setClickable(false);
            c.setCloseIconVisible(true);
            c.setEnsureMinTouchTargetSize(false);
            c.setChipBackgroundColor(ColorStateList.valueOf(
                    ctx.getResources().getColor(R.color.chip_tag)));
            c.setTextColor(ctx.getResources().getColor(R.color.chip_tag_text));
            c.setCloseIconTint(ColorStateList.valueOf(
                    ctx.getResources().getColor(R.color.chip_tag_close)));
            c.setOnCloseIconClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    final List<String> next = new ArrayList<>();
                    // Drops every entry equal to tag. Since the input copy can hold duplicates,
                    // removing a from [a, b, a] sends [b].
                    for (String t : tags) if (!t.equals(tag)) next.add(t);
                    saveTags(ctx, photo, next, new Done() {
                        public void run(JSONObject info) {
                            tags.clear();
                            tags.addAll(next);
                            paintChips(ctx, photo, wall, tags, done);
                            if (done != null) done.run(info);
                        }
                    });
                }
            });
            wall.addView(c);
        }
    }

    /** 把整份标签用逗号拼起来提交上去。 */
    private static void saveTags(Context ctx, PhotoItem photo, List<String> tags, Done done) {
        // Builds the joined value: [a, b, c] becomes "a,b,c". An empty list sends an empty string,
        // which is how the last tag gets removed.
        StringBuilder sb = new StringBuilder();
        for (String t : tags) {
            if (sb.length() > 0) sb.append(',');
            sb.append(t);
        }
        Map<String, String> form = Api.form("pid", String.valueOf(photo.id), "tags", sb.toString());
        // 静默：结果由 done 里改面板体现，不再弹一个土司打断
        send(ctx, "phototags", form, true, done);
    }

    // ── 公共发送 ───────────────────────────────────────────────────────────

    private static void send(final Context ctx, final String act, final Map<String, String> form,
                             final boolean quiet, final Done done) {
        Bg.run(new Callable<Api.Res>() {
            public Api.Res call() {
                // Runs off the callback passed to Bg.run, so the network call is kept separate
                // from the toast and Done handling.
                return Session.call(act, form);
            }
        }, new Bg.Done<Api.Res>() {
            public void run(Api.Res res) {
                // A null result means no response at all. Only the connection toast is shown, and
                // done is not called.
                if (res == null) {
                    Toast.makeText(ctx, "连不上相册主机", Toast.LENGTH_SHORT).show();
                    return;
                }
                if (!res.ok()) {
                    Toast.makeText(ctx, res.msg, Toast.LENGTH_SHORT).show();
                    // On a reset result the user is sent to login with the server message, and
                    // done is skipped.
                    if (res.reset()) Session.kickToLogin(ctx, res.msg);
                    return;
                }
                // quiet only suppresses the success toast. Errors above still show their messages.
                if (!quiet) Toast.makeText(ctx, res.msg, Toast.LENGTH_SHORT).show();
                if (done != null) done.run(res.info);
            }
        });
    }
}
