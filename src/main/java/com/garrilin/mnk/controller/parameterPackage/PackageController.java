/*
 * Runs two operations over a device connection. Loading reads basic device data and checks the
 * device type. It then keeps the software version, reads the ElevNo and hands that to
 * ImportPackageLoader, which reports through LoadCallback. Importing runs shakeHand and then
 * authThree verification, loads the parameter table on a worker thread and orders the elements
 * with ImportParameterHelper. It writes them one register at a time, each write started from the
 * previous reply, then restores authority and reports completion. Import needs the software
 * version that a successful load stores.
 */
package com.garrilin.mnk.controller.parameterPackage;

import android.content.Context;

import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.StringUtils;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garrilin.mnk.bluetooth.BluetoothConnection;
import com.garrilin.mnk.bluetooth.Options;
import com.garrilin.mnk.constants.AuthType;
import com.garrilin.mnk.constants.PackageErrors;
import com.garrilin.mnk.controller.ConnectionController;
import com.garrilin.mnk.controller.ImportPackageLoader;
import com.garrilin.mnk.model.PackageElement;
import com.garrilin.mnk.model.database.User;
import com.garrilin.mnk.model.parameter.ParameterTable;
import com.garrilin.mnk.protocol.Adu;
import com.garrilin.mnk.protocol.AduReceiver;
import com.garrilin.mnk.protocol.MultiWriteCallback;
import com.garrilin.mnk.protocol.MultiWriteHelper;
import com.garrilin.mnk.tools.ActivityUtils;
import com.garrilin.mnk.tools.PathUtils;
import com.garrilin.mnk.tools.TaskUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

import zaltafen.yt.R;
import zaltafen.yt.util.LogModel;

public class PackageController extends ConnectionController {
    private final BluetoothConnection connection;
    private final User user;
    private final Context context;

    /**
     * When false, the first write that answers with an error stops the import; when true, such
     * writes are recorded and skipped. Timeouts stop it either way.
     */
    private boolean skipFailedParameter = false;
    /**
     * Maps a PackageElement to the error code its write got; cleared just before each write pass.
     */
    private final HashMap failedParameters = new HashMap();
    /**
     * Parameter table variables, filled by initParameterTable on the worker thread and reused by
     * later imports.
     */
    private List variables;
    private List packageElements;
    /**
     * Set only by a successful readBasicData; it selects which parameter table file the import
     * reads.
     */
    private String softwareVersion;

    /**
     * connection goes to the superclass for verification and basic reads, and is kept here for the
     * direct register writes.
     */
    public PackageController(Context context, BluetoothConnection connection, User user) {
        super(connection);
        this.connection = connection;
        this.user = user;
        this.context = context;
    }

    //跳过写入失败的参数
    public void setSkipFailedParameter(boolean skipFailedParameter) {
        this.skipFailedParameter = skipFailedParameter;
    }

    /**
     * Runs readBasicData, then readElevNo, then loadPackage; a failure at any step ends the load
     * with a single onError.
     */
    public void startLoad(LoadCallback callback) {
        readBasicData(callback);
    }

