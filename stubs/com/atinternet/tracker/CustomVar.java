/*
 * Stand-in for the AT Internet SDK's CustomVar (not served; see ATInternet): one custom variable.
 */
package com.atinternet.tracker;

public class CustomVar {

    public enum CustomVarType {
        App, Screen
    }

    private final int varId;
    private final String value;
    private final CustomVarType type;

    CustomVar(int varId, String value, CustomVarType type) {
        this.varId = varId;
        this.value = value;
        this.type = type;
    }

    public int getVarId() {
        return varId;
    }

    public String getValue() {
        return value;
    }

    public CustomVarType getType() {
        return type;
    }

    /** "x1" for App variable 1, "f1" for Screen variable 1 (the SDK's parameter names). */
    String getKey() {
        return (type == CustomVarType.Screen ? "f" : "x") + varId;
    }

    @Override
    public String toString() {
        return getKey() + "=" + value;
    }
}
