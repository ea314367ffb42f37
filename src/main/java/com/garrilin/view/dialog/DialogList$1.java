package com.garrilin.view.dialog;

import zaltafen.yt.util.LogModel;

/**
 * ItemClick that only logs the tapped name and does nothing else.
 */
class DialogList$1 implements DialogList.ItemClick {
    DialogList$1(){
    }
    public void click(String name){
        LogModel.i("YT**DialogList", "name," + name);
    }
}