    public void startImport(List list, ImportCallback callback) {
        // Progress 0 is reported before verification starts.
        callback.onProgress(0);
        this.packageElements = list;
        shakeHandAndAuth(new VerityCallback() {
            @Override
            public void onVerity() {
                // File reading, JSON parsing and sorting run on a new thread; each outcome is
                // passed back through TaskUtils.runOnMainThread before the callback is used.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        initParameterTable();
                        if (variables != null && variables.size() > 0) {
                            ImportParameterHelper helper = new ImportParameterHelper();
                            List<PackageElement> list = helper.sort(packageElements, variables);
                            TaskUtils.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    //写之前清空map
                                    failedParameters.clear();
                                    // Writing starts at index 0 of the sorted list, and only this
                                    // pass's failures are kept in the just-cleared map.
                                    writePackageParameters(list, callback, 0);
                                }
                            });

                        } else {
                            TaskUtils.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onError("未找到参数表");
                                }
                            });
                        }
                    }
                }).start();
            }

            @Override
            public void onError(int error) {
                callback.onError("权限交互响应错误码：" + error);
            }

            @Override
            public void onTimeout() {
                callback.onError("权限交互超时");
            }
        });
    }


    private void readBasicData(LoadCallback callback) {
        startBasicData(new BasicCallback() {

            @Override
            public void onBasic(int feature, int deviceTypeCode, String swVer) {
                // Only device type code 0x175 is accepted; any other code ends the load before the
                // version is stored.
                if (deviceTypeCode != 0x175) {
                    callback.onError(PackageErrors.UnsupportedBoard, ActivityUtils.getString(R.string.unsupported_device));
                } else {
                    softwareVersion = swVer;
                    // The version is stored before going on, because import later uses it to
                    // locate the parameter table.
                    readElevNo(callback);
                }
            }

            @Override
            public void onError(int code) {
                callback.onError(PackageErrors.ReadBasic, ActivityUtils.getString(R.string.get_factory_basic_failed));
            }

            @Override
            public void onTimeout() {
                callback.onError(PackageErrors.ReadBasic, ActivityUtils.getString(R.string.get_factory_basic_timeout));
            }
        });
    }

    private void readElevNo(LoadCallback callback) {
        startReadElevNo(new ElevNoCallback() {
            @Override
            public void onElevNo(String elevNo) {
                // An empty ElevNo is reported as EmptyElevNo, but with the same message as a
                // failed read.
                if (elevNo.isEmpty()) {
                    callback.onError(PackageErrors.EmptyElevNo, ActivityUtils.getString(R.string.get_factory_basic_failed));
                } else {
                    loadPackage(elevNo, callback);
                }
            }

            @Override
            public void onError(int code) {
                callback.onError(PackageErrors.ElevNo, ActivityUtils.getString(R.string.get_factory_basic_failed));
            }

            @Override
            public void onTimeout() {
                callback.onError(PackageErrors.ElevNo, ActivityUtils.getString(R.string.get_factory_basic_timeout));
            }
        });
    }

    private void loadPackage(String elevNo, LoadCallback callback) {
        // The caller's callback goes straight to the loader, so onPackage and any later error come
        // from there.
        ImportPackageLoader.load(context, user, elevNo, callback);
    }

    /**
     * Writes the p-th group with one MultiWriteHelper call and moves to the next group from
     * onComplete; once p is past the last group, it restores authority instead. Each group is
     * written from its first element's address for group.size() registers, so its addresses are
     * taken as consecutive.
     */
    private void importInternal(final List groups, final int p, final ImportCallback callback) {
        LogModel.i("YT**PackageController", "importInternal," + p);
        if (p >= groups.size()) {
            // Completion is reported only from onFinal; onAdu replies are ignored.
            recoveryAuthority(new AduReceiver() {
                @Override
                public void onAdu(Adu adu) {
                }

                @Override
                public void onError(int error) {
                    callback.onError(StringUtils.format("恢复[%d]级权限错误码：%d", 1, error));
                }

                @Override
                public void onAduTimeout() {
                    callback.onError(StringUtils.format("恢复[%d]级权限响应超时", 1));
                }

                @Override
                public void onFinal() {
                    callback.onComplete();
                }
            });
            return;
        }

        final List<PackageElement> group = (List<PackageElement>) groups.get(p);
        final int startAddress = group.get(0).address;
        final int length = group.size();
        // Uses two bytes per register, high byte first: the value 0x1234 becomes 0x12, 0x34, and
        // bits above 16 are dropped by the byte casts.
        byte[] buffer = new byte[length * 2];
        for (int i = 0; i < length; i++) {
            buffer[i * 2] = (byte) (group.get(i).value >> 8);
            buffer[i * 2 + 1] = (byte) group.get(i).value;
        }
        LogModel.i("YT**PackageController", startAddress + "," + zaltafen.yt.util.StringUtils.ByteArrayToString(buffer));
        LogModel.i("YT**PackageController", String.format("%04X", startAddress) + "," + length);
        MultiWriteHelper.write(connection, startAddress, length, buffer, new MultiWriteCallback() {
            @Override
            public void onWrite(int address) {
                int total = 0;
                int current = 0;
                for (int i = 0; i < groups.size(); i++) {
                    total += ((List) groups.get(i)).size();
                    if (i < p) {
                        current += ((List) groups.get(i)).size();
                    }
                }
                // Adds the registers done in earlier groups to those up to address in this group.
                // Example: groups of 4 and 6, p = 1, startAddress 0x100 and address 0x102 give (4
                // + 3) * 100 / 10 = 70.
                int progress = (current + (address - startAddress + 1)) * 100 / total;
                callback.onProgress(progress);
            }

            @Override
            public void onError(int address, int error) {
                // An error or timeout ends the import here; onComplete is not reached, so later
                // groups are not written.
                callback.onError(StringUtils.format("写地址[%s]响应错误码：%d", ConvertUtils.int2HexString(address), error));
            }

            @Override
            public void onTimeout(int address) {
                callback.onError(StringUtils.format("写地址[%s]响应超时", ConvertUtils.int2HexString(address)));
            }

            @Override
            public void onComplete() {
                importInternal(groups, p + 1, callback);
            }
        });
    }

    /**
     * Chains two verify calls: shakeHand first, and only on its success authThree with the
     * caller's callback, so the caller's onVerity means both passed. An error or timeout in either
     * step goes to the caller.
     */
    private void shakeHandAndAuth(final VerityCallback callback) {
        VerityCallback internalCallback = new VerityCallback() {
            @Override
            public void onVerity() {
                verify(AuthType.authThree, callback);
            }

            @Override
            public void onError(int error) {
                callback.onError(error);
            }

            @Override
            public void onTimeout() {
                callback.onTimeout();
            }
        };
        verify(AuthType.shakeHand, internalCallback);
    }

    //初始化参数表(读取本地json；没有时variables为空，导入报"未找到参数表")
    private void initParameterTable() {
        // Loaded at most once per controller; later imports reuse the same variables.
        if (variables == null || variables.isEmpty()) {
            ObjectMapper mapper = new ObjectMapper();
            try {
                File file = new File(PathUtils.parameterTablePath(context, softwareVersion));
                // A missing file leaves variables as they were, so startImport reports that no
                // parameter table was found.
                if (file.exists()) {
                    ParameterTable parameterTable = mapper.readValue(file, ParameterTable.class);
                    variables = parameterTable.getParameter().getVariables();
                }
            } catch (IOException e) {
                LogModel.printEx("YT**PackageController", e);
            }
        }
    }

    /**
     * Writes element p as a single-register Adu and moves on to p + 1 only from the reply
     * callback, so at most one write is outstanding. Once p is past the end, it restores authority
     * and then calls onComplete.
     */
    private void writePackageParameters(List resultList, ImportCallback callback, int p) {
        if (p >= resultList.size()) {
            recoveryAuthority(new AduReceiver() {
                @Override
                public void onAdu(Adu adu) {
                }

                @Override
                public void onError(int error) {
                    callback.onError(StringUtils.format("恢复[%d]级权限错误码：%d", 1, error));
                }

                @Override
                public void onAduTimeout() {
                    callback.onError(StringUtils.format("恢复[%d]级权限响应超时", 1));
                }

                @Override
                public void onFinal() {
                    callback.onComplete();
                }
            });
            return;
        }
        int address = ((PackageElement) resultList.get(p)).address;
        final int index = p;
        Adu adu = Adu.write(address, ((PackageElement) resultList.get(p)).value);
        connection.sendWithOptions(adu.pack(), new Options(2000L, true, 3), new AduReceiver() {
            @Override
            public void onAdu(Adu adu) {
                // Progress counts the elements before this one: with 4 elements the replies report
                // 0, 25, 50 and 75. This method never sends 100; completion comes through
                // onComplete.
                int p = index * 100 / resultList.size();
                callback.onProgress(p);
                writePackageParameters(resultList, callback, index + 1);
            }

            @Override
            public void onError(int error) {
                // With skipping on, the element and its error code are recorded and the next
                // element is written, so the pass still reaches onComplete.
                if (skipFailedParameter) {
                    LogUtils.d(StringUtils.format("写地址[%s]响应错误码：%d", ConvertUtils.int2HexString(address), error));
                    failedParameters.put(resultList.get(index), error);
                    writePackageParameters(resultList, callback, index + 1);
                    return;
                }
                callback.onError(StringUtils.format("写地址[%s]响应错误码：%d", ConvertUtils.int2HexString(address), error));
            }

            @Override
            public void onAduTimeout() {
                // Timeouts are never skipped, even with skipFailedParameter set.
                callback.onError(StringUtils.format("写地址[%s]响应超时", ConvertUtils.int2HexString(address)));
            }
        });
    }
}
