/*
 * Runs the preparation sequence against a main board over a Bluetooth connection as a chain of
 * asynchronous steps, where each step's success handler starts the next one, so the order is fixed
 * by the callbacks rather than by a loop. start() clears the per-run buffers, then the chain reads
 * basic data, handshakes, reads the elevator number, runs stored write and read tasks under raised
 * authority, reads fault descriptions and counts, clears the counts, reads statistics and switch
 * state, and finally unlocks the user's level. Results are written into the one PreTaskContext
 * that start() returns and onFinished later receives. Some failures end the chain through
 * callback.onError, while others are only logged and the chain moves on. After the last step a
 * timer re-verifies the user's authority every five minutes until release() is called.
 */
package com.garrilin.mnk.controller;

import android.os.Bundle;

import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.StringUtils;
import com.garrilin.mnk.bluetooth.BluetoothConnection;
import com.garrilin.mnk.constants.AuthType;
import com.garrilin.mnk.constants.DebugErrors;
import com.garrilin.mnk.constants.TaskStep;
import com.garrilin.mnk.database.IDebugDao;
import com.garrilin.mnk.model.database.FaultCount;
import com.garrilin.mnk.model.database.FaultInfo;
import com.garrilin.mnk.model.database.ReadTask;
import com.garrilin.mnk.model.database.ReadTaskLog;
import com.garrilin.mnk.model.database.StatisticalData;
import com.garrilin.mnk.model.database.User;
import com.garrilin.mnk.model.database.WriteTask;
import com.garrilin.mnk.protocol.Adu;
import com.garrilin.mnk.protocol.AduParser;
import com.garrilin.mnk.protocol.AduReceiver;
import com.garrilin.mnk.protocol.MultiWriteCallback;
import com.garrilin.mnk.protocol.MultiWriteHelper;
import com.garrilin.mnk.protocol.SimpleCallback;
import com.garrilin.mnk.tools.CommonUtils;
import com.garrilin.mnk.tools.DateUtils;
import com.garrilin.mnk.tools.DebugContext;
import com.garrilin.mnk.tools.FaultHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import zaltafen.yt.model.VersionModel;
import zaltafen.yt.util.LogModel;
import zaltafen.yt.ytlibs.MyApplication;

/**
 * 开启调试前准备工作控制器
 * 1、检查主控板（厂家代码）；
 * 2、握手并读取电梯编号，编号不空；
 * 3、解除三级权限，执行写入任务，盲写；
 * 4、执行读取任务，存数据库；
 * 5、恢复权限；
 * 6、读当前故障；
 * 7、读取并清除故障次数；
 * 8、获取电梯统计数据，主要是运行次数等；
 * 9、读开关状态（20个opcode，即40个字节）；
 * 10、解除用户对应的权限。
 */
public class PreTaskController extends ConnectionController {

  private final BluetoothConnection connection;
  private final PreTaskCallback callback;
  private final IDebugDao debugDao;
  private final PreTaskContext taskContext;
  private final User user;
  /**
   * Read task results are buffered here and inserted into the database in one batch once every
   * read task has succeeded.
   */
  private final List readLogList = new ArrayList();
  /**
   * Fault descriptions and nonzero fault counts are likewise collected across all reads and
   * inserted once at the end of their phase.
   */
  private final List faultInfoList = new ArrayList();
  private final List faultCountList = new ArrayList();
  /**
   * Loaded from the DAO for the current elevator number in getWriteAndReadTasks; they stay null
   * until the first run reaches that step.
   */
  private List writeTasks;
  private List readTasks;
  /**
   * A non-null timer means the periodic authority refresh is running; it guards against starting a
   * second timer and tells release() whether there is anything to undo.
   */
  private Timer refreshTimer;

  /**
   * The same PreTaskContext is kept for every start() call on this controller, so values from an
   * earlier run remain until a later step overwrites them.
   */
  PreTaskController(DebugContext debugContext, PreTaskCallback callback) {
    super(debugContext.connection);
    LogModel.i("YT**PreTaskController", "111");
    this.connection = debugContext.connection;
    this.debugDao = debugContext.databaseModel;
    this.taskContext = new PreTaskContext();
    this.callback = callback;
    user = debugContext.user;
  }

