/*
 * Receives the outcome of a package load: either the element list, or an error code with a
 * message.
 */
package com.garrilin.mnk.controller.parameterPackage;

import com.garrilin.mnk.constants.PackageErrors;

import java.util.List;

public interface LoadCallback {

    void onPackage(List packageElements);
    void onError(PackageErrors errorCode, String error);
}
