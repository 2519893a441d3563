package albumhost;

/** A phone logged in to the host; token "" means logged out. */
public final class Device {
    public int id, account;
    public String deviceid = "", phonekey = "", model = "", name = "", token = "";
    public int autoup;
    public long autosince;
    public String importState = "";
}
