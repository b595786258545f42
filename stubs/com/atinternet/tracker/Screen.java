/*
 * Stand-in for the AT Internet SDK's Screen (not served; see ATInternet): sendView records a
 * "screen"/"view" hit with name, chapter1-3, level2 and the custom variables.
 */
package com.atinternet.tracker;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Collects a screen's name and chapters, with chainable setters that return this; sendView passes
 * them, level2 and the custom variables to the tracker as one ordered field map.
 */
public class Screen {

    private final Tracker tracker;
    private final String name;
    private final String chapter1;
    private String chapter2;
    private String chapter3;
    private int level2 = -1;
    private final CustomVars customVars = new CustomVars();

    Screen(Tracker tracker, String name, String chapter1) {
        this.tracker = tracker;
        this.name = name;
        this.chapter1 = chapter1;
    }

    public Screen setLevel2(int level2) {
        this.level2 = level2;
        return this;
    }

    public Screen setChapter2(String chapter2) {
        this.chapter2 = chapter2;
        return this;
    }

    public Screen setChapter3(String chapter3) {
        this.chapter3 = chapter3;
        return this;
    }

    public CustomVars CustomVars() {
        return customVars;
    }

    public void sendView() {
        Map<String, Object> tmpFields = new LinkedHashMap<>();
        tmpFields.put("name", name);
        tmpFields.put("chapter1", chapter1);
        tmpFields.put("chapter2", chapter2);
        tmpFields.put("chapter3", chapter3);
        tmpFields.put("level2", level2);
        tmpFields.put("customVars", customVars.asMap());
        tracker.send("screen", "view", tmpFields);
    }
}
