/*
 * Raw Comparator that orders polygon points by ascending index; both arguments are cast to
 * GeometryPolygonPointEntity, so any other element type throws ClassCastException.
 */
package jp.co.evvetro.ppsdk.geo.geodetect;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;

public final class PointIndexComparator implements Comparator {
   @Override
   public final int compare(Object first, Object second) {
      return ComparisonsKt.compareValues(((GeometryPolygonPointEntity)first).index, ((GeometryPolygonPointEntity)second).index);
   }
}
