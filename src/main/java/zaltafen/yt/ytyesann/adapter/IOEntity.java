package zaltafen.yt.ytyesann.adapter;

/**
 * One IO or fault lamp: its name and whether it is on.
 */
public class IOEntity {

    private String name;
    private boolean lamp;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isLamp() {
        return lamp;
    }

    public void setLamp(boolean lamp) {
        this.lamp = lamp;
    }
}
