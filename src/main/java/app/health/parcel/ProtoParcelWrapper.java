package app.health.parcel;

import android.os.Parcelable;

import androidx.health.platform.client.proto.x1_2;

/** Helper class for wrapping proto in Parcelable. */
public final class ProtoParcelWrapper extends b2.a_2 {
  public final x1_2 proto;

  public ProtoParcelWrapper(x1_2 proto) {
    this.proto = proto;
  }

  /**
   * Returns the instance given to the constructor, not a copy.
   */
  @Override
  public final androidx.health.platform.client.proto.a_2 a() {
    return proto;
  }

  public static final Parcelable.Creator<ProtoParcelWrapper> CREATOR =
      new com.google.android.material.datepicker.a_2(16);
}
