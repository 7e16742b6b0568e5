/*
 * Holds a single public int counter named leaf_turntable_num.
 */
package com.syvitia.sdk.unity;

public class LeafTurntableNum {
    public int leaf_turntable_num;
}
