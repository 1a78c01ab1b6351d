package com.mi.milink.sdk.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 一个业务包：命令字、数据、服务器返回码、是否允许 QoS 重发
 */
public class PacketData implements Parcelable {

    private final String command;
    private final byte[] data;
    private final int mnsCode;
    private final boolean needRetry;

    public PacketData(String command, byte[] data, int mnsCode, boolean needRetry) {
        this.command = command;
        this.data = data;
        this.mnsCode = mnsCode;
        this.needRetry = needRetry;
    }

    public String getCommand() {
        return command;
    }

    public byte[] getData() {
        return data;
    }

    public int getMnsCode() {
        return mnsCode;
    }

    public boolean isNeedRetry() {
        return needRetry;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(command);
        dest.writeByteArray(data);
        dest.writeInt(mnsCode);
        dest.writeInt(needRetry ? 1 : 0);
    }

    public static final Creator<PacketData> CREATOR = new Creator<PacketData>() {
        @Override
        public PacketData createFromParcel(Parcel in) {
            return new PacketData(in.readString(), in.createByteArray(), in.readInt(), in.readInt() != 0);
        }

        @Override
        public PacketData[] newArray(int size) {
            return new PacketData[size];
        }
    };
}
