/*
 * Runs the Api client against a Host started in-process: each test gets a fresh Host with one
 * account from up() and stops it in down(). Tests that need a session take a token from login().
 * They then check ping, the "me" call with a good and a bad token, the -1 code for a port nobody
 * listens on, and an upload whose progress sink stops it.
 */
package com.ralrinex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import albumhost.Host;

/** Api against the host stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    private Host host;

    @Before public void up() {
        host = Host.start(0);
        host.addAccount("mom", "pw1", "妈妈");
    }

    @After public void down() {
        host.stop();
    }

    /**
     * Posts the login form with an empty code and device id d1. It fails with the host's message
     * if the login is refused, and returns the token field.
     */
    private String login() {
        Api.Res r = Api.call(host.base(), "login",
                Api.form("account", "mom", "password", "pw1", "code", "", "deviceid", "d1"), "", 10000);
        assertTrue(r.msg, r.ok());
        return r.str("token");
    }

    @Test public void pingGivesTheHostsHid() {
        Api.Host h = Api.ping(host.base(), 2000);
        assertNotNull(h);
        assertEquals(host.hid, h.hid);
        assertEquals(host.base(), h.base);
    }

    @Test public void loggedInAct() {
        String token = login();
        Api.Res me = Api.call(host.base(), "me", null, token, 10000);
        assertTrue(me.msg, me.ok());
        assertEquals("mom", me.str("account"));
        assertEquals(host.hid, me.info.optJSONObject("server").optString("hid"));
        // A token the host never issued must come back as a reset.
        Api.Res gone = Api.call(host.base(), "me", null, "nosuchtoken", 10000);
        assertTrue(gone.reset());
    }

    @Test public void unreachableBaseIsMinusOne() throws Exception {
        int port;
        // Binding port 0 takes a free loopback port, and the try block closes it again. The port
        // is then known but has nothing listening, so the call gets code -1 and ping returns null.
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            port = s.getLocalPort();
        }
        Api.Res r = Api.call("http://127.0.0.1:" + port + "/", "me", null, "", 2000);
        assertEquals(-1, r.code);
        assertEquals(null, Api.ping("http://127.0.0.1:" + port + "/", 2000));
    }

    @Test public void sinkReturningFalseStops() throws Exception {
        String token = login();
        File f = File.createTempFile("big", ".jpg");
        Files.write(f.toPath(), new byte[1 << 20]);
        Api.Res r = Api.upload(host.base(), "uploadfull", Api.form("taken_time", "0"), token,
                f, "big.jpg", 10000, (done, total) -> done < total / 2);
        assertEquals("已停止", r.msg);
        assertEquals(0, r.code);
        assertTrue(host.photos.isEmpty());
        f.delete();
    }
}
