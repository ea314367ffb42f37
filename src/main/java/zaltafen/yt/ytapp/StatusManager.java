/*
 * Holds one process-wide app status number, which is -1 in every fresh process until
 * SplashActivity or CrashActivity sets it to 1; getInstance creates the single instance on first
 * use.
 */
package zaltafen.yt.ytapp;

public class StatusManager {

    private int appStatus=-1;         // 应用当前状态

    private static StatusManager statusManager = null;

    private StatusManager(){};

    public static StatusManager getInstance() {
        if(statusManager==null){
            statusManager = new StatusManager();
        }
        return statusManager;
    }

    public int getAppStatus() {
        return appStatus;
    }

    public void setAppStatus(int appStatus) {
        this.appStatus = appStatus;
    }
}
