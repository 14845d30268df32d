// Part of the stand-in for the device's Health Connect service (see ShadowHealthConnectManager):
// publishes the "healthconnect" system service to the application it was served to, so a test
// that does not serve Health Connect runs on a device without it.
package app.health;

import android.app.Application;
import android.content.Context;
import android.health.connect.aidl.IHealthConnectService;
import android.os.Binder;
import android.os.IBinder;
import android.os.ServiceManager;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;

@Implements(value = ServiceManager.class, isInAndroidSdk = false)
public class HealthConnectServiceManager extends ShadowServiceManager {
  static Application servedTo;

  @Implementation
  protected static IBinder getService(String name) {
    if (!name.equals(Context.HEALTHCONNECT_SERVICE)
        || servedTo != RuntimeEnvironment.getApplication()) {
      return ShadowServiceManager.getService(name);
    }
    // Health Connect calls through this binder reach the AIDL Default implementation, which does
    // nothing and returns defaults, unlike the device's service.
    Binder service = new Binder();
    service.attachInterface(new IHealthConnectService.Default(), IHealthConnectService.DESCRIPTOR);
    return service;
  }
}
