// Stand-in for the wrapper SDK's Unity player activity (not served): like Unity's player, it
// makes itself UnityPlayer.currentActivity when created.
package com.gpc.wrapper.unity;

import android.app.Activity;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

public class USDKActivity extends Activity {
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        UnityPlayer.currentActivity = this;
    }
}
