/*
 * Robolectric tests of the core library: config lookups for the configured tag, config DAO updates
 * and the first-launch flag, the last stored module, MD5 checks of module files against an
 * RSA-sealed manifest, and two logging helpers. Each test runs after TestSupport.freshApp() and
 * PAHappy.getInstance().init(app). Module rows are inserted through the module DAO and their files
 * written under the webroot before the scanner reads them.
 */
package com.jalvirex.mobile.account_pa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import com.pingan.core.happy.AppGlobal;
import com.pingan.core.happy.ModulesScaner;
import com.pingan.core.happy.PAConfig;
import com.pingan.core.happy.PAHappy;
import com.pingan.core.happy.db.FinanceConfigDao;
import com.pingan.core.happy.db.FinanceDBController;
import com.pingan.core.happy.entity.ModuleInfo;
import com.pingan.core.happy.utils.MD5;
import com.jalvirex.mobile.account_pa.utils.CommonUtil;
import com.pingan.paphone.GlobalConstants;
import com.pingan.pavideo.main.utils.MemoryUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

/** Jobs 17 and 18: the core library's config, SQLite DAOs and module manifest check. */
@RunWith(RobolectricTestRunner.class)
public class CoreLibraryTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.freshApp();
        app = RuntimeEnvironment.getApplication();
        // Runs after freshApp in every test, so each test works with a library initialised on that
        // test's application.
        PAHappy.getInstance().init(app);
    }

    private static FinanceConfigDao configDao() {
        return FinanceDBController.getInstance().getFinanceConfigDao();
    }

    /**
     * Inserts a module row whose type is CORE for the id "core" and WEB for any other id; insert
     * must return a positive row id.
     */
    private static void storeModule(String mid) {
        Map<String, Object> values = new HashMap<>();
        values.put("m_id", mid);
        values.put("m_name", mid + " module");
        values.put("m_version", "1.0");
        values.put("m_downloadUrl", "http://fat.example:30074/" + mid + ".zip");
        values.put("m_type", "core".equals(mid) ? "CORE" : "WEB");
        assertTrue(FinanceDBController.getInstance().getModuleDao().insert(values) > 0);
    }

    @Test
    public void configIsReadForTheConfiguredTag() {
        assertEquals("fat", PAConfig.getConfig("CONFIG_TAG"));
        assertEquals("tab.json", PAConfig.getConfig("tab_json"));
        assertEquals("http://fat.example:30074/", PAConfig.getConfig("url_baseUrl"));
        assertEquals("http://fat.example:30074/api", AppGlobal.getInstance().getApiUrl("api"));
        assertEquals(app.getFilesDir().getAbsolutePath() + "/cache_dir/webroot", AppGlobal.getInstance().getWebroot());
    }

    @Test
    public void configValuesAreStoredAndReadBack() {
        // A second update of the same key overwrites the first, and getmTestUrl returns the
        // testpath_setting value.
        assertTrue(configDao().updateConfig("testpath_setting", "http://t1"));
        assertTrue(configDao().updateConfig("testpath_setting", "http://t2"));
        assertEquals("http://t2", PAHappy.getInstance().getmTestUrl());
        // An empty key is refused on update and gives null on read.
        assertFalse(configDao().updateConfig("", "x"));
        assertNull(configDao().getConfig(""));

        // The flag stays true until setLaunched records a launch.
        assertTrue(AppGlobal.getInstance().isFirstLaunch());
        AppGlobal.getInstance().setLaunched();
        assertFalse(AppGlobal.getInstance().isFirstLaunch());
    }

    @Test
    public void lastModuleIsReadBack() {
        // There is no last module until both a module row and the last_mid config entry exist.
        assertNull(PAHappy.getInstance().getLastModuleInfo());
        storeModule("m1");
        configDao().updateConfig("last_mid", "m1");
        ModuleInfo module = PAHappy.getInstance().getLastModuleInfo();
        assertEquals(ModuleInfo.ModuleType.WEB, module.getType());
        assertEquals("file://" + AppGlobal.getInstance().getWebroot() + "/m1/index.html", module.getFileAbsolutePath("index.html"));
    }

    /** Writes the module's manifest: its files' MD5s, encrypted in blocks with the private key. */
    private static void writeManifest(ModuleInfo module, KeyPair keys, String... files) throws Exception {
        // Writes each named file, builds a JSON object mapping name to MD5, and encrypts it with
        // the private key in chunks. The result is stored Base64-encoded as manifest.txt.
        StringBuilder json = new StringBuilder("{");
        for (String name : files) {
            File file = new File(module.getAbsolutePath(name));
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), ("content of " + name).getBytes(StandardCharsets.UTF_8));
            // A comma goes before every entry but the first, because after the opening brace the
            // builder's length is 1.
            json.append(json.length() > 1 ? "," : "").append('"').append(name).append("\":\"")
                    .append(MD5.GetMD5Code(Files.readAllBytes(file.toPath()))).append('"');
        }
        byte[] plain = json.append('}').toString().getBytes(StandardCharsets.UTF_8);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, keys.getPrivate());
        ByteArrayOutputStream sealed = new ByteArrayOutputStream();
        // A 1024-bit key takes at most 117 bytes per PKCS#1 block, so 100-byte chunks fit. Each
        // chunk yields a 128-byte block: 250 bytes give chunks of 100, 100 and 50, which make 384
        // bytes, or 512 Base64 characters.
        for (int i = 0; i < plain.length; i += 100) {
            sealed.write(cipher.doFinal(plain, i, Math.min(100, plain.length - i)));
        }
        Files.write(new File(module.getAbsolutePath("manifest.txt")).toPath(),
                Base64.getEncoder().encode(sealed.toByteArray()));
    }

    @Test
    public void manifestChecksTheModulesFiles() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair keys = generator.generateKeyPair();
        // The config map is a private static field, so reflection puts the generated public key's
        // modulus and exponent into it for reading the manifest back.
        Field field = PAConfig.class.getDeclaredField("configMap");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<String, String> config = (Map<String, String>) field.get(null);
        config.put("rsa_modulus", ((RSAPublicKey) keys.getPublic()).getModulus().toString());
        config.put("rsa_exponent", ((RSAPublicKey) keys.getPublic()).getPublicExponent().toString());

        // Both modules get a row and a manifest, because the core file's MD5 is checked as well as
        // m1's.
        storeModule("core");
        storeModule("m1");
        ModuleInfo core = FinanceDBController.getInstance().getModuleDao().getModule("core");
        ModuleInfo module = FinanceDBController.getInstance().getModuleDao().getModule("m1");
        writeManifest(core, keys, "core.js");
        writeManifest(module, keys, "index.html", "js/app.js", "css/app.css", "img/logo.png");

        // Only m1's manifest is loaded here, yet the core file's MD5 is expected to be available
        // too.
        ModulesScaner.getInstance().loadManifest(module);
        String page = module.getFileAbsolutePath("index.html");
        assertEquals(MD5.GetMD5Code("content of index.html".getBytes(StandardCharsets.UTF_8)),
                ModulesScaner.getInstance().getFileMD5(page));
        assertEquals(MD5.GetMD5Code("content of core.js".getBytes(StandardCharsets.UTF_8)),
                ModulesScaner.getInstance().getFileMD5(core.getFileAbsolutePath("core.js")));

        // A page loads its resources in a row: each one is checked.
        String[] loaded = {"index.html", "js/app.js", "css/app.css"};
        for (String name : loaded) {
            // Each file is overwritten after its MD5 was recorded, then reported as loaded, one
            // right after another.
            Files.write(new File(module.getAbsolutePath(name)).toPath(), "changed".getBytes(StandardCharsets.UTF_8));
            ModulesScaner.getInstance().onLoadResource(module.getFileAbsolutePath(name));
        }
        for (String name : loaded) {
            // Awaited rather than asserted at once, so the checks need not finish before
            // onLoadResource returns; each changed file must get its own log line.
            TestSupport.await(() -> ShadowLog.getLogsForTag("ModulesScaner").stream()
                    .anyMatch(log -> log.msg.equals("资源被篡改：" + module.getFileAbsolutePath(name))));
        }
    }

    @Test
    public void helpersLogAsWritten() throws Exception {
        // With the flag on, TDOnEvent appends a line to a file named by today's date under the
        // external storage directory; the line ends with " --- event ___ label".
        GlobalConstants.talkingDataLog = true;
        CommonUtil.TDOnEvent(app, "03-event", "0301-label");
        File log = new File(Environment.getExternalStorageDirectory() + "/TalkingDataLog",
                new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".txt");
        assertTrue(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).endsWith(" --- 03-event ___ 0301-label"));

        MemoryUtils.printAppMemory();
        new PinganAppMonitor().monitorOnEvent(app, "03-event", "0302-label");
        // printAppMemory logs under the tag "MemoryUtils", and monitorOnEvent logs "onEvent event
        // label" under "AnalyticsAgent".
        assertTrue(ShadowLog.getLogsForTag("MemoryUtils").get(0).msg.startsWith("MemoryUtils---> maxMemory="));
        assertEquals("onEvent 03-event 0302-label", ShadowLog.getLogsForTag("AnalyticsAgent").get(0).msg);
    }
}
