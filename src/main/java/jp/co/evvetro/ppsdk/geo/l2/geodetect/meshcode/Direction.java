package jp.co.evvetro.ppsdk.geo.l2.geodetect.meshcode;

/**
 * A direction to step from one mesh to its neighbour. MeshCode relies on the order: the latitude
 * directions come first (ordinal 0 and 1), then the longitude ones (2 and 3), each followed by its
 * opposite.
 */
public enum Direction {
    NORTH,
    SOUTH,
    WEST,
    EAST
}
