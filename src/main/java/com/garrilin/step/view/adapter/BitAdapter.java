/*
 * Shows a list of bit items as switches, where item i stands for bit i of one integer.
 * setBitStatue and addItems copy the bits of a stored value onto the items. When taps are enabled
 * and a listener is set, a tap flips one item. calculateValue then rebuilds the integer from every
 * item and passes it to OnItemClick. update replaces one item's text with a description from
 * ParamSort.
 */
package com.garrilin.step.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.garrilin.step.ttoperator.event.ParameterBitBean;
import com.garrilin.step.ttoperator.util.ParamSort;

import java.util.ArrayList;
import java.util.List;

import zaltafen.yt.R;

public class BitAdapter extends RecyclerView.Adapter<BitAdapter.BitHolder> {

    private Context context;
    private List<ParameterBitBean> bits;
    private OnItemClick itemClick;
    /**
     * Taps do nothing until setEnable(true) is called, because the default is false.
     */
    private boolean enable;
    /**
     * Holds the last value passed to setBitStatue, which addItems reuses to preset new items. The
     * default of 0 leaves every new item unchecked.
     */
    private int value = 0;

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public void setItemClick(OnItemClick itemClick) {
        this.itemClick = itemClick;
    }

    /**
     * Returns how many items were removed, or 0 when there is no list. It does not notify the
     * view, so the caller must refresh it.
     */
    public int clear(){
        if(bits == null){
            return 0;
        }
        int size = bits.size();
        bits.clear();
        return size;
    }

    public void addItems(List<ParameterBitBean> items) {
        // Each incoming item takes bit i of the stored value. For example, value 5 (binary 101)
        // checks items 0 and 2 and leaves item 1 unchecked.
        for(int i = 0; i < items.size(); i++){
            ParameterBitBean bean = items.get(i);
            bean.setChecked(((value >> i) & 0x1) != 0);
        }
        if (bits == null) {
            bits = new ArrayList<>();
        }
        if (!bits.isEmpty()) {
            bits.clear();
        }
        notifyItemRangeRemoved(0, bits.size());
        bits.addAll(items);
        notifyItemRangeChanged(0, bits.size());
    }

    public BitAdapter(Context context) {
        bits = new ArrayList<>();
        this.context = context;
    }

    /**
     * Positions 16 to 31 are moved down by 15, so 16 maps to 1 and 31 maps to 16. Other positions
     * are used as given, and the text changes only when the result lies inside the list.
     */
    public void update(int position, int value, String no){
        if(position > 15 && position < 32){
            position -= 15;
        }
        if(position < bits.size()) {
            ParamSort paramSort = new ParamSort();
            String desc = paramSort.getPortDesc(no, value);
            bits.get(position).setBitText(desc);
        }
        notifyItemChanged(position);
    }

    /**
     * Marks each current item checked or unchecked from value and returns the item count. It does
     * not notify the view, so the caller must refresh the rows.
     */
    public int setBitStatue(int value) {
        this.value = value;
        for (int i = 0; i < bits.size(); i ++){
            ParameterBitBean bean = bits.get(i);
            boolean isCheck = ((value >> i) & 0x1) != 0;
            bean.setChecked(isCheck);
        }
        return bits.size();
    }

    @NonNull
    @Override
    public BitHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.io_item, viewGroup, false);
        return new BitHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BitHolder holder, int i) {
        ParameterBitBean ioBean = bits.get(i);
        holder.tvName.setText(ioBean.getBitText());
        holder.toggle.setChecked(ioBean.isChecked());
        // The listener keeps the bean and position i from bind time. A tap changes nothing unless
        // taps are enabled and a listener is set.
        holder.view.setOnClickListener(view -> {
            if(!enable) return;
            if (itemClick != null) {
                ioBean.setChecked(!ioBean.isChecked());
                // The value is rebuilt from all items, not only the tapped one, so the listener
                // always gets the complete bit pattern.
                int value = calculateValue(bits);
                itemClick.onItemClick(value);
                notifyItemChanged(i);
            }
        });
    }

    /**
     * Adds 1 << i for each checked item. For example, if items 0 and 3 are checked, the result is
     * 1 + 8 = 9.
     */
    private int calculateValue(List<ParameterBitBean> bitBeans){
        int value = 0;
        try {
            for (int i = 0; i < bitBeans.size(); i++) {
                ParameterBitBean bitBean = bitBeans.get(i);
                if (bitBean.isChecked()) {
                    value += 1 << i;
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return value;
    }

    @Override
    public int getItemCount() {
        return bits.size();
    }

    public class BitHolder extends RecyclerView.ViewHolder {

        TextView tvName;
        Switch toggle;
        View view;

        public BitHolder(@NonNull View itemView) {
            super(itemView);
            view = itemView;
            tvName = itemView.findViewById(R.id.tv_name);
            toggle = itemView.findViewById(R.id.toggle);
        }
    }

    public interface OnItemClick {

        void onItemClick(int value);

    }
}
