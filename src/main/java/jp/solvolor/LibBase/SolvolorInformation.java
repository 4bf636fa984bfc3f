/*
 * Holds one notice read from an XML feed, builds a List of them from a whole feed, converts an
 * entry to and from bytes by Java object serialization, and turns its date text into epoch
 * milliseconds. parseXML fills the public fields that encode and getDataLong later read. Each
 * method catches every failure, prints or logs it, and reports it as null or 0 instead of
 * throwing.
 */
package jp.solvolor.LibBase;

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

import jp.solvolor.LibUtil.LogCategory;
import jp.solvolor.LibUtil.TextUtil;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SolvolorInformation implements Serializable {
	final static LogCategory log = new LogCategory("RkInfo");
	/**
	 * String fields start empty, so an info element that lacks an attribute or child leaves ""
	 * there rather than null.
	 */
	public String category_id = "";
	public String category_name = "";
	public String	station_id = "";
	public String	station_name = "";
	public String date = "";
	public String	title = "";
	public String img = "";
	public String	body = "";
	public String id = "";
	/**
	 * True only when the attribute is exactly "1"; any other value, or no attribute, leaves false.
	 */
	public boolean important = false;

	/**
	 * 
	 * <?xml version="1.0" encoding="utf-8"?>
	 * <informations version="2">
	 *     <info category_id="1" category_name="お知らせ" station_id="FMT" station_name="TOKYO　FM" id="41531" important="1">
	 *         <date>2012年12月15日</date>
	 *         <title>78.1FM⇒79.5FMに引越しました</title>
	 *         <img />
	 *         <body>
	 *         <![CDATA[日頃、TOKYO FM をご視聴いただきまして、有り難うございます。 TOKYO FM は、台数の少ない78.1MHzから79.5MHzへ周波数を変更して、放送エリアを拡大しました。 これまで78.1MHzでTOKYO FM をお楽しみいただいていた方々は、 ラジオの周波数を79.5MHzに合わせて、ラジオを楽しみ続けてください。]]>
	 *         </body>
	 *     </info>
	 * </informations>
	 * 
	 * @param xml
	 */
	static public List parseXML(String xml){
		// On any failure, malformed XML included, the trace is printed and null is returned, never
		// a partial list; a feed with no info elements gives an empty list.
		try{
			List r = new List();
			Document document = TextUtil.xml_document(xml);
			NodeList info = document.getElementsByTagName("info");
			for (int i = 0; i < info.getLength(); i++) {
				Node info_ = info.item(i);
				SolvolorInformation info_obj = new SolvolorInformation();
				NamedNodeMap attr = info_.getAttributes();
				int l = attr.getLength();
				for(int ai=0;ai<l;ai++){
					Node attr_ = attr.item(ai);
					String name = attr_.getNodeName();
					// A switch on a null String throws NullPointerException, so null becomes "?",
					// which matches no case, just like any unknown attribute.
					if( name == null)name="?";
					String value = attr_.getNodeValue();
					switch(name){
					case "category_id":
						info_obj.category_id = value;
						break;
					case "category_name":
						info_obj.category_name = value;
						break;
					case "station_id":
						info_obj.station_id = value;
						break;
					case "station_name":
						info_obj.station_name = value;
						break;
					case "id":
						info_obj.id = value;
						break;
					case "important":
						info_obj.important = value.equals("1");
						break;
					}
				}
				NodeList nodes = info_.getChildNodes();
				for(int ni=0;ni<nodes.getLength();ni++){
					Node node = nodes.item(ni);
					if( node.getNodeType() != Node.ELEMENT_NODE )continue;
					String name = node.getNodeName();
					if( name == null)name="?";
					String value = TextUtil.getTextContent(node);
					// Empty children such as <img /> are skipped and keep ""; if a child name
					// repeats, the last non-empty text wins.
					if( value ==null || value.length()==0 )continue;
					switch(name){
					case "date":
						info_obj.date = value;
						break;
					case "title":
						info_obj.title = value;
						break;
					case "img":
						info_obj.img = value;
						break;
					case "body":
						info_obj.body = value;
						break;
					}
				}
				r.add(info_obj);
			}
			return r;
		}catch(Throwable e){
			e.printStackTrace();
		}
		return null;
	}

	/*
	 * Objectの直列化・復元
	 */
	
	public byte[] encode() {
		ByteArrayOutputStream byte_out = null; 
		ObjectOutputStream out = null;
		try{
			byte_out = new ByteArrayOutputStream();
			out = new ObjectOutputStream(byte_out);
			// flush moves the stream's buffered block data into byte_out before toByteArray reads
			// it.
			out.writeObject(this);
			out.flush();
			return byte_out.toByteArray();
		}catch(Throwable e){
			e.printStackTrace();
		}finally{
			if( out!=null){
				try{out.close();}catch(Throwable e){e.printStackTrace();}
			}
			if( byte_out!=null){
				try{byte_out.close();}catch(Throwable e){e.printStackTrace();}
			}
		}
		return null;
	}

	static public SolvolorInformation decode(byte[] data) {
		ByteArrayInputStream byte_in = null; 
		ObjectInputStream in = null;
		try{
			// decode(null) fails here and returns null; bytes holding another class fail the cast
			// below and also give null.
			byte_in = new ByteArrayInputStream(data);
			in = new ObjectInputStream(byte_in);
			Object o = in.readObject();
			return (SolvolorInformation)o;
		}catch(Throwable e){
			e.printStackTrace();
		}finally{
			if( in!=null){
				try{in.close();}catch(Throwable e){e.printStackTrace();}
			}
			if( byte_in!=null){
				try{byte_in.close();}catch(Throwable e){e.printStackTrace();}
			}
		}
		return null;
	}

	/*
	 * 日付の解析・変換
	 */
	
	static Pattern reDate = Pattern.compile("(\\d+)\\D+(\\d+)\\D+(\\d+)");
	
	/**
	 * @return このお知らせの発生日
	 */

	public long getDataLong(){
		try{
			// find takes the first three digit runs separated by any non-digits and reads them as
			// year, month and day, whatever the separators are.
			Matcher m = reDate.matcher(date);
			if( m.find()){
				GregorianCalendar gc = new GregorianCalendar(SolvolorTime.tz_tokyo);
				// Text months count from 1 and Calendar months from 0, so a text month of 12
				// becomes index 11; the calendar is lenient, so a month of 13 rolls into the next
				// year.
				gc.set(
						Integer.parseInt(m.group(1),10),
						Integer.parseInt(m.group(2),10)-1+ Calendar.JANUARY,
						Integer.parseInt(m.group(3),10),
						0,0,0);
				// The calendar starts at the current instant and set leaves its milliseconds
				// alone, so they are cleared to get exact midnight.
				gc.set(Calendar.MILLISECOND, 0);
				return gc.getTimeInMillis();
			}else{
				log.e("getDataLong: bad date :%s",date);
			}
		}
		catch(Throwable e){
			e.printStackTrace();
		}
		// 0 is returned when there are fewer than three digit runs or a run overflows int.
		return 0;
	}

	/**
	 * Must stay unchanged for bytes written by encode to keep decoding; otherwise decode fails and
	 * returns null.
	 */
	private static final long serialVersionUID = -34007232842565490L;

	public static class List extends ArrayList<SolvolorInformation>{
	};
	
}
