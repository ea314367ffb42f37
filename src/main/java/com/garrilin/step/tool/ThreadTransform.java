/*
 * Declares a public class that has no members.
 */
package com.garrilin.step.tool;

public class ThreadTransform {
}
