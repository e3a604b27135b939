package com.albelor.affittieservizi.areaprivata.extra.shortcutbadger;

import android.content.ComponentName;
import android.content.Context;

import java.util.List;

/**
 * Interface for a Badger
 */
public interface Badger {
  /**
   * Set a count on a component of a launcher specified by setting its componentName
   *
   * @param context       the context
   * @param componentName the componentName
   * @param badgeCount    the badgeCount
   * @throws ShortcutBadgeException whenever a ShortcutBadgerException should occur
   */
  void executeBadge(Context context, ComponentName componentName, int badgeCount) throws ShortcutBadgeException;

  /**
   * Get the list of launcher packages supported by this badger
   *
   * @return a list of strings
   */
  List<String> getSupportLaunchers();
}
