/*
 * Builds a grid of numbered buttons. onCreate asks addButton for 27 buttons, which it splits into
 * vertical LinearLayouts of up to ten each and adds in order to ll_bt; initBt builds each button.
 */
package zaltafen.yt.zaltafen;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import zaltafen.yt.R;

public class YtActivity extends AppCompatActivity {
    LinearLayout ll_bt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yt);

        ll_bt = findViewById(R.id.ll_bt);
        addButton(27);
    }

    private void addButton(int allCount) {
        int lineCount;       //一共有多少行
        int addcount = 0;       //已经添加多少个
        // This is ceiling division: 27 gives 3 groups, 20 gives 2, and 0 gives none.
        if (allCount % 10 == 0) {
            lineCount = allCount / 10;
        } else {
            lineCount = allCount / 10 + 1;
        }
        for (int i = 0; i < lineCount; i++) {
            LinearLayout ll = new LinearLayout(this);
            //设置垂直布局，在此布局里按照垂直的顺序添加控件
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            ll.setLayoutParams(params);
            ll.setPadding(2, 2, 2, 2);
            ll.setGravity(Gravity.TOP | Gravity.LEFT);
            ll.setOrientation(LinearLayout.VERTICAL);
            ll_bt.addView(ll);
            // The last group holds the remainder, for example 27 - 2*10 = 7 buttons. addcount
            // keeps the numbering continuous across groups, so the labels run from 1 to 27.
            if (allCount - i * 10 < 10) {      //不到10个
                for (int j = 0; j < allCount - i * 10; j++) {
                    Button btn1 = initBt();
                    btn1.setText(String.valueOf(addcount + 1));
                    ll.addView(btn1);
                    addcount++;
                }
            } else {
                for (int j = 0; j < 10; j++) {
                    Button btn1 = initBt();
                    btn1.setText(String.valueOf(addcount + 1));
                    ll.addView(btn1);
                    addcount++;
                }

            }
        }
    }

    private Button initBt() {
        int size = 35;
        // 35 dp is converted to pixels so sizes match across screens. On a density-2 screen, width
        // is 70 px, each button is 140 by 70 px, and each margin is 70/6 = 11 px after integer
        // division.
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, getResources().getDisplayMetrics());
        Button bt = new Button(this);
        bt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width * 2, width);
        params.setMargins(width / 6, width / 6, width / 6, width / 6);
        bt.setLayoutParams(params);
        bt.setBackgroundResource(R.drawable.btn_shape0);
        bt.setGravity(Gravity.CENTER);

        return bt;
    }
}
