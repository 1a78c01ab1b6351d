package com.example.mylibrary;

public interface EnterCallback {
    void enter();
}
