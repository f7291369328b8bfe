/*
 * Binds a list of Wi-Fi scan results to list rows. Each row shows the network name, a text for its
 * security scheme, a connected label and a signal icon chosen by signal strength and lock state.
 * getView reuses row views through a holder stored as the view tag. The list is kept as the
 * caller's own reference, so changes to it appear once the adapter is told to refresh. Tapping a
 * row sends that row's ScanResult to the supplied Handler as message 0, and whatever handles the
 * message decides what to do next.
 */
package com.pelvevio.xiamen.dvr.adapter;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelvevio.xiamen.dvr.R;
import com.pelvevio.xiamen.dvr.utils.LinkWifi;

import java.util.ArrayList;
import java.util.List;

public class WifiAdapter extends BaseAdapter {

    private Handler mHandler;
    /**
     * The constructor replaces this empty list with its argument, which may be null; getCount
     * treats a null list as empty.
     */
    private List<ScanResult> wifiList = new ArrayList<ScanResult>();
    private Context mContext;

    private LayoutInflater mLayoutInflater;

    /**
     * Stores the given list by reference, not as a copy. The handler may be null, and then row
     * taps do nothing.
     */
    public WifiAdapter(Context mContext, List<ScanResult> wifiList, Handler handle) {
        this.mContext = mContext;
        this.wifiList = wifiList;
        this.mHandler = handle;
        mLayoutInflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        // Returning 0 for a null list stops the list view from calling getItem or getView, both of
        // which would dereference the list.
        return wifiList == null ? 0 : wifiList.size();
    }

    @Override
    public Object getItem(int position) {
        return wifiList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so an id changes whenever the list is reordered or an item is
        // removed.
        return position;
    }

    @Override
    public View getView(final int pos, View convertView, ViewGroup parent) {
        viewHolder holder = null;
        View tempView = null;
        // A null convertView means there is no row to recycle, so one is inflated and its child
        // views are cached in a holder; later binds then skip findViewById.
        if (convertView == null) {
            holder = new viewHolder();
            tempView = mLayoutInflater.inflate(R.layout.activity_setting_wifi_listview_item, null);
            holder.wifi_name = (TextView) tempView
                    .findViewById(R.id.wifi_name);
            holder.wifi_secret = (TextView) tempView
                    .findViewById(R.id.wifi_secret);
            holder.wifi_signal = (ImageView) tempView
                    .findViewById(R.id.wifi_signal);
            holder.wifi_connection = (TextView) tempView
                    .findViewById(R.id.wifi_connection);
            holder.wifi_layout = (RelativeLayout) tempView
                    .findViewById(R.id.wifi_layout);
            tempView.setTag(holder);
        } else {
            // A recycled row still shows the values of its previous network, so every field below
            // is set again for the new position.
            holder = (viewHolder) convertView.getTag();
            tempView = convertView;
        }
        holder.wifi_name.setText(wifiList.get(pos).SSID);

        String describeCapabilities = "";
        boolean isShowImage = false;
        // The checks run in this order so the first listed scheme wins: a string like
        // [WPA-PSK-CCMP][WPA2-PSK-CCMP] contains both WPA2-PSK and WPA-PSK and is labelled
        // WPA2-PSK. A string matching none of the five, including an empty one, gets the
        // open-network label and no lock.
        if (wifiList.get(pos).capabilities.contains("WPA2-PSK")) {
            describeCapabilities = "通过WPA2-PSK进行保护";
            isShowImage = true;
        } else if (wifiList.get(pos).capabilities.contains("WPA-PSK")) {
            describeCapabilities = "通过WPA-PSK进行保护";
            isShowImage = true;
        } else if (wifiList.get(pos).capabilities.contains("WPA2-EAP")) {
            describeCapabilities = "通过WPA2-EAP进行保护";
            isShowImage = true;
        } else if (wifiList.get(pos).capabilities.contains("WPA-EAP")) {
            describeCapabilities = "通过WPA-EAP进行保护";
            isShowImage = true;
        } else if (wifiList.get(pos).capabilities.contains("WEP")) {
            describeCapabilities = "通过WEP进行保护";
            isShowImage = true;
        } else {
            describeCapabilities = "开放网络";
            isShowImage = false;
        }

        // The row counts as connected only if IsExsits returns a non-null entry for this SSID
        // whose networkId equals the network id of the current connection.
        LinkWifi mLinkWifi = new LinkWifi(mContext);
        WifiManager mWifiManager = (WifiManager) mContext
                .getSystemService(Context.WIFI_SERVICE);
        if (mLinkWifi.IsExsits(wifiList.get(pos).SSID) != null && mLinkWifi.IsExsits(wifiList.get(pos).SSID).networkId == mWifiManager.getConnectionInfo().getNetworkId()) {
            holder.wifi_connection.setText("已连接");
        } else {
            // The label is cleared explicitly so a recycled row does not keep the connected label
            // of the network it showed before.
            holder.wifi_connection.setText("");
        }
        holder.wifi_secret.setText(describeCapabilities);

        // level is in dBm. For example, -88 fails < -90 but passes < -85, so it gets level 1,
        // while -50 reaches the last branch and gets level 4. A level of -1 or higher matches no
        // branch and leaves the icon as it was.
        if (wifiList.get(pos).level < -90) {
            // isShowImage is true for any secured scheme and selects the _lock variant of each
            // signal icon.
            if (isShowImage) {
                holder.wifi_signal.setBackgroundResource(R.drawable.wifilevel0_lock);
            } else {
                holder.wifi_signal.setBackgroundResource(R.drawable.wifilevel0);
            }
        } else if (wifiList.get(pos).level < -85) {
            if (isShowImage) {
                holder.wifi_signal.setBackgroundResource(R.drawable.wifilevel1_lock);
            } else {
                holder.wifi_signal.setBackgroundResource(R.drawable.wifilevel1);
            }
        } else if (wifiList.get(pos).level < -70) {
            if (isShowImage) {
                holder.wifi_signal.setBackgroundResource(R.drawable.wifilevel2_lock);
            } else {
                holder.wifi_signal.setBackgroundResource(R.drawable.wifilevel2);
            }
        } else if (wifiList.get(pos).level < -60) {
            if (isShowImage) {
                holder.wifi_signal.setBackgroundResource(R.drawable.wifilevel3_lock);
            } else {
                holder.wifi_signal.setBackgroundResource(R.drawable.wifilevel3);
            }
        } else if (wifiList.get(pos).level < -1) {
            if (isShowImage) {
                holder.wifi_signal.setBackgroundResource(R.drawable.wifilevel4_lock);
            } else {
                holder.wifi_signal.setBackgroundResource(R.drawable.wifilevel4);
            }
        }
        // A new listener replaces the old one on every bind, so a recycled row reports its current
        // pos, which the listener captures through the final parameter.
        holder.wifi_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mHandler != null) {
                    Message msg = new Message();
                    msg.what = 0;
                    msg.obj = wifiList.get(pos);
                    mHandler.sendMessage(msg);
                }
            }
        });
        return tempView;
    }

    /**
     * Being static, a holder keeps no reference to the adapter; it only caches the five child
     * views of one row.
     */
    static class viewHolder {
        TextView wifi_name;
        TextView wifi_secret;
        TextView wifi_connection;
        ImageView wifi_signal;
        RelativeLayout wifi_layout;
    }

}
