/*
 * Plain data holder for a name, three string values and an int flag; the strings start as null,
 * and flag has no setter here and starts at 0.
 */
package zaltafen.yt.ytentann;

public class SDSUtil {

    private String name;
    private String value_t;
    private String value_a;
    private String value_c;

    private int flag;


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue_t() {
        return value_t;
    }

    public void setValue_t(String value_t) {
        this.value_t = value_t;
    }

    public String getValue_a() {
        return value_a;
    }

    public void setValue_a(String value_a) {
        this.value_a = value_a;
    }

    public String getValue_c() {
        return value_c;
    }

    public void setValue_c(String value_c) {
        this.value_c = value_c;
    }

    public int getFlag() {
        return flag;
    }
}
