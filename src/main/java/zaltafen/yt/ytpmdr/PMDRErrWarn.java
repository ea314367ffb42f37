/*
 * Declares an empty public class with no fields or methods.
 */
package zaltafen.yt.ytpmdr;

public class PMDRErrWarn {}
