/*
 * Declares an empty public class with no fields or methods.
 */
package com.garrilin.mnk.mnk;

public class MnkApi {
}
