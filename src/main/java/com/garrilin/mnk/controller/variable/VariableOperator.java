/*
 * Reads and writes device registers for Variables over a Bluetooth connection. read splits the
 * variables into runs of consecutive addresses, then readInternal sends one read request per run
 * and starts the next only from the previous request's onFinal callback, so requests go out one at
 * a time. write may first read the current value, then writeInternal sends the write, records old
 * and new values in the modify log through the DAO and updates the Variable. elevNo and user are
 * stamped on each log entry.
 */
package com.garrilin.mnk.controller.variable;

import com.garrilin.mnk.bluetooth.BluetoothConnection;
import com.garrilin.mnk.database.IDebugDao;
import com.garrilin.mnk.model.database.ParaModifyLog;
import com.garrilin.mnk.model.parameter.Variable;
import com.garrilin.mnk.protocol.Adu;
import com.garrilin.mnk.protocol.AduParser;
import com.garrilin.mnk.protocol.AduReceiver;
import com.garrilin.mnk.tools.CommonUtils;
import com.garrilin.mnk.tools.DateUtils;

import java.util.ArrayList;
import java.util.List;

public class VariableOperator {
    private final String elevNo;
    private final BluetoothConnection connection;
    private final String user;
    private final IDebugDao debugDao;

    public VariableOperator(String elevNo, BluetoothConnection connection, String user, IDebugDao debugDao) {
        this.elevNo = elevNo;
        this.connection = connection;
        this.user = user;
        this.debugDao = debugDao;
    }

    /**
     * Groups follow input order, so unsorted or repeated addresses just start new groups; e.g.
     * addresses 100, 101, 102, 105 give groups [100..102] and [105], and 25 consecutive addresses
     * give groups of 20 and 5.
     */
    public void read(List variables, VariableReader reader) {
        // group consecutive addresses, at most 20 per request
        final List<List<Variable>> groups = new ArrayList<>();
        for (Variable variable : (List<Variable>) variables) {
            if (groups.isEmpty()) {
                List<Variable> group = new ArrayList<>();
                group.add(variable);
                groups.add(group);
            } else {
                List<Variable> group = groups.get(groups.size() - 1);
                Variable preVariable = group.get(group.size() - 1);
                if (group.size() < 20 && (preVariable.getAddress() + 1) == variable.getAddress()) {
                    group.add(variable);
                } else {
                    group = new ArrayList<>();
                    group.add(variable);
                    groups.add(group);
                }
            }
        }
        readInternal(groups, 0, reader);
    }

    /**
     * Recursive step: an index past the last group, including an empty input, ends the chain with
     * onComplete.
     */
    private void readInternal(final List<List<Variable>> groups, int index, final VariableReader reader) {
        if (index >= groups.size())  {
            reader.onComplete();
            return;
        }
        final List<Variable> group = groups.get(index);
        // The first variable's address starts the block and the group size is the register count,
        // which holds because each group is consecutive.
        final int address = (int) group.get(0).getAddress();
        final int length = group.size();
        Adu adu = Adu.read(address, length);
        connection.send(adu.pack(), new AduReceiver() {
            @Override
            public void onAdu(Adu adu) {
                byte[] raw = AduParser.multiReadValue(adu);
                for (int i = 0; i < length; i++) {
                    Variable variable = group.get(i);
                    // Register i of the reply belongs to the variable at the start address plus i.
                    int registerValue = CommonUtils.getRegisterValue(raw,i);
                    variable.setRawValue(registerValue);
                }
                reader.onRead(group);
            }

            @Override
            public void onError(int error) {
                reader.onError(group,error);
            }

            @Override
            public void onAduTimeout() {
                reader.onTimeout(group);
            }

            @Override
            public void onFinal() {
                // Continuing here rather than after send keeps only one request in flight at a
                // time.
                readInternal(groups, index + 1, reader);
            }
        });
    }

    public void write(final Variable variable, final int value, final VariableWriter writer) {
        // read the current value first so the modify log has the old value
        if (variable.getRawValue() == 0)  {
            Adu adu = Adu.read((int) variable.getAddress(), 1);
            connection.send(adu.pack(), new AduReceiver() {
                @Override
                public void onAdu(Adu adu) {
                    variable.setRawValue(AduParser.singleReadValue(adu));
                    writeInternal(variable, value, writer);
                }

                @Override
                public void onError(int error) {
                    writer.onError(error);
                }

                @Override
                public void onAduTimeout() {
                    writer.onTimeout();
                }
            });
        } else {
            writeInternal(variable, value, writer);
        }
    }

    private void writeInternal(final Variable variable, final int value, final VariableWriter writer) {
        Adu adu = Adu.write((int) variable.getAddress(), value);
        connection.send(adu.pack(), new AduReceiver() {
            @Override
            public void onAdu(Adu adu) {
                // Built before setRawValue below, so the log's old value is the pre-write value
                // and its new value is the one sent.
                ParaModifyLog log = new ParaModifyLog(user, elevNo, (int) variable.getAddress(),
                variable.getRawValue(), value, DateUtils.current());

                //保存改日志表到本地库
                debugDao.insertParamModifiedLog(log);
                variable.setRawValue(value);
                writer.onWrite();
            }

            @Override
            public void onError(int error) {
                writer.onError(error);
            }

            @Override
            public void onAduTimeout() {
                writer.onTimeout();
            }
        });
    }
}
