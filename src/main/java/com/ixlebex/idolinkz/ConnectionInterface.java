/*
 * Callbacks a Connection request reports through, each given a message and a code, plus a hook to
 * show a pop-up with a click listener.
 */
package com.ixlebex.idolinkz;

import android.view.View;

public interface ConnectionInterface {

	void callBackBegin(Object msg,int responseCode);

	void callBackOnSuccess(Object msg,int responseCode);

	void callBackOnConnect(Object msg,int responseCode);

	void callBackOnFailed(Object msg,int responseCode);

	void callBackOnFinish(Object msg,int responseCode);

    void showPopUpMessage(String title, String message, View.OnClickListener listener);
}
