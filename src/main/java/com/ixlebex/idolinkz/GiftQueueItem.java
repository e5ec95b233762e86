/*
 * Holds a gift together with a visible time, with a no-argument constructor and setters to fill
 * both in later; it does nothing with either value itself.
 */
package com.ixlebex.idolinkz;

public class GiftQueueItem {
	private GiftModel gift;
	private int visibleTime;

	public GiftQueueItem() {
	}

	public GiftQueueItem(GiftModel gift, int visibleTime) {
		this.gift = gift;
		this.visibleTime = visibleTime;
	}

	public GiftModel getGift() {
		return gift;
	}

	public void setGift(GiftModel gift) {
		this.gift = gift;
	}

	public int getVisibleTime() {
		return visibleTime;
	}

	public void setVisibleTime(int visibleTime) {
		this.visibleTime = visibleTime;
	}
}
