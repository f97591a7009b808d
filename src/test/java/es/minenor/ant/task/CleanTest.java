/*
 * Tests the Clean Ant task in a temporary folder: it should delete each file whose name plus a
 * double-underscore suffix before the extension also exists, keep the suffixed files and unpaired
 * files, and fail with a BuildException when no dir is set.
 */
package es.minenor.ant.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CleanTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void deletesBaseOfEachSuffixedFile() throws IOException {
		String[] names = { "a.txt", "a__.txt", "b.xml", "b__local.xml", "conf/db.xml", "conf/db__test.xml",
				"app.properties", "app__prod.properties", "alone.txt" };
		for (String name : names) {
			FileUtils.touch(new File(tmp.getRoot(), name));
		}
		Clean task = new Clean();
		task.setProject(new Project());
		task.setDir(tmp.getRoot());
		task.execute();
		for (String name : names) {
			// For example a.txt goes because a__.txt exists, while alone.txt has no variant and
			// stays.
			assertEquals(name, name.contains("__") || name.equals("alone.txt"), new File(tmp.getRoot(), name).exists());
		}
	}

	@Test
	public void failsWithoutDir() {
		Clean task = new Clean();
		task.setProject(new Project());
		assertEquals("dir must be specified", assertThrows(BuildException.class, task::execute).getMessage());
	}
}
