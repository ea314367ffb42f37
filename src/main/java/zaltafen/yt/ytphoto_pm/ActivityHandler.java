/*
 * Runs on the UI side of a Handler and acts on message codes: 99 shows a blocking alert and 98 a
 * centered toast, both with a String payload; 5 and 15 take a File payload. For code 5 it logs the
 * file's name and the current time into the rec_file table, then adds the file to a list kept for
 * the handler's lifetime. It refreshes the activity's list view and reports the name back to
 * FormPhoto. Code 15 opens the file through MyPhotoUtil.
 */
package zaltafen.yt.ytphoto_pm;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import zaltafen.yt.R;
import zaltafen.yt.ytdatabase.FileDBHelper;
import zaltafen.yt.ytlibs.MyStrDes;
import zaltafen.yt.ytlibs.MyTime;
import zaltafen.yt.zaltafen.MySettings;

public class ActivityHandler extends Handler {
	private FormPhoto mActivity;
	/**
	 * Raw list holding File objects; entries are unique by file name and survive across messages.
	 */
	private List fileList=new ArrayList();
	/**
	 * Built on the first code-5 message and reused afterwards.
	 */
	PhotoListAdapter fileAdapter;
	
	public ActivityHandler(FormPhoto mActivity) {
		this.mActivity = mActivity;
	}
	
	@Override
	public void handleMessage(Message msg) {
		File fileOpen;

		// Codes not listed fall through to default and are ignored; a payload of the wrong type
		// for its code fails the cast.
		switch (msg.what) {
			case 99:  //引发程序暂停错误对话框
				showAlert((String) msg.obj);
				break;
			case 98:  //只显示错误消息
				showToast((String) msg.obj);
				break;
			case 5:  //文件列表显示
				File pic=(File) msg.obj;
				showFileList(pic);
				break;
			case 15:  //查看文件
				fileOpen = (File) msg.obj;
				MyPhotoUtil.openFile(mActivity, fileOpen);
				break;

			default:
				break;
		}
	}
	
	private void showFileList(File newFile)
	{
		FileDBHelper myHelper = new FileDBHelper(mActivity);
		myHelper.open();

		String filename;
		// Same rule as elsewhere: names lacking ".jpg" are DES-decoded before being stored.
		if (newFile.getName().indexOf(".jpg") == -1)
			filename = MyStrDes.decoderByDES(newFile.getName(), MySettings.DESKey);
		else
			filename = newFile.getName();

		// 转义单引号，避免文件名破坏SQL语句
		myHelper.DoSql("insert into rec_file(filename,wdate) values('" +
				filename.replace("'", "''") + "','" + MyTime.TimeSys(4) + "')");
		myHelper.close();
		
		boolean isExist=false;
		// The database row above is written on every message, but the list gains an entry only
		// when no file with the same name is already in it.
		for (Iterator<File> file = fileList.iterator(); file.hasNext();) {
			File f=file.next();
			if (f.getName().equals(newFile.getName()))
			{
				isExist=true;
				break;
			}
		}
		if (!isExist)
			fileList.add(newFile);

		if (fileAdapter == null) {
			fileAdapter = new PhotoListAdapter(mActivity, R.layout.ofl_photo_rowfile, fileList);
		}
		// Called even right after construction, so the adapter always reflects the current
		// fileList.
		fileAdapter.setList(fileList);

		// The adapter and click listener are reassigned each time, which makes the view show the
		// updated list.
		mActivity.getFileListView().setAdapter(fileAdapter);
		mActivity.getFileListView().setOnItemClickListener(fileAdapter.itemClick);

		// Passes the raw file name, not the decoded one.
		mActivity.uploadArrayList(newFile.getName());
	}
	
	private void showAlert(String message) 
	{
		// replaceAll takes a regex, so each "." matches any character; it strips the prefix that
		// toString puts on a plain Exception, e.g. "java.lang.Exception: timeout" becomes "
		// timeout".
		String s = message.replaceAll("java.lang.Exception:", "");
		
		AlertDialog dialog = new AlertDialog.Builder(mActivity)
			.setTitle( Messages.getString("ActivityHandler.7"))
			.setIcon(R.drawable.icon)
			.setMessage(s)
			.setPositiveButton(Messages.getString("ActivityHandler.8"), positive)
			.create();
		dialog.show();
	}
	
	private void showToast(String msgString) 
	{
		String s = msgString.replaceAll("java.lang.Exception:", "");
		
		Toast t=Toast.makeText(mActivity, s, Toast.LENGTH_SHORT);
		t.setGravity(Gravity.CENTER, 0, 0);
		t.show();
	}

	private DialogInterface.OnClickListener positive=new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
		}
	};
}
