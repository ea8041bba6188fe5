/*
 * Reads one second (44100 samples) from a DDS set to 1900 Hz, counts rising zero crossings (one
 * per cycle, within 2) and checks that the peaks nearly fill the 16-bit range.
 */
package com.alipay.sonic.sender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DDSTest {
	@Test
	public void oneSecondOfReadsIsASineOfTheSetFrequency() {
		DDS dds = new DDS();
		dds.SetFreq(1900);
		int crossings = 0, max = 0, min = 0;
		short last = 0;
		for (int i = 0; i < 44100; i++) {
			short s = dds.Read();
			if (last < 0 && s >= 0) {
				crossings++;
			}
			max = Math.max(max, s);
			min = Math.min(min, s);
			last = s;
		}
		assertEquals(1900, crossings, 2);
		assertTrue(max > 32000 && max <= 32767);
		assertTrue(min < -32000 && min >= -32767);
	}
}
