/*
 * Shows saved punch-in records as rows. Each row holds the stored timestamp text, the peak name
 * (or a fallback when no peak is attached) and the altitude rounded to whole metres. The adapter
 * owns its list; updateList copies the given records into it and refreshes every row.
 */
package com.torlerel.climbpeakandroid.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.torlerel.climbpeakandroid.R;
import com.torlerel.climbpeakandroid.model.PunchInPeak;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 打卡历史适配器
 */
public class PunchInHistoryAdapter extends RecyclerView.Adapter<PunchInHistoryAdapter.ViewHolder> {
    /**
     * Owned by the adapter and starts empty; only updateList changes its contents.
     */
    private List<PunchInPeak> punchInList;
    
    public PunchInHistoryAdapter() {
        this.punchInList = new ArrayList<>();
    }
    
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_punchin_history, parent, false);
        return new ViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        PunchInPeak punchIn = punchInList.get(position);
        
        // 设置打卡信息
        holder.timestampText.setText(punchIn.getTimestamp());
        
        // 设置山峰信息
        if (punchIn.getPeak() != null) {
            holder.peakNameText.setText(punchIn.getPeak().getName());
        } else {
            // Fallback text for a record saved without a peak.
            holder.peakNameText.setText("未知山峰");
        }
        
        // 设置海拔
        holder.altitudeText.setText(String.format(Locale.getDefault(), "%.0fm", punchIn.getAltitude()));
    }
    
    @Override
    public int getItemCount() {
        return punchInList.size();
    }
    
    /**
     * 更新打卡列表
     */
    public void updateList(List<PunchInPeak> newList) {
        // Clears and then copies, so later changes to newList do not reach the adapter; newList
        // must not be null.
        punchInList.clear();
        punchInList.addAll(newList);
        notifyDataSetChanged();
    }
    
    /**
     * ViewHolder类
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView timestampText;
        TextView peakNameText;
        TextView altitudeText;
        
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            timestampText = itemView.findViewById(R.id.timestamp_text);
            peakNameText = itemView.findViewById(R.id.peak_name_text);
            altitudeText = itemView.findViewById(R.id.altitude_text);
        }
    }
}
