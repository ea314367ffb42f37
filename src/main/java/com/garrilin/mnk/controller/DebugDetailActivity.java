/*
 * Lists the variables of one parameter group and keeps the rows on screen up to date by reading
 * their values through a VariableOperator about once a second. onCreate builds the list from the
 * global parameter table, filtered by the group id passed in the intent, and then starts the
 * refresh loop. Each pass reads only the visible rows and schedules the next pass on the Handler
 * once the read completes. Tapping a row opens an edit dialog chosen by the variable's edit type,
 * and the isWriteMode flag holds off reads until that dialog is dismissed. onDestroy closes any
 * open dialog and drops pending callbacks so the loop ends.
 */
package com.garrilin.mnk.controller;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.LogUtils;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.garrilin.mnk.adapter.GroupDetailListAdapter;
import com.garrilin.mnk.controller.variable.VariableOperator;
import com.garrilin.mnk.controller.variable.VariableReader;
import com.garrilin.mnk.dialog.edit.EditBaseDialog;
import com.garrilin.mnk.dialog.edit.EditBitDialog;
import com.garrilin.mnk.dialog.edit.EditDropDownDialog;
import com.garrilin.mnk.dialog.edit.EditFloorDialog;
import com.garrilin.mnk.dialog.edit.EditFloorHighDialog;
import com.garrilin.mnk.dialog.edit.EditLevelingDialog;
import com.garrilin.mnk.dialog.edit.EditMonthDayDialog;
import com.garrilin.mnk.dialog.edit.EditNormalDialog;
import com.garrilin.mnk.dialog.edit.EditPortDialog;
import com.garrilin.mnk.model.parameter.ParameterRelation;
import com.garrilin.mnk.model.parameter.Variable;
import com.garrilin.mnk.tools.DebugContext;
import com.garrilin.mnk.tools.MulClick;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import zaltafen.yt.R;

public class DebugDetailActivity extends DebugBaseActivity {

    private GroupDetailListAdapter groupDetailListAdapter;
    private VariableOperator variableOperator;
    private String groupId;

