/*
 * Declares a public class with no fields, constructors or methods.
 */
package com.garrilin.mnk.controller.parameterRead;

public class ParameterEntity {
}
