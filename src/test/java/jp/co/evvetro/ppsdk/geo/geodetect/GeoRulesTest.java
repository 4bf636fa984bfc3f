package jp.co.evvetro.ppsdk.geo.geodetect;

import android.location.Location;

import jp.co.evvetro.ppsdk.geo.l2.geodetect.meshcode.MeshCode;
import jp.co.evvetro.ppsdk.geo.l2.geodetect.meshcode.NeighborMeshCodes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;

/** The rules geofence detection rests on: the mesh a fix lies in, and inside or outside an area. */
@RunWith(RobolectricTestRunner.class)
public class GeoRulesTest {
	static Location at(double lat, double lon, float accuracy) {
		Location l = new Location("fused");
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(accuracy);
		return l;
	}

	@Test
	public void meshCodesOfAFixAndItsNeighbours() {
		MeshCode tokyoStation = new MeshCode(35.681, 139.767);
		assertEquals("5339", tokyoStation.toCode(1));
		assertEquals("533946", tokyoStation.toCode(2));
		assertEquals("53394611", tokyoStation.toCode(3));
		// centre, then north, north-east, east, south-east, south, south-west, west, north-west
		assertEquals(Arrays.asList("533946", "533956", "533957", "533947", "533937", "533936", "533935", "533945", "533955"),
				NeighborMeshCodes.neighborCodes(35.681, 139.767, 2));
		// east of 533907, across the first-level mesh's edge, the code carries into mesh 5340
		assertEquals("534000", NeighborMeshCodes.neighborCodes(35.34, 139.88, 2).get(3));
	}

	@Test
	public void aPolygonHoldsWhatIsInsideAndOneOfTwoEdges() {
		ArrayList<GeometryPolygonPointEntity> square = new ArrayList<>(Arrays.asList(
				new GeometryPolygonPointEntity(35.680, 139.766, 1), new GeometryPolygonPointEntity(35.680, 139.768, 2),
				new GeometryPolygonPointEntity(35.682, 139.768, 3), new GeometryPolygonPointEntity(35.682, 139.766, 4)));
		assertEquals(InclusionResult.IN, GeoUtils.classifyPolygon(at(35.681, 139.767, 20), square));
		assertEquals(InclusionResult.OUT, GeoUtils.classifyPolygon(at(35.6785, 139.767, 20), square));
		assertEquals(InclusionResult.OUT, GeoUtils.classifyPolygon(at(35.681, 139.770, 20), square));
		// on the edge: the western edge belongs to the area, the eastern one to its neighbour
		assertEquals(InclusionResult.IN, GeoUtils.classifyPolygon(at(35.681, 139.766, 20), square));
		assertEquals(InclusionResult.OUT, GeoUtils.classifyPolygon(at(35.681, 139.768, 20), square));
	}

	@Test
	public void aCircleIsUnknownWithinTheFixesAccuracyOfItsEdge() {
		GeometryCircleEntity circle = new GeometryCircleEntity(35.681, 139.767, 100);
		assertEquals(InclusionResult.IN, GeoUtils.classifyCircle(circle, at(35.681, 139.767, 20)));
		// about 130 m from the centre: 30 m past the edge, within accuracy 20 m plus half the radius
		assertEquals(InclusionResult.UNKNOWN, GeoUtils.classifyCircle(circle, at(35.68217, 139.767, 20)));
		// about 200 m: beyond it
		assertEquals(InclusionResult.OUT, GeoUtils.classifyCircle(circle, at(35.6828, 139.767, 20)));
	}
}
