// Stand-in for the Baidu location SDK (not served): a nearby point of interest (the stand-in never finds any)
package com.baidu.location;

public class Poi {
    private final String name;

    public Poi(String name) { this.name = name; }

    public String getName() { return name; }
}
