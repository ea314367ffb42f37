/*
 * Shows a two-entry menu. Tapping entry 0 opens BarcodeActivity and entry 1 opens BarcodeRecord.
 * The activity registers itself with MyApplication in onCreate and unregisters in onDestroy. A
 * setup error is shown as a long toast.
 */
package zaltafen.yt.ytbarcode;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import zaltafen.yt.R;
import zaltafen.yt.ytlibs.MyApplication;
import zaltafen.yt.ytlibs.MyToast;

public class BarcodeMain extends Activity {
	private AdapterView.OnItemClickListener clicklistener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView parent, View view, int position,
				long id) {
			Intent it = null;
			// Positions follow the order of the string array given to the adapter in onCreate.
			switch (position) {
			case 0:
				it = new Intent(BarcodeMain.this, BarcodeActivity.class);
				break;
			case 1:
				it = new Intent(BarcodeMain.this, BarcodeRecord.class);
				break;
			default:
				break;
			}
			startActivity(it);

		}

	};

	public void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			this.setContentView(R.layout.ofl_mainbarcode);

			ListView items = (ListView) this.findViewById(R.id.ofltools);
			ArrayAdapter<String> asp = new ArrayAdapter<String>(this,
					R.layout.ofl_listitem, new String[] {
							Messages.getString("BarcodeMain.0"),
							Messages.getString("BarcodeMain.1") });

			items.setAdapter(asp);
			items.setOnItemClickListener(clicklistener);

			// Paired with removeActivity in onDestroy.
			MyApplication.getInstance().addActivity(this);
		} catch (Exception err) {
			new MyToast(this,err.toString(), Toast.LENGTH_LONG).NewToast().show();
		}
	}

	public void onDestroy() {
		super.onDestroy();
		MyApplication.getInstance().removeActivity(this);
	}

}
