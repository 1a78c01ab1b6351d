package com.mi.milink.kv;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;

/**
 * 键值存储：基于SharedPreferences，Parcelable以字节保存
 */
public class MiLinkKVStore {
    public final SharedPreferences preferences;

    public MiLinkKVStore(Context context, String name) {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public String getString(String key, String def) {
        return preferences.getString(key, def);
    }

    public <T extends Parcelable> T getParcelable(String key, Parcelable.Creator<T> creator, T def) {
        final String value = preferences.getString(key, null);
        if (value == null) {
            return def;
        }
        final byte[] bytes = Base64.decode(value, Base64.NO_WRAP);
        final Parcel parcel = Parcel.obtain();
        try {
            parcel.unmarshall(bytes, 0, bytes.length);
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    public Editor edit() {
        return new Editor(preferences.edit());
    }

    public static class Editor {
        public final SharedPreferences.Editor editor;

        public Editor(SharedPreferences.Editor editor) {
            this.editor = editor;
        }

        public Editor putString(String key, String value) {
            editor.putString(key, value);
            return this;
        }

        public Editor putParcelable(String key, Parcelable value) {
            if (value == null) {
                return remove(key);
            }
            final Parcel parcel = Parcel.obtain();
            value.writeToParcel(parcel, 0);
            editor.putString(key, Base64.encodeToString(parcel.marshall(), Base64.NO_WRAP));
            parcel.recycle();
            return this;
        }

        public Editor remove(String key) {
            editor.remove(key);
            return this;
        }

        public void apply() {
            editor.apply();
        }
    }
}
