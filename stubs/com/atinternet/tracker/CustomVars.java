/*
 * Stand-in for the AT Internet SDK's CustomVars (not served; see ATInternet): the custom variables
 * of a screen.
 */
package com.atinternet.tracker;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CustomVars {

    private final List<CustomVar> list = new ArrayList<>();

    public CustomVar add(int varId, String value, CustomVar.CustomVarType type) {
        CustomVar tmpVar = new CustomVar(varId, value);
        list.add(tmpVar);
        return tmpVar;
    }

    /** Keyed as in the hit: "x" + id. */
    Map<String, String> asMap() {
        Map<String, String> tmpMap = new LinkedHashMap<>();
        for (CustomVar tmpVar : list) {
            tmpMap.put(tmpVar.getKey(), tmpVar.getValue());
        }
        return tmpMap;
    }
}
