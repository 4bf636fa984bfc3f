package jp.co.evvetro.ppsdk.geo.geodetect;

import java.util.Comparator;

import kotlin.Pair;
import kotlin.comparisons.ComparisonsKt;

/**
 * Orders objects by the Float returned from getSecond(); null keys sort first under compareValues.
 */
public final class DistanceComparator implements Comparator {
   @Override
   public final int compare(Object first, Object second) {
      return ComparisonsKt.compareValues((Float)((Pair)first).getSecond(), (Float)((Pair)second).getSecond());
   }
}
