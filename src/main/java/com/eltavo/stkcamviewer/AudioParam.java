/*
 * Plain holder for three audio parameter values, with no behaviour.
 */
package com.eltavo.stkcamviewer;

public class AudioParam {
	
	int mFrequency;
	int mChannel;
	int mSampBit;
}
