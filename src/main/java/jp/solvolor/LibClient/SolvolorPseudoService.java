/*
 * Declares an empty public class with no members.
 */
package jp.solvolor.LibClient;

public class SolvolorPseudoService {

}
