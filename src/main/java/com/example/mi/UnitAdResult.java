package com.example.mi;

// SHOW: shown; CLICK: clicked; OPEN: shown full-screen; SHIELD: blocked by the config; ERROR: no ad.
public enum UnitAdResult {
    SHOW, CLICK, OPEN, SHIELD, ERROR
}
