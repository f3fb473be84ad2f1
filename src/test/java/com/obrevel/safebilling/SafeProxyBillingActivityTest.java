/*
 * Tests that the manifest's component factory replaces only the billing library's proxy activity,
 * and how the replacement handles launch intents. Robolectric builds each activity and runs
 * onCreate. The tests then read three things: whether the activity is finishing, the broadcasts
 * recorded for the application, and the calls to start an intent sender. A missing or wrongly
 * typed purchase or in-app-message PendingIntent makes the activity finish. A valid intent, or
 * recreation from saved state, leaves it running.
 */
package com.obrevel.safebilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.android.billingclient.api.ProxyBillingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

/** Every activity here is created by the host through the manifest's app component factory. */
@RunWith(RobolectricTestRunner.class)
public class SafeProxyBillingActivityTest {
    /**
     * The broadcast action the tests expect when a purchase launch is abandoned.
     */
    private static final String PURCHASES_UPDATED = "com.android.vending.billing.LOCAL_BROADCAST_PURCHASES_UPDATED";

    /**
     * Its shadow records every broadcast the activity sends, which broadcasts() reads back.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The class requested is ProxyBillingActivity, but the instance returned can be a subclass
     * chosen by the factory.
     */
    private static ActivityController<ProxyBillingActivity> launch(Intent intent) {
        return Robolectric.buildActivity(ProxyBillingActivity.class, intent).create();
    }

    /**
     * Broadcasts recorded so far, in the order they were sent.
     */
    private List<Intent> broadcasts() {
        return shadowOf(app).getBroadcastIntents();
    }

    @Test
    public void factorySwapsOnlyTheBillingProxy() {
        assertSame(SafeProxyBillingActivity.class, launch(new Intent()).get().getClass());
        // A plain Activity keeps its own class, so the swap applies only to the billing proxy.
        assertSame(Activity.class, Robolectric.buildActivity(Activity.class).get().getClass());
    }

    @Test
    public void purchaseLaunchWithoutPendingIntentFinishesAndBroadcastsCancel() {
        ActivityController<ProxyBillingActivity> controller = launch(
                new Intent().putExtra("billingClientTransactionId", 42L));
        assertTrue(controller.get().isFinishing());
        // Broadcasts are checked only after destroy, so this passes whether the broadcast is sent
        // in onCreate or in onDestroy.
        controller.destroy();
        assertEquals(1, broadcasts().size());
        Intent broadcast = broadcasts().get(0);
        assertEquals(PURCHASES_UPDATED, broadcast.getAction());
        assertEquals(app.getPackageName(), broadcast.getPackage());
        // The test expects response code 1 and the transaction id 42 copied back, with no
        // first-party marker because the launch intent lacked the flag.
        assertEquals(1, broadcast.getIntExtra("RESPONSE_CODE", -1));
        assertEquals(42L, broadcast.getLongExtra("billingClientTransactionId", 0L));
        assertFalse(broadcast.hasExtra("IS_FIRST_PARTY_PURCHASE"));
    }

    @Test
    public void firstPartyPurchaseLaunchSavesCode110AndMarksBroadcast() {
        ActivityController<ProxyBillingActivity> controller = launch(new Intent()
                .putExtra("billingClientTransactionId", 7L)
                .putExtra("IS_FLOW_FROM_FIRST_PARTY_CLIENT", true));
        Bundle saved = new Bundle();
        // Saving state before destroy captures the activity_code that onCreate chose for the
        // first-party flow.
        controller.saveInstanceState(saved).destroy();
        assertEquals(110, saved.getInt("activity_code"));
        assertTrue(broadcasts().get(0).getBooleanExtra("IS_FIRST_PARTY_PURCHASE", false));
    }

    @Test
    public void wrongTypedBuyIntentWithoutTransactionIdFinishesWithoutBroadcast() {
        // A String under BUY_INTENT counts as no PendingIntent. Without a transaction id there is
        // nothing to report, unlike the first purchase test.
        ActivityController<ProxyBillingActivity> controller = launch(
                new Intent().putExtra("BUY_INTENT", "not a PendingIntent"));
        assertTrue(controller.get().isFinishing());
        controller.destroy();
        assertTrue(broadcasts().isEmpty());
    }

    @Test
    public void inAppMessageLaunchWithoutPendingIntentCancelsReceiverAndFinishes() {
        // The sentinel value tells an untouched receiver apart from RESULT_CANCELED, which is 0.
        int[] result = {Integer.MIN_VALUE};
        // With a null Handler, send calls onReceiveResult directly on the sending thread, so
        // result is set before the assertion.
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                result[0] = resultCode;
            }
        };
        Intent intent = new Intent().putExtra("IN_APP_MESSAGE_INTENT", "not a PendingIntent");
        // Without a receiver the launch must still finish.
        assertTrue(launch(intent).get().isFinishing());
        // The same intent is reused with a receiver added, so the second launch must report
        // RESULT_CANCELED to it.
        intent.putExtra("in_app_message_result_receiver", receiver);
        assertTrue(launch(intent).get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, result[0]);
    }

    @Test
    public void validBuyIntentAndRecreationPassThrough() {
        // FLAG_IMMUTABLE satisfies the mutability flag that newer Android versions require.
        PendingIntent buy = PendingIntent.getActivity(app, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
        ProxyBillingActivity activity = launch(new Intent().putExtra("BUY_INTENT", buy)).get();
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        assertEquals(buy.getIntentSender(), request.intentSender);
        // The activity is expected to start the buy intent's sender with request code 100 and stay
        // open.
        assertEquals(100, request.requestCode);
        assertFalse(activity.isFinishing());

        ActivityController<ProxyBillingActivity> recreated = Robolectric
                .buildActivity(ProxyBillingActivity.class, new Intent()).create(new Bundle());
        assertFalse(recreated.get().isFinishing());
    }
}