  /**
   * The buffers are emptied so that a second run does not insert the previous run's rows again.
   */
  public PreTaskContext start() {
    //每次开始调试任务前，都清空数据列表
    if (ObjectUtils.isNotEmpty(writeTasks)) {
      writeTasks.clear();
    }
    if (ObjectUtils.isNotEmpty(readTasks)) {
      readTasks.clear();
    }

    readLogList.clear();
    faultInfoList.clear();
    faultCountList.clear();
    readBasicData();
    return taskContext;
  }

  private void readBasicData() {
    callback.onStep(TaskStep.BasicData);
    callback.onLog("start");
    startBasicData(new BasicCallback() {
      @Override
      public void onBasic(int boardLedState, int factoryCode, String softVersion) {
        // Version and factory code are stored before the board check, so the context still shows
        // what a rejected board reported.
        taskContext.softVersion = softVersion;
        taskContext.factoryCode = factoryCode;
        callback.onLog("版本," + softVersion);
        if (taskContext.factoryCode != 373) {
          //只支持厂家代码为373的主控板
          callback.onError(DebugErrors.UnsupportedBoard, "");
          return;
        }

        shakeHand();
      }

      @Override
      public void onError(int code) {
        // Failures in the basic-data read are reported under the ElevNo error type, as in
        // readElevNo.
        callback.onError(DebugErrors.ElevNo, "错误码：" + code);
      }

      @Override
      public void onTimeout() {
        callback.onError(DebugErrors.ElevNo, "响应超时");
      }
    });
  }

  private void shakeHand() {
    //验证通讯可靠性
    verify(AuthType.shakeHand, new VerityCallback() {
      @Override
      public void onVerity() {
        callback.onLog("shakeHand");
        readElevNo();
      }

      @Override
      public void onError(int code) {
        callback.onError(DebugErrors.ShakeHand, "错误码：" + code);
      }

      @Override
      public void onTimeout() {
        callback.onError(DebugErrors.ShakeHand, "响应超时");
      }
    });
  }

  private void readElevNo() {
    callback.onStep(TaskStep.ElevNo);
    startReadElevNo(new ElevNoCallback() {
      @Override
      public void onElevNo(String elevNo) {
        callback.onLog("no," + elevNo);
        // An empty number is sent through this callback's own onError with code -1, so it reaches
        // the caller as an ElevNo error and the chain stops here.
        if (elevNo.isEmpty()) {
          onError(-1);
          return;
        }
        taskContext.elevNo = elevNo;
        // Saving version data is wrapped so that any exception is only logged and task loading
        // still follows.
        try {

          LogModel.i("YT**PreTaskController",
                  taskContext.elevNo + "," + taskContext.softVersion);

          Bundle bundle = new Bundle();
          bundle.putString("mfg", taskContext.elevNo);
          bundle.putString("version_code", taskContext.softVersion);
          bundle.putString("chip_name", "SYI/MCB");
          VersionModel.saveVersionData(MyApplication.getContext(), bundle);
        } catch (Exception e) {
          LogModel.printEx("YT**PreTaskController", e);
        }


        getWriteAndReadTasks();
      }

      @Override
      public void onError(int code) {
        callback.onError(DebugErrors.ElevNo, "读取电梯编号错误码：" + code);
      }

      @Override
      public void onTimeout() {
        callback.onError(DebugErrors.ElevNo, "读取电梯编号响应超时");
      }
    });
  }

  /**
   * Tasks are looked up by elevator number. When both lists are empty, raising authority, the
   * write and read tasks and restoring authority are all skipped and the chain goes straight to
   * fault reading. Otherwise authority three is obtained first, and runWriteTask(0) passes on to
   * the read tasks even when only read tasks exist.
   */
  private void getWriteAndReadTasks() {
    writeTasks = debugDao.getWriteTasks(taskContext.elevNo);
    readTasks = debugDao.getReadTasks(taskContext.elevNo);
    if (ObjectUtils.isEmpty(writeTasks) && ObjectUtils.isEmpty(readTasks)) {
      LogUtils.d("没有读写任务，直接读取主控板故障");
      getMainBoardFaults();
    } else {
      LogUtils.d("写任务数：" + (writeTasks != null ? writeTasks.size() : 0), "读任务数：" + (readTasks != null ? readTasks.size() : 0));
      callback.onStep(TaskStep.ReleaseAuth);
      getAuthority(AuthType.authThree, new Callback() {
        @Override
        public void onFinished() {
          runWriteTask(0);
        }
      });
    }
  }

