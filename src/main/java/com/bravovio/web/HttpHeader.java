package com.bravovio.web;

/**
 * One request header; a request's headers form a singly linked list through next.
 */
public class HttpHeader {
    public String name;
    public String value;
    public HttpHeader next;

    public HttpHeader(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
