package com.fenvoto.mpua.entity;

/**
 * Name/value cell of the feedback-compensation grids (ItemFeed1Adapter). Set only in the
 * constructor; later values are shown through ItemFeed1Adapter.notifyContent.
 */
public class FeedInfoEntity {
    private final String name;
    private final String info;

    public FeedInfoEntity(String name, String info) {
        this.name = name;
        this.info = info;
    }

    public String getName() {
        return name;
    }

    public String getInfo() {
        return info;
    }
}
