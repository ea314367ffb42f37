package zaltafen.yt.util;

/**
 * One row of the current fault list (CurrentAdapter): code, sub code, reset method, description,
 * and a flag (1 marks the row).
 */
public class CurrentUtil {
    private String code;
    private String subCode;
    private String reset;
    private String content;
    private int flag;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getSubCode() {
        return subCode;
    }

    public void setSubCode(String subCode) {
        this.subCode = subCode;
    }

    public String getReset() {
        return reset;
    }

    public void setReset(String reset) {
        this.reset = reset;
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
