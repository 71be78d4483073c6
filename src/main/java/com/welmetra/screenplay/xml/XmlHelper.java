/*
 * Builds and parses the XML messages exchanged with cast clients and mobile devices.
 * createDataPlayer writes outgoing commands carrying this device's name, address, id, version,
 * work state and settings. createXmlMobile writes shorter replies whose server attributes depend
 * on the category, and getDataPlayer pulls a request back into a DataPlayer. One serializer and
 * one parser belong to each instance and are reused across calls. For that reason the two builders
 * are synchronized, with setOutput resetting the shared serializer for each new document.
 */
package com.welmetra.screenplay.xml;

import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.Pair;
import android.util.Xml;

import com.welmetra.screenplay.BuildConfig;
import com.welmetra.screenplay.tool.Config;
import com.welmetra.screenplay.tool.NetworkManager;
import com.welmetra.screenplay.tool.cache.DeviceCache;
import com.welmetra.screenplay.tool.cache.UUIDHelper;
import com.welmetra.screenplay.tool.cache.VIPHelper;
import com.welmetra.screenplay.view.ShareMediaPlayer;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

@RequiresApi(api = 5)
public class XmlHelper {
    /**
     * 实例化PULL解析器,创建XML序列化对象
     */
    private XmlPullParser xmlPullParser = Xml.newPullParser();
    private XmlSerializer xmlSerializer = Xml.newSerializer();

    private String multicastAddress = "224.224.224.224";//组播地址
    /**
     * Written as the isMulticast attribute of the setting element.
     */
    private String isMulticast = "0";
    /**
     * Read once when the helper is created, and written as both the mac and the device attribute.
     */
    private String uuid = DeviceCache.getInstance(new UUIDHelper()).get();
    private VIPHelper vipHelper = new VIPHelper();

