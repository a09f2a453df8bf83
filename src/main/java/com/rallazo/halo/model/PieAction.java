/*
 * A plain holder for one pie action: icon resource name, type marker, action string and display
 * name, all public and mutable.
 */
package com.rallazo.halo.model;

public class PieAction {

    public String imageResource;
    public String type;
    public String action;
    public String name;

    public PieAction(String imageResource, String type, String action, String name) {
        this.imageResource = imageResource;
        this.type = type;
        this.action = action;
        this.name = name;
    }

    public PieAction(){
    }

}
