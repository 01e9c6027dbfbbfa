/*
 * Mutable row of the local books table, built by DatabaseManager from a cursor and written back
 * through it. The id is null until insertBook stores the generated key, and only id and
 * downloadStatus change after construction.
 */
package com.pelvanor.dao;

/**
 * One stored volume. downloadStatus: 0 not downloaded, 1 downloaded, 2 download requested.
 */
public class Book {
    private Long id;
    private String title;
    /**
     * Used as the file name: DownloadService passes it to Helper.getFile.
     */
    private String name;
    private String volume;
    private String url;
    private String size;
    /**
     * Boxed, but callers compare it with an int, which unboxes it, so it must not be null when
     * read.
     */
    private Integer downloadStatus;

    public Book(Long id, String title, String name, String volume, String url, String size, Integer downloadStatus) {
        this.id = id;
        this.title = title;
        this.name = name;
        this.volume = volume;
        this.url = url;
        this.size = size;
        this.downloadStatus = downloadStatus;
    }

    public Long getId() {
        return this.id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTitle() {
        return this.title;
    }

    public String getName() {
        return this.name;
    }

    public String getVolume() {
        return this.volume;
    }

    public String getUrl() {
        return this.url;
    }

    public String getSize() {
        return this.size;
    }

    public Integer getDownloadStatus() {
        return this.downloadStatus;
    }

    public void setDownloadStatus(Integer downloadStatus) {
        this.downloadStatus = downloadStatus;
    }
}
