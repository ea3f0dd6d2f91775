/*
 * Wraps HttpApi.postLinkTrack with one static method per tracking event. Each method fixes the
 * event code and fills the unused slots with 0 or null. The slot order is: book id, then a string
 * (ADID, target or module id), then a type or chapter number, then always null.
 */
package com.sysato.comic.logics;

import android.content.Context;

import com.sysato.comic.logics.api.HttpApi;

public class EventSender {

    public static void sendEvent7(Context context, int bookId) {
        HttpApi.postLinkTrack(context, 7, bookId, null, 0, null);
    }

    public static void sendEvent15Type2 (Context context, int bookId) {
        HttpApi.postLinkTrack(context, 15, bookId, null, 2, null);
    }

    public static void sendEvent15Type1 (Context context, int bookId) {
        HttpApi.postLinkTrack(context, 15, bookId, null, 1, null);
    }

    public static void sendEvent10(Context context, int bookId) {
        HttpApi.postLinkTrack(context, 10, bookId, null, 0, null);
    }

    public static void sendEvent9(Context context, int bookId) {
        HttpApi.postLinkTrack(context, 9, bookId, null, 0, null);
    }

    /**
     * No book is involved, so the book slot is 0 and the caller's type goes in the fifth argument.
     */
    public static void sendEvent13(Context context, int type) {
        HttpApi.postLinkTrack(context, 13, 0, null, type, null);
    }

    public static void sendEvent2(Context context, int bookId, String ADID) {
        HttpApi.postLinkTrack(context, 2, bookId, ADID, 0, null);
    }

    public static void sendEvent18(Context context, int type) {
        HttpApi.postLinkTrack(context, 18, 0, null, type, null);
    }

    /**
     * The target takes the same string slot that sendEvent2 and sendEvent12 use for the ADID.
     */
    public static void sendEvent14(Context context, String target) {
        HttpApi.postLinkTrack(context, 14, 0, target, 0, null);
    }

    public static void sendEvent8(Context context, String target) {
        HttpApi.postLinkTrack(context, 8, 0, target, 0, null);
    }

    public static void sendEvent15Type8(Context context) {
        HttpApi.postLinkTrack(context, 15, 0, null, 8, null);
    }

    public static void sendEvent17Type1(Context context, String moduleId) {
        HttpApi.postLinkTrack(context, 17, 0, moduleId, 1, null);
    }

    public static void sendEvent17Type2(Context context) {
        HttpApi.postLinkTrack(context, 17, 0, null, 2, null);
    }

    /**
     * The chapter id travels in the integer slot that other events use for their type.
     */
    public static void sendEvent12(Context context, int bookId, int chapterId, String ADID) {
        HttpApi.postLinkTrack(context, 12, bookId, ADID, chapterId, null);
    }
}
