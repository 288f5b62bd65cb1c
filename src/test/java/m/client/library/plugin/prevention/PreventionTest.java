/*
 * Robolectric tests of the prevention plugin that the main screen registers as
 * "WNInterfacePrevention". A fraud check returns PROCESSING at once and later calls the page's
 * cbCheck. check waits for that call by idling the main looper and polling the WebView. The server
 * side is either a separate Java process that serves a reference package or an in-process
 * HttpServer. Each test points CommonLibHandler's g_preventionServer at its server, and the server
 * process is destroyed after each test.
 */
package m.client.library.plugin.prevention;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.telnovan.ssm.BaseActivity;
import com.telnovan.ssm.StartApp;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.utils.CommonLibUtil;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PreventionTest {

    /**
     * Rooting check off, indicator on, and the result goes to the page function cbCheck.
     */
    private static final String CHECK = "{\"rooting\":\"N\",\"indicator\":\"Y\",\"callback\":\"cbCheck\"}";

    private BaseActivity activity;
    private WNInterfacePrevention plugin;
    /**
     * Null unless startServer ran, so stopServer only destroys a process that was started.
     */
    private Process server;

    @Before
    public void openMainScreen() {
        activity = StartApp.launch();
        plugin = (WNInterfacePrevention) shadowOf(activity.getWebView()).getJavascriptInterface("WNInterfacePrevention");
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.destroy();
        }
    }

    private static int freePort() throws Exception {
        // Port 0 lets the system pick a free port; the socket is closed so the server can bind to
        // it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Starts the prevention server replacement on the reference package and points the app at it. */
    private void startServer(File reference) throws Exception {
        int port = freePort();
        // It runs the server source file with the same Java that runs the tests, passing the port
        // and the package to compare against.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "stubs/prevention-server/PreventionServer.java", String.valueOf(port), reference.getPath())
                .redirectErrorStream(true).start();
        // The first output line only comes once the server is listening, so reading it blocks
        // until the server is ready.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        assertTrue(line, line != null && line.startsWith("PreventionServer listening"));
        CommonLibHandler.getInstance().g_preventionServer = "http://localhost:" + port;
    }

    /**
     * Runs the check the page asks for, calling in on a thread of its own as the WebView's bridge
     * does, and returns what its callback got.
     */
    private JSONObject check() throws Exception {
        String[] answer = new String[1];
        // The plugin is called from another thread, as the WebView calls its bridge off the main
        // thread.
        Thread bridge = new Thread(() -> answer[0] = plugin.wn2PluginPreventionFraud(CHECK));
        bridge.start();
        bridge.join();
        // The call returns PROCESSING at once and sends the real result later.
        assertEquals("PROCESSING", new JSONObject(answer[0]).getString("status"));
        String prefix = "javascript:cbCheck(";
        // Polls every 20 ms for up to 30 s, idling the main looper so the posted callback can run.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            String url = shadowOf(activity.getWebView()).getLastLoadedUrl();
            if (url.startsWith(prefix)) {
                // The progress dialog must be closed by the time the result reaches the page.
                assertFalse(ShadowDialog.getLatestDialog().isShowing());
                // The two characters after the JSON argument are dropped before it is parsed.
                return new JSONObject(url.substring(prefix.length(), url.length() - 2));
            }
        }
        throw new AssertionError("no callback");
    }

    /** The installed package: Robolectric's resource apk. */
    private File installedPackage() {
        // The package Robolectric installs, which is also the package the plugin checks.
        return new File(activity.getPackageCodePath());
    }

    @Test
    public void untouchedPackageIsValid() throws Exception {
        startServer(installedPackage());

        JSONObject result = check();
        assertEquals("SUCCESS", result.getString("status"));
        assertTrue(result.getBoolean("valid"));
    }

    @Test
    public void changedFileIsReported() throws Exception {
        File reference = File.createTempFile("reference", ".zip");
        reference.deleteOnExit();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(installedPackage()));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(reference))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                out.putNextEntry(new ZipEntry(entry.getName()));
                // Only main.html gets different bytes; every other entry is copied unchanged, so
                // exactly one file should differ.
                out.write(entry.getName().equals("assets/www/main.html") ? "changed".getBytes() : in.readAllBytes());
                out.closeEntry();
            }
        }
        startServer(reference);

        JSONObject result = check();
        assertEquals("ERROR", result.getString("status"));
        JSONArray files = new JSONArray(result.getString("files"));
        assertEquals(1, files.length());
        // The reported file is named by its zip entry path.
        assertEquals("assets/www/main.html", files.getJSONObject(0).getString("source"));
    }

    @Test
    public void unreachableServerFails() throws Exception {
        // The socket from freePort is already closed, so nothing listens on this port.
        CommonLibHandler.getInstance().g_preventionServer = "http://localhost:" + freePort();

        assertEquals("FAIL", check().getString("status"));
    }

    @Test
    public void noNetworkOrNoServerSettingFailsAtOnce() throws Exception {
        // An empty setting fails at once with the settings error, before any network use.
        CommonLibHandler.getInstance().g_preventionServer = "";
        JSONObject unset = new JSONObject(plugin.wn2PluginPreventionFraud(CHECK));
        assertEquals("FAIL", unset.getString("status"));
        assertEquals("Manifest Settings Error.", unset.getString("error"));

        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        // Removing both Wi-Fi and mobile leaves no network, so the check fails without a request.
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        JSONObject offline = new JSONObject(plugin.wn2PluginPreventionFraud(CHECK));
        assertEquals("FAIL", offline.getString("status"));
        assertEquals("Network Error.", offline.getString("error"));
    }

    @Test
    public void sessionCookieIsOptionalAndMayComeBare() throws Exception {
        // The first response sends no cookie; the second sends a bare session cookie with no
        // attributes.
        String[] cookies = {null, "JSESSIONID=s1"};
        AtomicInteger calls = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/getPreventToken", exchange -> {
            // The call count picks the cookie for this response and the token number, giving "t0"
            // then "t1".
            int call = calls.getAndIncrement();
            if (cookies[call] != null) {
                exchange.getResponseHeaders().add("Set-Cookie", cookies[call]);
            }
            byte[] body = ("{\"head\":{},\"body\":{\"token\":\"t" + call + "\"}}").getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            CommonLibHandler.getInstance().g_preventionServer = "http://localhost:" + server.getAddress().getPort();
            assertEquals("t0", new PreventionNetworkManager().requestTokenToServer(activity));
            assertEquals("t1", new PreventionNetworkManager().requestTokenToServer(activity));
            // The session ID from the bare cookie is stored and can be read back.
            assertEquals("s1", CommonLibUtil.getVariable("JSESSIONID", true));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void rootingCheckAnswers() throws Exception {
        JSONObject result = new JSONObject(plugin.wn2PluginPreventionRooting());
        assertEquals("SUCCESS", result.getString("status"));
        // The result is only checked for type, since whether the device counts as rooted depends
        // on the test machine.
        assertTrue(result.get("rooting") instanceof Boolean);
    }
}
