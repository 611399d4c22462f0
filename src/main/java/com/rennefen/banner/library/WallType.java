/*
 * Three constants naming placement kinds, with no fields or behaviour.
 */
package com.rennefen.banner.library;

public enum WallType
{
    OFFER_WALL, APP_WALL, INTERSTITIAL;
}
