/*
 * Declares an empty public class with no fields, methods or behaviour.
 */
package com.fenvoto.mpua;

public class Y15Test {
}