    private Handler mHandler;
    private final int readInternal = 1000;
    private final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);

    /**
     * The group id selects which variables are listed, and the group name becomes the action bar
     * title.
     */
    public static void jump(Context context, String groupId, String groupName) {
        final Intent intent = new Intent(context, DebugDetailActivity.class);
        intent.putExtra("groupId", groupId);
        intent.putExtra("groupName", groupName);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deubg_detail);

        groupId = getIntent().getStringExtra("groupId");
        final String groupName = getIntent().getStringExtra("groupName");

        displayActionBar(groupName);
        // Without a connection, setup stops here. mHandler and the adapter stay null and no
        // refresh loop is started, which is why onDestroy checks mHandler for null.
        if (!checkConnection()) {
            return;
        }

        // Created in onCreate, so every posted refresh runs on the UI thread no matter which
        // thread the read callbacks use.
        mHandler = new Handler();

        final RecyclerView groupDetailList = findViewById(R.id.group_detail_list);
        groupDetailList.setLayoutManager(linearLayoutManager);

        groupDetailListAdapter = new GroupDetailListAdapter(getVariableList());
        groupDetailListAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                if (!MulClick.getInstance().canClick()) {
                    return;
                }

                final Variable variable = groupDetailListAdapter.getData().get(position);
                // The edit type is narrowed to int to pick a dialog. Types with no case in
                // doEditOperation open nothing.
                doEditOperation(variable, (int) variable.getEditType());
            }
        });

        groupDetailList.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                // The adapter gets true only on ACTION_DOWN and false on every other action, such
                // as move, up or cancel. Returning false never intercepts, so taps and scrolling
                // still reach the rows.
                groupDetailListAdapter.isTouch(e.getAction() == MotionEvent.ACTION_DOWN);
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
            }
        });
        groupDetailList.setAdapter(groupDetailListAdapter);

        // The first read runs at once. Every later one is scheduled by the loop itself.
        refresh();
    }

    /**
     * Uses the first relation whose group id matches and resolves each of its variable ids by a
     * linear scan of all variables. Ids with no match are dropped, and a repeated id gives a
     * repeated row. The result is sorted by address, and an empty list is returned when no
     * relation matches.
     */
    private List<Variable> getVariableList() {
        final List<ParameterRelation> relations = DebugContext.getGlobalContext()
                .parameterTable.getParameter().getRelations();

        for (ParameterRelation relation : relations) {
            if (relation.getGroupID().equals(groupId)) {
                final List<String> uuidList = relation.getVariables();
                List<Variable> result = new ArrayList<>();

                for (String uuid : uuidList) {
                    for (Variable mVar : DebugContext.getGlobalContext().parameterTable.getParameter().getVariables()) {
                        if (mVar.getID().equals(uuid)) {
                            result.add(mVar);
                            break;
                        }
                    }
                }

                Collections.sort(result, new Comparator<Variable>() {
                    @Override
                    public int compare(Variable o1, Variable o2) {
                        // Sorts in ascending address order. For example, addresses 0x20 and 0x10
                        // give 16, so the 0x10 variable sorts first.
                        return (int) (o1.getAddress() - o2.getAddress());
                    }
                });
                return result;
            }
        }

        return new ArrayList<>();
    }

    /**
     * Built on first use and then reused. The elevator number, connection, user and database model
     * captured at that moment are kept for the life of the activity.
     */
    private VariableOperator getVariableOperator() {
        if (variableOperator == null) {
            final DebugContext context = DebugContext.getGlobalContext();
            variableOperator = new VariableOperator(context.elevNo, DebugContext.assertConn(), context.user.getUser(), context.databaseModel);
        }

        return variableOperator;
    }

    private void refresh() {
        // Polling is paused while an edit dialog is open
        if (isWriteMode) {
            // While a dialog is open no read is made. The check repeats every 500 ms until the
            // dismiss listener clears the flag.
            prepareNextRefresh(500L);
            return;
        }

        // Only visible rows are read. Before the list has been laid out, both positions are -1 and
        // the fallback window 0 to 20 is used.
        int startIndex = linearLayoutManager.findFirstVisibleItemPosition();
        int endIndex = linearLayoutManager.findLastVisibleItemPosition();

        if (startIndex == -1 || endIndex == -1) {
            startIndex = 0;
            endIndex = 20;
        }

        getVariableOperator();
        final List<Variable> subList = groupDetailListAdapter.getSubList(startIndex, endIndex);
        // The next pass is scheduled only from onComplete, so the loop continues only while the
        // operator reports completion. Timeouts and errors are just logged, and only onRead
        // redraws the rows.
        getVariableOperator().read(subList, new VariableReader() {
            @Override
            public void onRead(List variableList) {
                groupDetailListAdapter.notifyChanged();
            }

            @Override
            public void onTimeout(List variableList) {
                LogUtils.e("read timeout");
            }

            @Override
            public void onError(List variableList, int errorCode) {
                LogUtils.e("read error: " + errorCode);
            }

            @Override
            public void onComplete() {
                // Waiting a full interval after each completed read means reads are chained one
                // after another and never overlap.
                prepareNextRefresh(readInternal);
            }
        });
    }

    private void prepareNextRefresh(long delayed) {
        // Once destroyed, nothing more is posted. Together with removeCallbacksAndMessages in
        // onDestroy, this ends the loop.
        if (isDestroyed()) {
            return;
        }

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        }, delayed);
    }

    private EditBaseDialog editBaseDialog = null;
    private boolean isWriteMode = false;

    /**
     * Edit types map to dialogs as follows: 1 normal, 2 drop-down, 3 bit, 8 and 9 both month-day,
     * 10 floor, 11 floor-high, 12 leveling, 13 port. Any other value leaves the dialog null, and
     * the method returns without pausing polling.
     */
    private void doEditOperation(Variable item, int type) {
        switch (type) {
            case 1:
                editBaseDialog = new EditNormalDialog(this);
                editBaseDialog.setVariable(item);
                editBaseDialog.show();
                break;
            case 2:
                editBaseDialog = new EditDropDownDialog(this);
                editBaseDialog.setVariable(item);
                editBaseDialog.show();
                break;
            case 3:
                editBaseDialog = new EditBitDialog(this);
                editBaseDialog.setVariable(item);
                editBaseDialog.show();
                break;
            case 8:
            case 9:
                editBaseDialog = new EditMonthDayDialog(this);
                editBaseDialog.setVariable(item);
                editBaseDialog.show();
                break;
            case 10:
                editBaseDialog = new EditFloorDialog(this);
                editBaseDialog.setVariable(item);
                editBaseDialog.show();
                break;
            case 11:
                editBaseDialog = new EditFloorHighDialog(this);
                editBaseDialog.setVariable(item);
                editBaseDialog.show();
                break;
            case 12:
                editBaseDialog = new EditLevelingDialog(this);
                editBaseDialog.setVariable(item);
                editBaseDialog.show();
                break;
            case 13:
                editBaseDialog = new EditPortDialog(this);
                editBaseDialog.setVariable(item);
                editBaseDialog.show();
                break;
            default:
                editBaseDialog = null;
                break;
        }

        if (editBaseDialog == null) {
            return;
        }

        // Set only after a dialog was shown. Polling stays paused until this dismiss listener
        // clears the flag.
        isWriteMode = true;
        editBaseDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                isWriteMode = false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Closing the dialog here keeps it from outliving the activity's window.
        if (editBaseDialog != null && editBaseDialog.isShowing()) {
            editBaseDialog.dismiss();
        }

        if (mHandler != null) {
            // Clears the pending refresh so that no read is started after the screen is gone.
            mHandler.removeCallbacksAndMessages(null);
        }
    }
}
