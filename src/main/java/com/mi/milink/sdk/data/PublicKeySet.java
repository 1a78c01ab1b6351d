package com.mi.milink.sdk.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * 服务端下发的通道公钥列表
 */
public class PublicKeySet implements Parcelable {
    public final List<PublicKey> keys = new ArrayList<>();

    public PublicKeySet() {
    }

    public void add(PublicKey key) {
        keys.add(key);
    }

    public void remove(PublicKey key) {
        keys.remove(key);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(keys.size());
        for (PublicKey key : keys) {
            dest.writeString(key.keyId);
            dest.writeString(key.publicKey);
        }
    }

    public static final Creator<PublicKeySet> CREATOR = new Creator<PublicKeySet>() {
        @Override
        public PublicKeySet createFromParcel(Parcel in) {
            final PublicKeySet set = new PublicKeySet();
            for (int i = in.readInt(); i > 0; i--) {
                set.add(new PublicKey(in.readString(), in.readString()));
            }
            return set;
        }

        @Override
        public PublicKeySet[] newArray(int size) {
            return new PublicKeySet[size];
        }
    };
}
