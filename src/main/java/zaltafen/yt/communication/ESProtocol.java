/*
 * A concrete subclass of Protocol that adds no fields or behaviour of its own.
 */
package zaltafen.yt.communication;

public class ESProtocol extends Protocol {}
