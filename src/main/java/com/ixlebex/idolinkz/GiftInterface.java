package com.ixlebex.idolinkz;

public interface GiftInterface {
    void onSelectGift(GiftModel gift);
    void onSendGift(GiftModel gift, int qty);
    void onGiftPopUpDismissed();
}
