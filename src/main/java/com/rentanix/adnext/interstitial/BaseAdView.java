package com.rentanix.adnext.interstitial;

/**
 * Declares no members, so subclasses inherit nothing from it.
 */
public abstract class BaseAdView {

}
