/*
 * Shows a fixed list of technical file names under a title bar whose back arrow closes the screen,
 * on top of the common LocalActivity setup. onCreate sets the layout, then initView finds and
 * wires the title, the back arrow and the list. After that, initData attaches an ArrowListAdapter
 * over a list with one entry.
 */
package com.garrilin.file;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garrilin.local.LocalActivity;

import java.util.ArrayList;
import java.util.List;

import zaltafen.yt.R;

/**
* Function： 技术文件列表
*/
public class FileListActivity extends LocalActivity {

    private ListView lv_file;
    private List fileList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_list);
        initView();
        // Must follow initView, because lv_file is null until it is looked up there.
        initData();
    }

    private void initView() {
        // 标题
        TextView title = (TextView) findViewById(R.id.title);
        title.setText(getString(R.string.technical_files));
        // 返回
        ImageView iv_left = (ImageView) findViewById(R.id.iv_left);
        // The arrow is made visible in code and finishes only this activity.
        iv_left.setVisibility(View.VISIBLE);
        iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FileListActivity.this.finish();
            }
        });

        lv_file = (ListView) findViewById(R.id.lv_file);

        lv_file.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapterView, View view, int position, long id) {

            }
        });
    }

    private void initData() {
        // A raw List holding String names; the adapter is given this same list instance.
        fileList = new ArrayList();
        fileList.add("STE-1024.pdf");
        ArrowListAdapter adapter = new ArrowListAdapter(this, fileList);
        lv_file.setAdapter(adapter);
    }
}
