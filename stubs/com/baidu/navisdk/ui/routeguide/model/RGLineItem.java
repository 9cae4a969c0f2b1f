// Stand-in for the Baidu navigation SDK (not served): one lane of a lane-guidance update (the stand-in never sends any)
package com.baidu.navisdk.ui.routeguide.model;

public class RGLineItem {
}
