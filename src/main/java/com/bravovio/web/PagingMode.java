package com.bravovio.web;

/**
 * How the next page of a paged result is asked for: by page number, or by the id of the last
 * item loaded.
 */
public enum PagingMode {
    PAGING,
    MAX_ID
}
