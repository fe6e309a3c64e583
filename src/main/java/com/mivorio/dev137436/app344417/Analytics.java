/*
 * Static helpers that each check isEnabled first and, only when it returns true, call into the
 * library class `a`. The two logging methods build a string map with the fixed package_name entry
 * and pass it with an event name.
 */
package com.mivorio.dev137436.app344417;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

public final class Analytics {

  public static void endSession() {
    if (isEnabled()) a.b();
  }

  public static boolean isEnabled() {
    return a.a();
  }

  public static void logPageView(String activityType) {
    if (isEnabled()) {
      Map<String, String> map = new HashMap<String, String>();
      map.put("package_name", "com.mivorio.dev137436.app344417");
      // A null or empty activity type leaves the key out, so the map then holds only package_name.
      if (activityType != null && !activityType.equals("")) {
        map.put("activity_type", activityType);
      }
      a.a("page_view", map);
    }
  }

  public static void logBannerAd() {
    if (isEnabled()) {
      Map<String, String> map = new HashMap<String, String>();
      map.put("package_name", "com.mivorio.dev137436.app344417");
      a.a("banner_ad", map);
    }
  }
}
