// Stand-in for the wrapper SDK's application base class (not served): a plain Application.
package com.gpc.wrapper.util.backgroundcheck;

import android.app.Application;

public class SDKMultiDexApplication extends Application {
}
