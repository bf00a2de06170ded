/*
 * Logs each instance ID token refresh, then passes it to the base service's handling.
 */
package jp.obririx.unity.plugin;

import com.google.android.gms.iid.InstanceIDListenerService;

import jp.obririx.unity.Log;

public class GCMInstanceIDListenerService extends InstanceIDListenerService {
    @Override
    public void onTokenRefresh() {
        Log.i("LOG", "onTokenRefresh");
        super.onTokenRefresh();
    }
}
