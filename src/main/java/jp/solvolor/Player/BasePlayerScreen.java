/*
 * Declares an empty abstract class that has no state or behavior of its own.
 */
package jp.solvolor.Player;

public abstract class BasePlayerScreen {
}
