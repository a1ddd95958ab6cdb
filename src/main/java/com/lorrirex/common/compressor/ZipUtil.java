/*
 * Reads the first entry of an in-memory zip archive into a byte array and ignores any later
 * entries.
 */
package com.lorrirex.common.compressor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.ZipInputStream;

/**
 * Zip压缩工具
 *
 */
public class ZipUtil {

	/**
	 * 解压只含一个条目的zip数据，返回该条目的内容
	 */
	public static byte[] unZipBuffer(byte[] buffer) throws IOException {
		ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(buffer));
		try {
			// An archive without any entry throws here instead of returning an empty array.
			if (zis.getNextEntry() == null) {
				throw new IOException("Zip entry not found.");
			}
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			byte[] bs = new byte[4096];
			int len;
			// Copies in 4096-byte chunks until read returns -1 at the end of this entry.
			while ((len = zis.read(bs)) != -1) {
				os.write(bs, 0, len);
			}
			return os.toByteArray();
		} finally {
			// Closes the stream even when reading throws.
			zis.close();
		}
	}
}
