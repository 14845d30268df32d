package app.health.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.health.platform.client.impl.data.ProtoParcelable;
import androidx.health.platform.client.impl.data.SharedMemory27Impl;
import androidx.health.platform.client.proto.BytesValue;
import androidx.health.platform.client.proto.InvalidProtocolBufferException;

/** Helper class for wrapping proto in Parcelable. */
public final class ProtoParcelWrapper extends ProtoParcelable<BytesValue> {
  public final BytesValue proto;

  public ProtoParcelWrapper(BytesValue proto) {
    this.proto = proto;
  }

  /**
   * Returns the instance given to the constructor, not a copy.
   */
  @Override
  public final BytesValue getProto() {
    return proto;
  }

  public static final Parcelable.Creator<ProtoParcelWrapper> CREATOR =
      new Parcelable.Creator<ProtoParcelWrapper>() {
        @Override
        public ProtoParcelWrapper createFromParcel(Parcel source) {
          // ProtoParcelable writes 0 then the bytes in place, or 1 then the bytes in shared memory.
          return source.readInt() == 0
              ? parse(source.createByteArray())
              : SharedMemory27Impl.INSTANCE.parseParcelUsingSharedMemory(
                  source, ProtoParcelWrapper::parse);
        }

        @Override
        public ProtoParcelWrapper[] newArray(int size) {
          return new ProtoParcelWrapper[size];
        }
      };

  private static ProtoParcelWrapper parse(byte[] bytes) {
    try {
      return new ProtoParcelWrapper(BytesValue.parseFrom(bytes));
    } catch (InvalidProtocolBufferException e) {
      throw new IllegalArgumentException(e);
    }
  }
}
