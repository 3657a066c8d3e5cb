package com.hp.mwlabs.common.util;

import com.hp.mw.common.io.LocalizedIOException;

import java.io.File;
import java.io.IOException;

/**
 * Manages specific temp directories.
 * One temp directory is created for each instance.
 * Another temp directory is created for each group.
 */

public class TempDirectoryManager
{
  private static final String TEMP_DIR_PREFIX = "hpmd_temp_";
  public static final String WORK_SUBDIR_BASE = "hpmd_work";

  private static final String DEFAULT_INSTANCE_ID = "2000";

  // Paths of the temp dirs under the system temp dir
  private static String s_tempInstanceDirPath = null;
  private static String s_tempGroupDirPath = null;
  private static String s_tempDefaultDirPath = null;

  // Keep track if setup was called for instance temp dir
  // See getTempDirPath
  private static boolean s_setupCalled = false;
  
  private static String s_workDirPath = null;

  /**
   * Resolved during class initialization; the name is passed to LocalizedIOException.
   */
  private static final String CLASS = TempDirectoryManager.class.getName();

  /**
   * Returns temp directory path to use.
   * If setupTempDirs() has not been called, it returns the system temp dir,
   * otherwise the instance temp dir.
   */

  public static String getTempDirPath()
  {
    // The first call fixes the value. If called before setupTempDirs, it caches java.io.tmpdir,
    // and later setup does not change it.
    if ( s_tempDefaultDirPath == null )
    {
      if ( !s_setupCalled )
      {
        s_tempDefaultDirPath = System.getProperty( "java.io.tmpdir" );
      } else
      {
        s_tempDefaultDirPath = s_tempInstanceDirPath;
      }
    }

    return s_tempDefaultDirPath;
  }

  /**
   * Available only after setupTempDirs; otherwise throws.
   */
  public static String getInstanceTempDirPath() throws IOException
  {
    if ( s_tempInstanceDirPath != null )
    {
      return s_tempInstanceDirPath;
    } else
    {
      throw new LocalizedIOException( CLASS, 1 );
    }
  }

  /**
   * Set only when setupTempDirs ran with the com.hp.cmdline.group property present; otherwise
   * throws.
   */
  public static String getGroupTempDirPath() throws IOException
  {
    if ( s_tempGroupDirPath != null )
    {
      return s_tempGroupDirPath;
    } else
    {
      throw new LocalizedIOException( CLASS, 2 );
    }
  }


  /**
   * Creates the all the temp dirs required.
   * These are: instance and group if needed.
   * Group temp dir is created only if the group property is set.
   */

  public static void setupTempDirs() throws IOException
  {
    s_setupCalled = true;
    // The instance dir is emptied of files on each setup; the group dir keeps its files.
    s_tempInstanceDirPath = setupTempDirectory( getInstanceID(), true );

    // Group dir
    String groupName = System.getProperty( "com.hp.cmdline.group" );
    if ( groupName != null )
    {
      s_tempGroupDirPath = setupTempDirectory( groupName, false );
    }
  }

  /**
   * Returns the instance specific work directory path.
   */

  public static String getWorkDirPath() throws IOException
  {
    if ( s_workDirPath == null )
    {
      boolean workDirCreated = false;
      
      String instanceId = getInstanceID();
      
      String userHomeDirPath = getUserHomeDir();
      
      // Example: user.home "/home/u" and id "2000" give "/home/u/hpmd_work/2000". Without
      // user.home, the path is relative to the working directory.
      File workDir = new File( userHomeDirPath + 
			       WORK_SUBDIR_BASE + System.getProperty( "file.separator" ) + instanceId );

      if ( workDir.isDirectory() == false ){
	try{
	  workDirCreated  = workDir.mkdirs();
	}catch ( SecurityException e ){
	}
	
	// Falls back to {tmpdir}/hpmd_work/{id} when the home dir could not be created, including when
	// mkdirs threw SecurityException.
	if (workDirCreated == false ){
	  workDir = new File( System.getProperty( "java.io.tmpdir" ),
			      WORK_SUBDIR_BASE + System.getProperty( "file.separator" ) + instanceId );
	  
	  if ( workDir.isDirectory() == false ){
	    // No temp work dir created.
	    try{
	      if ( workDir.mkdirs() == false && workDir.isDirectory() == false ){
	        throw new LocalizedIOException( CLASS, 6);
	      }
	    }catch ( SecurityException secExc ){	     
	      throw new LocalizedIOException( CLASS, 6);
	    }
	  }
	}	
      }
      // Cached; later calls do not check that the directory still exists.
      s_workDirPath = workDir.getAbsolutePath();
    }
    return s_workDirPath;
  }
  
