/*
 * Contract for feed entries that each expose an item id string.
 */
package jp.solvolor.Player.model;

public interface IFeed {
    String getItemId();
}
