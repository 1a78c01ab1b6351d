package com.mi.milink.sdk.exception;

import android.os.Parcel;
import android.os.Parcelable;

import com.mi.milink.core.exception.CoreException;

/**
 * 业务请求失败(可跨进程传递：错误码和信息)
 */
public class ResponseException extends CoreException implements Parcelable {
    public ResponseException(int code, String message) {
        super(code, message);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(getCode());
        dest.writeString(getMessage());
    }

    public static final Creator<ResponseException> CREATOR = new Creator<ResponseException>() {
        @Override
        public ResponseException createFromParcel(Parcel in) {
            return new ResponseException(in.readInt(), in.readString());
        }

        @Override
        public ResponseException[] newArray(int size) {
            return new ResponseException[size];
        }
    };
}
