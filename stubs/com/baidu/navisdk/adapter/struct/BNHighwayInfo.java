// Stand-in for the Baidu navigation SDK (not served): highway guidance info (the stand-in never sends any)
package com.baidu.navisdk.adapter.struct;

public class BNHighwayInfo {
}
