/*
 * Shows the shared device list from ArrayDevices in a RecyclerView whose first row is a header,
 * and tells the rest of the screen which device is chosen. A tap, and every onResume, runs
 * postEvent, which splits the chosen device string into an address and a numeric type and posts an
 * EventDeviceInfo on EventBus. String events "refurbish" and "beingless" redraw the list or fall
 * back to the first device. EventBus registration lasts from onStart to onStop, so events are only
 * handled while the fragment is started.
 */
package com.share.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.share.BaseFragment;
import com.share.adapter.DevicesAdapter;
import com.share.impl.OnItemClickListener;
import com.share.util.ArrayDevices;
import com.share.util.EventDeviceInfo;
import com.welmetra.screenplay.R;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DevicesFragment extends BaseFragment implements OnItemClickListener{

    //RecyclerView
    private RecyclerView recyclerDevices;
    //线性布局
    private LinearLayoutManager layoutManager;
    private DevicesAdapter adapter;

    @Override
    public View getLayout(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ftp_devices_list, container, false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String event){
        // "refurbish" only redraws the rows; the adapter null check lets it arrive before initView
        // has run.
        if(event.equals("refurbish")&&adapter!=null){
            adapter.notifyDataSetChanged();
        }else if(event.equals("beingless")){
            postEvent(1,"onItemClick");
            adapter.setSelectedPosition(1);
            adapter.notifyDataSetChanged();
            Toast.makeText(getActivity(),"设备掉线了",Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void initView(View rootView) {
        recyclerDevices = rootView.findViewById(R.id.recycler_devices);
        // ListView 布局
        layoutManager = new LinearLayoutManager(getActivity());
        adapter = new DevicesAdapter(ArrayDevices.get().getList());
        recyclerDevices.setLayoutManager(layoutManager);
        recyclerDevices.setAdapter(adapter);
        adapter.setOnItemClickListener(this);
        adapter.setHeaderView(LayoutInflater.from(getActivity()).inflate(R.layout.ftp_devices_header, recyclerDevices, false));
    }

    @Override
    public void onItemClick(View v, int position) {
        postEvent(position,"onItemClick");
    }

    /**
     * Adapter positions count the header as 0, so position - 1 indexes the device list; position 1
     * reads element 0. Each entry is split on "<#>": field 1 is the address and field 2 the device
     * type name.
     */
    public void postEvent(int position,String flag){
        List<String> list=ArrayDevices.get().getList();//>>>>每个位置的设备信息
        String devicesInfo = list.get(position - 1);

        String[] fields = devicesInfo.split("<#>");
        String addres=fields[1];//ip地址
        String deviceType=fields[2]; //设备型号/名称
        // 0表示android，1表示pc,2电脑插u盘，3表示ios，-1表示本地
        int type=1;
        if (deviceType.contains("android")) {
            type=0;
        } else if (!deviceType.contains("pc")) {
            if(deviceType.contains("usb")){
                type=2;
            }else if(deviceType.contains("ios")){
                type=3;//>>>>ios
            }else{
                type=-1;
            }
        }

        EventBus.getDefault().post(new EventDeviceInfo(addres,type, devicesInfo,flag));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The "onResume" flag lets FileFragment skip reloading when it already holds files.
        postEvent(adapter.getSelectedPosition(),"onResume");
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with the register call in onStart so the bus holds no stopped fragment.
        EventBus.getDefault().unregister(this);
    }
}
