/*
 * Declares an empty abstract base type with no fields or methods.
 */
package jp.solvolor.Player;

public abstract class AbstractPlayerBase {
}
