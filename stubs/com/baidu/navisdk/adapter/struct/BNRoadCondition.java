// Stand-in for the Baidu navigation SDK (not served): traffic condition of a road stretch (the stand-in never sends any)
package com.baidu.navisdk.adapter.struct;

public class BNRoadCondition {
}
