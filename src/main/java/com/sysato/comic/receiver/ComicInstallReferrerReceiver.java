/*
 * Handles the Play Store install-referrer broadcast. It hands the same intent to every other
 * receiver in this app's package registered for that action, then stores the referrer extra
 * through SdkConfig.
 */
package com.sysato.comic.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.bravovio.util.PrefsUtil;

import java.util.List;

import app.context.SdkConfig;

public class ComicInstallReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        if ("com.android.vending.INSTALL_REFERRER".equals(intent.getAction())) {
            PrefsUtil.init(context);
            final List<ResolveInfo> infos = context.getPackageManager().queryBroadcastReceivers(new Intent("com.android.vending.INSTALL_REFERRER"), 0);
            for (final ResolveInfo info : infos) {
                // The package and class-name checks keep the loop to this app's receivers and stop
                // it from calling itself.
                if (info.activityInfo.packageName.equals(context.getPackageName())
                        && !(this.getClass().getName().equals(info.activityInfo.name))) {
                    try {
                        final Class<?> cls = Class.forName(info.activityInfo.name);
                        // Each other receiver is built by reflection with its no-arg constructor
                        // and called directly, and any throwable is swallowed so the loop and the
                        // referrer save still run.
                        final BroadcastReceiver repeator = (BroadcastReceiver) cls.newInstance();
                        repeator.onReceive(context, intent);
                    } catch (final Throwable e) { }
                }
            }

            final Bundle bundle = intent.getExtras();
            // A missing extras bundle stores an empty string in place of a referrer.
            SdkConfig.setReferrer(context, (bundle != null ? bundle.getString("referrer") : ""));
        }
    }
}
