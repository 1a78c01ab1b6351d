package com.mi.milink.sdk.aidl;

parcelable PacketData;
