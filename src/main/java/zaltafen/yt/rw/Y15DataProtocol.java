/*
 * Empty subclass of DataProtocol that adds no fields or behavior.
 */
package zaltafen.yt.rw;

public class Y15DataProtocol extends DataProtocol{

}
