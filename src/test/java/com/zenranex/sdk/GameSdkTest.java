/*
 * Drives the SDK through GameSDK's static entry points against a local AccountServer that is
 * started once per class. It checks what reaches GameNative.calls as pipe-joined strings such as
 * "initCb|1|" plus the channel. Each test gets a fresh TCG activity with the server's refusal
 * flags, app versions and login verify level reset, and Billing's paid flag is cleared afterwards.
 * Callbacks arrive asynchronously, so callback polls until a match shows up. initAndLogin gives
 * later tests a logged-in user and empties the call list, so their own callbacks are not confused
 * with the login ones.
 */
package com.zenranex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.zenranex.billing.Billing;
import com.zenranex.nativehalf.GameNative;
import com.zenranex.sdk.common.LJConstant;
import com.zenranex.sdk.common.LJState;
import com.zenranex.sdk.server.BindReq;
import com.zenranex.sdk.server.BindRequestTask;
import com.zenranex.sdk.server.BindRsp;
import com.zenranex.sdk.server.VerifyIdCardReq;
import com.zenranex.sdk.server.VerifyIdCardRequestTask;
import com.zenranex.sdk.util.AF;
import com.zenranex.sdk.util.SPUtils;
import com.zenranex.tcg.TCG;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import stubserver.AccountServer;
import testsupport.Harness;

/** The channel SDK's jobs as the game's native half drives them through GameSDK's static calls. */
public class GameSdkTest extends Harness {
    /**
     * The channel expected in every callback; the config test also checks that the SDK reads this
     * same id from its bundled config.
     */
    private static final String CHANNEL = "215000000";
    /**
     * The URL of the server's first account page, which init is expected to store under
     * lj_app_web_url_1.
     */
    private static final String PAGE_1 = "http://127.0.0.1:" + AccountServer.PORT + "/page/1";
    private static AccountServer account;
    private TCG game;

    @BeforeClass
    public static void startAccountServer() throws Exception {
        account = new AccountServer().start();
    }

    @AfterClass
    public static void stopAccountServer() {
        account.stop();
    }

