/*
 * Callback through which a Dialog reports the action of the item the finger lifts over.
 */
package com.jalvivex.android.base;

/**
 * Receives the action number of a dialog item or button.
 */
public interface ActionListener {

	void onAction(int action);

}
