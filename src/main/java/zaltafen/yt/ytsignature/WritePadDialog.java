/*
 * Shows a signature pad dialog for one plan row, lets the user draw a signature, then saves it as
 * a JPEG and records the file name in the pda_ele_oper_sign table. The inner PaintView draws
 * strokes into an off-screen bitmap headed with the plan's mfg_no, mugio and due_date. OK passes
 * that bitmap to createFile, which writes the file, inserts or updates the row for that mfg_no and
 * due_date, closes the dialog and reports a message through the handler. PaintView reads
 * layoutParams when built, so onCreate must size the window first, and the shared drawed flag
 * decides whether OK saves.
 */
package zaltafen.yt.ytsignature;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;

import zaltafen.yt.R;
import zaltafen.yt.sp.SharedUser;
import zaltafen.yt.ytdatabase.MTDBHelper;
import zaltafen.yt.ytlibs.MyStrDes;
import zaltafen.yt.zaltafen.MySettings;
import zaltafen.yt.ytphoto_mt.MyPhotoConfig;

public class WritePadDialog extends Dialog {
	Context context;
	Handler mHandler;
	String sign_index = "";
	String[] planinfo = null;
	String mfg_no = "", mugio = "", due_date = "";
	boolean drawed = false;
	PaintView mView;
	WindowManager.LayoutParams layoutParams;
	DialogListener dialogListener;

	/**
	 * planinfo needs at least four entries: index 1 is mfg_no, 2 is mugio and 3 is due_date, while
	 * index 0 is not read here; _sign_index picks which of the three name columns this signature
	 * fills.
	 */
	public WritePadDialog(Context context, DialogListener dialogListener, Handler mHandler, String[] planinfo,
			String _sign_index) {
		super(context);
		this.context = context;
		this.dialogListener = dialogListener;
		this.mHandler = mHandler;
		this.planinfo = planinfo;
		mfg_no = planinfo[1];
		sign_index = _sign_index;
		due_date = planinfo[3];
		mugio = planinfo[2];
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.requestWindowFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.ofl_report_signature);

		layoutParams = getWindow().getAttributes();
		DisplayMetrics dm1 = context.getResources().getDisplayMetrics();
		// The window is 45% of screen height and 98% of width, so a 1080x1920 screen gives
		// 1058x864.
		layoutParams.height = (int) (dm1.heightPixels * .45);
		layoutParams.width = (int) (dm1.widthPixels * .98);
		getWindow().setAttributes(layoutParams);

		// This must follow setAttributes, because PaintView.init sizes its bitmap from
		// layoutParams.
		mView = new PaintView(context);
		FrameLayout cameraPreview_fl = (FrameLayout) findViewById(R.id.tablet_view);
		cameraPreview_fl.addView(mView);
		mView.requestFocus();

