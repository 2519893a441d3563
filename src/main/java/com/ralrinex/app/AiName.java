/*
 * Static helpers for the AI's name, the user's form of address and the persona. clean normalises
 * free text, tooLong limits length in code points, persona falls back to WARM for unknown keys,
 * and done uses clean to decide whether setup is complete.
 */
package com.ralrinex.app;

import org.json.JSONObject;

/**
 * AI 名字、称呼和性格设定的清理与校验。
 */
public final class AiName {

    /** 名字最多几个字（按码点计）。 */
    public static final int MAX = 10;

    /** 默认性格。 */
    public static final String WARM = "warm";

    /**
     * The persona values accepted by persona(); anything else maps to WARM.
     */
    public static final String[] KEYS = {"warm", "lively", "brief", "steady"};

    private AiName() {}

    /**
     * 控制字符换成空格，连续空白并成一个空格，再去掉首尾空白。
     */
    public static String clean(CharSequence s) {
        if (s == null) return "";
        // For example, "a\tb\n\nc " becomes "a b c" after both replacements and the trim.
        String t = s.toString().replaceAll("[\\p{Cntrl}]", " ");
        return t.replaceAll("\\s+", " ").trim();
    }

    /** 按码点数超过 MAX 即算过长。 */
    public static boolean tooLong(String s) {
        // Counts code points, not chars, so a character outside the BMP counts once, not as two
        // chars.
        return s.codePointCount(0, s.length()) > MAX;
    }

    /** 取设定里的性格；不在 KEYS 里就退回 WARM。 */
    public static String persona(JSONObject s) {
        String p = s == null ? "" : s.optString("persona", "");
        // The match is exact and case-sensitive, so "Warm" falls back to WARM.
        for (String k : KEYS) if (k.equals(p)) return p;
        return WARM;
    }

    /** ai_name 和 call_me 都填了才算设置完成。 */
    public static boolean done(JSONObject s) {
        // Each value is cleaned first, so a field holding only spaces or control characters counts
        // as unset.
        return s != null
            && !clean(s.optString("ai_name", "")).isEmpty()
            && !clean(s.optString("call_me", "")).isEmpty();
    }
}
