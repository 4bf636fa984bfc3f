/*
 * Converts a latitude/longitude into a three-level grid mesh code and moves that code to
 * neighbouring cells. The constructor stores each level in levels as a pair of non-negative
 * digits: level 1 from the integer parts of latitude × 1.5 and of longitude, level 2 from the
 * remaining fractions split into 8, level 3 from what remains split into 10. The south and west
 * flags carry the hemisphere. step mutates those digits in place, carrying into the level above on
 * overflow, and toCode formats the digits up to a chosen level.
 */
package jp.co.evvetro.ppsdk.geo.l2.geodetect.meshcode;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import kotlin.NoWhenBranchMatchedException;

public final class MeshCode {
    public final double latitude;
    public final double longitude;
    /**
     * Three entries, index 0 to 2 for levels 1 to 3; the digits are absolute values, so the sign
     * lives in south and west.
     */
    public ArrayList levels;
    /**
     * Set for a negative input latitude; step can flip it when a move crosses latitude 0.
     */
    public boolean south;
    /**
     * Set for a negative input longitude; step can flip it at digit 0 and at digit 179.
     */
    public boolean west;

    public MeshCode(double d, double d2) {
        this.latitude = d;
        this.longitude = d2;
        ArrayList<MeshCodeLatlon> arrayList = new ArrayList<>();
        this.levels = arrayList;
        // Scaling by 1.5 makes each level-1 latitude unit 2/3 of a degree, and negative values set
        // the flag and are mirrored so every digit stays non-negative.
        double d3 = d * 1.5f;
        if (d3 < 0.0d) {
            this.south = true;
            d3 *= -1;
        }
        int i = (int) d3;
        if (d2 < 0.0d) {
            this.west = true;
            d2 *= -1;
        }
        int i2 = (int) d2;
        arrayList.add(new MeshCodeLatlon(i, i2));
        // E.g. (35.7, 139.76): latitude units 53.55 give 53, then 0.55×8 = 4.4 gives 4, then
        // 0.4×10 gives 4; longitude gives 139, then about 6.08 gives 6, then about 0.8 gives 0, so
        // levels are (53,139), (4,6), (4,0).
        double d4 = (d3 - i) * 8;
        double d5 = (d2 - i2) * 8;
        int i3 = (int) d4;
        int i4 = (int) d5;
        arrayList.add(new MeshCodeLatlon(i3, i4));
        this.levels.add(new MeshCodeLatlon((int) ((d4 - i3) * 10), (int) ((d5 - i4) * 10)));
    }

    /**
     * After a carry, puts the level-i digit at an edge of its range (0, or 7 at level 2 and 9
     * otherwise). NORTH gives the maximum latitude in the northern hemisphere and 0 in the
     * southern one, SOUTH the reverse. EAST gives the maximum longitude when west is false and 0
     * when it is true, WEST the reverse.
     */
    public final void setDirectionDigit(int i, Direction direction) {
        int i2;

        if (i == 2) {
            i2 = 7;
        } else {
            i2 = 9;
        }
        int i3 = i - 1;
        if (direction != Direction.NORTH || this.south) {
            if (direction == Direction.NORTH && this.south) {
                ((MeshCodeLatlon) this.levels.get(i3)).lat = 0;
                return;
            }
            if (direction == Direction.SOUTH && !this.south) {
                ((MeshCodeLatlon) this.levels.get(i3)).lat = 0;
                return;
            }
            if (direction == Direction.SOUTH && this.south) {
                ((MeshCodeLatlon) this.levels.get(i3)).lat = i2;
                return;
            }
            if (direction != Direction.EAST || this.west) {
                if (direction == Direction.EAST && this.west) {
                    ((MeshCodeLatlon) this.levels.get(i3)).lon = 0;
                    return;
                }
                if (direction == Direction.WEST && !this.west) {
                    ((MeshCodeLatlon) this.levels.get(i3)).lon = 0;
                    return;
                } else if (direction != Direction.WEST || !this.west) {
                    return;
                }
            }
            ((MeshCodeLatlon) this.levels.get(i3)).lon = i2;
            return;
        }
        ((MeshCodeLatlon) this.levels.get(i3)).lat = i2;
    }

