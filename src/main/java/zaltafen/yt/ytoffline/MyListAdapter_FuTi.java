/*
 * Styles rows for FormImportant_FuTi the same way as the FormImportant list. That means
 * alternating colours, a yellow header row at position 0 with its spinner hidden, a photo button
 * driven by the import_p text, and spinner choices passed to updateResult. The photo button calls
 * startTakePhoto directly, with no camera permission check here.
 */
package zaltafen.yt.ytoffline;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import zaltafen.yt.R;

public class MyListAdapter_FuTi  extends SimpleAdapter {
	Activity mContext;
	private int[] colors = new int[] { 0x30FF0000, 0x300000FF };
    public MyListAdapter_FuTi(Activity context, List data,
                       int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
    	mContext = context;
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        int colorPos = position % colors.length;
        if(colorPos==1){
        	view.setBackgroundColor(Color.argb(250, 255, 255, 255));
        }
        else{
                    view.setBackgroundColor(Color.argb(250, 224, 243, 250));
        }
        Button bt = (Button)view.findViewById(R.id.import_photo);
        // The background is stored only the first time. It is put back only when the text is the
        // "MyListAdapter.0" message, so a recycled button keeps its previous background for empty
        // text.
        if(bt.getTag()==null)
        	bt.setTag(bt.getBackground());
        // position is captured per bind, and the listener is replaced on every bind so a recycled
        // button acts on its current row.
        bt.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				((FormImportant_FuTi) mContext).startTakePhoto(position);
			}
        });
        TextView tv = (TextView)view.findViewById(R.id.import_p);
        if(tv.getText().toString().length()==0)
        	bt.setVisibility(View.INVISIBLE);
        if(tv.getText().toString().equals(Messages.getString("MyListAdapter.0"))|| tv.getText().toString().equals("Y")){
        	bt.setVisibility(View.VISIBLE);
        	if(tv.getText().toString().equals("Y"))
        		bt.setBackgroundResource(R.drawable.pic_done);
        	else
        		bt.setBackgroundDrawable((Drawable)bt.getTag());
        }

        Spinner sp =(Spinner) view.findViewById(R.id.import_sp);
        // Sends the row position and the selected item's text to the activity on each selection.
        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView adapterview, View spinnerview,
					int itemindex, long viewid) {
				((FormImportant_FuTi)mContext).updateResult(position,adapterview.getSelectedItem().toString());
			}

			@Override
			public void onNothingSelected(AdapterView parent) {

			}

        });
        // first row is the header row
        if(position==0){
        	// Yellow overrides the alternating colour set above.
        	view.setBackgroundColor(Color.YELLOW);
            sp.setVisibility(View.INVISIBLE);
        }
        else{
            sp.setVisibility(View.VISIBLE);
        }
        return view;



       }



}
