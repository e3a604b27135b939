/*
 * applyCount finds the component of the app's launch activity and hands it, with the count, to the
 * single DefaultBadger. The badger sends the badge broadcast only when some receiver resolves it.
 * An unresolved broadcast surfaces as a ShortcutBadgeException, which is logged and reported as
 * false. removeCount sends a count of zero.
 */
package com.albelor.affittieservizi.areaprivata.extra.shortcutbadger;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.albelor.affittieservizi.areaprivata.extra.shortcutbadger.util.BroadcastHelper;

import java.util.Collections;
import java.util.List;

/**
 * Sets the count on the app's launcher icon.
 */
public final class ShortcutBadger {

    private static final Badger BADGER = new DefaultBadger();

    private ShortcutBadger() {
    }

    /**
     * @return whether the launcher took the count
     */
    public static boolean applyCount(Context context, int badgeCount) {
        try {
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            BADGER.executeBadge(context, launch.getComponent(), badgeCount);
            return true;
        } catch (ShortcutBadgeException e) {
            Log.d("ShortcutBadger", e.getMessage());
            return false;
        }
    }

    public static boolean removeCount(Context context) {
        return applyCount(context, 0);
    }

    /**
     * The launchers' common badge broadcast.
     */
    static class DefaultBadger implements Badger {
        /**
         * The count and the launch component's package and class names go out on this action as
         * extras. AreaRiservataTest reads badge_count back from these broadcasts.
         */
        static final String INTENT_ACTION = "android.intent.action.BADGE_COUNT_UPDATE";

        @Override
        public void executeBadge(Context context, ComponentName componentName, int badgeCount) throws ShortcutBadgeException {
            Intent intent = new Intent(INTENT_ACTION);
            intent.putExtra("badge_count", badgeCount);
            intent.putExtra("badge_count_package_name", componentName.getPackageName());
            intent.putExtra("badge_count_class_name", componentName.getClassName());
            // With no receiver for the action the broadcast is not sent, and the exception carries
            // the intent into applyCount's log line.
            if (!BroadcastHelper.canResolveBroadcast(context, intent)) {
                throw new ShortcutBadgeException("unable to resolve intent: " + intent);
            }
            context.sendBroadcast(intent);
        }

        @Override
        public List<String> getSupportLaunchers() {
            return Collections.emptyList();
        }
    }
}