		Button mClear = (Button) findViewById(R.id.tablet_clear);
		mClear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mView.clear();
			}
		});

		Button mOk = (Button) findViewById(R.id.tablet_ok);
		mOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					// drawed turns true only when a stroke ends and false on clear, so an empty
					// pad sends the WritePadDialog.5 text as handler message 0 instead of saving.
					if (drawed) {
						createFile(mView.getCachebBitmap());
					} else {
						mHandler.sendMessage(mHandler.obtainMessage(0, Messages.getString("WritePadDialog.5")));
					}
				} catch (Exception ev) {
					ev.printStackTrace();
				}
			}
		});

		Button mCancel = (Button) findViewById(R.id.tablet_cancel);
		mCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				cancel();
			}
		});
	}

	private void createFile(Bitmap _b) {
		String strsql = "", mess = "";
		try {
			File Dir = new File(MyPhotoConfig.filepath);
			if (!Dir.exists() || !Dir.isDirectory()) {
				Dir.mkdirs();
			}
			SharedUser objSU = new SharedUser(context);
			String current_user = objSU.getUser();
			String name1 = "", name2 = "", name3 = "";
			// The name joins user, the fixed _01_9 tag, sign index, mfg_no, mugio, due_date with
			// dashes removed and 000000; e.g. user u, index 2, mfg_no M1, mugio A gives
			// u_01_92_M1_A_ followed by the date digits and 000000.jpg.
			String filename = current_user + "_01_9" + sign_index + "_" + mfg_no + "_" + mugio + "_"
					+ due_date.replace("-", "") + "000000.jpg";
			// The database keeps the plain name, while the file on disk uses its DES-encoded form.
			String file_des = MyStrDes.encoderByDES(filename, MySettings.DESKey);
			String _path = MyPhotoConfig.filepath + file_des;

			File file = new File(_path);
			// Deleting first lets a repeated signature replace the earlier image with the same
			// name.
			if (file.exists()) {
				file.delete();
			}
			FileOutputStream out = new FileOutputStream(file);
			if (_b.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
				out.flush();
				out.close();
			}
			SQLiteDatabase sql = MTDBHelper.getDBHelper(context).openLink();
			Cursor cus = null;
			int _c = 0;
			try {
				String sel = "select count(*) from pda_ele_oper_sign where mfg_no=? and due_date=?";
				cus = sql.rawQuery(sel, new String[] { mfg_no, due_date });
				// count(*) yields one row; _c stays 0 only if the cursor comes back empty.
				if (cus != null && cus.getCount() > 0) {
					cus.moveToNext();
					_c = cus.getInt(0);
				}
				Object[] bindArgs;
				// When a row already exists for this mfg_no and due_date, only the column matching
				// sign_index is updated, so the other signatures are kept.
				if (_c > 0) {
					if (sign_index.equals("1")) {
						strsql = "update pda_ele_oper_sign set name1=?";
						mess = Messages.getString("WritePadDialog.30");
					}
					if (sign_index.equals("2")) {
						strsql = "update pda_ele_oper_sign set name2=?";
						mess = Messages.getString("WritePadDialog.34");
					}
					if (sign_index.equals("3")) {
						strsql = "update pda_ele_oper_sign set name3=?";
						mess = Messages.getString("WritePadDialog.38");
					}
					strsql = strsql + " where mfg_no=? and  due_date=?";
					bindArgs = new Object[] { filename, mfg_no, due_date };
				} else {
					// With no row yet, a new one is inserted with the signed column set to
					// filename and the other two as empty strings.
					if (sign_index.equals("1")) {
						name1 = filename;
						mess = Messages.getString("WritePadDialog.46");
					}
					if (sign_index.equals("2")) {
						name2 = filename;
						mess = Messages.getString("WritePadDialog.48");
					}
					if (sign_index.equals("3")) {
						name3 = filename;
						mess = Messages.getString("WritePadDialog.50");
					}
					strsql = "insert into pda_ele_oper_sign(mfg_no,iopcd,due_date,name1,name2,name3) values(?,?,?,?,?,?)";
					bindArgs = new Object[] { mfg_no, mugio, due_date, name1, name2, name3 };
				}
				if (!strsql.isEmpty()) {
					sql.execSQL(strsql, bindArgs);
				}
			} finally {
				// The cursor and the helper's link are closed even when the query or statement
				// throws.
				if (cus != null)
					cus.close();
				MTDBHelper.getDBHelper(context).closeLink();
			}
			// The dialog closes and the result is sent only after the file and database steps
			// finish; any exception is just printed and leaves the dialog open.
			this.cancel();
			mHandler.sendMessage(
					mHandler.obtainMessage(0, mess + "\r\n" + filename + Messages.getString("WritePadDialog.59")));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Commits finished strokes into cachebBitmap through cacheCanvas and draws the stroke in
	 * progress from path on top, so getCachebBitmap returns only completed strokes plus the header
	 * text.
	 */
	class PaintView extends View {
		private Paint paint;
		private Canvas cacheCanvas;
		private Bitmap cachebBitmap;
		private Path path;
		private float cur_x, cur_y;

		public Bitmap getCachebBitmap() {
			return cachebBitmap;
		}

		public PaintView(Context context) {
			super(context);
			init();
		}

		private void init() {
			paint = new Paint();
			paint.setAntiAlias(true); // 抗锯齿
			paint.setStrokeWidth(3f);
			paint.setStyle(Style.STROKE);
			paint.setColor(Color.BLACK);

			path = new Path();

			// The bitmap is the window width by 90% of its height; a 1058x864 window gives
			// 1058x777.
			cachebBitmap = Bitmap.createBitmap(layoutParams.width, (int) (layoutParams.height * 0.9),
					Config.ARGB_8888);
			cacheCanvas = new Canvas(cachebBitmap);
			cacheCanvas.drawColor(Color.WHITE);

			drawText();

			invalidate();
			drawed = false;
		}

		private void drawText() {
			Paint p = new Paint();
			p.setColor(Color.RED);
			p.setTextSize(18);
			Typeface font = Typeface.create(Messages.getString("WritePadDialog.6"), Typeface.BOLD_ITALIC);
			p.setTypeface(font);
			p.setTextAlign(Align.LEFT);
			cacheCanvas.drawText(Messages.getString("WritePadDialog.7"), 5, 25, p);
			// The second header line, at y 50 under the title at y 25, is mfg_no, then in brackets
			// mugio, the WritePadDialog.9 text and due_date.
			cacheCanvas.drawText(mfg_no + "(" + mugio + Messages.getString("WritePadDialog.9") + due_date + ")", 5, 50, p);
		}

		/**
		 * Repaints the cache white and redraws the header; any stroke still held in path is left
		 * as it is.
		 */
		public void clear() {
			if (cacheCanvas != null) {
				paint.setColor(Color.BLACK);
				cacheCanvas.drawColor(Color.WHITE);
				drawText();
				invalidate();
				drawed = false;
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawBitmap(cachebBitmap, 0, 0, null);
			canvas.drawPath(path, paint);
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			int curW = cachebBitmap != null ? cachebBitmap.getWidth() : 0;
			int curH = cachebBitmap != null ? cachebBitmap.getHeight() : 0;
			// The cache only grows: each side becomes the larger of old and new and old content is
			// copied at the origin, so a 1058x777 cache in a 1058x800 view becomes 1058x800.
			if (curW >= w && curH >= h) {
				return;
			}

			if (curW < w)
				curW = w;
			if (curH < h)
				curH = h;

			Bitmap newBitmap = Bitmap.createBitmap(curW, curH, Bitmap.Config.ARGB_8888);
			Canvas newCanvas = new Canvas();
			newCanvas.setBitmap(newBitmap);
			if (cachebBitmap != null) {
				newCanvas.drawBitmap(cachebBitmap, 0, 0, null);
			}
			cachebBitmap = newBitmap;
			cacheCanvas = newCanvas;
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX();
			float y = event.getY();

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				cur_x = x;
				cur_y = y;
				path.moveTo(cur_x, cur_y);
				break;

			case MotionEvent.ACTION_MOVE:
				// The previous point is the control point and the new point the end, which smooths
				// the line between move events.
				path.quadTo(cur_x, cur_y, x, y);
				cur_x = x;
				cur_y = y;
				break;

			case MotionEvent.ACTION_UP:
				// Lifting commits the stroke to the cache and resets path, so onDraw stops drawing
				// it separately.
				drawed = true;
				cacheCanvas.drawPath(path, paint);
				path.reset();
				break;
			}

			invalidate();
			// Returning true claims the gesture, so later MOVE and UP events keep arriving at this
			// view.
			return true;
		}
	}
}