  /**
   * Only a successful verify continues through finishedCallback; either failure ends the chain
   * with ReleaseAuth. The message shows authority.getType() - 1, so a type value of 4 is reported
   * as level 3.
   */
  private void getAuthority(AuthType authority, Callback finishedCallback) {
    verify(authority, new VerityCallback() {
      @Override
      public void onVerity() {
        finishedCallback.onFinished();
      }

      @Override
      public void onError(int code) {
        callback.onError(DebugErrors.ReleaseAuth, StringUtils.format("解除[%d]级权限错误码：%d", authority.getType() - 1, code));
      }

      @Override
      public void onTimeout() {
        callback.onError(DebugErrors.ReleaseAuth, StringUtils.format("解除[%d]级权限响应超时", authority.getType() - 1));
      }
    });
  }

  /**
   * Runs the write tasks one after another: each task's onComplete calls this again with index +
   * 1, and reaching index == size hands over to runReadTask(0). The task address is a hex string
   * parsed to an int, and the data is passed to convertHex with twice the register count, e.g. a
   * length of 3 gives 6. An error or timeout reports WriteTask, and the chain only advances
   * through onComplete.
   */
  private void runWriteTask(int index) {
    if (ObjectUtils.isEmpty(writeTasks) || index == writeTasks.size()) {
      runReadTask(0);
      return;
    }
    if (index == 0) {
      callback.onStep(TaskStep.WriteTask);
    }
    final WriteTask task = (WriteTask) writeTasks.get(index);
    int beginAddress = ConvertUtils.hexString2Int(task.getAddress());
    MultiWriteHelper.write(connection, beginAddress, task.getLength(), CommonUtils.convertHex(task.getData(), task.getLength() * 2), new MultiWriteCallback() {
      @Override
      public void onWrite(int addr) {
        LogUtils.d(StringUtils.format("write address: %s success", ConvertUtils.int2HexString(addr)));
      }

      @Override
      public void onError(int addr, int errorCode) {
        callback.onError(DebugErrors.WriteTask, StringUtils.format("执行写入任务[%s]错误码：%d", task.getAddress(), errorCode));
      }

      @Override
      public void onTimeout(int addr) {
        callback.onError(DebugErrors.WriteTask, String.format("执行写入任务[%s]响应超时", task.getAddress()));
      }

      @Override
      public void onComplete() {
        runWriteTask(index + 1);
      }
    });
  }

  /**
   * Once every read task is done, the buffered logs are stored in one insert and authority is
   * restored; only a successful restore leads on to fault reading, and a failure ends the chain.
   */
  private void runReadTask(int index) {
    if (ObjectUtils.isEmpty(readTasks) || index == readTasks.size()) {
      if (!readLogList.isEmpty()) {
        debugDao.insertTaskReadLog(readLogList);
      }
      callback.onStep(TaskStep.RecoveryAuth);
      recoveryAuthority(new AduReceiver() {
        @Override
        public void onAdu(Adu adu) {
          getMainBoardFaults();
        }

        @Override
        public void onError(int errorCode) {
          callback.onError(DebugErrors.RecoveryAuth, StringUtils.format("恢复[%d]级权限错误码：%d", 1, errorCode));
        }

        @Override
        public void onAduTimeout() {
          callback.onError(DebugErrors.RecoveryAuth, StringUtils.format("恢复[%d]级权限响应超时", 1));
        }
      });
      return;
    }
    if (index == 0) {
      callback.onStep(TaskStep.ReadTask);
    }
    final ReadTask task = (ReadTask) readTasks.get(index);
    int beginAddress = ConvertUtils.hexString2Int(task.getAddress());
    Adu adu = Adu.read(beginAddress, task.getLength());
    connection.send(adu.pack(), new AduReceiver() {
      @Override
      public void onAdu(Adu adu) {
        // Each register takes two bytes, or four hex characters, so register i is characters 4i to
        // 4i+4 at address beginAddress + i; a task at "1000" with length 2 logs addresses 0x1000
        // and 0x1001.
        byte[] data = AduParser.multiReadValue(adu);
        String value = ConvertUtils.bytes2HexString(data);
        for (int i = 0; i < task.getLength(); i++) {
          String opcodeVal = value.substring(i * 4, i * 4 + 4);
          int opcode = beginAddress + i;
          readLogList.add(new ReadTaskLog(user.getUser(), taskContext.elevNo, ConvertUtils.int2HexString(opcode), opcodeVal, DateUtils.current()));
        }

        runReadTask(index + 1);
      }

      @Override
      public void onError(int errorCode) {
        callback.onError(DebugErrors.ReadTask, StringUtils.format("执行读取任务[%s]错误码：%d", task.getAddress(), errorCode));
      }

      @Override
      public void onAduTimeout() {
        callback.onError(DebugErrors.ReadTask, String.format("执行读取任务[%s]响应超时", task.getAddress()));
      }
    });
  }

