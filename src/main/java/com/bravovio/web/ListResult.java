/*
 * Wraps an ArrayList of items as a request result, with a success flag and an untyped payload.
 */
package com.bravovio.web;

import java.util.ArrayList;

/**
 * @ClassName ListResult
 */
public class ListResult<T> extends RequestResult {
    public ArrayList<T> items;
    public boolean success;

    public Object payload;

    public ListResult(ArrayList<T> results) {
        items = results;
    }
}
