/*
 * Callback reporting a chosen item's id together with its price.
 */
package com.ixlebex.idolinkz;

public interface ItemAvatarPriceCallback {
    void onItemSelected(int itemId, int price);
}
