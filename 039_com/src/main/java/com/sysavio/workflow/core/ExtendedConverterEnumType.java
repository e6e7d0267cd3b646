/*
 * Stores jBPM converters in the database as short ids read from a properties file that maps id to
 * converter class name. The file is read once, when the class loads, into a map inverted to class
 * name to id. nullSafeSet uses that map to write the id of the given converter's class.
 */
package com.sysavio.workflow.core;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.hibernate.HibernateException;
import org.jbpm.context.exe.Converter;
import org.jbpm.db.hibernate.ConverterEnumType;
import org.jbpm.util.ClassLoaderUtil;

/**
 *  It has to be loaded by the ClassLoaderUtil in order to point to our version of
 *  jbpm.converter.properties.   
 *
 */
public class ExtendedConverterEnumType extends ConverterEnumType {
  
  private final static String PROP_FILE_NAME = "org/jbpm/db/hibernate/jbpm.converter.properties";

  private final static Map<String, String> classNameToDatabaseIdMap = initializeClassNameMap();
  
  private static Map<String, String> initializeClassNameMap() {
    Map<String, String> map = new HashMap<String, String>();
    Properties converterProperties = new Properties();
    
    converterProperties = ClassLoaderUtil.getProperties(PROP_FILE_NAME);
    
    for (Object key : converterProperties.keySet()) {
      String databaseId = (String) key;
      String converterClassName = converterProperties.getProperty(databaseId);
      // This entry is inverted; if two ids name the same class, the one iterated last wins.
      map.put(converterClassName, databaseId);
    }
    
    return map;
  }

  @Override
  public void nullSafeSet(PreparedStatement preparedStatement, Object value, int index) 
  throws HibernateException, SQLException {
    String converterFQN = value == null ? null : ((Converter)value).getClass().getName();
    // A null value, or a converter class absent from the file, finds no entry and writes SQL null.
    String converterDatabaseId = classNameToDatabaseIdMap.get(converterFQN);
    preparedStatement.setString(index, converterDatabaseId);
  }

}
