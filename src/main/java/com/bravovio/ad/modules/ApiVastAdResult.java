/*
 * Maps a VAST ad response onto fields whose names join VAST element names with '#'. XMLProperty
 * entries match VAST attributes (Ad id, Tracking event, MediaFile width, height, bitrate and type,
 * Linear skipoffset), and XMLField entries match elements. The class covers the InLine form, with
 * impressions, creatives and errors directly on this class, and the Wrapper form, which points to
 * another VAST document through VASTAdTagURI.
 */
package com.bravovio.ad.modules;

import com.bravovio.fastxml.annotations.XMLField;
import com.bravovio.fastxml.annotations.XMLProperty;
import com.bravovio.fastxml.annotations.XMLType;

@XMLType
public class ApiVastAdResult {
    @XMLProperty(name = "Ad#id")
    public String adId;

    @XMLField(name = "Error")
    public String error;

    @XMLType
    public static class Wrapper {
        @XMLField(name = "Impression")
        public String[] impressions;

        @XMLField(name = "VASTAdTagURI")
        public String vastAdTagUri;

        @XMLField(name = "Creatives#Creative")
        public Creative[] creatives;

        @XMLField(name = "Error")
        public String error;
    }

    @XMLField(name = "Ad#InLine#Impression")
    public String[] impressions;

    /**
     * Set only for wrapper ads. The wrapper carries its own impressions, creatives and error.
     */
    @XMLField(name = "Ad#Wrapper")
    public Wrapper wrapper;

    @XMLField(name = "Ad#InLine#Creatives#Creative")
    public Creative[] creatives;

    @XMLField(name = "Ad#InLine#Error")
    public String[] inlineErrors;

    @XMLType
    public static class TrackingEvent {
        @XMLProperty(name = "event")
        public String event;
        /**
         * An XMLField without a name takes the element's own text, which in VAST is the tracking
         * or media URL.
         */
        @XMLField
        public String url;
    }

    @XMLType
    public static class MediaFile {
        @XMLProperty(name = "width")
        public int width;
        @XMLProperty(name = "height")
        public int height;
        @XMLProperty(name = "bitrate")
        public int bitrate;
        @XMLProperty(name = "type")
        public String type;
        @XMLField
        public String url;
    }

    /**
     * duration is kept as text in VAST's HH:MM:SS form. skipOffset is also text, which VAST allows
     * to be either a time or a percentage.
     */
    @XMLType
    public static class Creative {
        @XMLProperty(name = "Linear#skipoffset")
        public String skipOffset;
        @XMLField(name = "Linear#Duration")
        public String duration;
        @XMLField(name = "Linear#VideoClicks#ClickThrough")
        public String clickThrough;
        @XMLField(name = "Linear#TrackingEvents#Tracking")
        public TrackingEvent[] trackingEvents;
        @XMLField(name = "Linear#VideoClicks#ClickTracking")
        public String[] clickTrackings;
        @XMLField(name = "Linear#MediaFiles#MediaFile")
        public MediaFile[] mediaFiles;
    }

    /**
     * These fields read child elements of an Extension inside the InLine ad, which lie outside the
     * core VAST elements.
     */
    @XMLField(name = "Ad#InLine#Extensions#Extension#SkipBeacon")
    public String skipBeacon;
    @XMLField(name = "Ad#InLine#Extensions#Extension#NoAdImpression")
    public String noAdImpression;
    @XMLField(name = "Ad#InLine#Extensions#Extension#SkipInterval")
    public int skipInterval;
    @XMLField(name = "Ad#InLine#Extensions#Extension#ForceSkipInterval")
    public int forceSkipInterval;
    @XMLField(name = "Ad#InLine#Extensions#Extension#ImageUrl")
    public String imageUrl;
    @XMLField(name = "Ad#InLine#Extensions#Extension#PositionX")
    public float positionX;
    @XMLField(name = "Ad#InLine#Extensions#Extension#PositionY")
    public float positionY;
    @XMLField(name = "Ad#InLine#Extensions#Extension#Width")
    public float width;
}
