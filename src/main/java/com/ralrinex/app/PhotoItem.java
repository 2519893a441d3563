/*
 * Builds one photo or video entry from a JSON object, turning missing keys into empty strings,
 * zeros, false flags or empty arrays. Items are only built through from() or of(), and each one
 * reports its id and edit version to PhotoVer. Later, applyPeople, applyTags and applyPlace
 * replace parts of the mutable state from new JSON, while final fields stay as first parsed.
 * Permission helpers combine the ownership, holder, canRot and playstate flags. The score helpers
 * build spannable text in which each star character is swapped for a tinted icon centred on the
 * text line.
 */
package com.ralrinex.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.TypedValue;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一张照片的元数据。
 */
public final class PhotoItem {

    public final int id;
    /** 显示名（空时 title() 退回 filename） */
    public String name;
    public final String filename;
    /**
     * Only the exact value "video" makes isVideo() true; any other value, including the default
     * "photo", is treated as a picture.
     */
    public final String type;                 // photo 或 video
    public boolean featured;
    public boolean family;
    /** true=自动判定属阖家（familyLabel 据此选文案） */
    public boolean familyAuto;
    /** 当前账号是否拥有该照片（缺省为 true） */
    public boolean mine;
    /** 为 true 时禁止旋转与加人物 */
    public final boolean holder;
    /** 视频转码状态（ready=就绪；空=未知） */
    public final String playstate;
    public int time;
    public String place;                      // 自由格式地点文本
    public String reason;
    /** 简说文本 */
    public String caption;
    /** 层级地点字段（任一可为空） */
    public String placeL1;
    public String placeL2;
    public String placeL3;
    public String placeRoad;
    public int comments;
    /** 单项评分（无 score 对象时为空） */
    public final String scoreTech;
    public final String scoreAes;
    public final String scoreMemo;
    /**
     * Zero means no star row is shown; values above five are cut to five by starRow.
     */
    public final int scoreStars;
    /** 挑中强度（不小于 0） */
    public final int pick;
    /** 隐私角标文本（空=无） */
    public final String privBadge;
    /** 所属组（未成组时为 null） */
    public final Group group;
    /** 标签（最多 4 个） */
    public String[] tags;
    /** 人物标签（仅 id>0 的条目） */
    public PersonChip[] persons;
    /** 脸条目（仅 face>0 的条目） */
    public PersonChip[] faces;
    /** 相关相册/活动 */
    public final Chip[] galleries;
    public final Chip[] activities;
    public int width;
    public int height;
    /** 是否可改方向 */
    public final boolean canRot;
    public int rotate;
    /** 编辑版本号（构造时登记到 PhotoVer） */
    public int editver;

    /** 带 id 和标题的条目 */
    public static final class Chip {
        public final int id;
        public String title;
        /**
         * Entries with id 0 or an empty title are kept here and dropped later by chipsOf.
         */
        Chip(JSONObject o) {
            id = o.optInt("id", 0);
            title = o.optString("title", "");
        }
    }

    /** 人物条目：人物标签或脸 */
    public static final class PersonChip {
        public final int id;              // 标签 id（脸条目为 0）
        public final int face;            // 脸实例 id；未知=0
        public final String name;
        /** 关系描述（空=无） */
        public final String relation;
        public final boolean isMe;        // 是否为本人
        public final boolean tag;         // 是否为 tag 类条目
        public final boolean unnamed;     // 未命名
        PersonChip(JSONObject o) { this(o, false); }
        /**
         * Example: a face object {"id":7} gives id 0, face 7 and tag false, while a person object
         * {"id":3,"face":9} gives id 3 and face 9.
         */
        PersonChip(JSONObject o, boolean anon) {
            // anon=脸条目：其 id 存入 face，id 置 0
            id = anon ? 0 : o.optInt("id", 0);
            face = anon ? o.optInt("id", 0) : o.optInt("face", 0);
            name = o.optString("name", "");
            relation = o.optString("relation", "");
            isMe = o.optInt("is_me", 0) == 1;
            tag = !anon && o.optInt("tag", 0) == 1; // 脸条目不算 tag
            // Example: with no unnamed flag, is_me 0 and empty name and relation, unnamed is true;
            // with is_me 1 and an empty name it stays false and caption() returns "我".
            unnamed = o.optInt("unnamed", 0) == 1 // 无标记时按姓名/关系判断
                    || (!isMe && (name == null || name.isEmpty()) && (relation == null || relation.isEmpty()));
        }
        /** 显名优先级：姓名 > 关系 > 我 > 空 */
        public String caption() {
            if (name != null && !name.isEmpty()) return name;
            if (relation != null && !relation.isEmpty()) return relation;
            if (isMe) return "我";
            return "";
        }
        /** 显示标签：caption 为空时为"未命名" */
        public String label() { String c = caption(); return c.isEmpty() ? "未命名" : c; }
    }

