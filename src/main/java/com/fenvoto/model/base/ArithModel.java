/*
 * Declares an empty public class with no fields or methods.
 */
package com.fenvoto.model.base;

public class ArithModel {

}
