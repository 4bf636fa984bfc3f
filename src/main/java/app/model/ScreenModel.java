/*
 * A Lifecycle that also exposes a ScreenParams through getModel.
 */
package app.model;

import app.lifecycle.Lifecycle;

import app.screen.ScreenParams;

public interface ScreenModel extends Lifecycle {
    ScreenParams getModel();
}
