/*
 * Stand-in for the AT Internet SDK's CustomVar (not served; see ATInternet): one custom variable.
 */
package com.atinternet.tracker;

public class CustomVar {

    public enum CustomVarType {
        App
    }

    private final int varId;
    private final String value;

    CustomVar(int varId, String value) {
        this.varId = varId;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** "x1" for App variable 1 (the SDK's parameter name). */
    String getKey() {
        return "x" + varId;
    }
}
