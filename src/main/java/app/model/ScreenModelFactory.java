/*
 * Builds a ScreenModel from the given ScreenParams; implementations choose the concrete type.
 */
package app.model;

import app.screen.ScreenParams;

public interface ScreenModelFactory {
    ScreenModel create(ScreenParams params);
}
