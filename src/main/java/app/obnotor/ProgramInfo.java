/*
 * A notice record parsed from an XML list, with Java serialization to and from a byte array and a
 * helper that converts its date text into epoch milliseconds in the Tokyo zone. parseList builds
 * one record for each info element from that element's attributes and child elements. toBytes and
 * fromBytes round-trip a record. Each conversion here reports failure by printing the stack trace
 * and returning null or 0 instead of throwing.
 */
package app.obnotor;

import jp.solvolor.LibUtil.Logger;
import jp.solvolor.LibUtil.TextUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * お知らせ情報
 */
public class ProgramInfo implements Serializable {

    static final Logger log = new Logger("RkInfo");

    /**
     * Matches three digit runs separated by any non-digits, so "/", "-" or any other separator
     * works.
     */
    static Pattern datePattern = Pattern.compile("(\\d+)\\D+(\\d+)\\D+(\\d+)");

    /**
     * Fields start as empty strings, so an absent attribute or element leaves "" rather than null.
     */
    public String categoryId = "";
    public String categoryName = "";
    public String stationId = "";
    public String stationName = "";
    public String date = ""; // yyyy/MM/dd
    public String title = "";
    public String img = "";
    public String body = "";
    public String id = "";
    public boolean important = false;

    /**
     * Returns null on any failure, including bytes that do not deserialize and an object of
     * another class, since the ClassCastException is caught too.
     */
    public static ProgramInfo fromBytes(byte[] bytes) {
        ByteArrayInputStream bais = null;
        ObjectInputStream ois = null;
        try {
            bais = new ByteArrayInputStream(bytes);
            ois = new ObjectInputStream(bais);
            return (ProgramInfo) ois.readObject();
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            // The finally block closes both streams on success and on failure alike.
            if(ois != null) {
                try {
                    ois.close();
                } catch(Throwable e) {
                    e.printStackTrace();
                }
            }
            if(bais != null) {
                try {
                    bais.close();
                } catch(Throwable e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * 以下形式のxmlをパースする
<informations>
     <info category_id="..." category_name="..." station_id="..." station_name="..." id="..." important="0">
           <date>yyyy/MM/dd</date>
           <title>...</title>
           <img>...</img>
           <body>...</body>
     </info>
</informations>
     */
    public static ProgramInfoList parseList(String xml) {
        try {
            ProgramInfoList results = new ProgramInfoList();

            // Only "info" elements are read, at any depth.
            NodeList infoList = TextUtil.parseDocument(xml).getElementsByTagName("info");
            for (int i = 0; i < infoList.getLength(); i++) {
                Node infoNode = infoList.item(i);

                ProgramInfo info = new ProgramInfo();

                NamedNodeMap nodeMap = infoNode.getAttributes();
                for(int nNodeIndex = 0, nNodeLen = nodeMap.getLength();nNodeIndex < nNodeLen;nNodeIndex++) {
                    Node node = nodeMap.item(nNodeIndex);

                    String nodeName = node.getNodeName();
                    // Guards the switch below, which would throw on a null string.
                    if(nodeName == null) {
                        nodeName = "?";
                    }

                    // Attributes that the switch does not list are ignored.
                    String nodeValue = node.getNodeValue();
                    switch(nodeName) {
                        case "category_id":
                            info.categoryId = nodeValue;
                            break;
                        case "category_name":
                            info.categoryName = nodeValue;
                            break;
                        case "station_id":
                            info.stationId = nodeValue;
                            break;
                        case "station_name":
                            info.stationName = nodeValue;
                            break;
                        case "id":
                            info.id = nodeValue;
                            break;
                        case "important":
                            // Only the exact text "1" marks a record important; "true" or "01"
                            // give false.
                            info.important = nodeValue.equals("1");
                            break;
                    }
                }

                NodeList childList = infoNode.getChildNodes();
                for (int j = 0; j < childList.getLength(); j++) {
                    Node childNode = childList.item(j);
                    // Only element children count; text, whitespace and comment nodes between them
                    // are skipped.
                    if(childNode.getNodeType() != Node.ELEMENT_NODE) {
                        continue;
                    }

                    String nodeName = childNode.getNodeName();
                    if(nodeName == null) {
                        nodeName = "?";
                    }
                    String value = TextUtil.getTextContent(childNode);
                    // Empty or missing text leaves the field at its "" default; a repeated element
                    // overwrites the earlier value.
                    if(value == null || value.length() == 0) {
                        continue;
                    }
                    switch(nodeName) {
                        case "date":
                            info.date = value;
                            break;
                        case "title":
                            info.title = value;
                            break;
                        case "img":
                            info.img = value;
                            break;
                        case "body":
                            info.body = value;
                            break;
                    }
                }
                // Every info element yields a record, even one with no recognised content.
                results.add(info);
            }
            return results;
        } catch(Throwable e) {
            // Any error discards the partial list and the method returns null, so callers must
            // check for null, not just for an empty list.
            e.printStackTrace();
        }
        return null;
    }


    public static class ProgramInfoList extends ArrayList<ProgramInfo> {
    }

    /**
     * Serializes the whole object with Java serialization and returns null on failure.
     */
    public byte[] toBytes() {
        ByteArrayOutputStream baos = null;
        ObjectOutputStream oos = null;
        try {
            baos = new ByteArrayOutputStream();
            oos = new ObjectOutputStream(baos);
            oos.writeObject(this);
            // flush pushes buffered serialization data into baos before its bytes are copied out.
            oos.flush();
            return baos.toByteArray();
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if(oos != null) {
                try {
                    oos.close();
                } catch(Throwable e) {
                    e.printStackTrace();
                }
            }
            if(baos != null) {
                try {
                    baos.close();
                } catch(Throwable e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * @return 0 if error
     */
    public long getDateMillis() {
        try {
            Matcher matcher = datePattern.matcher(date);
            // Uses find rather than matches, so surrounding text is allowed: "Date 7-8-9 x" parses
            // as year 7, month 8, day 9.
            if(matcher.find()) {
                Calendar cal = new GregorianCalendar(ProgramTime.TOKYO_ZONE);
                // The month is reduced by one because Calendar months start at 0, so text month 1
                // becomes JANUARY. The calendar is lenient by default, so an out-of-range month
                // such as 13 rolls into the next year instead of failing.
                cal.set(Integer.parseInt(matcher.group(1), 10),
                        Integer.parseInt(matcher.group(2), 10) - 1,
                        Integer.parseInt(matcher.group(3), 10),
                        0, 0, 0);
                // The six-argument set leaves the milliseconds from creation time in place, so
                // they are cleared here to get an exact midnight.
                cal.set(Calendar.MILLISECOND, 0);
                return cal.getTimeInMillis();
            } else {
                log.warn("getDataLong: bad date :%s", date);
            }
        } catch(Throwable e) {
            // A digit run too long for an int makes parseInt throw, which lands here and returns
            // 0.
            e.printStackTrace();
        }
        return 0L;
    }
}
