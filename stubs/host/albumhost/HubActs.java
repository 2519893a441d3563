package albumhost;

import java.util.ArrayList;
import java.util.List;

/** Hub acts: frames, WeChat push, USB, web admin. */
final class HubActs {
    /** A photo frame; it waits until it is paired by its code. */
    static final class Frame {
        int id;
        String name = "", code = "";
        boolean waiting = true;
        final List<Integer> photos = new ArrayList<>();
    }

    /** The hub's state on one Host: frames and the bound WeChat ("" = none). */
    static final class State {
        final List<Frame> frames = new ArrayList<>();
        String wx = "";
    }

    static State state(Host h) {
        return h.part(State.class, State::new);
    }

    static void register(Host h) {
        // the hub tab: web admin address (the stand-in's own base), notes and the frames
        h.authed("terminal", r -> {
            State s = state(h);
            List<Json> frames = new ArrayList<>();
            for (Frame f : s.frames) frames.add(row(f));
            return Reply.ok("", Json.of("web_url", h.base(),
                    "wx_note", s.wx.isEmpty() ? "还没绑定微信" : "已绑定：" + s.wx,
                    "frame_note", s.frames.isEmpty() ? "还没有相框" : s.frames.size() + " 台",
                    "frames", frames));
        });
    }

    /** One frame as the frame lists read it. */
    static Json row(Frame f) {
        int n = f.photos.size();
        String status = f.waiting ? "等相框连上" : n == 0 ? "还没有照片" : "在播 " + n + " 张";
        return Json.of("id", f.id, "name", f.name, "statustext", status, "codetext", f.code,
                "waiting", f.waiting ? 1 : 0, "batchtext", "",
                "covers", f.photos.subList(Math.max(0, n - 3), n));
    }
}
