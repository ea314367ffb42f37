package zaltafen.yt.ytyesann.adapter;

/**
 * One name/value row of the escalator screens (base info, live state, oil pump). param is the
 * MPU address behind the value (oil-pump rows, opened in ParamSetActivity); OK marks a positive
 * state (HLAN floor tables). The setters only store values.
 */
public class StateEntity {

    private String name;
    private String info;
    private String param;
    private boolean OK;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public boolean isOK() {
        return OK;
    }

    public void setOK(boolean OK) {
        this.OK = OK;
    }
}
