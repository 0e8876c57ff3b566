/*
 * Binds a list of peaks into rows that show the location, the name, the altitude in whole metres
 * and the distance in whole kilometres from the last reported position. Peaks come from
 * updatePeaks and the position from updateLocation. Until a position arrives, every row shows a
 * dash for distance. Distances are computed at bind time with the haversine formula, so each
 * rebind after updateLocation reflects the new position.
 */
package com.torlerel.climbpeakandroid.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.torlerel.climbpeakandroid.R;
import com.torlerel.climbpeakandroid.model.PeakItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 附近山峰RecyclerView适配器
 */
public class NearbyPeakAdapter extends RecyclerView.Adapter<NearbyPeakAdapter.PeakViewHolder> {
    
    /**
     * Never null, because updatePeaks replaces a null argument with an empty list.
     */
    private List<PeakItem> peakList = new ArrayList<>();
    private double currentLatitude;
    private double currentLongitude;
    /**
     * Stays false until the first updateLocation call and is never reset afterwards.
     */
    private boolean hasLocation = false;
    
    /**
     * 更新山峰数据
     */
    public void updatePeaks(List<PeakItem> peaks) {
        // Keeps the caller's list itself rather than a copy, so later changes to that list show
        // through. No notify is sent here, so the rows change on the next notify, such as the one
        // updateLocation sends.
        this.peakList = peaks != null ? peaks : new ArrayList<>();
    }
    
    /**
     * 更新当前位置
     */
    public void updateLocation(double latitude, double longitude) {
        this.currentLatitude = latitude;
        this.currentLongitude = longitude;
        this.hasLocation = true;
        // Full rebind, because the distance in every row depends on the position.
        notifyDataSetChanged();
    }
    
    @NonNull
    @Override
    public PeakViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_nearby_peak, parent, false);
        return new PeakViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(@NonNull PeakViewHolder holder, int position) {
        PeakItem peak = peakList.get(position);
        holder.bind(peak);
    }
    
    @Override
    public int getItemCount() {
        return peakList.size();
    }
    
    /**
     * 山峰ViewHolder
     */
    class PeakViewHolder extends RecyclerView.ViewHolder {
        private TextView locationTextView;
        private TextView nameTextView;
        private TextView altitudeTextView;
        private TextView distanceTextView;
        
        public PeakViewHolder(@NonNull View itemView) {
            super(itemView);
            locationTextView = itemView.findViewById(R.id.peak_location);
            nameTextView = itemView.findViewById(R.id.peak_name);
            altitudeTextView = itemView.findViewById(R.id.peak_altitude);
            distanceTextView = itemView.findViewById(R.id.peak_distance);
        }
        
        public void bind(PeakItem peak) {
            // 设置所在城市（优先显示City，如果没有则显示省份）
            String location = "";
            // A blank city falls through to the province, which is trimmed but may itself be
            // blank; with neither, the location text is empty.
            if (peak.getCity() != null && !peak.getCity().trim().isEmpty()) {
                location = peak.getCity().trim();
            } else if (peak.getProvince() != null) {
                location = peak.getProvince().trim();
            }
            locationTextView.setText(location);
            
            // 设置山峰名称
            nameTextView.setText(peak.getName());
            
            // 设置海拔高度
            altitudeTextView.setText(String.format("%.0fm", peak.getAltitude()));
            
            // 设置距离
            if (hasLocation) {
                double distance = calculateDistance(
                    currentLatitude, currentLongitude,
                    peak.getLatitude(), peak.getLongitude()
                );
                // Converts metres to kilometres and rounds: 12,400 m shows as 12km, and anything
                // under 500 m shows as 0km.
                distanceTextView.setText(String.format("%.0fkm", distance / 1000));
            } else {
                distanceTextView.setText("-");
            }
        }
        
        /**
         * 计算两点之间的距离（米）
         */
        private double calculateDistance(double lat1, double lon1, double lat2, double lon2) {
            // This local R shadows the generated resource class R inside this method.
            final int R = 6371; // 地球半径（公里）
            
            double latDistance = Math.toRadians(lat2 - lat1);
            double lonDistance = Math.toRadians(lon2 - lon1);
            double a = Math.sin(latDistance / 2) * Math.sin(latDistance / 2)
                    + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                    * Math.sin(lonDistance / 2) * Math.sin(lonDistance / 2);
            // Haversine formula, where c is the central angle in radians. Two points one degree of
            // latitude apart on the same meridian give c ≈ 0.017453, so the result is about 6371 ×
            // 0.017453 × 1000 ≈ 111,195 m.
            double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
            
            return R * c * 1000; // 转换为米
        }
    }
}
