package ro.dalvetec.textsearch.fields;

import org.apache.lucene.document.Field;
import org.apache.lucene.document.FieldType;
import org.apache.lucene.document.TextField;

/**
 * A tokenized field, not stored, with term vectors that keep the positions.
 */
public class TextWithTermVectorsAndPositionsField extends Field {

  /**
   * The field type.
   */
  private static final FieldType TYPE = new FieldType(TextField.TYPE_NOT_STORED);
  static {
    TYPE.setStoreTermVectors(true);
    TYPE.setStoreTermVectorPositions(true);
    TYPE.freeze();
  }

  /**
   * Constructor.
   * 
   * @param name The field name.
   * @param value The text.
   */
  public TextWithTermVectorsAndPositionsField(String name, String value) {
    super(name, value, TYPE);
  }
}
