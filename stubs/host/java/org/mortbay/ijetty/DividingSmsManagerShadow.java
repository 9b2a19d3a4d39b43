/*
 * Stand-in for the phone's SmsManager.divideMessage, which Robolectric leaves to Android's own
 * code and which throws there: a long text is split into parts of 153 characters, or of 67 when
 * it holds a character outside ASCII. Listed under shadows= in robolectric.properties.
 */
package org.mortbay.ijetty;

import android.telephony.SmsManager;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

@Implements(SmsManager.class)
public class DividingSmsManagerShadow extends ShadowSmsManager {

	@Implementation
	protected ArrayList<String> divideMessage(String text) {
		// Android tests the GSM 7-bit alphabet, not ASCII; é, which that alphabet holds, gives
		// 67-character parts only here.
		boolean ascii = text.chars().allMatch(c -> c < 128);
		int single = ascii ? 160 : 70;
		int part = text.length() <= single ? single : ascii ? 153 : 67;
		ArrayList<String> parts = new ArrayList<String>();
		for (int start = 0; start < text.length(); start += part) {
			parts.add(text.substring(start, Math.min(text.length(), start + part)));
		}
		return parts;
	}
}
