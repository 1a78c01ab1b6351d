package com.mi.milink.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * 握手下发的服务器列表
 */
public class ServerProfileSet implements Parcelable {
    public final List<ServerProfile> profiles;

    public ServerProfileSet(List<ServerProfile> profiles) {
        this.profiles = profiles;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(profiles.size());
        for (ServerProfile profile : profiles) {
            dest.writeString(profile.getServerIp());
            dest.writeInt(profile.getServerPort());
        }
    }

    public static final Creator<ServerProfileSet> CREATOR = new Creator<ServerProfileSet>() {
        @Override
        public ServerProfileSet createFromParcel(Parcel in) {
            final ArrayList<ServerProfile> list = new ArrayList<>();
            for (int i = in.readInt(); i > 0; i--) {
                list.add(new ServerProfile(in.readString(), in.readInt()));
            }
            return new ServerProfileSet(list);
        }

        @Override
        public ServerProfileSet[] newArray(int size) {
            return new ServerProfileSet[size];
        }
    };
}
