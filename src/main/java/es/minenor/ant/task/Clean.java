/*
 * Ant task that deletes generated base files: it scans dir with the task's include and exclude
 * patterns and, for each included file whose name has the "__", "__local", "__test" or "__prod"
 * marker before an extension, deletes the unmarked file at the same relative path if it exists.
 */
package es.minenor.ant.task;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.taskdefs.MatchingTask;

public class Clean extends MatchingTask {
	private File dir;

	public void setDir(File dir) {
		this.dir = dir;
	}

	/**
	 * dir is required because it is both the scan root and the base that relative scanner paths
	 * are resolved against.
	 */
	public void execute() throws BuildException {
		if (dir == null)
			throw new BuildException("dir must be specified");

		DirectoryScanner ds = getDirectoryScanner(dir);

		String[] files = ds.getIncludedFiles();
		
		for (int i = 0; i < files.length; i++) {
			String file = files[i];
			// For "conf/app__test.xml" the __test pattern gives group 1 "conf/app" and group 2
			// "xml", so dir/conf/app.xml is deleted; the other three patterns do not match that
			// name.
			checkPattern("^(.*)__\\.(.*)$", file);
			checkPattern("^(.*)__local\\.(.*)$", file);
			checkPattern("^(.*)__test\\.(.*)$", file);
			checkPattern("^(.*)__prod\\.(.*)$", file);
		}
	}
	
	// Deletes the base file (name without the environment suffix) when a suffixed variant matches
	private void checkPattern(String strPattern, String file)
	{
		if(file.matches(strPattern))
		{
			Pattern pattern = Pattern.compile(strPattern);
			Matcher matcher = pattern.matcher(file);
			if(matcher.matches())
			{
				String parte1 = matcher.group(1);
				String parte2 = matcher.group(2);
				
				// The base name is the marked name with the marker removed, rebuilt under dir with
				// the platform separator.
				String completeFile = this.dir.getAbsolutePath() + System.getProperty("file.separator") + parte1 + "." + parte2;
				File testCompleteFile = new File(completeFile);
				if(testCompleteFile.exists())
				{
					
					log("Deleting file: " + this.dir.getName() + System.getProperty("file.separator") + parte1 + "." + parte2);
					// The boolean result of delete is not checked.
					testCompleteFile.delete();
				}
			}
		}
	}
}
