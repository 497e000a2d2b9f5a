/*
 * Registers the stand-in for Play's billing service (BillingService; the service is not rebuilt)
 * with Robolectric as installed: the package manager resolves its bind intent, and binding
 * connects to its binder. Call install() before building the activity that sets billing up.
 */
package com.android.vending.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public final class BillingServiceInstaller {

    public static void install() {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ComponentName name = new ComponentName("com.android.vending", BillingService.class.getName());
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = name.getPackageName();
        info.serviceInfo.name = name.getClassName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        BillingService service = Robolectric.buildService(BillingService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, service.onBind(bind));
    }
}
