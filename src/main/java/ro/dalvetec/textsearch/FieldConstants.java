/*
 * Holds the index field names, review type values and length limits that the indexing code shares,
 * so that writers and readers of a document agree on the same keys. DocumentFactory passes
 * DESCRIPTION_FIELD_LENGTH to the plain text creators it builds and reads
 * REUSABLE_COMPONENT_TYPE_FIELD from resource properties to choose the DITA creator. The two
 * embedding lists at the end are matched by position: the title entry uses the same name as
 * XML_TITLE_FIELD and pairs with the title vector field, and the text entry pairs with the text
 * vector field.
 */
package ro.dalvetec.textsearch;

import java.util.Arrays;
import java.util.List;

/**
 * Every field of an interface is implicitly public, static and final, so each constant here is a
 * compile-time value that any class can read without implementing the interface.
 */
public interface FieldConstants {
  public static final String URI_FIELD = "__uri__";
  
  public static final String UNCORRECTED_LOWER_CASE_URI_FIELD = "__lc_uri__";

  public static final String FILE_NAME_FIELD = "__file_name__";
  
  public static final String UNCORRECTED_LOWER_CASE_FILE_NAME_FIELD = "__lc_file_name__";
  
  public static final String MODIFIED_FIELD = "__modified__";
  
  public static final String MODIFIED_POINT = "__modified_point__";
  
  public static final String RAW_TEXT_FIELD = "__text__";
  
  public static final String RAW_DESCRIPTION_FIELD = "__desc__";
  
  /**
   * DocumentFactory gives this limit to the plain text creator built in its constructor and to the
   * UTF-8 one built in buildPlainTextDocumentFor.
   */
  public static final int DESCRIPTION_FIELD_LENGTH = 256;
  
  public static final int TITLE_FIELD_LENGTH = 128;
  
  public static final String XML_TITLE_FIELD = "__xml_title__";
  
  public static final String XML_PROCESSING_INSTRUCTION_FIELD = "__xml_processing_instruction__";
  
  public static final String XML_COMMENT_FIELD = "__xml_comment__";
  
  public static final String XML_ROOT_LOCAL_NAME_FIELD = "__xml_root__";
  
  public static final String XML_DESCRIPTION_FIELD = "__xml_description__";
  
  public static final String REVIEW_AUTHOR_FIELD = "__review_author__";
  
  public static final String REVIEW_HIGHLIGHT_COLOR_FIELD = "__review_highlight_color__";
  
  public static final String REVIEW_TIMESTAMP_FIELD = "__review_timestamp__";
  
  public static final String REVIEW_TIMESTAMP_POINT = "__review_timestamp_point__";
  
  public static final String REVIEW_CONTENT_FIELD = "__review_content__";
  
  public static final String REVIEW_TYPE_FIELD = "__review_type__";
  
  public static final String REVIEW_TYPE_DELETE = "delete";
  
  public static final String REVIEW_TYPE_INSERT = "insert";
  
  public static final String REVIEW_TYPE_COMMENT = "comment";
  
  public static final String REVIEW_TYPE_HIGHLIGHT = "highlight";

  public static final String REVIEW_URI_META_FIELD = "__review_uri__";

  public static final String NULL = "<NULL>";
  
  public static final String REVIEW_DESCRIPTION_COMMENT_FIELD = "__review_description_comment__";
  
  public static final String REVIEW_DESCRIPTION_CONTENT_FIELD = "__review_description_content__";
  
  public static final String REVIEW_RELATIVE_POSITION_FIELD ="__review_relative_position__";

  /**
   * DocumentFactory looks up this key in a resource's properties. Only a value equal to
   * Boolean.TRUE sends the resource to the DITA content type, and in that case the file extension
   * is not checked.
   */
  public static final String REUSABLE_COMPONENT_TYPE_FIELD = "__reusable__";

  public static final String REUSABLE_COMPONENT_PATH_FIELD = "__reusable_path__";
  
  public static final String REUSABLE_COMPONENT_QNAME_FIELD = "__reusable_name__";
  
  public static final String REUSABLE_COMPONENT_CLASS_FIELD = "__reusable_class__";
  
  public static final String REUSABLE_COMPONENT_DESCRIPTION_FIELD = "__reusable_description__";
  
  public static final String REUSABLE_COMPONENT_TOPIC_META_TYPE_FIELD = "__reusable_topic__";
  
  public static final String REUSABLE_COMPONENT_TOPIC_URI_FIELD = "__topic_uri__";

  /**
   * The stored fields whose text is embedded for the semantic search.
   */
  public static final List<String> EMBEDDABLE_FIELDS = Arrays.asList("__xml_title__", "text");

  /**
   * The vector fields, parallel to EMBEDDABLE_FIELDS: the vector of each field's text.
   */
  public static final List<String> EMBEDDING_FIELDS = Arrays.asList("__xml_title_vector__", "__text_vector__");
}
