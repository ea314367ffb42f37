/*
 * Lists the parameter groups of the global parameter table and opens the detail screen for the
 * tapped group. A group with a nonzero password address first shows a password dialog, and the
 * entered value is written to that address over the device connection. The SimpleCallback then
 * opens the detail screen on success or shows a toast on failure. Any exception while building the
 * list is logged, leaving the RecyclerView without an adapter.
 */
package com.garrilin.mnk.fragment;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.garrilin.mnk.adapter.ParamGroupListAdapter;
import com.garrilin.mnk.controller.DebugDetailActivity;
import com.garrilin.mnk.dialog.GroupPasswordDialog;
import com.garrilin.mnk.model.parameter.Group;
import com.garrilin.mnk.protocol.Adu;
import com.garrilin.mnk.protocol.SimpleCallback;
import com.garrilin.mnk.tools.ActivityUtils;
import com.garrilin.mnk.tools.DebugContext;

import zaltafen.yt.R;
import zaltafen.yt.util.LogModel;

public class ParamGroupFragment extends Fragment {

    private RecyclerView paramGroupList;

    private ParamGroupListAdapter paramGroupListAdapter;

    public static ParamGroupFragment getInstance() {
        return new ParamGroupFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_param_group, container, false);
        paramGroupList = view.findViewById(R.id.param_group_list);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Everything from the layout manager to setAdapter sits in one try, so a failure reading
        // the global parameter table skips setAdapter and the list stays blank.
        try {
            paramGroupList.setLayoutManager(new LinearLayoutManager(getContext()));
            paramGroupListAdapter = new ParamGroupListAdapter(DebugContext.getGlobalContext().parameterTable.getParameter().getGroups());
            paramGroupListAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                    // Reads the group from the adapter's own data at the clicked position, so it
                    // matches the row the user tapped.
                    final Group group = paramGroupListAdapter.getData().get(position);
                    final int address = (int) group.getPwdAddr();
                    // A password address of 0 means the group is not protected
                    if (address == 0) {
                        DebugDetailActivity.jump(getContext(), group.getID(), group.getName());
                    } else {
                        // The password is not checked here; the outcome arrives through this
                        // SimpleCallback, which is passed on to the connection's send.
                        showPasswordDialog(address, new SimpleCallback() {
                            @Override
                            public void onSuccess() {
                                // group is final so the anonymous callback can capture it and open
                                // the same group once the password succeeds.
                                DebugDetailActivity.jump(getContext(), group.getID(), group.getName());
                            }

                            @Override
                            public void onFailed() {
                                Toast.makeText(getContext(), R.string.group_password_error, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            });
            paramGroupList.setAdapter(paramGroupListAdapter);
        } catch (Exception e) {
            LogModel.printEx("YT**ParamGroupFragment", e);
        }
    }

    /**
     * Returns without showing a dialog when the fragment is not attached, so the tap does nothing;
     * otherwise ActivityUtils builds the dialog with the context it passes to build.
     */
    private void showPasswordDialog(final int address, SimpleCallback callback) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        ActivityUtils.showDialog(new ActivityUtils.DialogBuilder() {
            @Override
            public Dialog build(Context context) {
                GroupPasswordDialog groupPasswordDialog = new GroupPasswordDialog(context);
                groupPasswordDialog.setConfirmListener(new GroupPasswordDialog.PasswordCallback() {
                    @Override
                    public void onPassword(int pwd) {
                        try {
                            // Builds a write of pwd to the group's password address and sends its
                            // packed bytes over the connection that DebugContext.assertConn
                            // returns, with callback receiving the result.
                            Adu adu = Adu.write(address, pwd);
                            DebugContext.assertConn().send(adu.pack(), callback);
                        } catch (Exception e) {
                            LogModel.printEx("YT**ParamGroupFragment", e);
                        }
                    }
                });
                return groupPasswordDialog;
            }
        });
    }
}
