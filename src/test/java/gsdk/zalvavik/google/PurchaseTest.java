/*
 * Runs Google Play in-app purchases end to end, against a PlayStoreBillingService bound in-process
 * and a GameServer at the CallbackUrl. Each test first installs a bare Play Services package entry
 * and then starts the game. setUpBilling routes the billing bind Intent to the store and
 * initialises GooglePlayPurchase with appKey's public key. pay starts a purchase and waits for the
 * buy screen's IntentSender request. The test answers that request through onActivityResult with
 * the store's approval or a cancel. The tests cover delivery and consumption, cancels and bad
 * signatures, server messages, retry through CheckOrder, having no billing at all, and disposal
 * when the game is destroyed.
 */
package gsdk.zalvavik.google;

import static com.u8.sdk.GameHost.idleUntil;
import static com.u8.sdk.GameHost.lastLog;
import static com.u8.sdk.GameHost.startGame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.PlayStoreBillingService;
import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.u8.sdk.R;
import com.u8.sdk.U8UnityContext;
import com.zalvavik.google.utils.Purchase;

import gameserver.GameServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    /** The app's key pair in the Play Console; purchases signed with otherKey must fail. */
    private static KeyPair appKey;
    private static KeyPair otherKey;

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<U8UnityContext> controller;
    private U8UnityContext game;
    private PlayStoreBillingService store;
    private GameServer server;

    @BeforeClass
    public static void makeKeys() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // @BeforeClass makes both RSA key pairs once for all tests, because key generation is
        // slow.
        generator.initialize(2048);
        appKey = generator.generateKeyPair();
        otherKey = generator.generateKeyPair();
    }

    @Before
    public void startGameWithPlayServices() {
        // Only a package entry is installed, and it is installed before startGame, so anything the
        // game checks at startup already sees Play Services.
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);
        controller = startGame(0);
        game = controller.get();
    }

    @After
    public void stopServer() {
        // Only tests that call startServer set server, so it can be null here.
        if (server != null) {
            server.stop();
        }
    }

    /** The Play Store's billing service, signing with storeKey; the app checks against appKey's public key. */
    private void setUpBilling(PrivateKey storeKey) throws Exception {
        store = new PlayStoreBillingService(app, storeKey);
        Intent bind = new Intent(PlayStoreBillingService.ACTION_BIND).setPackage("com.android.vending");
        ResolveInfo resolveInfo = new ResolveInfo();
        resolveInfo.serviceInfo = new ServiceInfo();
        resolveInfo.serviceInfo.packageName = "com.android.vending";
        resolveInfo.serviceInfo.name = "InAppBillingService";
        // The resolve entry lets a query for the bind Intent find a service. The bind mapping
        // below hands store to the connection as its binder.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, resolveInfo);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", "InAppBillingService"), store);
        // The key is Base64 without line breaks. A store that signs with otherKey's private key
        // therefore produces signatures that fail this key's check.
        GooglePlayPurchase.instance().initGoogleData(game, Base64.encodeToString(appKey.getPublic().getEncoded(), Base64.NO_WRAP));
        // Setup finishes after the service is bound, so the test idles until canMakePayMent is
        // true before any purchase is made.
        idleUntil(GooglePlayPurchase.instance()::canMakePayMent);
    }

    private void startServer() throws Exception {
        server = GameServer.start(game.getString(R.string.CallbackUrl));
    }

    /** The game buys gem_100 as it calls GoogleGn. */
    private static void buyGem() {
        // The product id "gem_100" and the role id "role-1" are what the developer payload must
        // carry. The tests do not assert the other arguments.
        GoogleGn.getInstance().GooglePay("spid", "app", "s1", "pc1", "server", "10", "role", "gem_100", "role-1", "0.99", "google");
    }

    /** The game buys gem_100; answers the Play Store's buy screen that opens. */
    private IntentSenderRequest pay() throws Exception {
        // The previous request is kept so that the wait below ends only on a new buy screen
        // request, even when a test calls pay a second time.
        IntentSenderRequest before = shadowOf(game).getLastIntentSenderRequest();
        buyGem();
        idleUntil(() -> shadowOf(game).getLastIntentSenderRequest() != before);
        return shadowOf(game).getLastIntentSenderRequest();
    }

    private void assertStoreOwnsNothing() {
        // Once the purchase is consumed, the store must own nothing. The arguments are API version
        // 3 and the in-app type.
        assertTrue(store.getPurchases(3, app.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());
    }

    @Test
    public void aPurchaseIsDeliveredAndConsumed() throws Exception {
        setUpBilling(appKey.getPrivate());
        startServer();
        IntentSenderRequest buy = pay();
        assertEquals(GooglePlayPurchase.RC_REQUEST, buy.requestCode);
        Intent answer = store.approvePurchase();
        // The developer payload is Base64 of a JSON order. In it, pi holds the product and uid
        // holds the role id that was passed to GooglePay.
        String payload = new JSONObject(answer.getStringExtra("INAPP_PURCHASE_DATA")).getString("developerPayload");
        JSONObject order = new JSONObject(new String(Base64.decode(payload, Base64.DEFAULT)));
        assertEquals("gem_100", order.getString("pi"));
        assertEquals("role-1", order.getString("uid"));

        shadowOf(game).callOnActivityResult(buy.requestCode, Activity.RESULT_OK, answer);
        // Delivery waits on a round trip to the server, so the test idles until the AppsFlyer
        // event appears before it checks events, the toast and the store.
        idleUntil(() -> lastLog(AppsFlyerLib.TAG) != null);
        assertEquals("gem_100 {af_currency=USD, af_revenue=0}", lastLog(AppsFlyerLib.TAG));
        assertEquals("fb_mobile_add_payment_info {fb_success=1}", lastLog(AppEventsLogger.TAG));
        assertEquals("Purchase delivered", ShadowToast.getTextOfLatestToast());
        assertStoreOwnsNothing();
    }

    @Test
    public void cancelledAndBadlySignedPurchasesFail() throws Exception {
        setUpBilling(otherKey.getPrivate());
        // Toasts are counted from here. Two more toasts, with the last one reading Cancel, show
        // that the badly signed purchase is reported the same way as a cancel.
        int toasts = ShadowToast.shownToastCount();
        shadowOf(game).callOnActivityResult(pay().requestCode, Activity.RESULT_CANCELED, null);
        assertEquals("Cancel", ShadowToast.getTextOfLatestToast());

        // The store signs with otherKey, so the check against appKey fails, but the store still
        // records the product as owned.
        shadowOf(game).callOnActivityResult(pay().requestCode, Activity.RESULT_OK, store.approvePurchase());
        assertEquals(toasts + 2, ShadowToast.shownToastCount());
        assertEquals("Cancel", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theServersOtherCodeShowsItsMessage() throws Exception {
        startServer();
        String data = "{\"orderId\":\"GPA.1\",\"packageName\":\"com.u8.sdk\",\"productId\":\"gem_100\"}";
        // Purchase data with an empty signature is passed straight to googlepay_result, without
        // any billing set up. The server's answer to it must appear in a dialog.
        GooglePlayPurchase.instance().googlepay_result(new Purchase(data, ""), false);
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Purchase does not match its data", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void checkOrderDeliversAPurchaseTheServerMissed() throws Exception {
        setUpBilling(appKey.getPrivate());
        IntentSenderRequest buy = pay();
        shadowOf(game).callOnActivityResult(buy.requestCode, Activity.RESULT_OK, store.approvePurchase());
        // No server is running yet, so delivery fails with a GameServerError toast and the
        // purchase is left unconsumed in the store.
        idleUntil(() -> "GameServerError!".equals(ShadowToast.getTextOfLatestToast()));

        startServer();
        // Once the server is up, CheckOrder must deliver the owned purchase. The waits then
        // require an AppsFlyer event and an IntentSender request later than buy.
        GoogleGn.getInstance().CheckOrder();
        idleUntil(() -> lastLog(AppsFlyerLib.TAG) != null);
        idleUntil(() -> shadowOf(game).getLastIntentSenderRequest() != buy);
        assertStoreOwnsNothing();
    }

    @Test
    public void withoutBillingNothingIsBought() {
        // setUpBilling is never called here, so the game's own billing init at startup finds no
        // service and shows this toast.
        assertEquals("Google pay init fail!", ShadowToast.getTextOfLatestToast());
        GoogleGn.getInstance().CheckOrder();
        buyGem();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(game).getLastIntentSenderRequest());
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Error: Google Play init failed"));
    }

    @Test
    public void destroyingTheGameDisposesBilling() throws Exception {
        setUpBilling(appKey.getPrivate());
        controller.destroy();
        assertNull(GooglePlayPurchase.instance().mHelper);
        // Exactly one connection is unbound, and it is the one that setUpBilling made to store.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }
}
