/*
 * When its callback a() runs, passes the package name under the key package_name to a.a, then
 * passes app_launch with a map holding that same pair.
 */
package com.mivorio.dev710560.app757509;

import com.flurry.android.a;

import java.util.HashMap;
import java.util.Map;

final class AppLaunchListener implements com.flurry.android.b {

    @Override
    public void a() {
        a.a("package_name", "com.mivorio.dev710560.app757509");
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("package_name", "com.mivorio.dev710560.app757509");
        a.a("app_launch", parameters);
    }
}
