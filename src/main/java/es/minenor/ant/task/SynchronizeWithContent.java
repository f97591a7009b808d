/*
 * Ant task that makes destDir follow sourceDir's content. A first pass copies every included
 * source file that is missing at the destination or differs from it. When enableDeletion is set, a
 * second pass removes destination files that have no source counterpart. Both passes use the
 * task's include and exclude patterns on relative paths and the optional regex filters on absolute
 * paths. In simulation mode changes are only logged, and any exception stops the build as a
 * BuildException.
 */
package es.minenor.ant.task;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.taskdefs.MatchingTask;

public class SynchronizeWithContent extends MatchingTask 
{
	private File sourceDir;
	private File destDir;
	private boolean enableDeletion = false;
	private boolean simulation = false;
	/**
	 * Each filter must match the whole absolute path through matches(), and null disables it; with
	 * regexpDest "/out/web/.*" the path /out/lib/a.jar is skipped.
	 */
	private Pattern regexpSource = null;
	private Pattern regexpDest = null;
	
	public void setSourceDir(File dir) 
	{
		sourceDir = dir;
	}

	public void setDestDir(File dir) 
	{
		destDir = dir;
	}
	
	public void setEnableDeletion(boolean enableDeletion) 
	{
		this.enableDeletion = enableDeletion;
	}

	public void setSimulation(boolean simulation) 
	{
		this.simulation = simulation;
	}

	/**
	 * The pattern is compiled when the attribute is set, so an invalid expression fails at
	 * configuration time rather than in execute.
	 */
	public void setRegexpSource(String regexp) 
	{
		this.regexpSource = Pattern.compile(regexp);
	}
	
	public void setRegexpDest(String regexp) 
	{
		this.regexpDest = Pattern.compile(regexp);
	}
	

	public void execute() throws BuildException 
	{
		if (sourceDir == null || destDir == null)
			throw new BuildException("dir must be specified");

		log("Syncronizing: " + this.sourceDir.getAbsolutePath() + " ---> " + this.destDir.getAbsolutePath());
		
		DirectoryScanner dsSource = getDirectoryScanner(this.sourceDir);
		String[] filesSource = dsSource.getIncludedFiles();
		for (int i = 0; i < filesSource.length; i++) 
		{
			String file = filesSource[i];
			try
			{
				copySourceToDest(file);
			}
			catch(Exception e)
			{
				throw new BuildException(e);
			}
		}
		
		// Deletion is opt-in and defaults to false, so a plain run only adds or overwrites files.
		if(!enableDeletion)
		{
			return;
		}
		
		// The destination is scanned with the same patterns, so each relative name can be looked
		// up under sourceDir in deleteDestFile.
		DirectoryScanner dsDest = getDirectoryScanner(this.destDir);
		String[] filesDest = dsDest.getIncludedFiles();
		for (int i = 0; i < filesDest.length; i++) 
		{
			String file = filesDest[i];
			try
			{
				deleteDestFile(file);
			}
			catch(Exception e)
			{
				throw new BuildException(e);
			}
		}
		
	}
	
	/**
	 * Both filters are checked before any file access, so a filtered path is neither compared nor
	 * copied.
	 */
	private void copySourceToDest(String file) throws IOException
	{
		File destFile = new File(this.destDir.getAbsolutePath() 	+ System.getProperty("file.separator") + file);
		File sourceFile = new File(this.sourceDir.getAbsolutePath() + System.getProperty("file.separator") + file);
		
		if(regexpSource!=null)
		{
			Matcher matcher = regexpSource.matcher(sourceFile.getAbsolutePath());
			if(!matcher.matches())
			{
				return;
			}
		}
		
		if(regexpDest!=null)
		{
			Matcher matcher = regexpDest.matcher(destFile.getAbsolutePath());
			if(!matcher.matches())
			{
				return;
			}
		}
		
		
		if(!destFile.exists())
		{
			copy(file);
			return;
		}
		
		// Quick check by size and modification time before comparing the contents
		long sourceSign = sourceFile.length() + sourceFile.lastModified();
		long destSign = destFile.length() + destFile.lastModified();
		
		// With equal lengths, equal sums also mean equal lastModified values; for example, 100
		// bytes and mtime 5000 on both sides skips the file without reading it.
		boolean sameSign = sourceSign == destSign && sourceFile.length() == destFile.length();

		if(sameSign)
		{
			return;
		}
		
		// Otherwise both files are read fully into memory, and a copy is made only when the bytes
		// differ, so an identical file with a newer timestamp is left alone.
		byte[] source = FileUtils.readFileToByteArray(sourceFile);
		byte[] dest = FileUtils.readFileToByteArray(destFile);
		if(!Arrays.equals(source, dest))
		{
			copy(file);
		}
	}
	
	
	
	
	/**
	 * Paths are rebuilt from the relative name; commons-io copyFile keeps the source file date, so
	 * the next run's size and time check can skip this file.
	 */
	private void copy(String file) throws IOException
	{
		File sourceFile = new File(this.sourceDir.getAbsolutePath() + System.getProperty("file.separator") + file);
		File destFile = new File(this.destDir.getAbsolutePath() + System.getProperty("file.separator") + file);
		
		log((this.simulation?"Simulación: ":"") + "Copiando fichero: " + destFile.getAbsolutePath());
		if(!this.simulation)
		{
			FileUtils.copyFile(sourceFile, destFile);
		}
	}


	/**
	 * A destination file is deleted only when it passes the same filters and its counterpart under
	 * sourceDir does not exist.
	 */
	private void deleteDestFile(String file) throws IOException 
	{
		File sourceFile = new File(this.sourceDir.getAbsolutePath() + System.getProperty("file.separator") + file);
		File destFile = new File(this.destDir.getAbsolutePath() + System.getProperty("file.separator") + file);
		
		if(regexpSource!=null)
		{
			Matcher matcher = regexpSource.matcher(sourceFile.getAbsolutePath());
			if(!matcher.matches())
			{
				return;
			}
		}
		
		if(regexpDest!=null)
		{
			Matcher matcher = regexpDest.matcher(destFile.getAbsolutePath());
			if(!matcher.matches())
			{
				return;
			}
		}
		
		if(destFile.exists() && !sourceFile.exists())
		{
			log((this.simulation?"Simulación: ":"") + "Eliminando fichero: " + destFile.getAbsolutePath());
			if(!this.simulation)
			{
				destFile.delete();
			}
		}
	}

	

	/**
	 * Standalone check that prints whether a sample path matches a regex; Ant does not call it
	 * when running the task.
	 */
	public static void main(String[] args)
	{

		System.out.println("Inici");
		Pattern p = Pattern.compile("/hola/simulator/.*");
		System.out.println(p.matcher("/hola/simulator/hola.html").matches());
		
	
		System.out.println("Fi");
	}

}
