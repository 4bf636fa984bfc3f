/*
 * Holds one stream endpoint taken from a url child of a player XML element: areafree/timefree
 * flags plus three path strings. resolveUrl turns a relative URL into an absolute one against the
 * XML's source URL.
 */
package jp.solvolor.LibService;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.solvolor.LibUtil.LogCategory;
import jp.solvolor.LibUtil.TextUtil;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class StreamSource {
	public boolean areafree;  //<url areafree="1" timefree="1">
	public boolean timefree;
	public static class List extends ArrayList<StreamSource>{}
	public String playlist_create_url; //<playlist_create_url>pc_ht</playlist_create_url>
	public String playlist_url_path;
	public String media_url_path;  //<media_url_path>/ts</media_url_path>

	/**
	 * A null element gives null; otherwise a list that may be empty. Each url child is parsed in
	 * its own try, so one missing the areafree or timefree attribute (getNamedItem returns null)
	 * is skipped and the rest are kept.
	 */
	public static List parse(Element playerEl,LogCategory log){
		if(playerEl==null)return null;
		StreamSource.List streams = new StreamSource.List();
		NodeList list = playerEl.getChildNodes();
		for(int i =0,ie = list.getLength();i<ie;i++){
			Node n = list.item(i);
			try {
				if ("url".equals(n.getNodeName())) {
					StreamSource uri = new StreamSource();
					NamedNodeMap attributes = n.getAttributes();
					// A flag is set only when the attribute is exactly "1".
					if ("1".equals(attributes.getNamedItem("areafree").getNodeValue())) {
						uri.areafree = true;
					}
					if ("1".equals(attributes.getNamedItem("timefree").getNodeValue())) {
						uri.timefree = true;
					}
					NodeList list2 = n.getChildNodes();
					for (int j = 0, je = list2.getLength(); j < je; j++) {
						Node n2 = list2.item(j);
						String name = n2.getNodeName();
						// Other child names are ignored; values are trimmed.
						String value = TextUtil.getTextContent(n2,true).trim();
						if ("playlist_create_url".equals(name)) {
							uri.playlist_create_url = value;
						} else if ("playlist_url_path".equals(name)) {
							uri.playlist_url_path = value;
						} else if ("media_url_path".equals(name)) {
							uri.media_url_path = value;
						}
					}
					log.d("StreamSource %s %s %s", uri.playlist_create_url, uri.playlist_url_path, uri.media_url_path);
					streams.add(uri);
				}
			}catch(Throwable ex){
				ex.printStackTrace();
			}
		}
		return streams;
	}

	public static String resolveUrl(String xmlSource, String urlHTTP, String url){
		if(reHTTPTop.matcher(url).find()){
			return url;
		}
		if(xmlSource==null || xmlSource.length()==0){
			xmlSource = urlHTTP;
		}
		if(url.startsWith("/")){
			Matcher m = reHTTPTop.matcher(xmlSource);
			if(!m.find()){
				// A host-relative path needs an http or https base; any other base throws.
				throw new RuntimeException("bad url: "+xmlSource);
			}
			return m.group(1)+url;
		}
		return xmlSource.replaceFirst("[#?].+","").replaceFirst("[^/]+$","")+url;
	}
	static final Pattern reHTTPTop = Pattern.compile("^(https?://[^/]+)");
	static final Pattern reHTTPDir = Pattern.compile("^(https?://[^?&#]+/)");
}
