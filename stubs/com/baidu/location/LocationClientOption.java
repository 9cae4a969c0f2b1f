// Stand-in for the Baidu location SDK (not served): request options; only scanSpan and auto-notify change what LocationClient does
package com.baidu.location;

public class LocationClientOption {
    public enum LocationMode { Hight_Accuracy }
    public enum BDLocationPurpose { Transport }

    public boolean openGps;
    public boolean mIsNeedDeviceDirect;
    private LocationMode locationMode = LocationMode.Hight_Accuracy;
    private BDLocationPurpose purpose;
    private String coorType = "gcj02";
    private int scanSpan;
    private boolean ignoreKillProcess, needAltitude, needAddress, needDescribe, needPoiList;
    boolean autoNotify;

    public LocationMode getLocationMode() { return locationMode; }
    public void setLocationMode(LocationMode mode) { locationMode = mode; }
    public String getCoorType() { return coorType; }
    public void setCoorType(String type) { coorType = type; }
    /** Ms between fixes; 0 means a single fix unless auto-notify mode is on. */
    public int getScanSpan() { return scanSpan; }
    public void setScanSpan(int ms) { scanSpan = ms; }
    public boolean isIgnoreKillProcess() { return ignoreKillProcess; }
    public void setIgnoreKillProcess(boolean b) { ignoreKillProcess = b; }
    public boolean isNeedAltitude() { return needAltitude; }
    public void setNeedAltitude(boolean b) { needAltitude = b; }
    public void setIsNeedAddress(boolean b) { needAddress = b; }
    public void setIsNeedLocationDescribe(boolean b) { needDescribe = b; }
    public void setIsNeedLocationPoiList(boolean b) { needPoiList = b; }
    public void setNeedDeviceDirect(boolean b) { mIsNeedDeviceDirect = b; }
    public void setLocationPurpose(BDLocationPurpose p) { purpose = p; }
    /** Deliver every fix as it comes (keeps listening even with scanSpan 0). */
    public void setOpenAutoNotifyMode() { autoNotify = true; }
}