    /**
     * Moves one cell at level i (1 to 3) in the given direction, changing levels and flags in
     * place and returning this; any other i changes nothing.
     */
    public final MeshCode step(int i, Direction direction) {
        Intrinsics.checkNotNullParameter(direction, "direction");
        if (i <= 3 && i >= 1) {
            Direction digitDirection = Direction.NORTH;
            int delta;
            // Because digits are absolute values, a move away from the equator or zero meridian
            // adds 1 and a move toward it subtracts 1; e.g. NORTH in the southern hemisphere gives
            // delta -1.
            if (direction == Direction.NORTH && !this.south || direction == Direction.SOUTH && this.south
                    || direction == Direction.EAST && !this.west || direction == Direction.WEST && this.west) {
                delta = 1;
            } else {
                delta = -1;
            }
            if (i == 1) {
                // 緯度0度・経度0度/180度をまたぐ場合は南北・東西を切り替える
                if (direction == Direction.NORTH && this.south && ((MeshCodeLatlon) this.levels.get(0)).lat == 0) {
                    // At level-1 latitude digit 0 a move toward the equator flips south instead of
                    // changing the digit, so 0 is used on both sides; e.g. SOUTH from northern
                    // digit 0 keeps 0 and toCode gains the S prefix.
                    this.south = false;
                } else if (direction == Direction.SOUTH && !this.south && ((MeshCodeLatlon) this.levels.get(0)).lat == 0) {
                    this.south = true;
                } else {
                    // Longitude digit 0 behaves the same at the zero meridian, and 179 is the
                    // other edge: EAST from eastern 179 or WEST from western 179 flips west and
                    // keeps 179.
                    if (direction != Direction.EAST || !this.west || ((MeshCodeLatlon) this.levels.get(0)).lon != 0) {
                        if (direction == Direction.EAST && !this.west && ((MeshCodeLatlon) this.levels.get(0)).lon == 179) {
                            this.west = true;
                            return this;
                        }
                        if (direction == Direction.WEST && !this.west && ((MeshCodeLatlon) this.levels.get(0)).lon == 0) {
                            this.west = true;
                            return this;
                        }
                        if (direction != Direction.WEST || !this.west || ((MeshCodeLatlon) this.levels.get(0)).lon != 179) {
                            if (direction != Direction.NORTH && direction != Direction.SOUTH) {
                                if (direction != Direction.EAST && direction != Direction.WEST) {
                                    return this;
                                }
                                ((MeshCodeLatlon) this.levels.get(0)).lon += delta;
                                return this;
                            }
                            ((MeshCodeLatlon) this.levels.get(0)).lat += delta;
                            return this;
                        }
                    }
                    this.west = false;
                }
                return this;
            }
            // Level 2 digits run 0 to 7 and level 3 digits 0 to 9, matching the 8 and 10 divisions
            // made in the constructor.
            int maxDigit;
            if (i == 2) {
                maxDigit = 7;
            } else {
                maxDigit = 9;
            }
            int i3 = i - 1;
            int ordinal = direction.ordinal();
            // Ordinals 0 and 1 move the latitude digit and 2 and 3 the longitude digit; any other
            // ordinal throws NoWhenBranchMatchedException.
            if (ordinal != 0 && ordinal != 1) {
                if (ordinal != 2 && ordinal != 3) {
                    throw new NoWhenBranchMatchedException();
                }
                ((MeshCodeLatlon) this.levels.get(i3)).lon += delta;
                // A digit leaving its range carries: e.g. a level-3 digit 9 with delta +1 becomes
                // 10, so level 2 is stepped first (possibly carrying on into level 1) and the
                // level-3 digit is then reset.
                if (((MeshCodeLatlon) this.levels.get(i3)).lon <= maxDigit && ((MeshCodeLatlon) this.levels.get(i3)).lon >= 0) {
                    return this;
                }
                // 桁あふれの場合は上位の階層を移動する
                step(i3, direction);
                // The reset direction follows the move's ordinal: 0 gives SOUTH, 2 gives EAST, 3
                // gives WEST, and 1 keeps the initial NORTH.
                int ordinal1 = direction.ordinal();
                if (ordinal1 == 0) {
                    digitDirection = Direction.SOUTH;
                } else if (ordinal1 == 2) {
                    digitDirection = Direction.EAST;
                } else if (ordinal1 == 3) {
                    digitDirection = Direction.WEST;
                }
            } else {
                ((MeshCodeLatlon) this.levels.get(i3)).lat += delta;
                if (((MeshCodeLatlon) this.levels.get(i3)).lat <= maxDigit && ((MeshCodeLatlon) this.levels.get(i3)).lat >= 0) {
                    return this;
                }
                // 桁あふれの場合は上位の階層を移動する
                step(i3, direction);
                int ordinal1 = direction.ordinal();
                if (ordinal1 == 0) {
                    digitDirection = Direction.SOUTH;
                } else if (ordinal1 == 2) {
                    digitDirection = Direction.EAST;
                } else if (ordinal1 == 3) {
                    digitDirection = Direction.WEST;
                }
            }
            setDirectionDigit(i, digitDirection);
        }
        return this;
    }

