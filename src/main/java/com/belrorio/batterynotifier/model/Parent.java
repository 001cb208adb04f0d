/*
 * Mutable holder for one file-list entry, filled through setters and read back through getters.
 * Every field starts at the Java default, null or 0, until its setter runs. So an entry whose type
 * was never set reads as type 0, the folder type.
 */
package com.belrorio.batterynotifier.model;

/**
 * A row of FileExplorer: an entry's name and texts, its type (0 for a folder, 1 for a file) and
 * the drawable of its coloured marker.
 */
public class Parent {
    private String name;
    private String text1;
    private String text2;
    private String text3;
    private String text4;
    private String text9;
    /**
     * Kept as a plain int, so any value other than 0 or 1 is stored as given.
     */
    private int type;
    private String itemServiceKeyword;
    /**
     * Holds a drawable resource id, so the default 0 refers to no drawable at all.
     */
    private int color;

    public void setName(String name) {
        this.name = name;
    }

    public String getText1() {
        return text1;
    }

    public void setText1(String text1) {
        this.text1 = text1;
    }

    public String getText2() {
        return text2;
    }

    public void setText2(String text2) {
        this.text2 = text2;
    }

    public String getText3() {
        return text3;
    }

    public String getText4() {
        return text4;
    }

    public String getText9() {
        return text9;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setItemServiceKeyword(String itemServiceKeyword) {
        this.itemServiceKeyword = itemServiceKeyword;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }
}