  private void getMainBoardFaults() {
    LogModel.i("YT**PreTaskController", "222");
    callback.onStep(TaskStep.FaultInfo);
    getFaultDesc(0);
  }

  /**
   * Reads ten fault description blocks. n is formatted into "E%d00" and parsed as hex, so n = 0
   * reads 0xE000 and n = 9 reads 0xE900, each 19 registers long. Errors here are only logged, and
   * the next block is requested from onFinal.
   */
  private void getFaultDesc(int n) {
    if (n >= 10) {
      if (!faultInfoList.isEmpty()) {
        debugDao.insertFaultInfo(faultInfoList);
      }
      getFaultCount(0);
      return;
    }

    final String startAddress = StringUtils.format("E%d00", n);
    LogModel.i("YT**PreTaskController", "startAddress," + startAddress);
    Adu adu = Adu.read(ConvertUtils.hexString2Int(startAddress), 19);
    connection.send(adu.pack(), new AduReceiver() {
      @Override
      public void onAdu(Adu adu) {
        FaultInfo faultInfo = FaultHelper.parseInfo(adu, user.getUser(), taskContext.elevNo);
        LogModel.i("YT**PreTaskController", "faultInfo," + faultInfo.toString());
        faultInfoList.add(faultInfo);
      }

      @Override
      public void onError(int errorCode) {
        LogUtils.e(StringUtils.format("读取故障[%s]错误码：%d", startAddress, errorCode));
      }

      @Override
      public void onAduTimeout() {
        LogUtils.e(StringUtils.format("读取故障[%s]响应超时", startAddress));
      }

      @Override
      public void onFinal() {
        getFaultDesc(n + 1);
      }
    });
  }

  /**
   * n counts the fault codes covered so far in a block of 99 registers from 0x9A11 to 39539
   * (0x9A11 + 98). Each read takes min(20, 99 - n) registers, so n runs 0, 20, 40, 60, 80, the
   * last read takes 19 registers, and n = 99 ends the phase. The register at offset k holds code k
   * + 1, so 0x9A11 holds code 1. Zero counts are not stored, and an error or timeout ends the
   * chain.
   */
  private void getFaultCount(int n) {
    if (n >= 99) {
      if (!faultCountList.isEmpty()) {
        debugDao.insertFaultCount(faultCountList);
      }
      cleanFaultCount();
      return;
    }

    final int startAddress = 0x9A11 + n;   //n从0开始
    int countPerLen = Math.min(20, 39539 - startAddress + 1);  //每一次最多读20个寄存器
    final int count = n + countPerLen;
    Adu adu = Adu.read(startAddress, countPerLen);
    connection.send(adu.pack(), new AduReceiver() {
      @Override
      public void onAdu(Adu adu) {
        byte[] data = AduParser.multiReadValue(adu);
        int len = data.length / 2;
        for (int i = 0; i < len; i++) {
          int ecode = n + i + 1;
          int value = CommonUtils.getRegisterValue(data, i);
          if (value > 0) {
            faultCountList.add(new FaultCount(user.getUser(), taskContext.elevNo, ecode, value, DateUtils.current()));
          }
        }

        getFaultCount(count);
      }

      @Override
      public void onError(int errorCode) {
        callback.onError(DebugErrors.ReadFaultCount, StringUtils.format("获取故障次数[%s]错误码：%d", ConvertUtils.int2HexString(startAddress), errorCode));
      }

      @Override
      public void onAduTimeout() {
        callback.onError(DebugErrors.ReadFaultCount, StringUtils.format("获取故障次数[%s]响应超时",
                ConvertUtils.int2HexString(startAddress)));
      }
    });
  }

