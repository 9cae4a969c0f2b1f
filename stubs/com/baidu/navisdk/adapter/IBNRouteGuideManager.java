// Stand-in for the Baidu navigation SDK (not served): turn-by-turn guidance following the device's GPS fixes
package com.baidu.navisdk.adapter;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;
import com.baidu.navisdk.adapter.struct.BNGuideConfig;

public interface IBNRouteGuideManager {
    /** Starts guidance and returns its (empty) view. */
    View onCreate(Activity activity, BNGuideConfig config);
    void onStart();
    void onResume();
    void onPause();
    void onStop();
    void onDestroy(boolean quit);
    void onForeground();
    void onBackground();
    void onConfigurationChanged(Configuration config);
    void onPictureInPictureModeChanged(boolean inPictureInPicture, Configuration config);
    void minimize();
    void setNaviListener(IBNaviListener listener);
    void setNaviViewListener(IBNaviViewListener listener);
    void resetEndNodeInNavi(BNRoutePlanNode node);
    void stopNavi();
    void forceQuitNaviWithoutDialog();
}
