/*
 * Declares an empty public class with no fields or methods.
 */
package com.fenvoto.mpua.models;

public class SqlModel {
}