  /**
   * Sends one write to 0x9A10, the address just before the count block. The reply is ignored, and
   * the statistics step is started from onFinal.
   */
  private void cleanFaultCount() {
    callback.onStep(TaskStep.CleanFault);
    Adu adu = Adu.write(0x9A10, 1);
    connection.send(adu.pack(), new AduReceiver() {
      @Override
      public void onAdu(Adu adu) {
      }

      @Override
      public void onError(int errorCode) {
        LogUtils.e(StringUtils.format("清除故障次数错误码：%d", errorCode));
      }

      @Override
      public void onAduTimeout() {
        LogUtils.e("清除故障次数响应超时");
      }

      @Override
      public void onFinal() {
        getElevStatisticalData();
      }
    });
  }

  /**
   * One StatisticalData record is filled by three reads in turn, each started from the previous
   * one's onFinal, so a failed read leaves its field unset and the record is still inserted.
   */
  private void getElevStatisticalData() {
    callback.onStep(TaskStep.StatisticalData);
    final StatisticalData sd = new StatisticalData();
    sd.setUser(user.getUser());
    sd.setMfgNo(taskContext.elevNo);
    sd.setReadDate(DateUtils.current());
    readEid(sd);
  }

  private void readEid(final StatisticalData sd) {
    Adu adu = Adu.read(0x45, 0x10, 8);
    connection.send(adu.pack(), new AduReceiver() {
      @Override
      public void onAdu(Adu adu) {
        // The returned bytes are kept as one hex string, not decoded into registers.
        byte[] data = AduParser.multiReadValue(adu);
        sd.setEid(ConvertUtils.bytes2HexString(data));
      }

      @Override
      public void onError(int errorCode) {
        LogUtils.e(StringUtils.format("获取电子便签错误码：%d", errorCode));
      }

      @Override
      public void onAduTimeout() {
        LogUtils.e("获取电子便签响应超时");
      }

      @Override
      public void onFinal() {
        readRunningHourAndCount(sd);
      }
    });
  }

  private void readRunningHourAndCount(final StatisticalData sd) {
    Adu adu = Adu.read(0x0000F909, 4);
    connection.send(adu.pack(), new AduReceiver() {
      @Override
      public void onAdu(Adu adu) {
        byte[] data = AduParser.multiReadValue(adu);
        // Register 0 gives the running time and register 1 is not used. The count is high * 1000 +
        // low, e.g. high 12 and low 345 give 12345.
        sd.setRunningTime(CommonUtils.getRegisterValue(data, 0));
        int countHigh = CommonUtils.getRegisterValue(data, 2);
        int countLow = CommonUtils.getRegisterValue(data, 3);
        int countTotal = countHigh * 1000 + countLow;
        sd.setRunningCount(countTotal);
      }

      @Override
      public void onError(int errorCode) {
        LogUtils.e(StringUtils.format("获取累计运行错误码：%d", errorCode));
      }

      @Override
      public void onAduTimeout() {
        LogUtils.e("获取累计运行响应超时");
      }

      @Override
      public void onFinal() {
        readRunningDistance(sd);
      }
    });
  }

  private void readRunningDistance(final StatisticalData sd) {
    Adu adu = Adu.read(0xA102, 2);
    connection.send(adu.pack(), new AduReceiver() {
      @Override
      public void onAdu(Adu adu) {
        byte[] data = AduParser.multiReadValue(adu);
        int high = CommonUtils.getRegisterValue(data, 0);
        int low = CommonUtils.getRegisterValue(data, 1);
        // The two registers form one 32-bit value, high word first: 0x0001 and 0x0002 give 65538.
        int distance = (high << 16) + low;
        sd.setDistance(distance);
      }

      @Override
      public void onError(int errorCode) {
        LogUtils.e(StringUtils.format("获取累计运行错误码：%d", errorCode));
      }

      @Override
      public void onAduTimeout() {
        LogUtils.e("获取累计运行响应超时");
      }

      @Override
      public void onFinal() {
        recordStatisticalData(sd);
      }
    });
  }