    /** 照片所属组；id>0 且 count>=2 才成组 */
    public static final class Group {
        public final int id;
        public String title;
        public final int count;
        public final int index;           // 本张在组内位置
        /** true=自动分组 */
        public final boolean auto;
        /**
         * Only index is clamped here; the id and count checks that decide whether a group exists
         * are done in of().
         */
        Group(JSONObject o) {
            id = o.optInt("id", 0);
            title = o.optString("title", "");
            count = o.optInt("count", 0);
            index = Math.max(0, o.optInt("index", 0));
            auto = o.optInt("auto", 0) == 1;
        }
        /**
         * Returns null for a missing object, an id of 0 or less, or a count below two, so a group
         * with id 5 and count 1 is treated as no group.
         */
        static Group of(JSONObject o) {
            if (o == null) return null;
            Group g = new Group(o);
            return g.id > 0 && g.count >= 2 ? g : null;
        }
    }

    /** 评分条目文本 */
    public static final class ScoreChip {
        public final CharSequence text;
        ScoreChip(CharSequence text) {
            this.text = text;
        }
    }

    /** 星形图标 span：图标与文字行垂直居中 */
    private static final class StarSpan extends ImageSpan {
        /**
         * Placement on the line comes from the overridden getSize and draw below.
         */
        StarSpan(Drawable d) {
            super(d, ImageSpan.ALIGN_BOTTOM);
        }

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            int h = getDrawable().getBounds().height();
            if (fm != null) {
                Paint.FontMetricsInt pfm = paint.getFontMetricsInt();
                // Centres the reported line metrics on the text's vertical middle so the line
                // grows to fit the icon. Example: ascent -30 and descent 10 give centre -10, and a
                // 40px icon sets ascent -30 and descent 10.
                int center = pfm.ascent + (pfm.descent - pfm.ascent) / 2;
                int half = h / 2;
                fm.ascent = center - half;
                fm.top = fm.ascent;
                fm.descent = center + half;
                fm.bottom = fm.descent;
            }
            // The span's advance is the icon width, so each replaced character takes exactly one
            // icon's width.
            return getDrawable().getBounds().width();
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom,
                Paint paint) {
            Drawable d = getDrawable();
            Paint.FontMetricsInt pfm = paint.getFontMetricsInt();
            // y is the baseline, and (descent+ascent)/2 is the text middle relative to it.
            // Example: y 100, ascent -30, descent 10 give middle 90, so a 40px icon is drawn from
            // 70 to 110.
            int dy = y + (pfm.descent + pfm.ascent) / 2 - d.getBounds().height() / 2;
            // save/restore keeps the translation from shifting anything drawn after the icon.
            canvas.save();
            canvas.translate(x, dy);
            d.draw(canvas);
            canvas.restore();
        }
    }

    private PhotoItem(JSONObject o) {
        id = o.optInt("id", 0);
        name = o.optString("name", "");
        filename = o.optString("filename", "");
        type = o.optString("type", "photo");
        featured = o.optInt("featured", 0) == 1;
        family = o.optInt("family", 0) == 1;
        familyAuto = o.optInt("family_auto", 0) == 1;
        // Defaults to 1, so an entry without the key counts as owned, and only an explicit other
        // value marks it as not owned.
        mine = o.optInt("mine", 1) == 1;
        holder = o.optInt("holder", 0) == 1;
        playstate = o.optString("playstate", "");
        time = o.optInt("time", 0);
        place = o.optString("place", "");
        reason = o.optString("reason", "");
        caption = o.optString("caption", "");
        placeL1 = o.optString("place_l1", "");
        placeL2 = o.optString("place_l2", "");
        placeL3 = o.optString("place_l3", "");
        placeRoad = o.optString("place_road", "");
        comments = o.optInt("comments", 0);
        JSONObject score = o.optJSONObject("score");
        if (score == null) {
            scoreTech = "";
            scoreAes = "";
            scoreMemo = "";
            scoreStars = 0;
        } else {
            scoreTech = score.optString("tech", "");
            scoreAes = score.optString("aesthetic", "");
            scoreMemo = score.optString("memo", "");
            scoreStars = score.optInt("stars", 0);
        }
        // Negative values from the JSON become 0.
        pick = Math.max(0, o.optInt("pick", 0));
        privBadge = o.optString("privbadge", "");
        group = Group.of(o.optJSONObject("group"));
        tags = stringsOf(o.optJSONArray("tags"), 4);
        persons = personsOf(o.optJSONArray("persons"));
        faces = facesOf(o.optJSONArray("faces"));
        galleries = chipsOf(o.optJSONArray("galleries"));
        activities = chipsOf(o.optJSONArray("activities"));
        width = o.optInt("width", 0);
        height = o.optInt("height", 0);
        canRot = o.optInt("canrot", 0) == 1;
        rotate = o.optInt("rotate", 0);
        editver = o.optInt("editver", 0);
        // Every built item reports here, including of() shells with editver 0.
        PhotoVer.note(id, editver);
    }

    /** 阖家文案：自动判定的用单独文案 */
    public int familyLabel() {
        // familyAuto only changes the text when family is also true.
        return family && familyAuto ? R.string.reel_family_auto : R.string.reel_family;
    }

    /** 列表用评分条目：星级 + 记忆/技术档位 */
    public List<ScoreChip> scoreChips(Context context) {
        // Chips come in a fixed order: stars, memo grade, tech grade; the aesthetic score is not
        // shown here. Example: stars 0, memo "72" and empty tech give a single memo chip with the
        // good grade.
        List<ScoreChip> list = new ArrayList<>();
        if (scoreStars > 0) list.add(new ScoreChip(starRow(context, scoreStars, 12.0f)));
        addChip(list, context, R.string.score_memo, gradeOf(context, scoreMemo));
        addChip(list, context, R.string.score_tech, gradeOf(context, scoreTech));
        return list;
    }

    private static void addChip(List<ScoreChip> list, Context context, int res, String value) {
        // An empty grade, meaning a missing or unparsable score, adds no chip.
        if (value != null && !value.isEmpty()) list.add(new ScoreChip(context.getString(res, value)));
    }

    /** 详情页评分行：星级 + 各项原始分，以中点分隔 */
    public static CharSequence detailScore(Context context, JSONObject o) {
        // Reads a raw score object passed in by the caller rather than this item's fields, and
        // shows trimmed raw values instead of grades, in the order stars, tech, aesthetic, memo.
        if (o == null) return "";
        SpannableStringBuilder sb = new SpannableStringBuilder();
        int stars = o.optInt("stars", 0);
        if (stars > 0) sb.append(starRow(context, stars, 15.0f));
        addDetail(sb, context, R.string.score_tech, numOf(o.optString("tech", "")));
        addDetail(sb, context, R.string.score_aes, numOf(o.optString("aesthetic", "")));
        addDetail(sb, context, R.string.score_memo, numOf(o.optString("memo", "")));
        return sb;
    }

    private static void addDetail(SpannableStringBuilder sb, Context context, int res, String value) {
        if (value != null && !value.isEmpty()) {
            // The separator goes in only after earlier content, so stars plus tech "80" gives the
            // star row, then the separator, then the tech text.
            if (sb.length() > 0) sb.append("  ·  ");
            sb.append(context.getString(res, value));
        }
    }

    /** 分数转档位文案：<40 / <70 / <85 / 其余；无法解析=空 */
    private static String gradeOf(Context context, String s) {
        Integer v = parseScore(s);
        if (v == null) return "";
        // Boundaries: 39 is poor, 40 and 69 are mid, 70 is good, 85 and above are best, and
        // negative values are poor.
        return context.getString(v < 40 ? R.string.score_poor
                : v < 70 ? R.string.score_mid
                : v < 85 ? R.string.score_good : R.string.score_best);
    }

    private static String numOf(String s) {
        return s == null ? "" : s.trim();
    }

    /** 整数或小数（四舍五入）；空或无法解析=null */
    private static Integer parseScore(String s) {
        if (s == null) return null;
        String t = s.trim();
        if (t.isEmpty()) return null;
        try {
            return Integer.parseInt(t);
        } catch (NumberFormatException e) {
            try {
                // A decimal such as "88.6" fails the integer parse and rounds to 89, while text
                // such as "abc" fails both parses and gives null.
                return Math.round(Float.parseFloat(t));
            } catch (NumberFormatException e2) {
                return null;
            }
        }
    }

    /** 五星图标行（星数限到 [1, 5]，sizeSp 为图标边长） */
    private static CharSequence starRow(Context context, int stars, float sizeSp) {
        // Example: stars 3 gives three filled icons and two outlined ones, and stars 7 gives five
        // filled.
        int n = Math.max(1, Math.min(5, stars));
        // Converts the size from sp, so the icon follows the user's font scale.
        int px = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sizeSp,
                context.getResources().getDisplayMetrics()));
        // Each of the five placeholder characters gets one span over [i, i+1); if a drawable
        // cannot be loaded, that plain character stays visible.
        SpannableStringBuilder sb = new SpannableStringBuilder("★★★★★");
        for (int i = 0; i < 5; i++) {
            Drawable d = AppCompatResources.getDrawable(context,
                    i < n ? R.drawable.ic_star : R.drawable.ic_star_border);
            if (d != null) {
                // mutate() gives this drawable its own state, so the white tint and bounds do not
                // change other drawables loaded from the same resource.
                Drawable m = d.mutate();
                DrawableCompat.setTint(m, Color.WHITE);
                m.setBounds(0, 0, px, px);
                sb.setSpan(new StarSpan(m), i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return sb;
    }

    /** 可旋转：本人拥有、可改方向、非 holder 且非视频 */
    public boolean rotatable() {
        // Videos are never rotatable, whatever canRot says.
        return mine && canRot && !holder && !isVideo();
    }

    /** 本人拥有且非 holder 时可加人物 */
    public boolean canAddPeople() { return mine && !holder; }

    /** 可画脸框：可加人物，且视频需转码就绪、图片需 canRot */
    public boolean canBoxFace() { return canAddPeople() && (isVideo() ? "ready".equals(playstate) : canRot); }

    /** 用返回的 persons/faces 覆盖人物数据 */
    public void applyPeople(JSONObject o) {
        // A null object leaves people unchanged, but an object missing either array clears that
        // array to empty.
        if (o == null) return;
        persons = personsOf(o.optJSONArray("persons"));
        faces = facesOf(o.optJSONArray("faces"));
    }

    /** 合并人物：persons 在前，faces 在后 */
    public PersonChip[] reelPeople() {
        // Each field is checked for null because both are public and can be reassigned; the result
        // holds the same PersonChip objects, not copies.
        int n = (persons == null ? 0 : persons.length) + (faces == null ? 0 : faces.length);
        if (n == 0) return new PersonChip[0];
        PersonChip[] out = new PersonChip[n];
        int i = 0;
        if (persons != null) for (PersonChip pc : persons) out[i++] = pc;
        if (faces != null) for (PersonChip pc : faces) out[i++] = pc;
        return out;
    }

    private static String[] stringsOf(JSONArray arr, int max) {
        if (arr == null || arr.length() == 0) return new String[0];
        // max caps how many raw entries are read, not how many are kept. Example: ["a","
        // ","b","c","d"] gives a, b, c, and "d" is never read.
        int n = Math.min(max, arr.length());
        java.util.ArrayList<String> out = new java.util.ArrayList<>();
        for (int i = 0; i < n; i++) {
            String s = arr.optString(i, "").trim();
            if (!s.isEmpty()) out.add(s);
        }
        return out.toArray(new String[0]);
    }

    private static PersonChip[] personsOf(JSONArray arr) {
        if (arr == null || arr.length() == 0) return new PersonChip[0];
        java.util.ArrayList<PersonChip> out = new java.util.ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o != null) {
                PersonChip pc = new PersonChip(o);
                // Face-style entries with id 0 are dropped here; faces are parsed only by facesOf.
                if (pc.id > 0) out.add(pc); // 仅保留 id>0
            }
        }
        return out.toArray(new PersonChip[0]);
    }

    /** 脸条目（其 id 存入 face） */
    private static PersonChip[] facesOf(JSONArray arr) {
        if (arr == null || arr.length() == 0) return new PersonChip[0];
        java.util.ArrayList<PersonChip> out = new java.util.ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            PersonChip pc = new PersonChip(o, true);
            // Faces with no known instance id are dropped.
            if (pc.face > 0) out.add(pc);
        }
        return out.toArray(new PersonChip[0]);
    }

    private static Chip[] chipsOf(JSONArray arr) {
        if (arr == null || arr.length() == 0) return new Chip[0];
        java.util.ArrayList<Chip> out = new java.util.ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            Chip c = new Chip(o);
            if (c.id > 0 && c.title != null && !c.title.isEmpty()) out.add(c); // 跳过无 id 或无标题的条目
        }
        return out.toArray(new Chip[0]);
    }

    /** 高/宽，限到 [0.6, 1.8]；尺寸未知=1 */
    public float ratio() {
        if (width > 0 && height > 0) {
            // Example: 4000 wide by 3000 high gives 0.75, while 1000 by 3000 gives 3.0, which is
            // cut to 1.8.
            return Math.max(0.6f, Math.min(1.8f, (float) height / width));
        }
        return 1.0f;
    }

    /** 解析入口（null 输入返回 null） */
    public static PhotoItem from(JSONObject o) {
        return o == null ? null : new PhotoItem(o);
    }

    /** 仅含 id 的壳（其余字段全默认） */
    public static PhotoItem of(int id) {
        JSONObject o = new JSONObject();
        try { o.put("id", id); } catch (JSONException ignored) {}
        // All other fields take their constructor defaults, so the shell counts as owned, has no
        // people and is still reported to PhotoVer.
        return new PhotoItem(o);
    }

    /** 用详情的 ai 对象更新标签（同构造时，最多 4 个） */
    public void applyTags(JSONObject ai) {
        // A null ai object or a missing tags array clears the tags to empty.
        tags = stringsOf(ai == null ? null : ai.optJSONArray("tags"), 4);
    }

    /** 用地点对象更新本条的地点字段 */
    public void applyPlace(JSONObject o) {
        if (o == null) return;
        // Uses different keys from the constructor (text, l1, l2, l3, road), and any missing key
        // blanks its field instead of keeping the old value.
        place = o.optString("text", "");
        placeL1 = o.optString("l1", "");
        placeL2 = o.optString("l2", "");
        placeL3 = o.optString("l3", "");
        placeRoad = o.optString("road", "");
    }

    /** 地点短标签：road > l3 > l2 > place 末段 > place 全文；全空=空串 */
    public String shortPlace() {
        String r = trimPlace(placeRoad);
        if (!r.isEmpty()) return r;
        r = trimPlace(placeL3);
        if (!r.isEmpty()) return r;
        r = trimPlace(placeL2);
        if (!r.isEmpty()) return r;
        String t = trimPlace(place);
        if (t.isEmpty()) return "";
        // Splits on whitespace, middle dots, commas, enumeration commas and slashes. Example: "浙江省
        // 杭州市·西湖区" gives "西湖区"; if no segment is non-empty, the full trimmed text is returned.
        String[] segs = t.split("[\\s·,，、/]+"); // 取最后一个非空分段
        for (int i = segs.length - 1; i >= 0; i--) {
            String s = trimPlace(segs[i]);
            if (!s.isEmpty()) return s;
        }
        return t;
    }

    private static String trimPlace(String s) {
        return s == null ? "" : s.trim();
    }

    public boolean isVideo() {
        return "video".equals(type);
    }

    /** 显示名：name > filename > "照片 id" */
    public String title() {
        if (!name.isEmpty()) return name;
        if (!filename.isEmpty()) return filename;
        // Example: id 42 with an empty name and filename gives "照片 42".
        return "照片 " + id;
    }
}
