package zaltafen.yt.util;

/**
 * The description of one fault code: its title, rank (level) and reset method.
 */
public class MFCUtil {
    private String title;
    private String rank;
    private String returnMethod;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getRank() {
        return rank;
    }

    public void setRank(String rank) {
        this.rank = rank;
    }

    public String getReturnMethod() {
        return returnMethod;
    }

    public void setReturnMethod(String returnMethod) {
        this.returnMethod = returnMethod;
    }
}
