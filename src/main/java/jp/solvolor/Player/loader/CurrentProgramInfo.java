/*
 * Maps each station id to the program currently on air there.
 */
package jp.solvolor.Player.loader;

import java.util.HashMap;

import jp.solvolor.LibBase.SolvolorProgram;

public class CurrentProgramInfo extends HashMap<String, SolvolorProgram.Item>{

}
