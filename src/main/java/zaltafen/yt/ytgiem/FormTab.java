/*
 * Builds a tabbed screen whose tab set depends on the "code" extra: 1 adds three test tabs, 2 adds
 * three adjustment tabs and 3 adds two tabs. After the tabs are added, updateTab styles every
 * indicator and marks the current one, and the tab change listener repeats that styling on each
 * switch. Any exception during setup, such as an intent with no extras, is shown in a dialog
 * instead of ending the screen.
 */
package zaltafen.yt.ytgiem;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import zaltafen.yt.R;

public class FormTab extends TabActivity {
 TabHost tabHost;
 @Override
 public void onCreate(Bundle savedInstanceState) {
  try{
  super.onCreate(savedInstanceState);
  setContentView(R.layout.sp_formtabhost);
  setTitle(R.string.app_name);
  Intent it=getIntent();
  // getExtras returns null when no extras were sent, and the resulting exception falls to the
  // catch below.
  int tabcode=it.getExtras().getInt("code");
  tabHost=getTabHost(); 
  // Any other code adds no tabs, and updateTab then loops over zero indicators.
  switch (tabcode) {
  case 1:
   OpenTestIntent();
   break;
  case 2:
   OpenAdjuctIntent();
   break;
  case 3:
   OpenOtherIntent();
   break;
  }
   
   updateTab(tabHost);
  // The backgrounds set in updateTab do not change on their own, so the styling must be reapplied
  // after every tab switch.
  tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
   @Override
   public void onTabChanged(String tabId) {
    tabHost.setCurrentTabByTag(tabId);
    updateTab(tabHost);
   }});
  }catch (Exception err) {
   AlertDialog aa=new AlertDialog.Builder(this)
   .setMessage(err.toString()).create();
   aa.show();
  }
 }
 private void OpenOtherIntent() {
  // The local tabHost shadows the field but comes from the same getTabHost call, so both refer to
  // one host.
  TabHost tabHost=getTabHost();
  Intent intent = new Intent().setClass(this, FormTime.class);
  TabHost.TabSpec spec = tabHost.newTabSpec("formtime").setIndicator(Messages.getString("FormTab.2"), null).setContent(intent);
  tabHost.addTab(spec);
  intent = new Intent().setClass(this, FormSelfR.class);
  spec = tabHost.newTabSpec("formselfr").setIndicator(Messages.getString("FormTab.4"), null).setContent(intent);
  tabHost.addTab(spec);
  // Opens on the first tab added; the adjustment and test builders do the same.
  tabHost.setCurrentTab(0);
  
 }
 private void OpenTestIntent() {
   TabHost tabHost=getTabHost();
   Intent intent = new Intent().setClass(this, FormDrc.class);
   TabHost.TabSpec spec = tabHost.newTabSpec("formdrc").setIndicator(Messages.getString("FormTab.6"), null).setContent(intent);
   tabHost.addTab(spec);
   intent = new Intent().setClass(this, FormRun.class);
   spec = tabHost.newTabSpec("formcall").setIndicator(Messages.getString("FormTab.8"), null).setContent(intent);
   tabHost.addTab(spec);
   intent = new Intent().setClass(this, FormOverhaul.class);
   spec = tabHost.newTabSpec("formoverhaul").setIndicator(Messages.getString("FormTab.10"), null).setContent(intent);
   tabHost.addTab(spec);
   tabHost.setCurrentTab(0);
   
  }
 private void OpenAdjuctIntent() {
   TabHost tabHost=getTabHost();
   Intent intent = new Intent().setClass(this, FormLoad.class);
   TabHost.TabSpec spec = tabHost.newTabSpec("load").setIndicator(Messages.getString("FormTab.12"), null).setContent(intent);
   tabHost.addTab(spec);
   
   intent = new Intent().setClass(this, FormHigh.class);
   spec = tabHost.newTabSpec("floorhigh").setIndicator(Messages.getString("FormTab.14"), null).setContent(intent);
   tabHost.addTab(spec);
   
   intent = new Intent().setClass(this, FormLevel.class);
   spec = tabHost.newTabSpec("floorlocate").setIndicator(Messages.getString("FormTab.16"), null).setContent(intent);
   tabHost.addTab(spec);
   
   tabHost.setCurrentTab(0);
 }
 
 /**
  * For each indicator, sets the title to size 16 and color1, centres it, and gives the current tab
  * the selected background and the others the selector.
  */
 private void updateTab(TabHost tabHost) {
  for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
   View view = tabHost.getTabWidget().getChildAt(i);
   // Assumes each indicator holds a TextView with android.R.id.title whose layout params are
   // RelativeLayout params; otherwise the lookup or cast throws.
   TextView tv = (TextView) view.findViewById(android.R.id.title);
   tv.setTextSize(16);
   tv.setTextColor(getResources().getColor(R.color.color1));
   
   android.widget.RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams)tv.getLayoutParams();  
   // A value of 0 removes the bottom alignment rule, and -1 (RelativeLayout.TRUE) turns on
   // centring in the parent.
   params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
   params.addRule(RelativeLayout.CENTER_IN_PARENT, -1);

   
   if (tabHost.getCurrentTab() == i) {
     view.setBackgroundDrawable(getResources().getDrawable(R.drawable.selected_button));
   } else {

       view.setBackgroundDrawable(getResources().getDrawable(R.drawable.selector_button));
   }
  }

 }
}