    /**
     * Produces root DataPlayer.TAG, then response(category), then host, status, nettype and body;
     * body holds setting and server, and server holds screen with pos. For category 1001 the
     * response tag reads category="1001". If any call throws, the exception is printed and
     * whatever was already written is returned, which may be a cut-off document.
     */
    public synchronized String createDataPlayer(int category) {
        StringWriter writer = new StringWriter();
        try {
            xmlSerializer.setOutput(writer);
            // Passing true for standalone adds standalone=yes to the XML declaration.
            xmlSerializer.startDocument("UTF-8", true);
            xmlSerializer.startTag(null, DataPlayer.TAG);

            xmlSerializer.startTag(null, "response");
            xmlSerializer.attribute(null, "category", String.valueOf(category));

            xmlSerializer.startTag(null, "host");
            xmlSerializer.attribute(null, "name", Config.getSingle().getDeviceName());
            xmlSerializer.attribute(null, "address", NetworkManager.create().getHostAddress());
            xmlSerializer.attribute(null, "mac", uuid);
            xmlSerializer.attribute(null, "device", uuid);
            xmlSerializer.attribute(null, "versionCode", String.valueOf(BuildConfig.VERSION_CODE));
            // Taken from the static ShareMediaPlayer.workTag at the moment the XML is built.
            xmlSerializer.attribute(null, "workTag", String.valueOf(ShareMediaPlayer.workTag));
            xmlSerializer.endTag(null, "host");

            xmlSerializer.startTag(null, "status");
            // status and nettype are fixed at 1 in every command.
            xmlSerializer.text("1");
            xmlSerializer.endTag(null, "status");

            xmlSerializer.startTag(null, "nettype");
            xmlSerializer.text("1");
            xmlSerializer.endTag(null, "nettype");

            xmlSerializer.startTag(null, DataPlayer.BODY);

            xmlSerializer.startTag(null, "setting");
            xmlSerializer.attribute(null, "workMode", String.valueOf(Config.getSingle().getModel()));
            xmlSerializer.attribute(null, "isMulticast", isMulticast);
            xmlSerializer.attribute(null, "retransmission", "1");
            xmlSerializer.attribute(null, "isshow", Config.getSingle().getIsShow());
            xmlSerializer.endTag(null, "setting");

            xmlSerializer.startTag(null, "server");
            xmlSerializer.attribute(null, "name", Config.getSingle().getDeviceName());
            xmlSerializer.attribute(null, "address", NetworkManager.create().getHostAddress());
            xmlSerializer.attribute(null, "enablepwd", String.valueOf(Config.getSingle().getSafe()));

            xmlSerializer.startTag(null, "screen");
            xmlSerializer.startTag(null, "pos");
            // player and identity carry the same address.
            xmlSerializer.attribute(null, "player", ShareMediaPlayer.getUserPlayerAddress());
            xmlSerializer.attribute(null, "identity", ShareMediaPlayer.getUserPlayerAddress());
            xmlSerializer.endTag(null, "pos");
            xmlSerializer.endTag(null, "screen");

            xmlSerializer.endTag(null, "server");

            xmlSerializer.endTag(null, DataPlayer.BODY);

            xmlSerializer.endTag(null, "response");
            xmlSerializer.endTag(null, DataPlayer.TAG);
            xmlSerializer.endDocument();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return writer.toString();
    }

    /**
     * @param category
     * @return
     */
    public synchronized String createXmlMobile(int category) {
        StringWriter writer = new StringWriter();
        // hasOverdue returns a Pair whose first is a Boolean and whose second is another Pair with
        // a Boolean first. vip is true only for (false, (true, ...)); when the outer first is
        // true, the && short-circuits and the inner pair is not read.
        Pair pair = vipHelper.hasOverdue();
        boolean vip = !(Boolean) pair.first && (Boolean) ((Pair) pair.second).first;
        try {
            xmlSerializer.setOutput(writer);
            xmlSerializer.startDocument("UTF-8", true);
            // The root name here is a literal, not DataPlayer.TAG.
            xmlSerializer.startTag(null, "xtxk");

            xmlSerializer.startTag(null, "response");
            xmlSerializer.attribute(null, "category", String.valueOf(category));
            xmlSerializer.attribute(null, "versionCode", String.valueOf(BuildConfig.VERSION_CODE));
            xmlSerializer.attribute(null, "vip", String.valueOf(vip));

            xmlSerializer.startTag(null, "server");

            //回复 101
            if (category == DataPlayer.MESSAGES_SEARCH) {
                xmlSerializer.attribute(null, "name", Config.getSingle().getDeviceName());
                xmlSerializer.attribute(null, "address", NetworkManager.create().getHostAddress());
                xmlSerializer.attribute(null, "uuid", NetworkManager.create().getHostAddress());
                xmlSerializer.attribute(null, "enablepwd", "false"); //是否加密
            }
            //直接链接 进行投屏
            else if (category == 201) {
                xmlSerializer.attribute(null, "name", Config.getSingle().getDeviceName());
                xmlSerializer.attribute(null, "address", NetworkManager.create().getHostAddress());
                xmlSerializer.attribute(null, "uuid", NetworkManager.create().getHostAddress());
                xmlSerializer.attribute(null, "linkstate", "true"); //是否link成功
            } else {
                xmlSerializer.attribute(null, "name", Config.getSingle().getDeviceName());
                xmlSerializer.attribute(null, "address", NetworkManager.create().getHostAddress());
                xmlSerializer.attribute(null, "isrunning", "true"); // 是否正在运行
                xmlSerializer.attribute(null, "uuid", NetworkManager.create().getHostAddress());
                xmlSerializer.attribute(null, "enablepwd", "false"); //是否加密
                xmlSerializer.attribute(null, "linkstate", "true"); //是否link成功
            }
            xmlSerializer.endTag(null, "server");
            xmlSerializer.endTag(null, "response");
            xmlSerializer.endTag(null, "xtxk");
            xmlSerializer.endDocument();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return writer.toString();
    }

    /**
     * Walks the document event by event and sets fields from whichever tags it meets, so a later
     * client element's address overwrites a host value taken earlier. Any exception, including one
     * from a null xml or a non-numeric value, ends parsing silently, and the partly filled
     * DataPlayer is returned.
     */
    public DataPlayer getDataPlayer(String xml, String senderAddress) {
        DataPlayer dataPlayer = new DataPlayer();
        try {
            ByteArrayInputStream inputStream = new ByteArrayInputStream(xml.getBytes("UTF-8"));
            xmlPullParser.setInput(inputStream, "UTF-8");
            // 开始解析
            int eventType = xmlPullParser.getEventType(); // 获取开始标签
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG://读到Start tag
                        String tagName = xmlPullParser.getName();//获得标签名
                        if (tagName.equals(DataPlayer.REQUEST)) {
                            // Takes the first attribute by position, not by name: <request
                            // category="1001"> gives 1001.
                            dataPlayer.setCategory(Integer.parseInt(xmlPullParser.getAttributeValue(0)));
                        } else if (tagName.equals(DataPlayer.HOST)) {
                            dataPlayer.setHost(xmlPullParser.getAttributeValue(0));
                        } else if (tagName.equals(DataPlayer.BODY)) {
                        } else if (tagName.equals(DataPlayer.IDENTITY)) {
                            // nextText returns the element's text and leaves the parser on its end
                            // tag, so next() below continues after it.
                            dataPlayer.setUuid(xmlPullParser.nextText());
                        } else if (tagName.equals(DataPlayer.PASSWORD)) {
                        } else if (tagName.equals("workModel")) {
                            dataPlayer.setMode(Integer.parseInt(xmlPullParser.nextText()));
                        }
                        // A separate chain: every start tag is also checked here, and only client
                        // sets fields.
                        if (tagName.equals("multicast")) {
                        } else if (tagName.equals(DataPlayer.ENCODER)) {
                        } else if (tagName.equals(DataPlayer.CLIENT)) {
                            String name = xmlPullParser.getAttributeValue(null, "name");
                            String address = xmlPullParser.getAttributeValue(null, "address");
                            String device = xmlPullParser.getAttributeValue(null, "device");
                            String devicetype = xmlPullParser.getAttributeValue(null, "devicetype");
                            dataPlayer.setName(name);
                            dataPlayer.setHost(address);
                            // Falls back to devicetype when the device attribute is absent; if
                            // both are missing, device stays null.
                            dataPlayer.setDevice(device == null ? devicetype : device);
                            String workTag = xmlPullParser.getAttributeValue(null, DataPlayer.WORK_TAG);
                            // Empty or missing attributes leave the defaults 1030 and -1;
                            // workTag="1031" sets 1031.
                            if (!TextUtils.isEmpty(workTag)) {
                                dataPlayer.setWorkTag(Integer.valueOf(workTag));
                            }
                            String timeStampStr = xmlPullParser.getAttributeValue(null, DataPlayer.TIMESTAMP);
                            if (!TextUtils.isEmpty(timeStampStr)) {
                                dataPlayer.setTimeStamp(Long.valueOf(timeStampStr));
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                }
                // Advances to the next event; END_DOCUMENT ends the loop.
                eventType = xmlPullParser.next();
            }
        } catch (Exception e) {
        }
        return dataPlayer;
    }
}
