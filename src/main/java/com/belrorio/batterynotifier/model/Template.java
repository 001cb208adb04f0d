package com.belrorio.batterynotifier.model;

/**
 * A stored battery template of a category (CHARGING_LEVEL, DISCHARGING_LEVEL, PLUGGED or
 * UNPLUGGED): the level in percent, whether it has fired (0 or 1) and its task: a sound of type
 * RINGTONE (a ringtone URI in path) or MEDIA (a file path), or a spoken text of type TTS.
 */
public class Template {
    private long id;
    private int level;
    private int fired;
    private String type;
    private String path;
    private String text;

    public Template(long id, int level, int fired, String type, String path, String text) {
        this.id = id;
        this.level = level;
        this.fired = fired;
        this.type = type;
        this.path = path;
        this.text = text;
    }

    public long getId() {
        return id;
    }

    public int getLevel() {
        return level;
    }

    public int getFired() {
        return fired;
    }

    public String getType() {
        return type;
    }

    public String getPath() {
        return path;
    }

    public String getText() {
        return text;
    }
}
