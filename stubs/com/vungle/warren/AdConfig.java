package com.vungle.warren;

/** Stand-in for the Vungle SDK's play settings (see Vungle). */
public class AdConfig {
}
