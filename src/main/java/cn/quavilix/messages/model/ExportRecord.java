/*
 * Holds one message's seven fields as text and turns them into one comma-joined CSV line, swapping
 * the numeric type and read codes for their Chinese words on the way.
 */
package cn.quavilix.messages.model;

/**
 * One line of the exported CSV. Every field defaults to "-1", so an unset value is written as "-1"
 * rather than left out. The columns are the ones SmsRecordImporter reads back.
 */
public final class ExportRecord {

    public String index = "-1";
    public String number = "-1";
    public String contact = "-1";
    public String read = "-1";
    public String type = "-1";
    public String body = "-1";
    public String time = "-1";

    /**
     * index,number,body,time,type,read,contact; type 2/1 is written as 发送/接收 and read 1/0 as
     * 已读/未读, other values (such as the title line's) as they are.
     */
    public final String toCsvLine() {
        String typeText = "2".equals(type) ? "发送" : "1".equals(type) ? "接收" : type;
        String readText = "1".equals(read) ? "已读" : "0".equals(read) ? "未读" : read;
        // Fields are joined unquoted, so a comma inside a value would read back as an extra
        // column; callers must keep commas out of the values.
        StringBuffer b = new StringBuffer("");
        b.append(index).append(",");
        b.append(number).append(",");
        b.append(body).append(",");
        b.append(time).append(",");
        b.append(typeText).append(",");
        b.append(readText).append(",");
        b.append(contact);
        return b.toString();
    }
}
