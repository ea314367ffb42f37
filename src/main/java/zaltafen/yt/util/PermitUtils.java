/*
 * Checks Android runtime permissions for Bluetooth, storage and location, and requests whatever is
 * missing. Each method returns the state found before asking. A false result therefore only starts
 * a request, and its answer arrives later through the activity's permission-result callback under
 * the request code used here. Requests cast the context to Activity, so a context that is not an
 * Activity throws ClassCastException as soon as a request is needed.
 */
package zaltafen.yt.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermitUtils {

    public static boolean checkBTPermission(Context context) {
        boolean flag;
        // Android 12 (API 31) and later use the separate scan, advertise and connect permissions.
        // Older versions gate Bluetooth scanning on location, so the else branch checks coarse and
        // fine location instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            boolean permission_Approved = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN)
                    == PackageManager.PERMISSION_GRANTED;

            boolean permission_Approved1 = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_ADVERTISE)
                    == PackageManager.PERMISSION_GRANTED;
            boolean permission_Approved2 = ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT)
                    == PackageManager.PERMISSION_GRANTED;

            // All three permissions must be granted. If any one is missing, all three are
            // requested together under code 8002.
            flag = permission_Approved && permission_Approved1 && permission_Approved2;
            if (!flag) {
                // If didn't granted then ask for permission
                String[] permission_Required = new String[] { Manifest.permission.BLUETOOTH_SCAN,Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT };
                LogModel.i("YT**PermitUtils", "BT");
                ActivityCompat.requestPermissions((Activity) context, permission_Required, 8002);
                try {
                    // The 100 ms sleep blocks the calling thread. flag still holds the answer from
                    // before the dialog, so it never reflects what the user chooses.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    LogModel.printEx("YT**PermitUtils", e);
                }
            }
        } else {
            boolean permission_Approved = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED;
            boolean permission_Approved1 = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED;

            flag = permission_Approved && permission_Approved1;
            if (!flag) {
                // If didn't granted then ask for permission
                String[] permission_Required = new String[] { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION };
                LogModel.i("YT**PermitUtils", "BT");
                // Code 130 is also used by checkRWPermission, so a result handler cannot tell
                // these two requests apart by the code alone.
                ActivityCompat.requestPermissions((Activity) context, permission_Required, 130);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    LogModel.printEx("YT**PermitUtils", e);
                }
            }
        }
        return flag;
    }

    /**
     * Needs both storage read and write. If either is missing, both are requested under code 130
     * and false is returned.
     */
    public static boolean checkRWPermission(Context context) {
        boolean permission_Approved1 = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
        boolean permission_Approved2 = ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
        boolean flag = permission_Approved1 && permission_Approved2;
        if (!flag) {
            // If didn't granted then ask for permission
            String[] permission_Required = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
            LogModel.i("YT**PermitUtils", "RW");
            ActivityCompat.requestPermissions((Activity) context, permission_Required, 130);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
        return flag;
    }

    public static boolean checkLocation(Context context) {
        // Returns true only when coarse location is granted and, from Android 10 (Q) on,
        // background location is granted too. Every other path sends a request and returns false.
        boolean permissionAccessCoarseLocationApproved = ContextCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;

        LogModel.i("YT**PermitUtils", "001" + permissionAccessCoarseLocationApproved);
        if (permissionAccessCoarseLocationApproved) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Check whether the app also has background location access
                boolean backgroundLocationPermissionApproved = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
                LogModel.i("YT**PermitUtils", "002" + backgroundLocationPermissionApproved);
                if (!backgroundLocationPermissionApproved) {
                    String[] permission_Required = new String[] { Manifest.permission.ACCESS_BACKGROUND_LOCATION};
                    // Coarse location is already held, so only background location is requested,
                    // under code 200.
                    ActivityCompat.requestPermissions((Activity) context, permission_Required, 200);
                    return false;

                } else {
                    return true;
                }
            } else {
                return true;
            }
        } else {
            // Background location is asked for together with coarse location only on exactly
            // Android 10. Other versions, later ones included, ask for coarse alone. Both use code
            // 100, and background is then requested separately on a later call.
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                String[] permission_Required = new String[] { Manifest.permission.ACCESS_COARSE_LOCATION , Manifest.permission.ACCESS_BACKGROUND_LOCATION};
                ActivityCompat.requestPermissions((Activity) context, permission_Required, 100);
            } else {
                String[] permission_Required = new String[] { Manifest.permission.ACCESS_COARSE_LOCATION };
                ActivityCompat.requestPermissions((Activity) context, permission_Required, 100);
            }
            return false;
        }
    }
}
