/*
 * Holds the server endpoints for login, download, upload and the other calls, along with the
 * download interval in milliseconds. The fields are public static and not final, so any code may
 * reassign them at runtime, and every later request reads the new value.
 */
package com.fenvoto.model.https;

public class HttpSettings {
    public static double DownLoadTimeSpan = 300000;//download after 5 min
    public static String YT_LOGIN = "https://cloud.example:8443/clientApi/phone/public/index.php/login";
    public static String YT_DOWNLOAD = "https://cloud.example:8443/clientApi/phone/public/index.php/download";
    public static String YT_UPLOAD = "https://cloud.example:8443/clientApi/phone/public/index.php/upload";
    public static String GPS_UPLOAD = "https://cloud.example:8443/clientApi/phone/public/index.php/uploadgps";
    public static String YT_MSG_CONTENT = "https://cloud.example:8443/clientApi/phone/public/index.php/getMsgContent";
    public static String CHECK_MPU = "https://cloud.example:8443/clientApi/phone/public/index.php/checkmpu";
    public static String BURN_DATA = "https://cloud.example:8443/clientApi/phone/public/index.php/burndata";
    public static String FILE_UPLOAD = "https://files.example/record/fileUpload.php";
    public static String SERVER_TIME = "https://cloud.example:8443/clientApi/phone/public/index.php/getServertime";
    public static String REGISTER = "https://cloud.example:8443/clientApi/phone/public/index.php/register";
}
