// Stand-in for the Baidu navigation SDK (not served): voice prompts (the stand-in speaks nothing)
package com.baidu.navisdk.adapter;

import android.content.Context;
import android.os.Handler;

public interface IBNTTSManager {
    void initTTS(Context context, String appFolderName, String appId, String appKey, String secretKey);
    void setOnTTSStateChangedListener(IOnTTSPlayStateChangedListener listener);
    void setOnTTSStateChangedHandler(Handler handler);

    interface IOnTTSPlayStateChangedListener {
        void onPlayStart();
        void onPlayEnd(String speechId);
        void onPlayError(int code, String message);
    }
}
