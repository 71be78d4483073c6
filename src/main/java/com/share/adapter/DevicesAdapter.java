/*
 * Shows device entries in a RecyclerView, with an optional header view at position 0 that shifts
 * every entry down by one. Each entry string is split on <#>; the first part is shown as the name
 * and the third picks an icon loaded through Glide. A click on an entry row moves the single
 * selected position, redraws the old and new rows, and reports the adapter position to the
 * listener.
 */
package com.share.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.share.impl.OnItemClickListener;
import com.welmetra.screenplay.R;

import java.util.List;

public class DevicesAdapter extends RecyclerView.Adapter<DevicesAdapter.DecivesHolder> implements View.OnClickListener {
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_NORMAL = 2;
        /**
         * Adapter position, header included. The default of 1 is the first device when a header is
         * set and the second device otherwise.
         */
        private int selectedPosition = 1;
    private List<String> devicesList;
    private View headerView;
    private OnItemClickListener listener;
    private Context context;

    public DevicesAdapter(List<String> list) {
        this.devicesList = list;
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    /**
     * A full refresh is used because adding or removing the header changes every position and the
     * item count.
     */
    public void setHeaderView(View headerView) {
        this.headerView = headerView;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        if (headerView == null) {
            return TYPE_NORMAL;
        }
        if (position == 0) {
            return TYPE_HEADER;
        }
        return TYPE_NORMAL;
    }

    @Override
    public DecivesHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        // The single header view is reused as is and gets no click listener, so the header never
        // becomes selected through onClick.
        if (headerView != null && viewType == TYPE_HEADER) {
            return new DecivesHolder(headerView);
        }
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.ftp_devices_item, parent, false);
        DecivesHolder deciveshHolder = new DecivesHolder(view);
        view.setOnClickListener(this);
        return deciveshHolder;
    }

    @Override
    public void onBindViewHolder(DecivesHolder holder, int position) {
        if (getItemViewType(position) == TYPE_NORMAL) {
            if (holder instanceof DecivesHolder) {
                // The tag holds the adapter position for onClick. It is rewritten on each bind, so
                // a recycled row reports its current position.
                holder.itemView.setTag(position);
                holder.itemView.setSelected(selectedPosition == position);
                // entries are "name<#>ip<#>type"; position 0 is the header when there is one
                String s = devicesList.get(headerView == null ? position : position - 1);
                // Each entry needs at least three parts, or devArr[2] throws.
                String[] devArr = s.split("<#>");
                String name = devArr[0];
                String type = devArr[2];
                Integer id = R.mipmap.ftp_default;
                // Checked in order and by substring, so the first matching word wins; if none
                // match, the default icon stays.
                if (type.contains("local")) {
                    id = R.mipmap.ftp_local;
                } else if (type.contains("pc")) {
                    id = R.mipmap.ftp_windows;
                } else if (type.contains("android")) {
                    id = R.mipmap.ftp_android;
                } else if (type.contains("ios")) {
                    id = R.mipmap.ftp_ios;
                } else if (type.contains("usb")) {
                    id = R.mipmap.ftp_usb;
                }
                // Only the name is shown; type just picks the icon.
                holder.devices.setText(name);
                RequestOptions options = new RequestOptions().placeholder(R.mipmap.ftp_local);
                Glide
                        .with(context)
                        .load(id)
                        .apply(options)
                        .into(holder.icon);
            }
        }
    }

    @Override
    public int getItemCount() {
        // With a header, one extra slot at position 0, so device i shows at position i + 1.
        return headerView == null ? devicesList.size() : devicesList.size() + 1;
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            int position = (int) v.getTag();
            // The old row is redrawn before the change and the new row after it, so both refresh
            // their selected state. Clicking the already selected row notifies it twice.
            notifyItemChanged(selectedPosition);
            selectedPosition = position;
            // The listener gets the adapter position, which with a header is one more than the
            // index into the device list.
            this.listener.onItemClick(v, position);
            notifyItemChanged(selectedPosition);
        }
    }

    class DecivesHolder extends RecyclerView.ViewHolder {
        private ImageView icon;
        private TextView devices;

        public DecivesHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.deceive_icon);
            devices = itemView.findViewById(R.id.devices_name);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }
}
