package jp.co.evvetro.ppsdk.geo.geodetect;

import java.util.Comparator;

import y1.ComparisonsKt;

/**
 * Orders objects by the Float returned from d(); null keys sort first under compareValues.
 */
public final class FloatKeyComparator implements Comparator {
   @Override
   public final int compare(Object first, Object second) {
      return ComparisonsKt.compareValues((Float)((v1.o_2)first).d(), (Float)((v1.o_2)second).d());
   }
}
