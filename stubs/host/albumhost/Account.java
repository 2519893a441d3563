package albumhost;

/** A login on the host; the first one added is the main account. */
public final class Account {
    public int id;
    public String account = "", password = "", name = "";
    public boolean main;
}