    @Before
    public void startGame() {
        // The server outlives each test, so every flag a test sets is undone before the next test
        // builds its activity.
        account.refuseInit = account.refuseLogin = account.refuseLogout = false;
        account.appVersions.clear();
        account.loginVerifyLevel = "0";
        // setup() runs create, start and resume, so the game is on screen before any GameSDK call.
        game = Robolectric.buildActivity(TCG.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    }

    @After
    public void unpay() {
        // Billing's paid flag is static; without this reset, a paid test would make the next
        // unpaid test succeed.
        Billing.setPaid(false);
    }

    /** The first native callback whose name is name, once it arrives. */
    private static String callback(final String name) throws Exception {
        // Polls until a match exists, then scans again, so the result is the earliest matching
        // call and not necessarily the newest.
        waitFor(() -> first(name) != null);
        return first(name);
    }

    private static String first(String name) {
        // Holds the list's monitor while scanning, so appends that lock on the same list cannot
        // change it during the loop.
        synchronized (GameNative.calls) {
            for (String call : GameNative.calls) {
                // A name matches a bare call or a call followed by fields, so "loginCb" matches
                // "loginCb|1|..." but not "loginCbX".
                if (call.equals(name) || call.startsWith(name + "|")) {
                    return call;
                }
            }
        }
        return null;
    }

    private AccountServer.User initAndLogin() throws Exception {
        GameSDK.init();
        assertEquals("initCb|1|" + CHANNEL, callback("initCb"));
        GameSDK.login();
        // Waits for the login answer first, so the server has seen the login before its user is
        // looked up by the device's phone info.
        callback("loginCb");
        AccountServer.User user = account.users.get(AF.phoneInfo(game));
        assertEquals("loginCb|1|" + CHANNEL + "|" + user.uid + "|" + user.token, callback("loginCb"));
        // Clears the init and login callbacks so that a test's later callback() calls find only
        // its own.
        GameNative.calls.clear();
        return user;
    }

    @Test
    public void initReachesTheServerAndLoadsLevelsPagesAndUpdate() throws Exception {
        account.loginVerifyLevel = "2";
        account.putAppVersion(game.getPackageName(), 99, "http://127.0.0.1:18088/tcg-99.apk");
        GameSDK.init();
        assertEquals("initCb|1|" + CHANNEL, callback("initCb"));
        // State is 1 after a successful init; the refusal test expects 2.
        assertEquals(1, LJState.getInstance().getState());
        assertEquals("2", SPUtils.getString(game, LJConstant.LJ_LOGIN_VERIFY_LEVEL));
        // The pages and the update dialog come later than initCb, so the test polls for them
        // instead of asserting at once.
        waitFor(() -> PAGE_1.equals(SPUtils.getString(game, "lj_app_web_url_1"))
                && SPUtils.getString(game, "lj_app_web_url_2").endsWith("/page/2")
                && ShadowDialog.getLatestDialog() != null);
        // The update dialog's message is the download URL of the newer version registered for this
        // package.
        assertEquals("http://127.0.0.1:18088/tcg-99.apk",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }

    @Test
    public void initFailsWhenTheServerRefusesOrThereIsNoNetwork() throws Exception {
        account.refuseInit = true;
        GameSDK.init();
        assertEquals("initCb|0|" + CHANNEL, callback("initCb"));
        assertEquals(2, LJState.getInstance().getState());

        GameNative.calls.clear();
        account.refuseInit = false;
        // The request count before the offline init; if it is unchanged afterwards, the SDK failed
        // without contacting the server.
        int requests = account.requests.size();
        // Marks each network the shadow connectivity service knows about as disconnected.
        for (NetworkInfo net : ((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
            shadowOf(net).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        GameSDK.init();
        assertEquals("initCb|0|" + CHANNEL, callback("initCb"));
        assertEquals(requests, account.requests.size());
    }

    @Test
    public void loginLogoutAndSwitchAccountGiveTheServersSessions() throws Exception {
        AccountServer.User user = initAndLogin();
        String firstToken = user.token;
        GameSDK.switchAccount();
        String switched = callback("switchAccountCb");
        // The server changes this same user object in place, so after the switch it holds a new
        // token, and the callback must carry that new token.
        assertNotEquals(firstToken, user.token);
        assertEquals("switchAccountCb|1|" + CHANNEL + "|" + user.uid + "|" + user.token, switched);

        GameSDK.logout();
        assertEquals("logoutCb|1", callback("logoutCb"));
        // Logout clears both the server's token and the locally stored one, which then reads back
        // as empty.
        assertNull(user.token);
        assertEquals("", SPUtils.getString(game, LJConstant.LJ_TOKEN));
    }

    @Test
    public void refusedLoginLogoutAndSwitchReportFailure() throws Exception {
        initAndLogin();
        account.refuseLogout = true;
        GameSDK.logout();
        assertEquals("logoutCb|0", callback("logoutCb"));
        GameSDK.switchAccount();
        // A failed switch reports empty uid and token fields, which gives the two trailing
        // separators.
        assertEquals("switchAccountCb|0|" + CHANNEL + "||", callback("switchAccountCb"));

        account.refuseLogout = false;
        // With logout allowed again, only the login refusal is under test here.
        account.refuseLogin = true;
        GameSDK.login();
        assertEquals("loginCb|0|" + CHANNEL + "||", callback("loginCb"));
    }

    @Test
    public void exitDialogReportsOnlyItsPositiveButton() throws Exception {
        assertEquals(0, GameSDK.isFunctionSupported("exit"));
        GameSDK.exitSdk();
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Pressing the negative button must not reach the native side at all.
        assertTrue(GameNative.calls.isEmpty());

        GameSDK.exitSdk();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("exitSdkCb", callback("exitSdkCb"));
    }

    @Test
    public void payMakesAnOrderOfTheValuesAndReportsTheBillingAnswer() throws Exception {
        AccountServer.User user = initAndLogin();
        // The values in order are product id, name, description, price 600, count 2, rate 10, role
        // id, role name, grade 5, balance 30, server id and an extra string; each must come back
        // in its own order field.
        GameSDK.pay("gem100", "Gems", "100 gems", 600, 2, 10, "r1", "Hero", 5, 30, "s1", "x");
        String unpaid = callback("payCb");
        // The newest order Billing received is the one this pay call made.
        String order = Billing.orders.get(Billing.orders.size() - 1);
        // Billing starts unpaid, so the first pay reports 0 together with its order.
        assertEquals("payCb|0|" + order, unpaid);
        Map<String, String> fields = account.orders.get(order).fields;
        assertEquals(user.uid, account.orders.get(order).uid);
        assertEquals("gem100|600|2|10|r1|Hero|5|30|s1|x", String.join("|", fields.get("Product_Id"),
                fields.get("Product_Price"), fields.get("Product_Count"), fields.get("Product_Rate"),
                fields.get("Role_Id"), fields.get("Role_Name"), fields.get("Role_Grade"),
                fields.get("Role_Balance"), fields.get("Server_Id"), fields.get("EXT")));

        GameNative.calls.clear();
        Billing.setPaid(true);
        GameSDK.pay("gem100", "Gems", "100 gems", 600, 1, 10, "r1", "Hero", 5, 30, "s1", "x");
        String paid = callback("payCb");
        String second = Billing.orders.get(Billing.orders.size() - 1);
        // A second pay for the same product gets a different order.
        assertNotEquals(order, second);
        assertEquals("payCb|1|" + second, paid);
    }

    @Test
    public void accountCentreOpensPageOneFromThePlatformAndItsToolbar() throws Exception {
        GameSDK.init();
        // enterPlatform opens the page URL that init stores, so the test waits for that URL first.
        waitFor(() -> PAGE_1.equals(SPUtils.getString(game, "lj_app_web_url_1")));
        GameSDK.enterPlatform();
        idle();
        Intent page = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(PAGE_1, page.getDataString());

        GameSDK.showToolBar(LJConstant.FLAG_POSITION_H4);
        idle();
        View bar = null;
        // Takes the last TextView among the window manager's views as the floating toolbar.
        for (View v : ((ShadowWindowManagerImpl) shadowOf(game.getWindowManager())).getViews()) {
            bar = v instanceof TextView ? v : bar;
        }
        // FLAG_POSITION_H4 places the bar at the bottom right corner.
        assertEquals(Gravity.RIGHT | Gravity.BOTTOM, ((WindowManager.LayoutParams) bar.getLayoutParams()).gravity);
        bar.performClick();
        assertEquals(PAGE_1, shadowOf(game).getNextStartedActivity().getDataString());

        GameSDK.hideToolBar();
        idle();
        // hideToolBar must remove the bar's view from the window manager.
        assertFalse(((ShadowWindowManagerImpl) shadowOf(game.getWindowManager())).getViews().contains(bar));
    }

    @Test
    public void roleReportsReachTheServerForTheLoggedInUser() throws Exception {
        AccountServer.User user = initAndLogin();
        GameSDK.createRoleStat("r1", "Hero", "1", "s1", "Server One");
        GameSDK.enterGameStat("r2", "Mage", "3", "s2", "Server Two");
        GameSDK.recordRoleInf("r1", "Hero", "9", "s1", "Server One");
        // Waits for both the second role and the first role's new level, so the assertions run
        // only after all three reports have arrived.
        waitFor(() -> user.roles.containsKey("r2") && "9".equals(user.roles.get("r1").get("Role_Level")));
        // recordRoleInf updates the existing role r1 in place: level 9 replaces the 1 that
        // createRoleStat sent.
        assertEquals("Hero|9|s1|Server One", role(user.roles.get("r1")));
        assertEquals("Mage|3|s2|Server Two", role(user.roles.get("r2")));
    }

    private static String role(Map<String, String> r) {
        return String.join("|", r.get("Role_Name"), r.get("Role_Level"), r.get("Server_Id"), r.get("Server_Name"));
    }

    /**
     * The first read uses the app's own bundled config; the second uses a zip holding only a
     * channel.
     */
    @Test
    public void sdkConfigGivesItsValuesAndEmptyForAMissingKey() throws Exception {
        String text = GameSDK.readLJSdkConfig(game);
        assertEquals("wx0000000000000001", new JSONObject(text).getString("weixin_appid"));
        assertEquals("10001", GameSDK.getGameID());
        assertEquals(CHANNEL, GameSDK.getChannelID());
        assertEquals("TDGA0000000000000000000000000001", GameSDK.getTDGAKey());
        assertEquals("TDAD0000000000000000000000000001", GameSDK.getTDADKey());

        File apk = new File(game.getCacheDir(), "cfg.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/ljsdk.cfg"));
            zip.write("{\"channel\":\"c9\"}".getBytes(StandardCharsets.UTF_8));
        }
        // AssetManager's constructor and addAssetPath are reached by reflection to load that zip
        // as an asset source.
        final AssetManager assets = AssetManager.class.getConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
        GameSDK.readLJSdkConfig(new ContextWrapper(game) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        });
        // Reading a new config replaces every value, so keys missing from it read back as empty
        // strings, not as the previous values.
        assertEquals("c9", GameSDK.getChannelID());
        assertEquals("", GameSDK.getGameID());
        assertEquals("", GameSDK.getTDGAKey());
        assertEquals("", GameSDK.getTDADKey());
    }

    @Test
    public void bindAndIdCardTasksSendTheirFieldsAndCarryRefusals() throws Exception {
        AccountServer.User user = initAndLogin();
        BindReq bind = new BindReq();
        bind.token = user.token;
        bind.MobileNo = "13800138000";
        bind.randomnum = "4711";
        bind.password = "s3cret";
        // BindRequestTask reports through this::answer, and run waits for that first answer.
        BindRsp bound = (BindRsp) run(new BindRequestTask(this::answer), bind);
        assertEquals(1, bound.code);
        // The token and password hash travel in the body, not in the URL.
        assertTrue(account.requests.get(account.requests.size() - 1).startsWith("POST /sdk/bindmobile "));
        assertEquals("13800138000", user.mobile);
        // The server must have stored the password's MD5 as 32 lowercase hex digits, zero-padded
        // by %032x.
        byte[] md5 = MessageDigest.getInstance("MD5").digest("s3cret".getBytes(StandardCharsets.UTF_8));
        assertEquals(String.format("%032x", new BigInteger(1, md5)), user.passwordMd5);
        bind.MobileNo = "1380013";
        // A seven-digit number is refused with code 0 and the server's message.
        BindRsp refused = (BindRsp) run(new BindRequestTask(this::answer), bind);
        assertEquals(0, refused.code);
        assertEquals("malformed mobile number", refused.msg);

        VerifyIdCardReq id = new VerifyIdCardReq();
        id.token = user.token;
        id.idcardnum = "11010519491231002X";
        id.idcardname = "Li Lei";
        // The id-card task hands back raw JSON text rather than a response object.
        assertEquals(1, new JSONObject((String) run(new VerifyIdCardRequestTask(this::answer), id)).getInt("code"));
        assertEquals("11010519491231002X|Li Lei", user.idCardNum + "|" + user.idCardName);
        id.idcardnum = "12345";
        JSONObject no = new JSONObject((String) run(new VerifyIdCardRequestTask(this::answer), id));
        assertEquals("0|malformed id card number", no.getInt("code") + "|" + no.getString("msg"));
    }

    /**
     * Collects each result a request task passes to answer; run clears it before each task.
     */
    private final List<Object> answers = new ArrayList<>();

    private void answer(Object result) {
        answers.add(result);
    }

    private Object run(android.os.AsyncTask<Object, Void, Object> task, Object req) throws Exception {
        answers.clear();
        task.execute(req);
        // Blocks the test until the task's listener has fired at least once.
        waitFor(() -> !answers.isEmpty());
        return answers.get(0);
    }
}
