package org.apache.commons.jexl2.parser;

import org.apache.commons.jexl2.JexlInfo;

/**
 * Base Jexl AST Node.<br>
 * <p>Jexl specific semantics are that nodes implement JexlInfo.</p>
 */
public abstract class JexlNode extends SimpleNode implements JexlInfo {
    /**
     * Only used by JJTree.
     */
    public String image;

    /**
     * Only used by JJTree.
     * @param i the node id
     */
    public JexlNode(final int i) {
        super(i);
    }

    /**
     * Only used by JJTree.
     * @param p the Jexl parser
     * @param i the node id
     */
    public JexlNode(final Parser p, final int i) {
        super(p, i);
    }

    /**
     * Locates the JexlInfo on this node or one of its parents.
     * @return the most-specific enclosing JexlInfo structure.
     */
    public JexlInfo getInfo() {
        // Walks from this node toward the root. The first node whose value is a JexlInfo wins, so
        // the nearest enclosing info is returned. The result is null if none exists on the path.
        for (JexlNode node = this; node != null; node = node.jjtGetParent()) {
            if (node.value instanceof JexlInfo) {
                return (JexlInfo) node.value;
            }
        }
        return null;
    }

    /**
     * Generates a custom "debugging friendly" version of a node as a string given the source code.
     * @return a debug string
     */
    @Override
    public String debugString() {
        JexlInfo info = getInfo();
        // Without any info the result is an empty string, never null.
        return  info != null
                ?info.debugString()
                : "";
    }
}
