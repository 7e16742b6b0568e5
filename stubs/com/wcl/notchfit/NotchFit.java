// Stand-in for the notch library (not served): it asks the activity's window for a display
// cutout and, for FULL_SCREEN, lets the window lay its content into it.
package com.wcl.notchfit;

import android.app.Activity;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import com.wcl.notchfit.args.NotchProperty;
import com.wcl.notchfit.args.NotchScreenType;
import com.wcl.notchfit.core.OnNotchCallBack;

public class NotchFit {
    public static void fit(Activity activity, NotchScreenType screenType, OnNotchCallBack callBack) {
        Window window = activity.getWindow();
        boolean hasCutout = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            hasCutout = window.getWindowManager().getDefaultDisplay().getCutout() != null;
            if (screenType == NotchScreenType.FULL_SCREEN) {
                WindowManager.LayoutParams params = window.getAttributes();
                params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(params);
            }
        }
        callBack.onNotchReady(new NotchProperty(hasCutout));
    }
}