  /**
   * Creates a temp directory under System java temp directory
   * using the format '{tmpdir}/{user name}/hpmd_temp_{id}'
   * @param subDirId id used to name the sub directory
   * @param clearFiles if true, it clears all the files 
   * in the temp directory, otherwise files are not touched
   * @return the absolute path of the temp directory
   */
  private static String setupTempDirectory( String subDirId, boolean clearFiles ) throws IOException
  {
    String rootPath = System.getProperty( "java.io.tmpdir" );
    String userDirPath = "";
      
    if ( rootPath == null )
    {
      throw new LocalizedIOException( CLASS, 3 );
    }

    userDirPath = getUserNameDir();
 
    // Example: tmpdir "/tmp", user.name "bob" and id "2000" give "/tmp/bob/hpmd_temp_2000";
    // without user.name it is "/tmp/hpmd_temp_2000". The id is trimmed first.
    File tempDir = new File( rootPath, 
    	userDirPath + TEMP_DIR_PREFIX + subDirId.trim() );
	    
    String tempDirPath = tempDir.getAbsolutePath();

    if ( tempDir.isDirectory() == false )
    {
      // mkdirs also creates the per-user parent directory.
      if ( tempDir.mkdirs() == false )
      {
        throw new LocalizedIOException( CLASS, 4, tempDirPath );
      }
    }else{
	// Failures while clearing are ignored, so setup continues with whatever files remain.
	try{
	    if ( clearFiles ){
		clearTempDir( tempDir );
	    }
	    
	}catch( IOException ioe){
	}
    }

    return tempDirPath;
  }


  /**
   * Returns a String with the instanceId
   * @return  String containing the instanceID.
   */
  public static String getInstanceID()
  {
    // Processes started without this property all share id "2000" and so the same temp and work
    // directories.
    String instanceID = System.getProperty( "com.hp.cmdline.jmxport" );

    if ( instanceID == null )
    {
      instanceID = DEFAULT_INSTANCE_ID;
    }
    return instanceID;
  }

  /**
   * Returns the user home directory as well as the file separator.
   * @return  String containing the user home directory and file separator.
   */
  private static String getUserHomeDir(){
    String userHomeDir = System.getProperty("user.home");
    String userHomeDirPath = "";
    
    if ( userHomeDir == null ){
      userHomeDirPath = "";
    }else{
      userHomeDirPath = userHomeDir + System.getProperty( "file.separator" ); 
    }
    
    return userHomeDirPath;
    
  }
  
  /**
   * Returns the username directory as well as the file separator.
   * This is used to name the temp dirs with user specific information.
   * @return  String containing the username directory and file separator.
   */
  private static String getUserNameDir(){
    String userName = System.getProperty( "user.name" );
    String userNameDir = "";
    
    if ( userName == null ){
      userNameDir = "";
    }else{
      userNameDir = userName + System.getProperty( "file.separator" ); 
    }
    
    return userNameDir;    
  }  
  
  /**
   * Deletes the files directly inside the given directory.
   * @param start    Parent directory of the files to delete.
   */
  private static void clearTempDir( File start ) throws IOException
  {
    // Only direct children are deleted. File.delete returns false, ignored here, for non-empty
    // subdirectories.
    File[] ls = start.listFiles();

    for ( int i = 0; i < ls.length; i++ )
    {
      ls[ i ].delete();
    }
  }
}