    /**
     * Builds the optional S and W prefixes, then the level-1 pair, then one latitude and one
     * longitude digit per further level. i = 1 stops after level 1 and i = 2 after level 2; any
     * other value includes all three.
     */
    public final String toCode(int i) {
        StringBuilder sb = new StringBuilder();
        if (this.south) {
            sb.append("S");
        }
        if (this.west) {
            sb.append("W");
        }
        // A level-1 latitude below 100 is written as two digits, and one of 100 or more inside
        // square brackets.
        if (((MeshCodeLatlon) this.levels.get(0)).lat < 100) {
            StringCompanionObject stringCompanion = StringCompanionObject.INSTANCE;
            Object latValue = Integer.valueOf(((MeshCodeLatlon) this.levels.get(0)).lat);
            Locale locale = Locale.US;
            String format = String.format(locale, "%1$02d", Arrays.copyOf(new Object[]{latValue}, 1));
            Intrinsics.checkNotNullExpressionValue(format, "format(...)");
            sb.append(format);
        } else {
            StringCompanionObject stringCompanion2 = StringCompanionObject.INSTANCE;
            Object latValue2 = Integer.valueOf(((MeshCodeLatlon) this.levels.get(0)).lat);
            Locale locale2 = Locale.US;
            String format2 = String.format(locale2, "[%1$02d]", Arrays.copyOf(new Object[]{latValue2}, 1));
            Intrinsics.checkNotNullExpressionValue(format2, "format(...)");
            sb.append(format2);
        }
        // A longitude of 100 or more is written as value − 100, and a smaller one inside square
        // brackets; e.g. (53, 139) gives "5339" and (53, 50) gives "53[50]".
        if (((MeshCodeLatlon) this.levels.get(0)).lon < 100) {
            Object[] objArr = new Object[1];
            objArr[0] = Integer.valueOf(((MeshCodeLatlon) this.levels.get(0)).lon);
            Locale locale3 = Locale.US;
            String format3 = String.format(locale3, "[%1$02d]", Arrays.copyOf(objArr, 1));
            Intrinsics.checkNotNullExpressionValue(format3, "format(...)");
            sb.append(format3);
        } else {
            int lonValue = ((MeshCodeLatlon) this.levels.get(0)).lon - 100;
            Locale locale4 = Locale.US;
            String format4 = String.format(locale4, "%1$02d", Arrays.copyOf(new Object[]{Integer.valueOf(lonValue)}, 1));
            Intrinsics.checkNotNullExpressionValue(format4, "format(...)");
            sb.append(format4);
        }
        if (i == 1) {
            String code1 = sb.toString();
            Intrinsics.checkNotNullExpressionValue(code1, "toString(...)");
            return code1;
        }
        // E.g. levels (53,139), (4,6), (4,0) give "533946" at level 2 and "53394640" at level 3.
        sb.append(((MeshCodeLatlon) this.levels.get(1)).lat);
        sb.append(((MeshCodeLatlon) this.levels.get(1)).lon);
        if (i == 2) {
            String code2 = sb.toString();
            Intrinsics.checkNotNullExpressionValue(code2, "toString(...)");
            return code2;
        }
        sb.append(((MeshCodeLatlon) this.levels.get(2)).lat);
        sb.append(((MeshCodeLatlon) this.levels.get(2)).lon);
        String code3 = sb.toString();
        Intrinsics.checkNotNullExpressionValue(code3, "toString(...)");
        return code3;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MeshCode)) {
            return false;
        }
        MeshCode meshCode = (MeshCode) obj;
        // Equality and hashCode use only the constructor's coordinates; levels and flags, which
        // step changes, are ignored.
        if (Double.compare(this.latitude, meshCode.latitude) == 0 && Double.compare(this.longitude, meshCode.longitude) == 0) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return Double.hashCode(this.longitude) + (Double.hashCode(this.latitude) * 31);
    }

    @Override
    public final String toString() {
        return "PP3GMeshCode(lat=" + this.latitude + ", lon=" + this.longitude + ")";
    }
}
