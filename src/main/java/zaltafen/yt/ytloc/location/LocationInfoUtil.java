package zaltafen.yt.ytloc.location;

/**
 * One line of the location test list: its number, the result text and when it came.
 */
public class LocationInfoUtil {
    private int id;
    private String info, time;

    public LocationInfoUtil() {
    }

    public LocationInfoUtil(int id, String info, String time) {
        this.id = id;
        this.info = info;
        this.time = time;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
