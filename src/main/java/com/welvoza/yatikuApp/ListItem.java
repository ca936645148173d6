/*
 * Holds a row's type code, an integer-keyed map of values and a DownInfo, keeping the given map
 * itself.
 */
package com.welvoza.yatikuApp;

import java.util.HashMap;
import java.util.Map;

public class ListItem {
    public int mType;

    public Map<Integer,Object> mMap;

    public DownInfo downInfo;

    public ListItem(int mType, HashMap<Integer, Object> map, DownInfo downInfo) {
        this.mType = mType;
        mMap = map;
        this.downInfo = downInfo;
    }

}
