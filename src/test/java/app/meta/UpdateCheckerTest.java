package app.meta;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicBoolean;

import app.obnotor.ConfigMap;
import app.obnotor.ObnoTorError;
import app.obnotor.ObnoTorListener;
import jp.solvolor.LibUtil.AppContainer;
import jp.solvolor.LibUtil.WorkerThread;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckerTest {
    private HttpServer server;
    private final WorkerThread waiter = new WorkerThread() { };
    private final ObnoTorListener am = new ObnoTorListener() {
        final AtomicBoolean cancelled = new AtomicBoolean();
        public AtomicBoolean getCancelled() { return cancelled; }
        public WorkerThread getObnoTor() { return waiter; }
        public long getStartTime() { return 0; }
        public void setSessionId(String s) { }
    };

    private ConfigMap serve(byte[] body) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        });
        server.start();
        ConfigMap config = new ConfigMap();
        config.put("update", new String[]{"http://127.0.0.1:" + server.getAddress().getPort() + "/update.json"});
        return config;
    }

    @After
    public void stop() {
        if (server != null) server.stop(0);
    }

    /** Picks the first Google Play entry whose ranges hold this app (6.4.0fm25) and waits for the answer. */
    @Test
    public void firstMatchingEntryAsksAndAllowStartLetsLaterPass() throws Exception {
        ConfigMap config = serve(Files.readAllBytes(Paths.get("stubs/server/data/res/app/update/APP_ID.json")));
        UpdateChecker checker = new UpdateChecker(new AppContainer(RuntimeEnvironment.getApplication(), true));
        new Thread(() -> { try { Thread.sleep(300); } catch (InterruptedException e) { } checker.updateResult.set(2); }).start();
        assertEquals(ObnoTorError.NoError, checker.checkUpdate(am, config));
        assertEquals("a new version is out", checker.updateInfo.optString("message"));

        checker.updateInfo = null;
        new Thread(() -> { try { Thread.sleep(300); } catch (InterruptedException e) { } checker.updateResult.set(1); }).start();
        assertEquals(ObnoTorError.UpdateRequired, checker.checkUpdate(am, config));

        // A later feed with no entry for this app asks nothing, whatever the user would answer.
        server.stop(0);
        String none = "{\"update_info\":[{\"store\":\"googleplay\",\"os_min\":\"99\",\"app_min\":\"0\",\"app_max\":\"99\"}]}";
        new Thread(() -> { try { Thread.sleep(300); } catch (InterruptedException e) { } checker.updateResult.set(1); }).start();
        assertEquals(ObnoTorError.NoError, checker.checkUpdate(am, serve(none.getBytes())));
        assertNull(checker.updateInfo);
    }

    /** An entry whose OS range leaves out this device's SDK level is passed over. */
    @Test
    public void entriesOutsideTheOsRangeAreSkipped() throws Exception {
        String json = "{\"update_info\":["
                + "{\"store\":\"googleplay\",\"os_min\":\"99\",\"app_min\":\"0\",\"app_max\":\"99\",\"message\":\"newer os\"},"
                + "{\"store\":\"googleplay\",\"os_min\":\"1\",\"os_max\":\"20\",\"app_min\":\"0\",\"app_max\":\"99\",\"message\":\"older os\"}]}";
        UpdateChecker checker = new UpdateChecker(new AppContainer(RuntimeEnvironment.getApplication(), true));
        assertEquals(ObnoTorError.NoError, checker.checkUpdate(am, serve(json.getBytes())));
        assertEquals(null, checker.updateInfo);
    }

    @Test
    public void noUrlOrBadDataAreErrors() throws Exception {
        UpdateChecker checker = new UpdateChecker(new AppContainer(RuntimeEnvironment.getApplication(), true));
        assertEquals(ObnoTorError.UpdateInfoUrlMissing, checker.checkUpdate(am, new ConfigMap()));
        assertEquals(ObnoTorError.UpdateInfoDataError, checker.checkUpdate(am, serve("{\"update_info\":".getBytes())));
        stop();
        server = null;
        ConfigMap none = new ConfigMap();
        none.put("update", new String[]{"http://127.0.0.1:9/update.json"});
        assertEquals(ObnoTorError.UpdateInfoNetworkError, checker.checkUpdate(am, none));
    }
}
