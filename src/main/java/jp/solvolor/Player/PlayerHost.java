/*
 * Declares what a player host supplies: live and playing flags, the current program list, a
 * station pair by index, progress updates and a StationMap.
 */
package jp.solvolor.Player;

import app.obnotor.RegionGroup;
import live.program.loader.StationMap;

public
interface PlayerHost
{
	boolean isLive();
	
	boolean isPlaying();
	
	RegionGroup.RegionList getCurrentProgram();
	
	IntPair getStation( int idx );
	
	void updateProgress(int remain , int total , int progress0 );
	
	StationMap getAdController();
}
