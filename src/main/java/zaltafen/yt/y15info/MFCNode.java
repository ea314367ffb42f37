/*
 * Holds one tree node: ten public fields set once by the constructor, a parent link and a child
 * list.
 */
package zaltafen.yt.y15info;

import java.util.ArrayList;
import java.util.List;

public class MFCNode {
    public String code;
    public String level;
    public String type;
    public String content;
    public String value;
    public String address;
    public String number;
    public String operation;
    public int mask;
    public int length;
    private MFCNode parentNode;
    /**
     * getChildList returns this raw list as it is, so callers add children to it directly.
     * setParentNode never touches it, so the parent and child links must be set separately.
     */
    private List childList = new ArrayList();

    /**
     * In the parameter order, length1 comes before mask1.
     */
    public MFCNode(String code1, String level1, String type1, String content1, String value1, String address1, String number1, String operation1, int length1, int mask1) {
        this.code = code1;
        this.level = level1;
        this.type = type1;
        this.content = content1;
        this.value = value1;
        this.address = address1;
        this.number = number1;
        this.operation = operation1;
        this.mask = mask1;
        this.length = length1;
    }

    public void setParentNode(MFCNode parentNode) {
        this.parentNode = parentNode;
    }

    public List getChildList() {
        return childList;
    }
}
