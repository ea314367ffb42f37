package com.garrilin.mnk.mnk;

/**
 * One row of ProgramActivity: the program's owner (board) and its version, which names the asset
 * "<version>.bin".
 */
public class ProgramEntity {
    private String name;
    private String version;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
