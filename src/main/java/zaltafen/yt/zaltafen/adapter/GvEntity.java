package zaltafen.yt.zaltafen.adapter;

/**
 * One entry of a grid menu: the name shown on the button, and an optional tag the screen uses to
 * tell entries apart without comparing the shown (translated) name.
 */
public class GvEntity {

    /** 显示名称 */
    private String name;
    /** 标记 */
    private String tag;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
