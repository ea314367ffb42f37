/*
 * Holds only an empty nested interface, ICheckUserData, with no methods.
 */
package com.garrilin.mnk.controller;

public class MainController {
    public interface ICheckUserData{
    };
}
