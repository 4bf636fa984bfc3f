/*
 * Describes screens read from an XML file and moves them in and out of Android Bundles.
 * parseScreenFile reads every screen element through parseScreenNode into a ScreenMap keyed by
 * screen id. ScreenMap.toBundle and screenMapFromBundle then write and read that map using a fixed
 * key layout, with each Screen and ScreenEntry held as a nested Bundle.
 */
package app.feed;

import android.os.Bundle;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import jp.solvolor.LibUtil.TextUtil;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Screen {
    public String id;
    public String title;

    /**
     * Key layout: id and title; list_image only when imageUrls is non-null; and list_entry holding
     * the entry count, followed by list_entry0 to list_entryN-1. For example, two entries give
     * list_entry=2, list_entry0 and list_entry1. screenFromBundle reads back the same keys.
     */
    public Bundle toBundle() {
        Bundle b = new Bundle();
        b.putString("id", id);
        b.putString("title", title);

        if (imageUrls != null) {
            b.putStringArrayList("list_image", imageUrls);
        }

        if (entries != null) {
            int count = entries.size();
            b.putInt("list_entry", count);
            for (int i = 0; i < count; i++) {
                // entries is a raw list, so each element is cast to ScreenEntry here.
                ScreenEntry entry = (ScreenEntry) entries.get(i);
                b.putBundle("list_entry" + i, entry.toBundle());
            }
        }

        return b;
    }

    public static class ScreenEntry {
        public String id;
        public String title;

        public Bundle toBundle() {
            Bundle b = new Bundle();
            b.putString("id", id);
            b.putString("title", title);
            return b;
        }
    }

    /**
     * Raw lists: entries holds ScreenEntry objects and imageUrls holds image URL strings; either
     * may be null when the screen has none.
     */
    public ArrayList entries;
    public ArrayList imageUrls;

    /**
     * Treats a null list and an empty list alike.
     */
    public boolean hasImages() {
        return imageUrls != null && imageUrls.size() > 0;
    }

    @SuppressWarnings("serial")
    public static class ScreenMap extends HashMap<String, Screen> {
        /**
         * Each screen is stored as a nested Bundle under its map key.
         */
        public Bundle toBundle() {
            Bundle b = new Bundle();
            for (Map.Entry<String, Screen> entry : entrySet()) {
                String key = entry.getKey();
                Screen screen = entry.getValue();
                b.putBundle(key, screen.toBundle());
            }
            return b;
        }
    }

    /**
     * Every key of b is read back as a Screen; a failure on one key is printed and skipped so that
     * the other keys still load. A key with no nested bundle ends up mapped to null.
     */
    public static ScreenMap screenMapFromBundle(Bundle b) {
        if (b == null) {
            return null;
        }

        ScreenMap map = new ScreenMap();

        Set<String> keys = b.keySet();
        for (String key : keys) {
            try {
                Bundle entryBundle = b.getBundle(key);
                Screen screen = screenFromBundle(entryBundle);
                map.put(key, screen);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
        return map;
    }

    private static Screen screenFromBundle(Bundle b) {
        if (b == null) {
            return null;
        }

        Screen screen = new Screen();
        screen.id = b.getString("id");
        screen.title = b.getString("title");
        screen.imageUrls = b.getStringArrayList("list_image");

        // A missing count reads as 0, and then entries stays null, so an empty entries list
        // written by toBundle comes back as null rather than as an empty list. Missing entry
        // bundles are skipped, so the list can be shorter than the count.
        int count = b.getInt("list_entry", 0);
        if (count > 0) {
            screen.entries = new ArrayList();
            for (int i = 0; i < count; i++) {
                ScreenEntry entry = entryFromBundle(b.getBundle("list_entry" + i));
                if (entry != null) {
                    screen.entries.add(entry);
                }
            }
        }

        return screen;
    }

    private static ScreenEntry entryFromBundle(Bundle b) {
        if (b == null) {
            return null;
        }

        ScreenEntry entry = new ScreenEntry();
        entry.id = b.getString("id");
        entry.title = b.getString("title");
        return entry;
    }

    /**
     * Returns null if anything throws, reading or parsing included. Otherwise only screen children
     * of the root with a non-empty title are kept, keyed by id, and a later screen with the same
     * id replaces an earlier one.
     */
    public static ScreenMap parseScreenFile(File f) {
        try {
            ScreenMap screens = new ScreenMap();
            Node node = TextUtil.parseXml(f);
            NodeList nodes = node.getChildNodes();
            int len = nodes.getLength();
            for (int i = 0; i < len; i++) {
                node = (Node)nodes.item(i);
                String name = node.getNodeName();
                if ("screen".equals(name)) {
                    Screen screen = parseScreenNode(node);
                    if (screen != null && !TextUtils.isEmpty(screen.title)) {
                        screens.put(screen.id, screen);
                    }
                }
            }
            return screens;
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return null;
    }

    private static Screen parseScreenNode(Node node) {
        Screen screen = new Screen();

        NamedNodeMap namedMap = node.getAttributes();
        screen.id = TextUtil.getAttribute(namedMap, "id");
        screen.title = TextUtil.getAttribute(namedMap, "title");

        NodeList nodes = node.getChildNodes();
        int len = nodes.getLength();
        for (int i = 0; i < len; i++) {
            node = (Node)nodes.item(i);
            String name = node.getNodeName();
            // A value element with a non-empty img attribute becomes an image URL; any other value
            // element becomes an entry, even when its id or title is missing. Both lists keep
            // document order.
            if ("value".equals(name)) {
                namedMap = node.getAttributes();
                String imageUrl = TextUtil.getAttribute(namedMap, "img");
                if (!TextUtils.isEmpty(imageUrl)) {
                    if (screen.imageUrls == null) {
                        screen.imageUrls = new ArrayList();
                    }
                    screen.imageUrls.add(imageUrl);
                }
                else {
                    ScreenEntry entry = new ScreenEntry();
                    entry.id = TextUtil.getAttribute(namedMap, "id");
                    entry.title = TextUtil.getAttribute(namedMap, "title");

                    if (screen.entries == null) {
                        screen.entries = new ArrayList();
                    }
                    screen.entries.add(entry);
                }
            }
        }

        return screen;
    }
}
