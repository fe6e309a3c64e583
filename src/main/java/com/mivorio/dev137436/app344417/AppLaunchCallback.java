/*
 * Callback that, when its one method runs, passes the package name as a key-value pair and then an
 * app_launch event map holding the same name.
 */
package com.mivorio.dev137436.app344417;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

final class AppLaunchCallback implements com.flurry.android.b {

  @Override public final void a() {
    a.a("package_name", "com.mivorio.dev137436.app344417");
    Map<String, String> map = new HashMap<String, String>();
    map.put("package_name", "com.mivorio.dev137436.app344417");
    a.a("app_launch", map);
  }
}
