/*
 * Checks that Crc32.calCrc equals java.util.zip.CRC32's value, cast to int, over a whole 300-byte
 * buffer and over 45 bytes starting at offset 123.
 */
package com.alipay.crypto;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.zip.CRC32;

public class Crc32Test {
	@Test
	public void calCrcEqualsZipCrc32WithAnOffset() {
		byte[] data = new byte[300];
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (i * 37 + 11);
		}
		CRC32 whole = new CRC32();
		whole.update(data, 0, data.length);
		assertEquals((int) whole.getValue(), Crc32.calCrc(data, 0, data.length));

		CRC32 part = new CRC32();
		part.update(data, 123, 45);
		assertEquals((int) part.getValue(), Crc32.calCrc(data, 123, 45));
	}
}
