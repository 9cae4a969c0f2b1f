// Stand-in for the Baidu navigation SDK (not served): engine initialisation
package com.baidu.navisdk.adapter;

import android.content.Context;

public interface IBaiduNaviManager {
    /** Always succeeds: on the main thread calls initStart, onAuthResult(0, "") and initSuccess. */
    void init(Context context, String sdcardRootPath, String appFolderName, INaviInitListener listener);

    boolean isInited();

    interface INaviInitListener {
        default void onAuthResult(int status, String msg) {}
        default void initStart() {}
        default void initSuccess() {}
        default void initFailed(int errCode) {}
    }
}
