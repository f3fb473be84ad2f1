/*
 * Wraps the billing library's proxy activity so that a fresh launch carrying neither a buy
 * PendingIntent nor an in-app-message PendingIntent finishes at once. In that case onCreate builds
 * a substitute saved-state bundle from the launch intent's extras and tells any in-app message
 * receiver that the flow was cancelled. It then passes that bundle to the base onCreate and
 * finishes. Relaunches with real saved state, and launches that carry a valid PendingIntent, go
 * straight to the base class.
 */
package com.obrevel.safebilling;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.util.Log;

import com.android.billingclient.api.ProxyBillingActivity;

public class SafeProxyBillingActivity extends ProxyBillingActivity {
    private static final String TAG = "SafeProxyBilling";
    private static final String KEY_BUY_INTENT = "BUY_INTENT";
    private static final String KEY_IN_APP_MESSAGE_INTENT = "IN_APP_MESSAGE_INTENT";
    private static final String KEY_IN_APP_MESSAGE_RESULT_RECEIVER = "in_app_message_result_receiver";
    private static final String KEY_ACTIVITY_CODE = "activity_code";
    private static final String KEY_BILLING_CLIENT_TRANSACTION_ID = "billingClientTransactionId";
    private static final String KEY_WAS_SERVICE_AUTO_RECONNECTED = "wasServiceAutoReconnected";
    private static final String KEY_IS_FLOW_FROM_FIRST_PARTY_CLIENT = "IS_FLOW_FROM_FIRST_PARTY_CLIENT";
    private static final String KEY_SEND_CANCELLED_BROADCAST_IF_FINISHED = "send_cancelled_broadcast_if_finished";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // Recreations with saved state skip the check, so the fallback only ever applies to a
        // fresh launch.
        if (savedInstanceState == null && !hasValidPendingIntent(intent)) {
            Log.w(TAG, "ProxyBillingActivity started without a valid PendingIntent; finishing safely.");
            // Hand the base activity a saved-state bundle so it reports cancellation instead of launching nothing.
            Bundle fallback = new Bundle();
            if (intent != null && intent.hasExtra(KEY_IN_APP_MESSAGE_INTENT)) {
                // A missing or wrongly typed receiver comes back as null, so the cancel result is
                // sent only when a receiver is present.
                ResultReceiver receiver = getParcelableExtraCompat(intent, KEY_IN_APP_MESSAGE_RESULT_RECEIVER,
                        ResultReceiver.class);
                if (receiver != null) {
                    receiver.send(Activity.RESULT_CANCELED, null);
                }
                // The in-app message path never asks for the cancelled broadcast; any notice goes
                // through the receiver above.
                fallback.putInt(KEY_ACTIVITY_CODE, 101);
                fallback.putBoolean(KEY_SEND_CANCELLED_BROADCAST_IF_FINISHED, false);
            } else {
                // Both flags default to false when the intent is null, so even a null intent
                // yields a complete bundle with the non-first-party values.
                boolean hasTransactionId = intent != null && intent.hasExtra(KEY_BILLING_CLIENT_TRANSACTION_ID);
                boolean isFirstParty = intent != null && intent.getBooleanExtra(KEY_IS_FLOW_FROM_FIRST_PARTY_CLIENT,
                        false);
                // The code is 110 for first-party flows and 100 otherwise. For example, an intent
                // with IS_FLOW_FROM_FIRST_PARTY_CLIENT set to true gives 110 and stores the flag
                // as true.
                fallback.putInt(KEY_ACTIVITY_CODE, isFirstParty ? 110 : 100);
                fallback.putBoolean(KEY_IS_FLOW_FROM_FIRST_PARTY_CLIENT, isFirstParty);
                fallback.putBoolean(KEY_SEND_CANCELLED_BROADCAST_IF_FINISHED, hasTransactionId);
                // hasTransactionId being true implies the intent is non-null, so this dereference
                // is covered. The 0 default applies only if the stored value is not a long.
                if (hasTransactionId) {
                    fallback.putLong(KEY_BILLING_CLIENT_TRANSACTION_ID,
                            intent.getLongExtra(KEY_BILLING_CLIENT_TRANSACTION_ID, 0L));
                }
                // The reconnect flag is copied only when present; otherwise the key stays absent
                // rather than being written as false.
                if (intent != null && intent.hasExtra(KEY_WAS_SERVICE_AUTO_RECONNECTED)) {
                    fallback.putBoolean(KEY_WAS_SERVICE_AUTO_RECONNECTED,
                            intent.getBooleanExtra(KEY_WAS_SERVICE_AUTO_RECONNECTED, false));
                }
            }
            // The base onCreate must run before finish(), because an Activity subclass that skips
            // super.onCreate throws.
            super.onCreate(fallback);
            finish();
            return;
        }

        super.onCreate(savedInstanceState);
    }

    /**
     * Returns true when BUY_INTENT or IN_APP_MESSAGE_INTENT holds a PendingIntent; an extra of any
     * other type counts as absent.
     */
    private static boolean hasValidPendingIntent(Intent intent) {
        if (intent == null) {
            return false;
        }
        return getParcelableExtraCompat(intent, KEY_BUY_INTENT, PendingIntent.class) != null
                || getParcelableExtraCompat(intent, KEY_IN_APP_MESSAGE_INTENT, PendingIntent.class) != null;
    }

    /**
     * On API 33 and above this uses the typed getter. On older versions it reads the raw value and
     * casts it only when it is an instance of clazz, returning null on a mismatch.
     */
    private static <T> T getParcelableExtraCompat(Intent intent, String key, Class<T> clazz) {
        if (intent == null || !intent.hasExtra(key)) {
            return null;
        }
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                return intent.getParcelableExtra(key, clazz);
            }
            Parcelable value = intent.getParcelableExtra(key);
            return clazz.isInstance(value) ? clazz.cast(value) : null;
        } catch (RuntimeException ex) {
            Log.w(TAG, "Failed to read intent extra: " + key, ex);
            return null;
        }
    }
}
