package albumhost;

import java.util.ArrayList;
import java.util.List;

/** A stored photo or video; times in ms, trash 0 = not in the trash. */
public final class Photo {
    public int id, owner, w, h, rot, editver;
    public String name = "", md5 = "", mime = "", norec = "", place = "", story = "", scene = "";
    public long size, taken, uploaded, trash;
    public byte[] bytes;
    public boolean video, star, family;
    public List<String> tags = new ArrayList<>();
    public double lat, lng;
    /** 0 plain, 1 private, 2 suspected private. */
    public int priv;
}
