/*
 * Declares the class with an empty nested callback interface and no behaviour.
 */
package zaltafen.yt.fdt.model;

public class H8Model {

    public interface CallBack {
    }

}
