/*
 * Receives grouped register ranges from the fetched parameter list, or a coded error or exception.
 */
package com.garrilin.mnk.controller.parameterPackage;

import com.garrilin.mnk.constants.PackageErrors;

import java.util.List;

public interface ExportParamCallback {

    void onPackage( List list);

    void onError(PackageErrors errorCode, String errorMessage);

    void throwError(Exception ex);

}
