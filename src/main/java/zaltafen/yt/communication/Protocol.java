/*
 * An empty abstract base type that protocol classes such as ESProtocol extend.
 */
package zaltafen.yt.communication;

public abstract class Protocol {
}
