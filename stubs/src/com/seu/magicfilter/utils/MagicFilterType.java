// Stand-in for yasea's magicfilter (not served): MagicFilterType, the camera effect filters.
package com.seu.magicfilter.utils;

/**
 * The library's enum has many more filters, so ordinals differ.
 */
public enum MagicFilterType {
    NONE,
    COOL,
    BEAUTY,
    EARLYBIRD,
    ANTIQUE,
    NOSTALGIA,
    ROMANCE,
    SUNRISE
}
