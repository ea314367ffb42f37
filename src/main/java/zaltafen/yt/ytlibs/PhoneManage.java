/*
 * Reads device identifiers and call state from TelephonyManager. getPhoneManage returns three
 * values DES-encrypted under MySettings.DESKey: the phone id, the SIM serial and the subscriber
 * id.
 */
package zaltafen.yt.ytlibs;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.fenvoto.model.base.PhoneModel;

import zaltafen.yt.util.LogModel;
import zaltafen.yt.zaltafen.MySettings;

public class PhoneManage {

	public PhoneManage(Context context) {
		this.context = context;
		tm = ((TelephonyManager) this.context
				.getSystemService(Context.TELEPHONY_SERVICE));
	}

	TelephonyManager tm;
	Context context;

	public String[] getPhoneManage() {
		MyDES des = new MyDES(MySettings.DESKey);
		// Slot 0 stays null when the phone id is empty. Slots 1 and 2 start as encrypted fixed
		// strings and are replaced only on SDK below 29, and only when the real value is non-null.
		String[] phoneInfo = new String[3];
		try {
			String id = PhoneModel.getPhoneId(this.context);
			LogModel.i("**MyPhoneManage", "phone id:" + id);
			if (!TextUtils.isEmpty(id)) {
				phoneInfo[0] = des.encrypt(id);
			}
			phoneInfo[1] = des.encrypt("1234567890");
			phoneInfo[2] = des.encrypt("0987654321");
			
			if (Build.VERSION.SDK_INT < 29) {
				// Android 10.0 上获取IMEI前提{@PhoneModel.getPhoneId(this.context);}
				// 说明：Android 10.0以上经过上面方法，还是获取为null；
				// 规范Android 10.0 获取亦返回为null；
				if ((tm.getSimSerialNumber()) != null) {
					phoneInfo[1] = des.encrypt(tm.getSimSerialNumber());
				}

				if (tm.getSubscriberId() != null) {
					phoneInfo[2] = des.encrypt(tm.getSubscriberId());
				}

			}
		} catch (Exception err) {
			// A failure is only logged, so the array may come back with some slots still null.
			LogModel.printEx("**MyPhoneManage", err);
		}
		return phoneInfo;
	}

	/**
	 * 是否正在通话
	 */
	public boolean IsCall() {
		boolean iscall = false;
		// A ringing phone counts as being on a call, as does an off-hook one; any other state
		// returns false.
		switch (tm.getCallState()) {
		case TelephonyManager.CALL_STATE_IDLE:
			// 电话闲置，无电话，无响铃
			iscall = false;
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK:
			// 通话中
			iscall = true;
			break;
		case TelephonyManager.CALL_STATE_RINGING:
			// 响铃
			iscall = true;
			break;
		default:
			break;
		}
		return iscall;
	}
}
