/*
 * Exercises the SynchronizeWithContent Ant task against fresh source and dest folders under a
 * temporary root. Tests build the task through task(), populate files with write(), run execute()
 * and then check dest content, timestamps and existence to show which files get copied, skipped or
 * deleted under excludes, a regexp filter, deletion and simulation flags, plus the errors for
 * missing dirs or a bad pattern.
 */
package es.minenor.ant.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.io.FileUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SynchronizeWithContentTest {
	/**
	 * Fixed past timestamp put on dest files; a file left alone keeps it, while a rewrite would
	 * move it to the current time.
	 */
	private static final long OLD = 1000000000000L;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File source;
	private File dest;

	private SynchronizeWithContent task(File sourceDir, File destDir) {
		SynchronizeWithContent task = new SynchronizeWithContent();
		task.setProject(new Project());
		task.setSourceDir(sourceDir);
		task.setDestDir(destDir);
		return task;
	}

	/**
	 * Sets the source and dest fields, so it must run before write() gets either folder.
	 */
	private SynchronizeWithContent task() throws IOException {
		source = tmp.newFolder("source");
		dest = tmp.newFolder("dest");
		return task(source, dest);
	}

	private static File write(File dir, String name, String text) throws IOException {
		File file = new File(dir, name);
		FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
		return file;
	}

	private static String read(File dir, String name) throws IOException {
		return FileUtils.readFileToString(new File(dir, name), StandardCharsets.UTF_8);
	}

	@Test
	public void copiesMissingAndDifferingSelectedFilesOnly() throws IOException {
		SynchronizeWithContent task = task();
		task.setExcludes("**/skip*");
		// other.xml fails this pattern and skip.txt matches the excludes, so neither should reach
		// dest.
		task.setRegexpSource(".*\\.txt");
		write(source, "sub/new.txt", "new");
		write(source, "changed.txt", "new");
		write(dest, "changed.txt", "old").setLastModified(OLD);
		write(source, "same.txt", "same");
		File same = write(dest, "same.txt", "same");
		same.setLastModified(OLD);
		write(source, "skip.txt", "x");
		write(source, "other.xml", "x");
		task.execute();
		assertEquals("new", read(dest, "sub/new.txt"));
		assertEquals("new", read(dest, "changed.txt"));
		// Equal content means same.txt is not rewritten, so its timestamp stays OLD.
		assertEquals(OLD, same.lastModified());
		assertFalse(new File(dest, "skip.txt").exists());
		assertFalse(new File(dest, "other.xml").exists());
	}

	@Test
	public void deletesDestFilesWithoutSourceOnlyWhenEnabled() throws IOException {
		SynchronizeWithContent task = task();
		task.setExcludes("**/*.tmp");
		write(dest, "orphan.txt", "o");
		write(dest, "kept.tmp", "k");
		task.execute();
		assertTrue(new File(dest, "orphan.txt").exists());
		// Same task run again, now allowed to delete dest files with no source counterpart.
		task.setEnableDeletion(true);
		task.execute();
		assertFalse(new File(dest, "orphan.txt").exists());
		// Excluded files are left alone even when deletion is on.
		assertTrue(new File(dest, "kept.tmp").exists());
	}

	@Test
	public void simulationChangesNothing() throws IOException {
		SynchronizeWithContent task = task();
		task.setEnableDeletion(true);
		task.setSimulation(true);
		write(source, "a.txt", "a");
		write(dest, "orphan.txt", "o");
		task.execute();
		assertFalse(new File(dest, "a.txt").exists());
		assertTrue(new File(dest, "orphan.txt").exists());
	}

	@Test
	public void failsWithoutDirsOrWithInvalidRegexp() {
		for (SynchronizeWithContent task : new SynchronizeWithContent[] { task(null, tmp.getRoot()), task(tmp.getRoot(), null) }) {
			assertEquals("dir must be specified", assertThrows(BuildException.class, task::execute).getMessage());
		}
		// An unbalanced group fails in the setter itself, before execute().
		assertThrows(PatternSyntaxException.class, () -> task(null, null).setRegexpSource("("));
	}
}
