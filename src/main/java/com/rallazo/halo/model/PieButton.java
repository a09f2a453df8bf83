/*
 * Pairs the actions for a short and a long press of one pie button; either may be null, which
 * PieActionExecutor.executeAction ignores.
 */
package com.rallazo.halo.model;

public class PieButton {

    public PieAction shortPressAction;
    public PieAction longPressAction;

    public PieButton(PieAction shortPressAction, PieAction longPressAction) {
        this.shortPressAction = shortPressAction;
        this.longPressAction = longPressAction;
    }

    public PieButton(){}

}
