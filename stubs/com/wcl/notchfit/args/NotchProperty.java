// Stand-in for the notch library's result (not served): whether the screen has a cutout.
package com.wcl.notchfit.args;

public class NotchProperty {
    private final boolean notchEnable;

    public NotchProperty(boolean notchEnable) {
        this.notchEnable = notchEnable;
    }

    public boolean isNotchEnable() {
        return notchEnable;
    }
}
