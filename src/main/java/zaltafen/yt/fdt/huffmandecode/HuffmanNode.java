/*
 * Declares an empty class; it has nothing to call.
 */
package zaltafen.yt.fdt.huffmandecode;

public class HuffmanNode {
}
