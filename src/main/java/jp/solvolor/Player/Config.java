/*
 * Declares an empty class with no fields or methods.
 */
package jp.solvolor.Player;

public class Config {
}
