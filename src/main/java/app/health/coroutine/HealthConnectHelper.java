package app.health.coroutine;

import android.health.connect.HealthConnectException;
import android.health.connect.datatypes.DataOrigin;
import android.health.connect.datatypes.Device;

/** Static forwarders to Health Connect platform APIs. */
public abstract class HealthConnectHelper {
  /**
   * Each forwarder passes its arguments straight to one platform call, so each platform type is
   * used in one place.
   */
  public static int getErrorCode(HealthConnectException e) {
    return e.getErrorCode();
  }

  public static String getErrorMessage(HealthConnectException e) {
    return e.getMessage();
  }

  public static DataOrigin.Builder newDataOriginBuilder() {
    return new DataOrigin.Builder();
  }

  /**
   * The value reaches DataOrigin.Builder.setPackageName unchanged.
   */
  public static void applyPackageName(DataOrigin.Builder builder, String value) {
    builder.setPackageName(value);
  }

  public static Device.Builder newDeviceBuilder() {
    return new Device.Builder();
  }

  public static void applyModel(Device.Builder builder, String value) {
    builder.setModel(value);
  }

  public static void applyManufacturer(Device.Builder builder, String value) {
    builder.setManufacturer(value);
  }

  /**
   * The value reaches Device.Builder.setType unchanged; no range check is made here.
   */
  public static void applyDeviceType(Device.Builder builder, int value) {
    builder.setType(value);
  }
}
