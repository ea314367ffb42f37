/*
 * Callbacks for VariableOperator.read: each group's results, errors and timeouts, then completion.
 */
package com.garrilin.mnk.controller.variable;

import com.garrilin.mnk.model.parameter.Variable;

import java.util.List;

public interface VariableReader {
    void onRead(List<Variable> variables);
    void onComplete();
    void onError(List<Variable> variables, int error);
    void onTimeout(List<Variable> variables);
}
