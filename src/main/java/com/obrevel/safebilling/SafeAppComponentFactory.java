/*
 * Swaps in SafeProxyBillingActivity when the platform asks for the billing library's
 * ProxyBillingActivity by class name. Every other activity is created by CoreComponentFactory's
 * default logic.
 */
package com.obrevel.safebilling;

import android.app.Activity;
import android.content.Intent;

import androidx.core.app.CoreComponentFactory;

public class SafeAppComponentFactory extends CoreComponentFactory {
    private static final String PROXY_BILLING_ACTIVITY = "com.android.billingclient.api.ProxyBillingActivity";

    @Override
    public Activity instantiateActivity(ClassLoader loader, String className, Intent intent)
            throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        if (PROXY_BILLING_ACTIVITY.equals(className)) {
            // The loader and intent are not used for this class; the subclass is built directly.
            return new SafeProxyBillingActivity();
        }
        return super.instantiateActivity(loader, className, intent);
    }
}
