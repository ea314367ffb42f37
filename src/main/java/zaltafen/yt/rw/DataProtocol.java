/*
 * Empty abstract base type with no members, which Y15DataProtocol extends.
 */
package zaltafen.yt.rw;

public abstract class DataProtocol {

}
