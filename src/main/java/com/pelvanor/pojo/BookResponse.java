/*
 * Gson target for the reply; book stays null when the JSON has no book key.
 */
package com.pelvanor.pojo;

import java.util.List;

/**
 * The book API's answer: the volumes of one book.
 */
public class BookResponse {
    private List<Book> book;

    public List<Book> getBook() {
        return this.book;
    }
}
