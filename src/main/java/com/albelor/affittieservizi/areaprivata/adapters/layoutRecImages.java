/*
 * Holds one image string, given at construction and read back through getImage.
 */
package com.albelor.affittieservizi.areaprivata.adapters;

public class layoutRecImages {

    private String image;

    public layoutRecImages(String image) {
        this.image = image;
    }

    public String getImage() {
        return image;
    }
}
