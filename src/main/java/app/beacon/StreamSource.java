/*
 * Parses the url children of an XML element into stream access descriptions and resolves the
 * relative paths they contain. parseStreamSources reads the areafree and timefree flags and three
 * URL fields from each url element. An element that throws while parsing is printed and skipped,
 * and the rest are kept. resolveUrl turns a path into an absolute URL against a base, using
 * fallback when the base is empty.
 */
package app.beacon;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.solvolor.LibUtil.Logger;
import jp.solvolor.LibUtil.TextUtil;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StreamSource {

    public static class StreamSourceList extends ArrayList {
    }

    public String playlistCreateUrl;
    public String playlistUrlPath;
    public String mediaUrlPath;
    public boolean areaFree;
    public boolean timeFree;
    /**
     * Captures scheme and host with no trailing slash.
     */
    static final Pattern hostPattern = Pattern.compile("^(https?://[^/]+)");
    static final Pattern basePattern = Pattern.compile("^(https?://[^?&#]+/)");

    /**
     * Returns null only for a null element; otherwise a list, possibly empty.
     */
    public static StreamSourceList parseStreamSources(Element e, Logger log) {
        if (e == null) {
            return null;
        }
        StreamSourceList li = new StreamSourceList();
        NodeList children = e.getChildNodes();
        int i = 0;
        for (int n = children.getLength(); i < n; ++i) {
            Node nd = children.item(i);
            try {
                if ("url".equals(nd.getNodeName())) {
                    StreamSource src = new StreamSource();
                    NamedNodeMap at = nd.getAttributes();
                    // Only the value "1" sets a flag. A missing attribute makes getNamedItem
                    // return null, so the whole entry is skipped by the catch.
                    if ("1".equals(at.getNamedItem("areafree").getNodeValue())) {
                        src.areaFree = true;
                    }
                    if ("1".equals(at.getNamedItem("timefree").getNodeValue())) {
                        src.timeFree = true;
                    }
                    NodeList nds = nd.getChildNodes();
                    for (int j = 0, m = nds.getLength(); j < m; ++j) {
                        Node child = nds.item(j);
                        String name = child.getNodeName();
                        // Text is trimmed, other child names are ignored, and a repeated name
                        // keeps its last value.
                        String text = TextUtil.getText(child, true).trim();
                        if ("playlist_create_url".equals(name)) {
                            src.playlistCreateUrl = text;
                        } else if ("playlist_url_path".equals(name)) {
                            src.playlistUrlPath = text;
                        } else if ("media_url_path".equals(name)) {
                            src.mediaUrlPath = text;
                        }
                    }
                    log.debug("StreamSource %s %s %s", src.playlistCreateUrl, src.playlistUrlPath, src.mediaUrlPath);
                    li.add(src);
                }
            } catch (Throwable tr) {
                tr.printStackTrace();
            }
        }
        return li;
    }

    /**
     * A path that already has a scheme and host is returned unchanged. A root-relative path keeps
     * only the scheme and host of base, and throws if base has none. Any other path replaces
     * base's last segment: base …/live/list.m3u8?x=1 with seg.aac gives …/live/seg.aac.
     */
    public static String resolveUrl(String base, String fallback, String relativePath) {
        Matcher m = hostPattern.matcher(relativePath);
        if (m.find()) {
            return relativePath;
        }
        if (base == null || base.length() == 0) {
            base = fallback;
        }
        if (relativePath.startsWith("/")) {
            m = hostPattern.matcher(base);
            if (!m.find()) {
                throw new RuntimeException("bad url: " + base);
            }
            return m.group(1) + relativePath;
        }
        // Removes the query or fragment, then everything after the last slash, leaving a prefix
        // that ends in /. A base with no slash becomes empty.
        base = base.replaceFirst("[#?].+", "");
        base = base.replaceFirst("[^/]+$", "");
        return base + relativePath;
    }
}
