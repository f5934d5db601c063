package com.aurelhubert.niceweather.utilities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import java.util.List;

public class Utilities {

    /**
     * From Android 5.0 a service must be bound with an explicit intent. This turns an implicit
     * intent into an explicit one naming the service the package manager resolves for it.
     *
     * @param context Context
     * @param implicitIntent implicit service intent
     * @return the explicit intent, or null unless exactly one service resolves
     */
    public static Intent createExplicitFromImplicitIntent(Context context, Intent implicitIntent) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resolveInfo = packageManager.queryIntentServices(implicitIntent, 0);

        if (resolveInfo.size() != 1) {
            return null;
        }

        ServiceInfo serviceInfo = resolveInfo.get(0).serviceInfo;
        Intent explicitIntent = new Intent(implicitIntent);
        explicitIntent.setComponent(new ComponentName(serviceInfo.packageName, serviceInfo.name));
        return explicitIntent;
    }
}
