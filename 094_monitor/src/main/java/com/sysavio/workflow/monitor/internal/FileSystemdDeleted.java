/*
 * Deletes files older than a given age from the directory that FileRecorderProperties assigns to a
 * group of metrics. deletedFiles picks that directory from the first metric only. In a directory
 * named "Page", every file is judged by age alone. Elsewhere, only files whose names start with
 * one of the metrics' domains are judged.
 */
package com.sysavio.workflow.monitor.internal;

import com.mediakind.neptune.common.log.TitleWoContextLogger;
import com.sysavio.workflow.monitor.core.Metric;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class FileSystemdDeleted
{
	
	private static final String CASHDOMAINTYPE="Page";// file has no prefix 
	
	private final File root;
	/**
	 * Maximum age in milliseconds, compared with the current time minus File.lastModified.
	 */
	private long period;
	private static final Logger LOGGER = new TitleWoContextLogger(Logger.getLogger(FileSystemdDeleted.class));
	 
	
	public FileSystemdDeleted(File root,long period)
	{
		this.root=root;
		this.period=period;
	} 
	
	
	/**
	 * Deletes the expired files in the directory of the given metrics
	 * @param metrics Collection<Metric>
	 * @throws IOException
	 */
	public void deletedFiles(Collection<Metric> metrics) throws IOException
	{
		if(metrics!= null && !metrics.isEmpty())
		{
			  // Shadows the root field; only the first metric's directory is scanned, so metrics
			  // that resolve elsewhere are not cleaned by this call.
			  File root=FileRecorderProperties.directoryFor(this.root,metrics.iterator().next());
			  File[] files=root.listFiles();
			  // listFiles returns null when the path is not a readable directory, for instance
			  // before anything has been written there.
			  if(files==null)
			  {
				  return;
			  }
			
			  if(root.getName().equals(CASHDOMAINTYPE))//CashPage
			  {
				for( final File file: files)
				{
					deleteOnlyByTime(file);
				}
				  
			  }
			  else
			  {
				  Collection <String> prefixes=getDomains(metrics);
				  for( final File file: files)
				  {
					  filesToDelete(file,prefixes);
				  }
				  
			  }
			   
			 
			  
		}
		else
		{
			LOGGER.debug("deleteFile:"+"metrics.isEmpty()");
		}
		
	}
	
	private void filesToDelete(File file, Collection<String> prefixes)
	{
		for(String prefix :prefixes)
		{
			// The first matching prefix decides; the break stops a second delete attempt when
			// several domains prefix the same name.
			if (file.getName().startsWith(prefix))
			{
				// E.g. with a period of 604,800,000 ms, a file last modified eight days ago
				// (691,200,000 ms) is deleted.
				if((System.currentTimeMillis() - file.lastModified())>period)
				{
					deleteFile(file);
				}
				break;
			}
		}
		
	}
	
	
	private void deleteOnlyByTime(File file)
	{
		if((System.currentTimeMillis() - file.lastModified())>period)
		{
			deleteFile(file);
		}
		
	}
	
	private void deleteFile(File file)
	{
		// A failed delete is only logged; the file stays and is checked again on the next call.
		if(!file.delete())
		{
			LOGGER.warn("deletedFile Fail:"+file.getName());
		}
		else 
			LOGGER.debug("deleteFile:"+file.getName());
	
			
	}
	
	
	private Set<String> getDomains(Collection<Metric> metrics)
	{
		// A set, so metrics sharing a domain yield one prefix.
		Set<String> set=new HashSet<String>();
		for(Metric metric: metrics)
		{
			set.add(metric.getDomain());
			
			LOGGER.debug("getDomains:"+metric.getDomain());
		}
		
		
		
		return set;
		
	}
	
	
}
