/*
 * Rebuilds an MD5 signature from device and membership fields and prints it beside an expected
 * signature so the two can be compared by eye. The fields are joined as key=value pairs in
 * ascending key order with & between them, followed by key= and the member key. The UTF-8 bytes of
 * that string are hashed and written as 32 upper-case hex digits. main does this over a prewritten
 * string, while comparingEncryptInfo builds the string from a map, such as the one
 * devMemberResultToMap returns, and hashes it with getStringBuilder. Two XML request templates are
 * also kept as constants.
 */
package com;

import android.support.annotation.NonNull;

import java.io.UnsupportedEncodingException;
import java.net.DatagramSocket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class Demo {
    /**
     * Appended as the last pair, key=..., so both the prewritten string in main and the one built
     * in comparingEncryptInfo end with it.
     */
    private static final String memberKey = "YOUR_MEMBER_KEY";
    static DatagramSocket socket;
   public   static  boolean bool;
    public static void main(String[] args) throws Exception {
        MessageDigest messageDigest;
        // The pairs are already in sorted key order, and dmiBluetoothMac is absent because
        // comparingEncryptInfo drops blank values. So this string equals what that method builds
        // from devMemberResultToMap.
        String str="dmiAndroidId=b834b8f6b4c243b7&dmiEquipmentModel=MHA-AL00&dmiId=8&dmiMemberEndtime=1547018839000&dmiMemberStarttime=1546932439000&dmiSerialPort=N8K5T16C29011573&dmiSystemVersion=8.0.0&dmiTerminalNumber=92c2989f4c483adc95f4af7cd05d1497&dmiWiredMac=18:d2:76:3a:d5:53&dmiWirelessMac=18:d2:76:3a:d5:53&nowTime=1547027796997&key="+memberKey;
         String sign="6659D474268E5CA0EFB5DA244095EC05";

        messageDigest =MessageDigest.getInstance("MD5");
        byte[] d=messageDigest.digest(str.getBytes("UTF-8"));

        // 16是表示转换为16进制数
        StringBuilder md5StrBuff = new StringBuilder();
        for (byte b : d) {
            // OR-ing 0x100 forces three hex digits, so substring(1, 3) keeps two with any leading
            // zero: byte 5 gives 105 then 05, and byte -1 gives 1ff then ff. & binds tighter than
            // |, so the mask applies first.
            md5StrBuff.append(Integer.toHexString(0xFF & b | 0x100).substring(1, 3));
        }
        // Prints the computed upper-case hex and the expected sign joined by ===; nothing is
        // compared or returned here.
        System.out.print("\n解密后：交易：" + md5StrBuff.toString().toUpperCase()+ "===" + sign);
    }

    /**
     * Fixed sample record. Numeric fields are stored as decimal strings because
     * comparingEncryptInfo signs text.
     */
    private static Map<String, String> devMemberResultToMap() {
        Map<String, String> map = new HashMap<>();
        map.put("dmiId", Integer.toString(8));
        map.put("dmiTerminalNumber", "92c2989f4c483adc95f4af7cd05d1497");
        map.put("dmiMemberStarttime",Long.toString(1546932439000L ));
        map.put("dmiMemberEndtime",Long.toString( 1547018839000L));
        map.put("dmiWiredMac", "18:d2:76:3a:d5:53");
        map.put("dmiWirelessMac", "18:d2:76:3a:d5:53");
        map.put("dmiBluetoothMac", "");
        map.put("dmiSerialPort", "N8K5T16C29011573");
        map.put("dmiAndroidId", "b834b8f6b4c243b7");
        map.put("dmiSystemVersion", "8.0.0");
        map.put("dmiEquipmentModel", "MHA-AL00");
        map.put("nowTime", Long.toString(1547027796997L));
        return map;
    }
    /**
     * Returns true only when the rebuilt signature equals sign exactly, so sign must be upper-case
     * hex, matching the upper-cased digest.
     */
    private static Boolean comparingEncryptInfo(Map<String, String> map, String sign) {
        try {
            System.out.print("\n解密后：" + map);
            String[] keys = map.keySet().toArray(new String[]{});
            // Sorting makes the pair order independent of HashMap iteration, which has no fixed
            // order.
            Arrays.sort(keys);
            StringBuilder temp = new StringBuilder();
            for (String key : keys) {
                // A sign entry is never part of the signed text, so a map that carries its own
                // signature can be checked as is.
                if (key.equals("sign"))
                    continue;

                String value = map.get(key);

                // Null or whitespace-only values are left out along with their key, and kept
                // values are trimmed, e.g. " 8 " is signed as dmiId=8.
                if (value != null && value.trim().length() > 0) {
                    temp.append(key).append("=").append(value.trim()).append("&");
                }
            }

            // Added after the loop, so the key pair always comes last whatever the sort order. The
            // trailing & of the last field separates it.
            temp.append("key=").append(memberKey);
            System.out.print("\n解密后：交易1 ：" + temp.toString());
            StringBuilder md5StrBuff = getStringBuilder(temp);
            System.out.print("\n解密后：交易：" + md5StrBuff.toString().toUpperCase()+ "===" + sign);
            return md5StrBuff.toString().toUpperCase().equals(sign);
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    @NonNull
    private static StringBuilder getStringBuilder(StringBuilder temp) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        MessageDigest messageDigest;
        messageDigest = MessageDigest.getInstance("MD5");



        // 计算后获得字节数组,这就是那128位了
        byte[] d = messageDigest.digest(temp.toString().getBytes("UTF-8"));

        // 16是表示转换为16进制数
        StringBuilder md5StrBuff = new StringBuilder();
        for (byte b : d) {
            md5StrBuff.append(Integer.toHexString(b & 0xFF | 0x100).substring(1, 3));
        }
        return md5StrBuff;
    }

    /**
     * XML request with category 1003 whose body carries only an identity.
     */
    final static  String stopXml ="<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<xtxk.ipz.android>\n" +
            " <request category=\"1003\">\n" +
            " <host address=\"192.168.1.102\"/>\n" +
            "  <body>\n" +
            " <identity>{73890d79-dac6-490c-b032-bb700802d700}</identity>\n" +
            " </body>\n </request>\n </xtxk.ipz.android>";
    /**
     * XML request with category 1001. Beyond the identity, its body carries index, work model,
     * multicast and client settings.
     */
    final static  String startXml ="<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
            "                                   <xtxk.ipz.android>\n" +
            "                                     <request category=\"1001\">\n" +
            "                                      <host address=\"192.168.1.102\"/>\n" +
            "                                     <body>\n" +
            "                                      <identity>{73890d79-dac6-490c-b032-bb700802d700}</identity>\n" +
            "                                      <index>1</index>\n" +
            "                                       <workModel>0</workModel>\n" +
            "                                       <multicast multicastAddress=\"\" isMulticast=\"0\"/>\n" +
            "                                       <client mac=\"{73890d79-dac6-490c-b032-bb700802d700}\" isshow=\"true\" address=\"192.168.1.102\" name=\"SAMPLEUSER\">\n" +
            "                                        <encoder format=\"1\" address=\"192.168.1.102\" type=\"1\"/>\n" +
            "                                       </client>\n" +
            "                                    </body>\n" +
            "                                  </request>\n" +
            "                                   </xtxk.ipz.android>";
}
