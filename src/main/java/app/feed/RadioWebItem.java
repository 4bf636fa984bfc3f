/*
 * Holds one entry parsed from an XML file whose root element is "radioweb". parseList turns every
 * "item" element under that root into a RadioWebItem through parseItem and keeps them in document
 * order. Each field is a string copied from the child element of matching name.
 */
package app.feed;

import java.io.File;
import java.util.ArrayList;

import jp.solvolor.LibUtil.Logger;
import jp.solvolor.LibUtil.TextUtil;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RadioWebItem {

    public static class RadioWebList extends ArrayList<RadioWebItem> {

    }
    public String itemId;
    public String type;
    public String stationId;
    public String stationName;
    public String imageUrl;
    public String detailUrl;
    public String programName;
    public String description;
    public String onair;
    public String performer;

    /**
     * Returns null when the root name differs or on any exception, and an empty list when there
     * are no items; getElementsByTagName finds "item" elements at any depth.
     */
    public static RadioWebList parseList(File baseDir, Logger LOG) {
        RadioWebList lst = null;
        try {
            Element top = TextUtil.parseXml(baseDir);
            lst = new RadioWebList();
            if ("radioweb".equals(top.getNodeName())) {
                NodeList items = top.getElementsByTagName("item");
                for (int ni = 0; ni < items.getLength(); ++ni) {
                    Node item = items.item(ni);
                    RadioWebItem ritem = parseItem(item);
                    lst.add(ritem);
                }
            } else {
                LOG.warn("RadioWeb#parseList: root element not match");
                return null;
            }
        } catch (Throwable e) {
            e.printStackTrace();
            return null;
        }
        return lst;
    }

    private static RadioWebItem parseItem(Node item) {
        RadioWebItem osdItem = new RadioWebItem();
        NodeList children = item.getChildNodes();
        // Unknown children are ignored, missing ones leave the field null, and a repeated child
        // overwrites the earlier value; readText gets true for the first seven fields and false
        // for description, onair and performer.
        for (int ni = 0; ni < children.getLength(); ++ni) {
            Node cur = children.item(ni);
            String nodeName = cur.getNodeName();
            if ("item_id".equals(nodeName)) {
                osdItem.itemId = TextUtil.readText(cur, true);
            } else if ("type".equals(nodeName)) {
                osdItem.type = TextUtil.readText(cur, true);
            } else if ("station_id".equals(nodeName)) {
                osdItem.stationId = TextUtil.readText(cur, true);
            } else if ("station_name".equals(nodeName)) {
                osdItem.stationName = TextUtil.readText(cur, true);
            } else if ("image_url".equals(nodeName)) {
                osdItem.imageUrl = TextUtil.readText(cur, true);
            } else if ("radioweb_detail_url".equals(nodeName)) {
                osdItem.detailUrl = TextUtil.readText(cur, true);
            } else if ("program_name".equals(nodeName)) {
                osdItem.programName = TextUtil.readText(cur, true);
            } else if ("description".equals(nodeName)) {
                osdItem.description = TextUtil.readText(cur, false);
            } else if ("onair".equals(nodeName)) {
                osdItem.onair = TextUtil.readText(cur, false);
            } else if ("performer".equals(nodeName)) {
                osdItem.performer = TextUtil.readText(cur, false);
            }
        }
        return osdItem;
    }
}
