package zaltafen.yt.ytphoto_pm;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.io.RandomAccessFile;
import java.net.Socket;

import zaltafen.yt.ytlibs.MyLog;
import zaltafen.yt.ytlibs.MyStrDes;
import zaltafen.yt.zaltafen.MySettings;

public class UploadFileRunable implements Runnable {

	private File[] mFiles;
	private Context mContext;
	private Handler mHandler;

	public UploadFileRunable(Context context, File[] files, Handler handler) {
		this.mContext = context;
		this.mFiles = files;
		this.mHandler = handler;
	}

	@Override
	public synchronized void run() {
		try {
			int nIndex = 0;
			fileProc:
			for (File uploadFile : mFiles) {
				if (uploadFile.exists()) {
					String uploadFileName;
					// names without ".jpg" are stored DES-encrypted
					if (uploadFile.getName().indexOf(".jpg") == -1) {
						uploadFileName = MyStrDes.decoderByDES(uploadFile.getName(), MySettings.DESKey);
					}else {
						uploadFileName = uploadFile.getName();
					}
					if (uploadFileName.isEmpty()) {
						uploadFile.delete();
						continue fileProc;
					}
					long fileSize = uploadFile.length();
					String sourceid = MyLog.readUploadLog(uploadFileName+".txt");

					String head = "Content-Length=" + fileSize + ";filename=" + uploadFileName + ";sourceid=" + ((sourceid==null)? "":sourceid)+"\r\n";
					Socket socket = new Socket(MyPhotoConfig.serverAddress,
							MyPhotoConfig.serverPort);
					OutputStream outStream = socket.getOutputStream();
					outStream.write(head.getBytes());
					PushbackInputStream inStream = new PushbackInputStream(
							socket.getInputStream());

					// reply holds the upload id and the offset to resume from
					String response = StreamTool.readLine(inStream);
					String[] items = response.split(";");
					String responseid = items[0].substring(items[0].indexOf("=") + 1);
					String position = items[1].substring(items[1].indexOf("=") + 1);
					mHandler.sendMessage(mHandler.obtainMessage(100, nIndex + "," + String.valueOf(Long.parseLong(position) * 100/fileSize)));
					if (sourceid==null){
						MyLog.uploadLogOutput(uploadFileName+".txt", responseid, 0);
					}

					RandomAccessFile fileOutStream = new RandomAccessFile(
							uploadFile, "r");
					fileOutStream.seek(Integer.valueOf(position));
					byte[] buffer = new byte[1024];
					int len = -1;
					long length = Long.valueOf(position);
					outStream.flush();
					while ((len = fileOutStream.read(buffer)) != -1) {
						outStream.write(buffer, 0, len);
						length += len;
						mHandler.sendMessage(mHandler.obtainMessage(100, nIndex + "," + String.valueOf((length * 100) / fileSize)));
					}
					Thread.sleep(10);
					PushbackInputStream finishStream = new PushbackInputStream(
							socket.getInputStream());
					response = StreamTool.readLine(finishStream);
					fileOutStream.close();
					outStream.close();
					inStream.close();
					socket.close();
					if (response.equals("finish")) {
						mHandler.sendMessage(mHandler.obtainMessage(100, nIndex + ",100"));
						try {
							String url = MediaStore.Images.Media.insertImage(
									mContext.getContentResolver(),
									uploadFile.getAbsolutePath(), uploadFileName, null);
							Cursor c = mContext.getContentResolver().query(
									Uri.parse(url), null, null, null, null);
							String path = null;
							if (c == null) {
								return;
							}
							if (c.getCount() == 1) {
								if (c.moveToFirst()) {
									path = c.getString(c
											.getColumnIndexOrThrow("_data"));
								}
							}
							c.close();
							mContext.sendBroadcast(new Intent(
									Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
									.fromFile(new File(path))));
						}catch (Exception e){
							e.printStackTrace();
						}
						uploadFile.delete();
					}
					MyLog.deleteUploadLog(uploadFileName+".txt");
					nIndex++;
					Log.i("UploadFileRunable", uploadFileName+"UploadFileRunable finish");
				}
			}
			mHandler.sendMessage(mHandler.obtainMessage(101));
		} catch (Exception e) {
			e.printStackTrace();
			mHandler.sendMessage(mHandler.obtainMessage(102));
		}
	}
}
