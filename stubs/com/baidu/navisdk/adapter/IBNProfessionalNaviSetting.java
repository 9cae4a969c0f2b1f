// Stand-in for the Baidu navigation SDK (not served): guidance settings, kept per scene
package com.baidu.navisdk.adapter;

public interface IBNProfessionalNaviSetting {
    int DAY_NIGHT_MODE_AUTO = 1;
    int DAY_NIGHT_MODE_DAY = 2;
    int DAY_NIGHT_MODE_NIGHT = 3;

    void setFullViewMode(int scene, int mode);
    void setDayNightMode(int scene, int mode);
    /** The mode last set for scene, else DAY_NIGHT_MODE_AUTO. */
    int getDayNightMode(int scene);
}
