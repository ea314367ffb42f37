/*
 * Empty class that declares no fields, constructors or methods.
 */
package zaltafen.yt.rw;

public class RWData {

}
