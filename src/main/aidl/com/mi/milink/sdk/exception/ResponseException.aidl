package com.mi.milink.sdk.exception;

parcelable ResponseException;
