/*
 * An ItemClick that only logs the chosen entry's name under the DialogList tag.
 */
package com.garrilin.view.dialog;

import zaltafen.yt.util.LogModel;

class LogItemClick implements DialogList.ItemClick {
    LogItemClick(){
    }
    public void click(String name){
        LogModel.i("YT**DialogList", "name," + name);
    }
}
