/*
 * Collects user-defined field names from a JSON mapping file in the conf/workflow folder under the
 * product directory, keeping only names that are not default metric fields. The constructor builds
 * that path from a system property and loads it once. loadFile can be called again to merge
 * further files into the same list, and names are read from the first "properties" object found
 * anywhere in the JSON.
 */
package com.sysavio.workflow.metrics.log;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Load the filed mapping json file from predefine path and provide the user defined mapping fileds.
 *
 */
public class CustomFieldLoader {

  private static final String CUSTOM_MAPPING_FILE = "custom_wfs_mappings.json";

  private static final Logger LOGGER = Logger.getLogger(CustomFieldLoader.class);

  private List<String> customMappingFields = new ArrayList<>();

  public CustomFieldLoader(){
    String file = Paths.get(System.getProperty("com.sysavio.cms.product.dir"),
                                                "conf", "workflow", CUSTOM_MAPPING_FILE).toString();
    List<String> defaultMappingFields = MerticsConstants.getDefaultmappingfields();
    loadFile(file, defaultMappingFields);
  }

  /**
   * Provide the user defined mapping fileds
   * @return
   */
  public List<String> getCustomMappingFields(){
    return this.customMappingFields;
  }

  /**
   * By give the file path and main mappings,json file will load multiple time.
   * @param file
   * @param defaultMappingFields
   */
  public void loadFile(String file, List<String> defaultMappingFields) {
    // A missing or unreadable file is logged at debug level only and leaves the list unchanged,
    // and try-with-resources closes the stream.
    try (InputStream inputStream = new FileInputStream(file)) {
      addMappingFields(inputStream, defaultMappingFields);
    }catch (IOException e) {
      LOGGER.debug(file + " is not found." + e.getMessage());
    }
  }

  private void addMappingFields(InputStream is, List<String> defaultMappingFields) {
    try{
      ObjectMapper objectMapper = new ObjectMapper();
      JsonNode root = objectMapper.readTree(is);
      // When no "properties" key exists, findPath returns a missing node rather than null, so the
      // loop just sees no names.
      Iterator<String> nodeIterator = root.findPath("properties").fieldNames();
      while(nodeIterator.hasNext()){
        String field = nodeIterator.next();
        // A name already among the defaults, or added from an earlier file, is skipped with a
        // warning, so each name is kept once. For example, a file listing "status" and "region"
        // adds only "region".
        if (!defaultMappingFields.contains(field) && !customMappingFields.contains(field)) {
          customMappingFields.add(field);
          LOGGER.debug("Added fieldName: " + field);
        } else {
          LOGGER.warn("The fieldName: " + field + " already exist.");
        }
      }
    }catch (JsonProcessingException jpe) {
      LOGGER.error("Error occurred while processing " + is, jpe);
    }catch (IOException ioe) {
      LOGGER.error("Error occurred reading " + is, ioe);
    }
  }

}
