/*
 * Robolectric tests of how the app is entered. They cover the launcher splash passing fixed ids to
 * MainActivity, the H5 URL MainActivity loads for each owner, token and businessType, caching of
 * the channel config, and the partner entry point OpenKaihuManager.openKaihu. kaihu builds the
 * base intent these tests and the bridge tests reuse.
 */
package com.jalvirex.mobile.account_pa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import com.jalvirex.mobile.account_pa.activity.MainActivity;
import com.jalvirex.mobile.account_pa.utils.CommonUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 to 5: launch, account opening, tokens, policy business, partner entry. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /**
     * The common prefix of every expected H5 URL.
     */
    private static final String H5 = "http://fat.example:30074/oas/static/";

    @Before
    public void setUp() throws Exception {
        TestSupport.freshApp();
    }

    /**
     * Fixed string extras aid "1", sid "2", ouid "3", env "fat" and isSDK "0"; ownerId may be
     * null, as one test passes.
     */
    static Intent kaihu(String ownerId) {
        Application app = RuntimeEnvironment.getApplication();
        return new Intent(app, MainActivity.class).putExtra("aid", "1").putExtra("sid", "2")
                .putExtra("ouid", "3").putExtra("ownerId", ownerId).putExtra("env", "fat").putExtra("isSDK", "0");
    }

    @Test
    public void launcherStartsMainActivityWithTheManifestMetaData() {
        // pause() is called so the pause log is written; the splash forwards fixed ids to
        // MainActivity and finishes.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().pause().get();
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("19033", next.getStringExtra("aid"));
        assertEquals("190000127", next.getStringExtra("sid"));
        assertEquals("h5kaihua955118", next.getStringExtra("ouid"));
        assertEquals("R000001", next.getStringExtra("recommenderNo"));
        assertEquals("kh", next.getStringExtra("ownerId"));
        assertEquals("fat", next.getStringExtra("env"));
        assertEquals("0", next.getStringExtra("isSDK"));
        assertTrue(splash.isFinishing());
        String log = ShadowLog.getLogs().toString();
        assertTrue(log.contains("TalkingData:SplashActivityOnResume"));
        assertTrue(log.contains("Pingan_Analysis:SplashActivityOnPause"));
    }

    @Test
    public void accountOpeningQueriesCachesThenStartsFromTheCache() throws Exception {
        MainActivity first = TestSupport.startMain(kaihu("kh"));
        // The kh channel adds SkinCorlor=e95405 and platform=1 after the intent's ids, in this
        // order.
        assertEquals(H5 + "index.html?channel=kh&aid=1&sid=2&ouid=3&SkinCorlor=e95405&platform=1&isSDK=0",
                TestSupport.web(first).getLastLoadedUrl());
        // The fetched config is cached in preferences under "configJsonForKaihu" plus the owner
        // id, here configJsonForKaihukh.
        assertTrue(CommonUtil.getSpString(first, "configJsonForKaihukh", "").contains("index.html"));

        // the second start loads at once from the cached config
        MainActivity second = Robolectric.buildActivity(MainActivity.class, kaihu("kh")).setup().get();
        assertEquals(TestSupport.web(first).getLastLoadedUrl(), TestSupport.web(second).getLastLoadedUrl());
    }

    @Test
    public void accountOpeningBranchesByChannel() throws Exception {
        // carmeraType 1: no skin colour
        assertEquals(H5 + "jykh.html?channel=jykh&aid=1&sid=2&ouid=3&platform=1&isSDK=0",
                TestSupport.web(TestSupport.startMain(kaihu("jykh"))).getLastLoadedUrl());
        String rzrq = TestSupport.web(TestSupport.startMain(kaihu("rzrqkh"))).getLastLoadedUrl();
        // rzrqkh uses its own parameters, platform, SDK and a digits-only timestamp, instead of
        // the intent's ids.
        assertTrue(rzrq, rzrq.matches("\\Q" + H5 + "rzrq.html?platform=1&SDK=0&timestamp=\\E\\d+"));

        MainActivity unknown = Robolectric.buildActivity(MainActivity.class, kaihu("nochannel")).setup().get();
        // After settling, an unknown owner id still leaves the WebView with nothing loaded.
        TestSupport.settle();
        assertNull(TestSupport.web(unknown).getLastLoadedUrl());
    }

    @Test
    public void tokensGoIntoTheUrl() throws Exception {
        Intent intent = kaihu("kh").putExtra("tokenKey", "TK").putExtra("userCode", "UC").putExtra("sourceKey", "SK");
        // Tokens go between ouid and platform, in the order tokenKey, userCode, sourceKey.
        assertEquals(H5 + "index.html?channel=kh&aid=1&sid=2&ouid=3&tokenKey=TK&userCode=UC&sourceKey=SK&platform=1&isSDK=0",
                TestSupport.web(TestSupport.startMain(intent)).getLastLoadedUrl());
    }

    @Test
    public void policyBusinessByOwner() throws Exception {
        Intent jgj = kaihu("jgjbdkh").putExtra("businessType", 2).putExtra("openId", "OID1").putExtra("isSDK", "1");
        // For jgjbdkh with businessType 2, aid, sid and ouid are replaced by fixed values, openId
        // is added, and isSDK comes from the intent. A hash fragment is appended.
        assertEquals(H5 + "baodan.html?channel=jgjbdkh&aid=162&sid=2067&ouid=h5kaihua955118&openId=OID1"
                        + "&platform=1&isSDK=1&SkinCorlor=af292e#!/account/load.html",
                TestSupport.web(TestSupport.startMain(jgj)).getLastLoadedUrl());

        // With no owner and businessType 2 the channel becomes jybdkh, using the same fixed ids
        // the splash passes.
        Intent jybd = kaihu(null).putExtra("businessType", 2);
        assertEquals(H5 + "jybd.html?channel=jybdkh&aid=19033&sid=190000127&ouid=h5kaihua955118&platform=1&isSDK=0",
                TestSupport.web(TestSupport.startMain(jybd)).getLastLoadedUrl());
    }

    @Test
    public void partnerEntry() {
        Application app = RuntimeEnvironment.getApplication();
        // A JSON argument with openId starts MainActivity with businessType 2, owner jgjbdkh and
        // that openId.
        OpenKaihuManager.openKaihu(app, "{\"openId\":\"OID1\",\"env\":\"fat\"}");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(2, started.getIntExtra("businessType", 0));
        assertEquals("OID1", started.getStringExtra("openId"));
        assertEquals("jgjbdkh", started.getStringExtra("ownerId"));

        for (String bad : new String[]{"", "{\"env\":\"fat\"}"}) {
            // Toasts are reset on each pass so a toast left from the previous input cannot satisfy
            // the check.
            ShadowToast.reset();
            OpenKaihuManager.openKaihu(app, bad);
            assertEquals("请传param参数", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(app).getNextStartedActivity());
        }
    }
}
