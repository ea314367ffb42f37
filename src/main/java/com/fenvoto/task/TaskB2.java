/*
 * Declares TaskB2, an empty class with no fields or methods.
 */
package com.fenvoto.task;

public class TaskB2 {
}
