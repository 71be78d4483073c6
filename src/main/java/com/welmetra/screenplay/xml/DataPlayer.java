/*
 * Carries one parsed device message (category, name, host, uuid, mode, device, type, work state
 * and timestamp) and lets Android pass it between components through a Parcel. It also holds the
 * shared vocabulary of the protocol: element and attribute names that XmlHelper reads and writes,
 * and the integer category and remote-key codes that DataPresenter sends over UDP.
 * XmlHelper.getDataPlayer fills an instance through the setters. The Parcel constructor and
 * writeToParcel must move the nine fields in the same order.
 */
package com.welmetra.screenplay.xml;

import android.os.Parcel;
import android.os.Parcelable;

public class DataPlayer implements Parcelable {

    /**
     * Used by XmlHelper.createDataPlayer as the root element name of each outgoing command
     * document.
     */
    public static final String TAG = "xtxk.ipz.android";
    public static final String tag_shareshow2017 = "shareshow2017";
    /**
     * Element names that XmlHelper.getDataPlayer compares against each start tag; BODY is also
     * written as an element by createDataPlayer.
     */
    public static final String REQUEST = "request";
    public static final String HOST = "host";
    public static final String BODY = "body";
    public static final String IDENTITY = "identity";
    public static final String PASSWORD = "password";
    public static final String ENCODER = "encoder";
    public static final String CLIENT = "client";
    /**
     * Attribute names read from the client element; when one is absent or empty, the matching
     * field keeps its default.
     */
    public static final String WORK_TAG = "workTag";
    public static final String TIMESTAMP = "timeStamp";
    /**
     * 心跳
     */
    public static final int MESSAGES_PANT = 100;
    /**
     * 搜索
     */
    public static final int MESSAGES_SEARCH = 101;
    /**
     * 开始投屏
     */
    public static final int MESSAGES_START = 1001;
    /**
     * 结束投屏
     */
    public static final int MESSAGES_STOP = 1003;
    /**
     * 连接
     */
    public static final int MESSAGES_CONNECT = 2001;
    /**
     * 连接失败
     */
    public static final int MESSAGES_CONNECT_FAIL = 2002;


    public static final int MESSAGE_PING = 400; // PING通告
    public static final int MESSAGE_CHANGE = 500; // 参数切换
    public static final int MESSAGE_STATE = 200;  // 客户端开始状态
    public static final int MESSAGE_STATE_MOBILE = 300; //手机端连接状态
    /**
     * 投屏过程中 退出投屏
     */
    public static final int MESSAGE_MOUSE_EXIT = 3000;

    /**
     * 手机遥控板
     */
    public static final int MESSAGE_MOUSE_UP = 1013; //上
    /**
     * DataPresenter.sendKeyEvent maps D-pad up, down, left and right to 1013 to 1016, and both
     * Enter and D-pad center to 1017.
     */
    public static final int MESSAGE_MOUSE_DOWN = 1014; //下
    public static final int MESSAGE_MOUSE_LEFT = 1015; //左
    public static final int MESSAGE_MOUSE_RIGHT = 1016; //右
    public static final int MESSAGE_MOUSE_CENTER = 1017; //确定
    public static final int MESSAGE_MOUSE_MODEL = 1019; //msg 模式


    public static final int WORK_TAG_NORMAL = 1030; //普通状态
    public static final int WORK_TAG_PUSH_SCREEN = 1031; //推送中, 同屏
    public static final int WORK_TAG_PULL_SCREEN = 1032; //拉取中, 同屏
    public static final int WORK_TAG_PUSH_VIDEO = 1033; //推送中, 视频


    public static final String tag_uuid = "uuid";
    public static final String tag_host = "host";
    public static final String tag_name = "name";
    public static final String tag_device = "device";
    public static final String tag_mode = "mode";
    public static final String tag_category = "category";
    /**
     * Rebuilds instances through the protected Parcel constructor, so the read order there decides
     * how the Parcel is interpreted.
     */
    public static final Creator<DataPlayer> CREATOR = new Creator<DataPlayer>() {
        @Override
        public DataPlayer createFromParcel(Parcel source) {
            return new DataPlayer(source);
        }

        @Override
        public DataPlayer[] newArray(int size) {
            return new DataPlayer[size];
        }
    };

    /**
     * Used by XmlHelper.getDataPlayer; until set, ints are 0, strings null, workTag 1030 and
     * timeStamp -1.
     */
    public DataPlayer() {
    }

    /**
     * Reads int, String, String, String, int, String, int, int, long, mirroring writeToParcel;
     * swapping two reads of the same type would silently put, say, the host into name.
     */
    protected DataPlayer(Parcel in) {
        this.category = in.readInt();
        this.name = in.readString();
        this.host = in.readString();
        this.uuid = in.readString();
        this.mode = in.readInt();
        this.device = in.readString();
        this.type = in.readInt();
        this.workTag = in.readInt();
        this.timeStamp = in.readLong();
    }

    private int category;
    private String name;
    private String host;
    private String uuid;
    private int mode;
    private String device;
    private int type;
    /**
     * Stays 1030 when a parsed client element has a missing or empty workTag attribute.
     */
    private int workTag = WORK_TAG_NORMAL; //标记当前的手机端工作状态
    /**
     * -1 marks that no timeStamp attribute was parsed.
     */
    private long timeStamp = -1l;

    public int getCategory() {
        return category;
    }

    public void setCategory(int category) {
        this.category = category;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getWorkTag() {
        return workTag;
    }

    public void setWorkTag(int workTag) {
        this.workTag = workTag;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    /**
     * Prints timeStamp in quotes like the string fields, although it is a long.
     */
    @Override
    public String toString() {
        return "DataPlayer{" +
                "category=" + category +
                ", name='" + name + '\'' +
                ", host='" + host + '\'' +
                ", timeStamp='" + timeStamp + '\'' +
                ", uuid='" + uuid + '\'' +
                ", mode=" + mode +
                ", device='" + device + '\'' +
                ", type=" + type +
                ", workTag=" + workTag +
                '}';
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written into the Parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must stay identical to the Parcel constructor, since a Parcel is read back by
        // position with no field names.
        dest.writeInt(this.category);
        dest.writeString(this.name);
        dest.writeString(this.host);
        dest.writeString(this.uuid);
        dest.writeInt(this.mode);
        dest.writeString(this.device);
        dest.writeInt(this.type);
        dest.writeInt(this.workTag);
        dest.writeLong(this.timeStamp);
    }
}
