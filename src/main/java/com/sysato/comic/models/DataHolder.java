/*
 * Plain mutable holder pairing a text label with four integer values; it has no behavior.
 */
package com.sysato.comic.models;

public class DataHolder {
    public String label;
    public int first;
    public int second;
    public int third;
    public int fourth;
}
