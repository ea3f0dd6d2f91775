package com.anythink.core.b;

/** Stand-in for the AnyThink SDK's shown-ad details (ATAdInfo; see c). */
public class a_2 {
}
