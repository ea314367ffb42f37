/*
 * Empty class with no fields, methods or constructors.
 */
package com.fenvoto.mpua.models;

public class MfcDispose
{
}
