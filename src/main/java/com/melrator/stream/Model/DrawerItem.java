/*
 * Describes one drawer row by its text plus two int values for image and background, all set in
 * the constructor and changeable afterwards.
 */
package com.melrator.stream.Model;

public class DrawerItem {

    /**
     * Package-private, so classes in the same package can read and write these fields without the
     * accessors.
     */
    String rowText;
    int rowImage;
    int rowBackground;


    public DrawerItem(String rowText, int rowImage, int rowBackground) {
        this.rowText = rowText;
        this.rowImage = rowImage;
        this.rowBackground = rowBackground;
    }


    public String getRowText() {
        return this.rowText;
    }

    public void setRowText(String rowText) {
        this.rowText = rowText;
    }

    public int getRowImage() {
        return this.rowImage;
    }

    public void setRowImage(int rowImage) {
        this.rowImage = rowImage;
    }

    public int getRowBackground() {
        return this.rowBackground;
    }

    public void setRowBackground(int rowBackground) {
        this.rowBackground = rowBackground;
    }

}
