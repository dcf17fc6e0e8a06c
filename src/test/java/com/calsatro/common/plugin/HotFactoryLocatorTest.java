/*
 * Writes a jar holding only a manifest whose factory list names a class the jar lacks, has the
 * locator scan it, then checks the process's open file descriptors to make sure none of them is
 * the jar.
 */
package com.calsatro.common.plugin;

import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HotFactoryLocatorTest {

	@Test
	void aJarWhoseFactoryClassIsMissingIsNotLeftOpen(@TempDir Path dir) throws Exception {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(HotJar.FACTORY_CLASSES, "no.such.Factory");
		File jar = dir.resolve("broken.jar").toFile();
		// Closing the stream at once leaves the jar with the manifest and no class entries.
		new JarOutputStream(new FileOutputStream(jar), manifest).close();

		new HotFactoryLocator<Object>(jar).scanForJarChanges();

		// the files this process holds open (Linux)
		for (File fd : new File("/proc/self/fd").listFiles())
			assertNotEquals(jar.getCanonicalPath(), fd.getCanonicalPath());
	}
}
