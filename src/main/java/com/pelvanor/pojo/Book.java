/*
 * Gson target for one volume in the API reply; Gson fills the fields by reflection, so there are
 * no setters.
 */
package com.pelvanor.pojo;

/**
 * One volume as the book API lists it; size is in bytes.
 */
public class Book {
    private String url;
    private int volume;
    private String size;

    public String getUrl() {
        return this.url;
    }

    public int getVolume() {
        return this.volume;
    }

    public String getSize() {
        return this.size;
    }
}
