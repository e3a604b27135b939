package com.albelor.affittieservizi.areaprivata.extra.shortcutbadger.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * Utility methods to facilitate broadcast
 */
public class BroadcastHelper {
	/**
	 * Verify that broadcasts for this intent can be resolved
	 *
	 * @param context the context
	 * @param intent  the intent
	 * @return true if yes, false otherwise
	 */
	public static boolean canResolveBroadcast(Context context, Intent intent) {
		PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> receivers = packageManager.queryBroadcastReceivers(intent, 0);
		return receivers != null && receivers.size() > 0;
	}
}
