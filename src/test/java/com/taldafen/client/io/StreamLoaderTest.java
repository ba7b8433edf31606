/*
 * Builds the sample data set with stubs/DataSet.java, opens archive 0/2 with StreamLoader and
 * walks loc.idx against loc.dat the way the definitions are unpacked. The walk checks that the
 * sizes line up with opcode-0 entry ends and cover the whole of loc.dat.
 */
package com.taldafen.client.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.taldafen.client.net.Stream;

class StreamLoaderTest {

	@TempDir
	File root;

	@Test
	void opensTheGeneratedConfigArchive() throws Exception {
		// Runs the generator in source-file mode with the test's own JDK, writing into the
		// temporary root.
		Process generator = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/DataSet.java",
				root.getPath()).inheritIO().start();
		assertEquals(0, generator.waitFor());

		StreamLoader config = new StreamLoader(Files.readAllBytes(new File(root, "0/2").toPath()));
		// as ObjectDef.unpackConfig reads them: loc.idx count and sizes, entries in loc.dat from offset 2
		Stream idx = new Stream(config.getDataForName("loc.idx"));
		byte[] dat = config.getDataForName("loc.dat");
		// The entry count heads loc.idx, and loc.dat must begin with the same word.
		int count = idx.readWord();
		assertEquals(count, new Stream(dat).readWord());
		// Entries in loc.dat begin after its 2-byte count.
		int end = 2;
		for (int i = 0; i < count; i++) {
			// Running end: sizes 5 and 7 give entry ends at 7 and 14.
			end += idx.readWord();
			assertEquals(0, dat[end - 1], "entry " + i + " ends with opcode 0");
		}
		// The sizes add up to exactly the length of loc.dat, so nothing trails the last entry.
		assertEquals(dat.length, end);
		// A name not in the archive gives null.
		assertNull(config.getDataForName("loc.missing"));
	}
}
