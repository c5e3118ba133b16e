/*
 * Groups string constants into three nested interfaces holding category names, platform names and
 * tag names. In Category and Platform each value is spelled exactly like its constant's name; in
 * Tag the values are the mixed-case words Category and Platform.
 */
package com.ralravia.automate.workflow.core.execution.annotations;

public class OperationConstant
{

  /**
   * These are compile-time constant strings, so they can be used directly as annotation element
   * values, such as entries in the String array of an OperationTag.
   */
  public interface Category
  {
    public static final String CONFIGURATION = "CONFIGURATION";
    public static final String MANAGEMENT = "MANAGEMENT";
    public static final String PERMISSIONS = "PERMISSIONS";
    public static final String LOAD = "LOAD";
    public static final String CUSTODIAN = "CUSTODIAN";
    public static final String CULLING = "CULLING";
    public static final String SECURITY = "SECURITY";
    public static final String DEDUPLICATION = "DEDUPLICATION";
    public static final String SEARCH = "SEARCH";
    public static final String TAG = "TAG";
    public static final String OCR = "OCR";
    public static final String METADATA = "METADATA";
    public static final String ENTITY = "ENTITY";
    public static final String PRODUCTION = "PRODUCTION";
    public static final String EXPORT = "EXPORT";
    public static final String SCRIPT = "SCRIPT";
    public static final String REPORTING = "REPORTING";
    public static final String EXTERNAL_COMMAND = "EXTERNAL_COMMAND";

  }

  /**
   * Fields declared in an interface are implicitly public, static and final, so each constant here
   * is shared and cannot be reassigned.
   */
  public interface Platform
  {
    public static final String NUIX_AUTOMATE = "NUIX_AUTOMATE";
    public static final String NUIX_ENGINE = "NUIX_ENGINE";
    public static final String NUIX_INVESTIGATE = "NUIX_INVESTIGATE";
    public static final String RELATIVITY = "RELATIVITY";
    public static final String BRAINSPACE = "BRAINSPACE";
    public static final String NUIX_DISCOVER = "NUIX_DISCOVER";
    public static final String NUIX_NLP = "NUIX_NLP";
    public static final String ELASTIC_SEARCH = "ELASTIC_SEARCH";
    public static final String SQL = "SQL";
    public static final String AZURE_STORAGE = "AZURE_STORAGE";
    public static final String MICROSOFT_PURVIEW = "MICROSOFT_PURVIEW";
    public static final String GOOGLE_VAULT ="GOOGLE_VAULT";
    public static final String VERITONE ="VERITONE";
    public static final String ECC = "ECC";
    public static final String GRAPH = "GRAPH";
    public static final String GEN_AI = "GEN_AI";
    public static final String SEMANTIC = "SEMANTIC";

  }

  /**
   * Tag values differ in case from their constant names, so any comparison made with equals rather
   * than equalsIgnoreCase must use this exact casing.
   */
  public interface Tag
  {
    public static final String CATEGORY = "Category";
    public static final String PLATFORM = "Platform";

  }

}
