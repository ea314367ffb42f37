/*
 * Shows the fault list delivered over the default EventBus and lets the user ask the host activity
 * to reset faults. The fragment subscribes from onCreate to onDestroy, but the handler ignores
 * events until onViewCreated has built the adapter. faultDescList is the one backing list: each
 * event clears and refills it, and then noFaults or gotFaults switches between the list with its
 * reset button and the empty image. A reset click disables the button until the activity's
 * RecoveryCallback answers.
 */
package com.garrilin.mnk.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ObjectUtils;
import com.garrilin.mnk.adapter.FaultListAdapter;
import com.garrilin.mnk.controller.LocalDebugActivity;
import com.garrilin.mnk.controller.fault.RecoveryCallback;
import com.garrilin.mnk.model.event.OnFaultEvent;
import com.garrilin.mnk.tools.TaskUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import zaltafen.yt.R;

public class FaultFragment extends Fragment {

    private RecyclerView faultList;
    private Button faultReset;
    private ImageView faultEmpty;

    /**
     * Raw list held for the fragment's lifetime rather than the view's, so a view recreated in
     * onViewCreated shows the faults from the last event received.
     */
    private final List faultDescList = new ArrayList();
    private FaultListAdapter faultListAdapter;

    public static FaultFragment getInstance() {
        return new FaultFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view= inflater.inflate(R.layout.fragment_fault, container, false);
        faultList = view.findViewById(R.id.fault_list);
        faultReset = view.findViewById(R.id.fault_reset);
        faultEmpty = view.findViewById(R.id.fault_empty);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        faultReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recovery();
            }
        });
        faultList.setLayoutManager(new LinearLayoutManager(getContext()));
        faultListAdapter = new FaultListAdapter(null);
        faultListAdapter.setNewData(faultDescList);
        faultList.setAdapter(faultListAdapter);
        // On a first creation no event has been stored yet, because the handler drops events until
        // the adapter exists, so this starts with the empty image.
        if (faultDescList.isEmpty()) {
            noFaults();
        } else {
            gotFaults();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressLint("NotifyDataSetChanged")
    public void onFaultEvent(OnFaultEvent event) {
        LogUtils.d("got on fault event: " + ObjectUtils.isNotEmpty(event.faults));
        // Before onViewCreated builds the adapter, the event is dropped along with its faults, and
        // those faults are not replayed when the view appears.
        if (faultListAdapter == null) {
            return;
        }
        faultDescList.clear();
        // A null faults field is treated like an empty one: the list stays empty and noFaults
        // hides the list and the reset button.
        if (event.faults != null) {
            faultDescList.addAll(event.faults);
        }
        faultListAdapter.setNewData(faultDescList);
        // Example: an event with three faults leaves three entries, so gotFaults shows the list
        // and reset button and hides the empty image.
        if (faultDescList.isEmpty()) {
            noFaults();
        } else {
            gotFaults();
        }
    }

    private void noFaults() {
        faultList.setVisibility(View.GONE);
        faultReset.setVisibility(View.GONE);
        faultEmpty.setVisibility(View.VISIBLE);
    }

    private void gotFaults() {
        faultList.setVisibility(View.VISIBLE);
        faultReset.setVisibility(View.VISIBLE);
        faultEmpty.setVisibility(View.GONE);
    }

    /**
     * Posted through TaskUtils.runOnMainThread so it can be called both from the RecoveryCallback
     * and from the click handler; disabling the button blocks repeated resets while one is
     * pending.
     */
    private void showRecovering() {
        TaskUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                faultReset.setEnabled(false);
                faultReset.setText(R.string.fault_reset_ing);
            }
        });
    }

    private void stopRecovering() {
        TaskUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                faultReset.setEnabled(true);
                faultReset.setText(R.string.fault_reset);
            }
        });
    }

    private void recovery() {
        // The host must be a LocalDebugActivity or the cast throws; when the fragment is detached,
        // getActivity returns null and the click does nothing.
        LocalDebugActivity localDebugActivity = (LocalDebugActivity) getActivity();
        if (localDebugActivity == null) {
            return;
        }
        showRecovering();
        // Success and error both restore the button, so a failed reset can be tried again.
        localDebugActivity.resetFault(new RecoveryCallback() {
            @Override
            public void onRecovery() {
                stopRecovering();
            }

            @Override
            public void onError(String errorMsg) {
                stopRecovering();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
