package com.gu.mobilead;

// SHOW: shown; CLICK: clicked; OPEN: shown full-screen in the video container; SHIELD: the service blocked it.
public enum GudaAdResult {
    SHOW, CLICK, OPEN, SHIELD, ERROR
}
