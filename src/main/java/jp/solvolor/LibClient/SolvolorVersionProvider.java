/*
 * Turns a providers XML element into a list of version entries, one per direct provider child.
 * parse checks the root name and passes each provider node to parseItem, which fills an Item from
 * the node's attributes and its text content. Item.getDesc then supplies display text, falling
 * back to a generated Japanese notice when that text is blank.
 */
package jp.solvolor.LibClient;

import java.util.ArrayList;

import jp.solvolor.LibUtil.Logger;
import jp.solvolor.LibUtil.TextUtil;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SolvolorVersionProvider extends ArrayList<SolvolorVersionProvider.Item>{
    public static class Item {
        public String id;
        public String name;
        public String store_id;
        public String url;

        public String desc;
        public String version_code;
        public String version_name;

        public String getDesc(){
            // A desc that is null or only whitespace yields a message built from name and
            // version_name; if those are null, String.format writes the word null in their place.
            if(desc == null || desc.trim().length() == 0 ){
                return String.format("%s に 新しいバージョン %s があります。",name,version_name).trim();
            }else{
                return desc.trim();
            }
        }
    }

    public static Item parseItem(Node tr) {
        Item item = new Item();
        NamedNodeMap na = tr.getAttributes();
        final int nlen = na.getLength();
        for (int i = 0; i < nlen; ++i){
            Node attr = na.item(i);
            final String key = attr.getNodeName();
            final String value = attr.getNodeValue();
            // Empty attributes are skipped, so a field stays null rather than becoming an empty
            // string; attributes not named in the switch are ignored.
            if(key == null || key.length() == 0 || value == null || value.length() == 0)continue;
            switch( key ){
            case "id":              item.id = value;  break;
            case "store_id":   item.store_id = value; break;
            case "name":          item.name = value; break;
            case "url":            item.url = value; break;
            case "version_code": item.version_code = value; break;
            case "version_name":  item.version_name = value; break;
            }
        }
        // The element's whole text content becomes desc, which getDesc replaces with its generated
        // message when blank.
        item.desc = TextUtil.getTextContent(tr);
        return item;
    }

    public static SolvolorVersionProvider parse(Logger logger, Element radioweb){
        // A null element returns null without logging, unlike the root-mismatch case.
        if(radioweb == null)return null;

        try{
            if( ! "providers".equals(radioweb.getNodeName()) ){
                logger.e("root element not match. expect providers, but found %s",radioweb.getNodeName());
                return null;
            }

            SolvolorVersionProvider providers = new SolvolorVersionProvider();

            NodeList nl = radioweb.getChildNodes();
            final int len = nl.getLength();
            for (int i = 0; i < len; ++i) {
                Node n = nl.item(i);
                // Only direct children named provider are taken; text nodes and other elements
                // between them are ignored.
                if( "provider".equals(n.getNodeName()) ){
                    providers.add( parseItem(n) );
                }
            }
            return providers;
        }catch(Throwable ex){
            ex.printStackTrace();
            return null;
        }
    }
}
