/*
 * Lists the mesh code of a position and of the eight cells around it at one level, by walking a
 * single MeshCode clockwise around the centre cell.
 */
package jp.co.evvetro.ppsdk.geo.l2.geodetect.meshcode;

import java.util.ArrayList;

public abstract class NeighborMeshCodes {

    /**
     * 位置情報から、そのメッシュと周囲8つのメッシュコードを算出します
     *
     * @param latitude 緯度
     * @param longitude 経度
     * @param meshLevel メッシュコードの階層 1(1次,４桁),2(2次,６桁),3(3次,８桁)
     * @return 9つのコード ( 中心,北,北東,東,南東,南,南西,西,北西 )
     */
    public static ArrayList neighborCodes(double latitude, double longitude, final int meshLevel) {
        ArrayList codes = new ArrayList<String>();
        MeshCode mesh = new MeshCode(latitude, longitude);
        codes.add(mesh.toCode(meshLevel));
        MeshCode neighbor = new MeshCode(latitude, longitude);
        // neighbor gets copies of mesh's digits and hemisphere flags, so stepping it leaves mesh
        // unchanged.
        neighbor.levels = new ArrayList<MeshCodeLatlon>();
        neighbor.levels.add(MeshCodeLatlon.copy((MeshCodeLatlon) mesh.levels.get(0)));
        neighbor.levels.add(MeshCodeLatlon.copy((MeshCodeLatlon) mesh.levels.get(1)));
        neighbor.levels.add(MeshCodeLatlon.copy((MeshCodeLatlon) mesh.levels.get(2)));
        neighbor.south = mesh.south;
        neighbor.west = mesh.west;

        // 北
        MeshCode moved = neighbor.step(meshLevel, Direction.NORTH);
        codes.add(moved.toCode(meshLevel));
        // 北東
        moved.step(meshLevel, Direction.EAST);
        codes.add(moved.toCode(meshLevel));
        // 東
        moved.step(meshLevel, Direction.SOUTH);
        codes.add(moved.toCode(meshLevel));
        // 南東
        moved.step(meshLevel, Direction.SOUTH);
        codes.add(moved.toCode(meshLevel));
        // 南
        moved.step(meshLevel, Direction.WEST);
        codes.add(moved.toCode(meshLevel));
        // 南西
        moved.step(meshLevel, Direction.WEST);
        codes.add(moved.toCode(meshLevel));
        // 西
        moved.step(meshLevel, Direction.NORTH);
        codes.add(moved.toCode(meshLevel));
        // 北西
        moved.step(meshLevel, Direction.NORTH);
        codes.add(moved.toCode(meshLevel));
        codes.toString();
        // With meshLevel outside 1 to 3, step changes nothing and all nine entries equal the full
        // three-level centre code.
        return codes;
    }
}
