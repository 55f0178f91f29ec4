/*
 * Checks how the launcher applies the config entry stored under this build's key. Each test writes
 * config.json under a temporary backend root, runs LauncherActivity until it starts MainActivity,
 * and then reads the static fields AppConfig.closeAd, AppConfig.vacation and
 * BaseAdActivity.adIntervalMillis. The last test points ServiceInitializer.BASE_URL at a server
 * that always fails and counts the launcher's requests.
 */
package com.dalravik.bcut.down;

import com.dalravik.bcut.down.activity.LauncherActivity;
import com.dalravik.bcut.down.activity.MainActivity;
import com.dalravik.bcut.down.common.AppConfig;
import com.dalravik.bcut.down.common.BaseAdActivity;
import com.dalravik.bcut.down.data.ServiceInitializer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The launcher's reading of api/queryConfigByKey for this build's key (the vivo channel). */
@RunWith(RobolectricTestRunner.class)
public class LauncherConfigTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Before
    public void setUp() {
        Host.startBackend();
        // The backend serves its data from this root for the length of each test, and tearDown
        // clears it again.
        System.setProperty("backend.root", temp.getRoot().getPath());
        // These static fields outlive a single launch, so each test starts from ads on, vacation 0
        // and a 60000 ms interval.
        AppConfig.closeAd = false;
        AppConfig.vacation = 0;
        BaseAdActivity.adIntervalMillis = 60 * 1000;
    }

    @After
    public void tearDown() {
        System.clearProperty("backend.root");
    }

    /** Runs the launcher on the given answer until it opens the main screen. */
    private void launchWith(String entry) throws IOException {
        File data = new File(temp.getRoot(), "data");
        data.mkdirs();
        // The entry sits under a key made of the package name and this build's channel suffix,
        // which is the key the launcher asks for.
        Files.write(new File(data, "config.json").toPath(),
                ("{\"com.dalravik.bcut.down.vivo\": " + entry + "}").getBytes(StandardCharsets.UTF_8));
        Robolectric.buildActivity(LauncherActivity.class).setup();
        // If the launcher never starts MainActivity, Host.nextStarted fails after 20 seconds.
        assertEquals(MainActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
    }

    @Test
    public void reviewStatusClosesAdsAndMeizuSetsTheHolidayMode() throws IOException {
        // A status of "0" turns ads off even though closeAd is 0. vacation comes out as 2, taken
        // from a channel field rather than the top-level 1, and the interval field "5" gives 5 ×
        // 60 × 1000 = 300000 ms.
        launchWith("{\"closeAd\": 0, \"vacation\": 1, \"obj\": {\"status\": \"0\", \"vivo\": \"1.1\", \"meizu\": \"2\", \"baidu\": \"5\"}}");
        assertTrue(AppConfig.closeAd);
        assertEquals(2, AppConfig.vacation);
        assertEquals(5 * 60 * 1000, BaseAdActivity.adIntervalMillis);
    }

    @Test
    public void vivoTakesTheServersCloseAdAndKeepsTheIntervalOnABadNumber() throws IOException {
        // With status "1", closeAd 1 turns ads off and vacation 1 is kept, while the interval
        // value "soon" does not parse, so the interval stays at 60000 ms.
        launchWith("{\"closeAd\": 1, \"vacation\": 1, \"obj\": {\"status\": \"1\", \"vivo\": \"1.0\", \"baidu\": \"soon\"}}");
        assertTrue(AppConfig.closeAd);
        assertEquals(1, AppConfig.vacation);
        assertEquals(60 * 1000, BaseAdActivity.adIntervalMillis);
    }

    @Test
    public void adsOnGoThroughTheSplashRequestToTheMainScreen() throws IOException {
        launchWith("{\"closeAd\": 0, \"vacation\": 0, \"obj\": {\"status\": \"1\", \"vivo\": \"1.0\"}}");
        assertFalse(AppConfig.closeAd);
    }

    @Test
    public void failedRequestsAreTriedThreeTimesThenTheLauncherGoesOn() throws IOException {
        AtomicInteger calls = new AtomicInteger();
        // Port 0 lets the system choose a free port, which is read back to build the URL.
        HttpServer broken = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        broken.createContext("/", exchange -> {
            calls.incrementAndGet();
            // Length -1 sends the 500 status with no body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        broken.start();
        // BASE_URL is static, so it is restored in the finally block and later tests reach the
        // normal backend again.
        String baseUrl = ServiceInitializer.BASE_URL;
        ServiceInitializer.BASE_URL = "http://localhost:" + broken.getAddress().getPort() + "/";
        try {
            Robolectric.buildActivity(LauncherActivity.class).setup();
            assertEquals(MainActivity.class.getName(), Host.nextStarted().getComponent().getClassName());
            // Every request to this server is counted, so exactly three requests may be made
            // before the launcher gives up and opens the main screen.
            assertEquals(3, calls.get());
        } finally {
            ServiceInitializer.BASE_URL = baseUrl;
            broken.stop(0);
        }
    }
}
