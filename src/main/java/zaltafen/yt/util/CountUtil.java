package zaltafen.yt.util;

/**
 * One row of a fault count list (CountAdapter): code, count, description, and a flag (1 marks the
 * row).
 */
public class CountUtil {
    private String code;
    private String count;
    private String content;
    private int flag;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }
}
