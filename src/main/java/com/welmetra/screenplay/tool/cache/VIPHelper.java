/*
 * Keeps VIP membership data as one delimited string in the three CacheHelper stores and checks it
 * on read. addVipInfo joins fifteen DataBean fields in a fixed order. hasOverdue splits them back
 * by position, recomputes an MD5 signature over twelve of them and compares it with the stored
 * sign. It then tests the clock against the membership window and the last recorded local time. An
 * empty stored string means no data, and a parse failure clears the stores to that state.
 */
package com.welmetra.screenplay.tool.cache;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Pair;

import com.welmetra.screenplay.retrofit.entity.VipInfo;
import com.welmetra.screenplay.tool.EncryptUtils;
import com.socks.library.KLog;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class VIPHelper extends CacheHelper {

    /**
     * One hour in milliseconds; each time check here allows this slack on its bound.
     */
    private final long faultTolerantMillis = 1000 * 60 * 60;// 容错1小时

    /**
     * On Android this is /##/. split treats it as a regex, and a field containing it would shift
     * later indices.
     */
    private final String MIDDLE_CONTENT = File.separator + "##" + File.separator;

    /**
     * Renders the end time as the yyyy-MM-dd expire date in the default time zone.
     */
    @SuppressLint("SimpleDateFormat")
    private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

    @Override
    protected String initKey() {
        return "system_device_vip_info";
    }

    /**
     * 写入vip信息
     */
    public synchronized void addVipInfo(@Nullable VipInfo vipInfo) {
        // Copies nowTime into localTime on the caller's object before saving; null input or null
        // data stores an empty string instead.
        if (vipInfo != null && vipInfo.getData() != null)
        {
            vipInfo.getData().setLocalTime(vipInfo.getData().getNowTime());
            addVipInfo(vipInfo.getData());
        } else
            set("");
    }

    private void addVipInfo(@NonNull VipInfo.DataBean dataBean) {
        StringBuilder builder = new StringBuilder();
        // The append order fixes the indices hasOverdue reads, from 0 for dmiId through 14 for the
        // flag, so both must change together.
        builder.append(dataBean.getDmiId()).append(MIDDLE_CONTENT)
                .append(dataBean.getDmiTerminalNumber()).append(MIDDLE_CONTENT)
                .append(dataBean.getDmiMemberStarttime()).append(MIDDLE_CONTENT)
                .append(dataBean.getDmiMemberEndtime()).append(MIDDLE_CONTENT)
                .append(dataBean.getDmiWiredMac()).append(MIDDLE_CONTENT)
                .append(dataBean.getDmiWirelessMac()).append(MIDDLE_CONTENT)
                .append(dataBean.getDmiBluetoothMac()).append(MIDDLE_CONTENT)
                .append(dataBean.getDmiSerialPort()).append(MIDDLE_CONTENT)
                .append(dataBean.getDmiAndroidId()).append(MIDDLE_CONTENT)
                .append(dataBean.getDmiSystemVersion()).append(MIDDLE_CONTENT)
                .append(dataBean.getDmiEquipmentModel()).append(MIDDLE_CONTENT)
                .append(dataBean.getNowTime()).append(MIDDLE_CONTENT)
                .append(dataBean.getSign()).append(MIDDLE_CONTENT)
                .append(dataBean.getLocalTime()).append(MIDDLE_CONTENT)
                .append(dataBean.isExceptionParameter());
        set(builder.toString());
    }

    /**
     * 是否试用中
     */
    public synchronized boolean hasTryOut() {
        // True when nothing, or an empty string, is stored.
        return TextUtils.isEmpty(get());
    }

    /**
     * 是否还不是VIP或者是否过期,是一个顺序调用过程
     */
    public synchronized Pair<Boolean, Pair<Boolean, VipInfo.DataBean>> hasOverdue() {
        // Passes 0, so this call never refreshes the stored localTime.
        return hasOverdue(0L);
    }

    /**
     * Returns (suspicious, (inWindow, data)). Suspicious means a signature mismatch, or a clock
     * more than an hour behind the recorded localTime.
     */
    public Pair<Boolean, Pair<Boolean, VipInfo.DataBean>> hasOverdue(long systemValue) {
        try
        {
            String v = get();
            if (TextUtils.isEmpty(v))
                return new Pair<>(false, new Pair<Boolean, VipInfo.DataBean>(false, null));

            String[] split = v.split(MIDDLE_CONTENT);
            int dmiId = Integer.parseInt(split[0]);
            String dmiTerminalNumber = split[1];
            long dmiMemberStarttime = Long.parseLong(split[2]);
            long dmiMemberEndtime = Long.parseLong(split[3]);
            String dmiWiredMac = split[4];
            String dmiWirelessMac = split[5];
            String dmiBluetoothMac = split[6];
            String dmiSerialPort = split[7];
            String dmiAndroidId = split[8];
            String dmiSystemVersion = split[9];
            String dmiEquipmentModel = split[10];
            long nowTime = Long.parseLong(split[11]);
            String sign = split[12];
            long localTime = Long.parseLong(split[13]);
            boolean isExceptionParameter = Boolean.valueOf(split[14]);

            VipInfo.DataBean dataBean = new VipInfo.DataBean();
            dataBean.setDmiId(dmiId);
            dataBean.setDmiTerminalNumber(dmiTerminalNumber);
            dataBean.setDmiMemberStarttime(dmiMemberStarttime);
            dataBean.setDmiMemberEndtime(dmiMemberEndtime);
            dataBean.setExpireTime(format.format(dmiMemberEndtime));
            dataBean.setDmiWiredMac(dmiWiredMac);
            dataBean.setDmiWirelessMac(dmiWirelessMac);
            dataBean.setDmiBluetoothMac(dmiBluetoothMac);
            dataBean.setDmiSerialPort(dmiSerialPort);
            dataBean.setDmiAndroidId(dmiAndroidId);
            dataBean.setDmiSystemVersion(dmiSystemVersion);
            dataBean.setDmiEquipmentModel(dmiEquipmentModel);
            dataBean.setNowTime(nowTime);
            dataBean.setSign(sign);
            dataBean.setExceptionParameter(isExceptionParameter);

            boolean isSignT = comparingEncryptInfo(devMemberResultToMap(dataBean), dataBean.getSign());

            long now = System.currentTimeMillis();
            // Example: for end time E, a clock at E plus 30 minutes still passes, and at E plus 61
            // minutes it fails.
            boolean isFlowT = now >= localTime - faultTolerantMillis && now >= dmiMemberStarttime - faultTolerantMillis && now <= dmiMemberEndtime + faultTolerantMillis;

            Pair<Boolean, VipInfo.DataBean> pair = new Pair<>(isFlowT, dataBean);

            // Only a valid, in-window record with a caller time within an hour of the clock gets
            // localTime set to now and rewritten, which raises the floor for later checks.
            if (isSignT && isFlowT && systemValue > 0L && comparingLocalTime(systemValue))
            {
                dataBean.setLocalTime(now);
                addVipInfo(dataBean);
            }

            KLog.d("hd", "信息异常：" + isExceptionParameter + "==" + isSignT + "==" + isFlowT + "===" + (now < localTime - faultTolerantMillis) + "==" + now + "==" + localTime + "==" + (localTime - faultTolerantMillis) + "===" + dataBean.toString());

            // Example: localTime 10:00 and a clock of 08:30 give 08:30 < 09:00, so the first value
            // is true even with a matching sign.
            return new Pair<>((!isSignT || now < localTime - faultTolerantMillis), pair);

        } catch (Exception e)
        {
            // Clearing all stores makes the retry read an empty string, since apply updates memory
            // at once, so the retry returns the no-data pair.
            e.printStackTrace();
            set("");
            return hasOverdue(systemValue);
        }
    }

    private boolean comparingLocalTime(long cTime) {
        // Example: cTime 12:00 accepts a clock from 11:00 to 13:00 inclusive.
        long now = System.currentTimeMillis();
        return now <= cTime + faultTolerantMillis && now >= cTime - faultTolerantMillis;
    }

    /**
     * Holds the twelve signed fields. sign, localTime and the exception flag are left out, so they
     * take no part in the check.
     */
    private Map<String, String> devMemberResultToMap(VipInfo.DataBean data) {
        Map<String, String> signMap = new HashMap<>();
        signMap.put("dmiId", Integer.toString(data.getDmiId()));
        signMap.put("dmiTerminalNumber", data.getDmiTerminalNumber());
        signMap.put("dmiMemberStarttime", Long.toString(data.getDmiMemberStarttime()));
        signMap.put("dmiMemberEndtime", Long.toString(data.getDmiMemberEndtime()));
        signMap.put("dmiWiredMac", data.getDmiWiredMac());
        signMap.put("dmiWirelessMac", data.getDmiWirelessMac());
        signMap.put("dmiBluetoothMac", data.getDmiBluetoothMac());
        signMap.put("dmiSerialPort", data.getDmiSerialPort());
        signMap.put("dmiAndroidId", data.getDmiAndroidId());
        signMap.put("dmiSystemVersion", data.getDmiSystemVersion());
        signMap.put("dmiEquipmentModel", data.getDmiEquipmentModel());
        signMap.put("nowTime", Long.toString(data.getNowTime()));
        return signMap;
    }

    /**
     * Appended last as the key= pair before hashing.
     */
    private final static String memberKey = "MEMBER_SIGN_KEY_PLACEHOLDER";

    /**
     * 比对服务器返回的签名同代码产生的签名是否相同
     *
     * @return 如果相同  true;
     */
    private Boolean comparingEncryptInfo(Map<String, String> paramsMap, String signStr) {

        try
        {
            String[] keys = paramsMap.keySet().toArray(new String[]{});
            // Sorting fixes the pair order regardless of HashMap iteration.
            Arrays.sort(keys);
            StringBuilder sb = new StringBuilder();
            for (String k : keys)
            {
                if (k.equals("sign"))
                {
                    continue;
                }
                String v = paramsMap.get(k);
                // Null values, the text null and blank values drop out together with their key,
                // and kept values are trimmed, giving e.g. dmiId=5&...&key= followed by memberKey.
                if (v != null && !"null".equals(v) && v.trim().length() > 0)
                {
                    sb.append(k).append("=").append(v.trim()).append("&");
                }
            }
            //拼接上 key=令牌
            sb.append("key=").append(memberKey);
            //md5加密
            byte[] md5 = EncryptUtils.encryptMD5(sb.toString().getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder();
            for (byte aMd5 : md5)
            {
                // OR with 0x100 forces three hex digits and substring drops the leading 1, so byte
                // 0x0A becomes 10a, then 0a.
                builder.append(Integer.toHexString((0xFF & aMd5) | 0x100).substring(1, 3));
            }

            // The comparison is case-sensitive against the uppercase digest; any exception returns
            // false.
            return builder.toString().toUpperCase().equals(signStr);
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return false;
    }
}
