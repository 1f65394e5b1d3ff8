package com.appyet.view.observablescrollview;

/** Which way the user last scrolled: UP when the content moved up (towards the end of the list). */
public enum ScrollState {
    STOP, UP, DOWN
}
