package live.program.loader;

import java.util.HashMap;

/**
 * 番組データ
 * 放送局IDごとに現在の番組を保持します。
 */
public class StationMap extends HashMap
{
}
