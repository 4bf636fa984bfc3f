/*
 * Loads an XML file whose root is radioweb into a list of flat records, one per item element.
 * parseList checks the root, collects the item elements and hands each to parseRadioWeb, which
 * copies the text of known child elements into the public string fields. A null result means the
 * file failed to parse or had the wrong root, while an empty list means no items were found.
 */
package jp.solvolor.LibClient;

import java.io.File;
import java.util.ArrayList;

import jp.solvolor.LibUtil.LogCategory;
import jp.solvolor.LibUtil.TextUtil;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RadioWeb {
    public static final String TYPE_EVENT = "event";

    /**
     * Named subclass of ArrayList so callers can use RadioWeb.List as the result type of
     * parseList.
     */
    public static class List extends ArrayList<RadioWeb> {
    }

    public static List parseList(File file, LogCategory logger) {
        try {
            Element e = TextUtil.xml_document(file);

            if (!"radioweb".equals(e.getNodeName())) {
                logger.e("RadioWeb#parseList: root element not match");
                return null;
            }

            List jk = new List();

            // getElementsByTagName matches item elements at any depth below the root, in document
            // order, not only direct children.
            NodeList nl = e.getElementsByTagName("item");
            final int len = nl.getLength();
            for (int i = 0; i < len; ++i)
                jk.add(parseRadioWeb(nl.item(i)));

            return jk;
        } catch (Throwable ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Only direct children are examined: unknown elements are skipped, a repeated element
     * overwrites the earlier value, and an absent one leaves its field null.
     */
    private static RadioWeb parseRadioWeb(Node n) {
        RadioWeb item = new RadioWeb();
        NodeList children = n.getChildNodes();
        final int len = children.getLength();
        for (int i = 0; i < len; ++i) {
            Node j = children.item(i);
            final String key = j.getNodeName();
            if ("item_id".equals(key)) {
                item.item_id = TextUtil.getTextContent(j, true);
            } else if ("type".equals(key)) {
                item.type = TextUtil.getTextContent(j, true);
            } else if ("station_id".equals(key)) {
                item.station_id = TextUtil.getTextContent(j, true);
            } else if ("station_name".equals(key)) {
                item.station_name = TextUtil.getTextContent(j, true);
            } else if ("image_url".equals(key)) {
                item.image_url = TextUtil.getTextContent(j, true);
            } else if ("radioweb_detail_url".equals(key)) {
                // Element names and field names differ here: radioweb_detail_url fills detail_url
                // and program_name fills title.
                item.detail_url = TextUtil.getTextContent(j, true);
            } else if ("program_name".equals(key)) {
                item.title = TextUtil.getTextContent(j, true);
            } else if ("description".equals(key)) {
                item.description = TextUtil.getTextContent(j, false);
            } else if ("onair".equals(key)) {
                item.onair = TextUtil.getTextContent(j, false);
            } else if ("performer".equals(key)) {
                item.performer = TextUtil.getTextContent(j, false);
            }
        }
        return item;
    }

    public String item_id;
    public String type;
    public String station_id;
    public String station_name;
    public String image_url;
    public String detail_url;
    public String title;
    public String description;
    public String performer;

    public String onair;

}
