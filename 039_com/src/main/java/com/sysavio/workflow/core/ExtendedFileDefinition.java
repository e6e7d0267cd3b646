/*
 * Keeps the files of a workflow template on disk, under the product directory's workflow/imported
 * folder, in a subfolder named after the template's full name. addFile copies a stream to that
 * location and getBytes reads it back. Both first call isStoredOnFileSystem, which fills in the
 * subfolder name that getFilePath needs, and every path is checked to stay inside the template's
 * folder.
 */
package com.sysavio.workflow.core;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.jbpm.JbpmException;
import org.jbpm.file.def.FileDefinition;
import org.jbpm.util.IoUtil;

/**
 *  We very much overwrite the normal behavior of the FileDefinition in order to-
 *  
 *  1. Get all imported files to be stored on file system under [product dir]/workflow/imported/ 
 */
public class ExtendedFileDefinition extends FileDefinition
{
  private static final long serialVersionUID = 2787698150122265458L;

  /**
   * Subfolder name for this definition's template; it stays null until isStoredOnFileSystem first
   * runs.
   */
  private String dir;

  /**
   * Shared by all instances; it is built on first use from the system property and then reused.
   */
  private static String importedTemplateDir = null;
  private static final String PRODUCT_DIR = "com.sysavio.cms.product.dir";
  private static final String WORKFLOW_FOLDER_NAME = "workflow";
  private static final String IMPORTED_FOLDER_NAME = "imported";

  private String getImportedTemplateDir()
  {
    if (importedTemplateDir == null)
    {
      String dir = System.getProperty(PRODUCT_DIR);
      String workflowroot = dir + File.separator + WORKFLOW_FOLDER_NAME;
      importedTemplateDir = workflowroot + File.separator + IMPORTED_FOLDER_NAME;
    }
    return importedTemplateDir;
  }

  /**
   * Stores a file on the filesystem if specified in the settings
   */
  public void addFile(String name, InputStream is)
  {
    try
    {
      if (isStoredOnFileSystem())
      {
        String fileName = getFilePath(name);
        // Only the output stream is closed here; the caller's input stream is left open.
        FileOutputStream fos = new FileOutputStream(fileName);
        try
        {
          IoUtil.transfer(is, fos);
        }
        finally
        {
          fos.close();
        }
      }
    }
    catch (Exception e)
    {
      // Failures from the path check are wrapped again in this JbpmException.
      throw new JbpmException("File '" + name + "' could not be stored on filesystem", e);
    }
  }

  /**
   * Returns a bytes array for a file read from the filesystem.
   */
  public byte[] getBytes(String name)
  {
    byte[] bytes = null;

    try
    {
      if (isStoredOnFileSystem())
      {
        // A missing file throws FileNotFoundException, which is reported as a JbpmException.
        bytes = getBytesFromFileSystem(name);
      }

      return bytes;
    }
    catch (Exception e)
    {
      throw new JbpmException("Couldn't read file '" + name + "'", e);
    }
  }

  private byte[] getBytesFromFileSystem(String name) throws IOException
  {
    byte[] bytes = null;
    InputStream in = null;
    try
    {
      in = new FileInputStream(getFilePath(name));
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      IoUtil.transfer(in, out);
      bytes = out.toByteArray();
    }
    finally
    {
      if (in != null)
      {
        in.close();
      }
    }
    return bytes;
  }

  private boolean isStoredOnFileSystem()
  {
    String tempRootDir = getImportedTemplateDir();
    // This is always true; the call matters for its side effect of setting dir and creating the
    // template's folder.
    boolean isStoredOnFileSystem = true;
    if (dir == null)
    {
      // The owning process definition must be a WorkflowTemplate, or this cast fails.
      WorkflowTemplate template = (WorkflowTemplate)super.getProcessDefinition();
      this.dir = template.getFullName();
      File tempFileDir = new File(tempRootDir + 
          File.separator + this.dir);
      tempFileDir.mkdirs();
    }
    return isStoredOnFileSystem;
  }

  private String getFilePath(String name)
  {
    String filePath = getImportedTemplateDir() + "/" + dir + "/" + name;
    File file = new File(filePath);
    // A name such as "../other/x" resolves outside the template folder and is rejected before any
    // directory is made. A name such as "sub/x.xml" passes, and its parent folder is created on
    // the next line.
    checkInsideDirectory(new File(getImportedTemplateDir() + "/" + dir), file, name);
    file.getParentFile().mkdirs();
    return filePath;
  }

  private void checkInsideDirectory(File base, File file, String name)
  {
    try
    {
      // The trailing separator stops a sibling folder whose name starts with dir from passing, and
      // it also rejects the base folder itself.
      String basePath = base.getCanonicalPath() + File.separator;
      if (!file.getCanonicalPath().startsWith(basePath))
      {
        throw new JbpmException("File '" + name + "' is not located within '" + base + "'");
      }
    }
    catch (IOException e)
    {
      throw new JbpmException("Couldn't resolve path of file '" + name + "'", e);
    }
  }
}
