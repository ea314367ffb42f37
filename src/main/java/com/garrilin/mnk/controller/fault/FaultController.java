/*
 * Polls the device's current fault over the register connection and runs a recovery sequence that
 * stores fault history through the DAO. The constructor indexes the global parameter table's fault
 * infos, levels, relations and solutions into maps. loadFaultDetail uses those maps to turn a main
 * and sub code into a FaultDesc. Polling runs on a background thread with its own Looper: each
 * poll reads the main code and then the sub code, and the next poll is posted 2 seconds after the
 * reply, so only one request is in flight. recovery chains ten fault record reads, per-code count
 * reads, a count clear and a reset write, each started from the previous step's callback.
 */
package com.garrilin.mnk.controller.fault;

import android.os.Handler;
import android.os.Looper;

import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.StringUtils;
import com.garrilin.mnk.bluetooth.BluetoothConnection;
import com.garrilin.mnk.database.IDebugDao;
import com.garrilin.mnk.model.FaultDesc;
import com.garrilin.mnk.model.database.FaultCount;
import com.garrilin.mnk.model.database.User;
import com.garrilin.mnk.model.parameter.Fault;
import com.garrilin.mnk.model.parameter.FaultRelation;
import com.garrilin.mnk.model.parameter.Info;
import com.garrilin.mnk.model.parameter.Level;
import com.garrilin.mnk.model.parameter.ParameterTable;
import com.garrilin.mnk.model.parameter.Solution;
import com.garrilin.mnk.protocol.Adu;
import com.garrilin.mnk.protocol.AduParser;
import com.garrilin.mnk.protocol.AduReceiver;
import com.garrilin.mnk.tools.CommonUtils;
import com.garrilin.mnk.tools.DateUtils;
import com.garrilin.mnk.tools.DebugContext;
import com.garrilin.mnk.tools.FaultHelper;
import com.garrilin.mnk.tools.TaskUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FaultController {

    private final BluetoothConnection connection;
    private final IDebugDao debugDao;
    private final User user;
    private final String elevNo;
    /**
     * Lookup tables filled once by the constructor, where a later entry with the same key replaces
     * an earlier one; infoCodeMap is keyed by fault code, relationMap by info ID, the others by
     * their own IDs.
     */
    Map<Integer, Info> infoCodeMap = new HashMap<>();
    Map<String, Solution> solutionMap = new HashMap<>();
    Map<String, FaultRelation> relationMap = new HashMap<>();
    Map<String, Level> levelMap = new HashMap<>();
    /**
     * Looper of the polling thread, set only while it runs; stopFaultRead quits it to end the
     * loop.
     */
    private Looper threadLooper;
    /**
     * isReading is true only while the polling thread runs; isPaused makes polls skip the read but
     * keep rescheduling.
     */
    private boolean isReading = false;
    private boolean isPaused = false;

    public FaultController(BluetoothConnection connection, IDebugDao debugDao, User user,String elevNo) {

        this.connection = connection;
        this.debugDao = debugDao;
        this.user = user;
        this.elevNo=elevNo;

        // 加载故障参数内容
        DebugContext context = DebugContext.getGlobalContext();

        ParameterTable paramTable = context.parameterTable;
        // With no parameter table or fault section the maps stay empty, so loadFaultDetail returns
        // descriptions holding only the two codes.
        if (paramTable == null) {
            return;
        }
        Fault faultParams = paramTable.getFault();
        if (faultParams == null) {
            return;
        }

        if (ObjectUtils.isNotEmpty(faultParams.getInfos())) {
            for (Info info : faultParams.getInfos()) {
                // The code is narrowed to int to match the register value it is looked up with.
                infoCodeMap.put((int) info.getCode(), info);
            }
        }

        if (ObjectUtils.isNotEmpty(faultParams.getSolutions())) {
            for (Solution solution : faultParams.getSolutions()) {
                solutionMap.put(solution.getID(), solution);
            }
        }

        if (ObjectUtils.isNotEmpty(faultParams.getRelations())) {
            for (FaultRelation relation : faultParams.getRelations()) {
                relationMap.put(relation.getInfoID(), relation);
            }
        }

        if (ObjectUtils.isNotEmpty(faultParams.getLevels())) {
            for (Level level : faultParams.getLevels()) {
                levelMap.put(level.getID(), level);
            }
        }
    }

    /**
     * isReading is set before the first post because startFaultReadInternal returns at once while
     * it is false. Looper.loop blocks until stopFaultRead quits the looper, after which the flags
     * and looper reference are cleared. Each call starts a new thread and overwrites threadLooper.
     */
    public void startFaultRead(FaultCallback callback) {
        TaskUtils.runOnBackground(new Runnable() {
            @Override
            public void run() {

                LogUtils.d("start fault thread");
                isReading = true;
                Looper.prepare();
                threadLooper = Looper.myLooper();

                Handler handler = new Handler();
                startFaultReadInternal(handler, true, callback);

                Looper.loop();
                isReading = false;
                threadLooper = null;
                LogUtils.d("end fault thread");
            }
        });
    }

    /**
     * Has no effect unless polling is running; the next scheduled poll performs a read again.
     */
    public void resumeRead() {
        if (!isReading) {
            return;
        }
        LogUtils.d("resume fault read");
        isPaused = false;
    }

    /**
     * Ignored unless polling is running; while paused, the pending poll keeps reposting itself
     * every 2000 ms without sending a request.
     */
    public void pauseRead() {
        if (!isReading) {
            return;
        }
        LogUtils.d("pause fault read");
        isPaused = true;
    }

    /**
     * Quitting the looper drops queued polls and lets the thread clear its state; does nothing if
     * polling never started.
     */
    public void stopFaultRead() {
        if (threadLooper != null) {
            threadLooper.quit();
        }
    }

    /**
     * Schedules one poll on the polling thread's handler, at once for the first poll and 2000 ms
     * later otherwise. Rescheduling happens in the response callbacks, so a new poll is posted
     * only after the previous read answers or fails.
     */
    private void startFaultReadInternal(Handler handler, boolean immediately, FaultCallback callback) {
        if (!isReading) {
            return;
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isReading) {
                    return;
                }
                if (isPaused) {
                    startFaultReadInternal(handler, false, callback);
                    return;
                }
                getCurrentFault(new FaultCallback() {
                    @Override
                    public void onFault(FaultDesc fault) {
                        // The next poll is posted before the caller is notified, so polling
                        // continues even if the caller's callback throws.
                        startFaultReadInternal(handler, false, callback);

                        callback.onFault(fault);
                    }

                    @Override
                    public void onError(String msg) {
                        startFaultReadInternal(handler, false, callback);

                        callback.onError(msg);
                    }
                });
            }
        }, immediately ? 0 : 2000);
    }

    /**
     * Starts the recovery chain at fault record 0; the callback hears only the final reset result
     * or a failure from the count reads or the reset.
     */
    public void recovery(RecoveryCallback callback) {
        getFaultDesc(0, new ArrayList(), callback);
    }

    /**
     * Reads one register at 32768 as the main fault code, then chains to the sub-code read;
     * failures of either read surface as onError text.
     */
    private void getCurrentFault(FaultCallback callback) {
        Adu command = Adu.read(32768, 1);
        connection.send(command.pack(), new AduReceiver() {
            @Override
            public void onAdu(Adu adu) {
                int code = AduParser.singleReadValue(adu);
                getCurrentSubFault(code, callback);
            }

            @Override
            public void onError(int error) {
                callback.onError("获取故障错误码：" + error);
            }

            @Override
            public void onAduTimeout() {
                callback.onError("获取故障响应超时");
            }
        });
    }

    /**
     * Reads the sub code at 32770 and resolves both codes into a FaultDesc, which is null when the
     * main code is 0.
     */
    private void getCurrentSubFault(int mainCode, FaultCallback callback) {
        Adu command = Adu.read(32770, 1);
        connection.send(command.pack(), new AduReceiver() {
            @Override
            public void onAdu(Adu adu) {
                int subCode = AduParser.singleReadValue(adu);
                callback.onFault(loadFaultDetail(mainCode, subCode));
            }

            @Override
            public void onError(int error) {
                callback.onError("获取故障错误码：" + error);
            }

            @Override
            public void onAduTimeout() {
                callback.onError("获取故障响应超时");
            }
        });
    }

    /**
     * Fills the description in steps: info by main code, level by the info's level ID, relation by
     * the info's ID, then the first of the relation's solutions whose code equals subCode. A
     * missing step returns the partly filled object; for example, an unknown main code yields only
     * the two codes.
     */
    private FaultDesc loadFaultDetail(int mainCode, int subCode) {
        // Main code 0 means no active fault, so onFault receives null.
        if (mainCode == 0) {
            return null;
        }

        FaultDesc fault = new FaultDesc(mainCode, subCode);
        fault.info = infoCodeMap.get(mainCode);
        if (fault.info == null) {
            return fault;
        }
        fault.level = levelMap.get(fault.info.getLevel());
        if (fault.level == null) {
            return fault;
        }

        FaultRelation relation = relationMap.get(fault.info.getID());
        if (relation == null) {
            return fault;
        }

        if (ObjectUtils.isEmpty(relation.getSolutions())) {
            return fault;
        }


        // Solution IDs absent from solutionMap are skipped; if none has a matching code, solution
        // stays unset.
        for (String id : relation.getSolutions()) {
            Solution solution = solutionMap.get(id);
            if (solution == null) {
                continue;
            }
            if (solution.getCode() == subCode) {
                fault.solution = solution;
                break;
            }
        }
        return fault;
    }

    /**
     * Reads fault records for num 0 through 9 in turn. Each record starts at the hex address
     * "E<num>00" (num 3 gives E300) and spans 19 registers. After record 9 the collected list is
     * stored, unless it is empty, and the count reads begin.
     */
    private void getFaultDesc(int num, List faults, RecoveryCallback callback) {
        if (num >= 10) {
            if (!faults.isEmpty()) {
                debugDao.insertFaultInfo(faults);
            }
            getFaultCount(0, new ArrayList<FaultCount>(), callback);
            return;
        }

        String startAddress = StringUtils.format("E%d00", num);
        Adu command = Adu.read(ConvertUtils.hexString2Int(startAddress), 19);
        connection.send(command.pack(), new AduReceiver() {
            @Override
            public void onAdu(Adu adu) {
                faults.add(FaultHelper.parseInfo(adu, user.getUser(), elevNo));
            }

            // Read errors and timeouts are only logged; the next record is requested from onFinal.
            @Override
            public void onError(int error) {
                LogUtils.e(StringUtils.format("读取故障[%s]错误码：%d", startAddress, error));
            }

            @Override
            public void onAduTimeout() {
                LogUtils.e(StringUtils.format("读取故障[%s]响应超时", startAddress));
            }

            @Override
            public void onFinal() {
                getFaultDesc(num + 1, faults, callback);
            }
        });
    }

    /**
     * Reads per-code counters for fault codes 1 to 99 in blocks of up to 20 registers from 39441.
     * Code 0 reads 20 registers (codes 1-20) and moves to 20. Code 80 reads min(20,
     * 39539-39521+1)=19 registers (codes 81-99) and moves to 99, which stores the non-zero counts
     * and proceeds to cleanFaultCount. An error or timeout here ends the chain with onError.
     */
    private void getFaultCount(int code, List faultCountList, RecoveryCallback callback) {
        if (code >= 99) {
            if (!faultCountList.isEmpty()) {
                debugDao.insertFaultCount(faultCountList);
            }
            cleanFaultCount(callback);
            return;
        }

        int startAddress = code + 39441;
        int len = Math.min(20, 39539 - startAddress + 1);
        int nextCode = code + len;
        Adu command = Adu.read(startAddress, len);
        connection.send(command.pack(), new AduReceiver() {
            @Override
            public void onAdu(Adu adu) {
                byte[] data = AduParser.multiReadValue(adu);
                // Iterates only over the registers actually returned, while the next block still
                // starts at code plus the requested length.
                int regCount = data.length / 2;
                for (int i = 0; i < regCount; ++i) {
                    int faultCode = code + i + 1;
                    int count = CommonUtils.getRegisterValue(data, i);
                    // Zero counters are not stored.
                    if (count > 0) {
                        faultCountList.add(new FaultCount(user.getUser(),elevNo, faultCode, count, DateUtils.current()));
                    }
                }
                getFaultCount(nextCode, faultCountList, callback);
            }

            @Override
            public void onError(int error) {
                callback.onError(StringUtils.format("获取故障次数[%s]错误码：%d", ConvertUtils.int2HexString(startAddress), error));
            }

            @Override
            public void onAduTimeout() {
                callback.onError(StringUtils.format("获取故障次数[%s]响应超时", ConvertUtils.int2HexString(startAddress)));
            }
        });
    }

    /**
     * Sent after the counts are saved; its errors are only logged, and recoveryInternal is started
     * from onFinal.
     */
    private void cleanFaultCount(RecoveryCallback callback) {
        Adu command = Adu.write(39440, 1);
        connection.send(command.pack(), new AduReceiver() {
            @Override
            public void onAdu(Adu adu) {
            }

            @Override
            public void onError(int error) {
                LogUtils.e(StringUtils.format("清除故障次数错误码：%d", error));
            }

            @Override
            public void onAduTimeout() {
                LogUtils.e("清除故障次数响应超时");
            }

            @Override
            public void onFinal() {
                recoveryInternal(callback);
            }
        });
    }

    /**
     * Final step: onRecovery fires only when a reply arrives, and other outcomes become onError
     * text.
     */
    private void recoveryInternal(RecoveryCallback callback) {
        Adu command = Adu.write(24576, 1);
        connection.send(command.pack(), new AduReceiver() {
            @Override
            public void onAdu(Adu adu) {
                callback.onRecovery();
            }

            @Override
            public void onError(int error) {
                callback.onError("复位故障错误码：" + error);
            }

            @Override
            public void onAduTimeout() {
                callback.onError("复位故障响应超时");
            }
        });
    }
}
