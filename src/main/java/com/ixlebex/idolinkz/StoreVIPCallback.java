/*
 * Listener told which VIP store item position the user chose to buy.
 */
package com.ixlebex.idolinkz;

public interface StoreVIPCallback {
    void onBuy(int position);
}
