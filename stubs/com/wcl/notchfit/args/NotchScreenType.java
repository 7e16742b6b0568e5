// Stand-in for the notch library's screen types (not served).
package com.wcl.notchfit.args;

public enum NotchScreenType {
    FULL_SCREEN
}