  /**
   * Inserts the record whatever the three reads returned, then moves on to the switch read.
   */
  private void recordStatisticalData(final StatisticalData sd) {
    sd.setSoftVersion(taskContext.softVersion);
    debugDao.insertStatisticalData(sd);
    readSwitch();
  }

  /**
   * Reads 20 registers into 40 bytes and swaps the bytes in each pair, so a register returned as
   * 0x12, 0x34 is stored as 0x34, 0x12. Errors are silent, and if onAdu never runs, the
   * zero-filled buffer is still put into the context in onFinal.
   */
  private void readSwitch() {
    final byte[] switchValue = new byte[40];
    Adu adu = Adu.read(0x9006, 20);
    connection.send(adu.pack(), new AduReceiver() {
      @Override
      public void onAdu(Adu adu) {
        for (int i = 0; i < 20; i++) {
          byte[] data = AduParser.multiReadValue(adu);
          switchValue[i * 2] = data[i * 2 + 1];
          switchValue[i * 2 + 1] = data[i * 2];
        }
      }

      @Override
      public void onError(int errorCode) {
      }

      @Override
      public void onAduTimeout() {
      }

      @Override
      public void onFinal() {
        taskContext.switchValue = switchValue;
        releaseUserLevel();
      }
    });
  }

  /**
   * On success the refresh timer is started before onFinished, so authority is kept alive once the
   * caller takes over. On failure getAuthority reports ReleaseAuth and onFinished is never called.
   */
  private void releaseUserLevel() {
    callback.onStep(TaskStep.ReleaseUserAuth);
    getAuthority(AuthType.parseUserLevel(user.getAuthLevel()), new Callback() {
      @Override
      public void onFinished() {
        refreshUserAuthPeriod(AuthType.parseUserLevel(user.getAuthLevel()));
        callback.onFinished(taskContext);
      }
    });
  }

  /**
   * Does nothing while a timer already exists. The first verify runs after 5 × 60 × 1000 = 300000
   * ms and then again every 300000 ms on the Timer's own thread, and the results are only logged.
   */
  public void refreshUserAuthPeriod(final AuthType authType) {
    if (refreshTimer != null) {
      return;
    }
    refreshTimer = new Timer();
    final long period = 5 * 60 * 1000;
    refreshTimer.schedule(new TimerTask() {
      @Override
      public void run() {
        LogUtils.d("开启新一轮的权限验证");
        verify(authType, new VerityCallback() {
          @Override
          public void onVerity() {
            LogUtils.d("refreshed user authority: " + authType.name());
          }

          @Override
          public void onError(int errorCode) {
            LogUtils.e(StringUtils.format("error[%d] refresh user authority: %s", errorCode,
                    authType.name()));
          }

          @Override
          public void onTimeout() {
            LogUtils.e("timeout refresh user authority: " + authType.name());
          }
        });
      }
    }, period, period);
  }

  /**
   * Returns early when no timer was started, so authority is only restored on the board after a
   * refresh timer ran. Clearing the field lets a later refreshUserAuthPeriod create a new timer.
   */
  public void release() {
    if (refreshTimer == null) {
      return;
    }
    refreshTimer.cancel();
    refreshTimer = null;
    recoveryAuthority(new SimpleCallback() {
      @Override
      public void onSuccess() {
        LogUtils.d("恢复主板权限成功");
      }

      @Override
      public void onFailed() {
        LogUtils.e("恢复主板权限失败");
      }
    });
  }

  /**
   * onStep announces each phase as it begins, onError ends the chain for failures that are not
   * merely logged, and onFinished is called once with the filled context after the user's level is
   * unlocked.
   */
  public interface PreTaskCallback {
    void onStep(TaskStep debugStep);

    void onError(DebugErrors error, String errorMessage);

    void onLog(String log);

    void onFinished(PreTaskContext context);
  }

  /**
   * Holds "" and 0 until the steps fill them in; switchValue stays null until the switch read's
   * onFinal runs.
   */
  public static class PreTaskContext {
    public String elevNo = "";
    public int factoryCode = 0;
    public String softVersion = "";
    public byte[] switchValue;
  }

  /**
   * The continuation that getAuthority calls only when verification succeeds.
   */
  private interface Callback {
    void onFinished();
  }
}
