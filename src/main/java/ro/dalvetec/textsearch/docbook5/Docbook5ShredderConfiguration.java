package ro.dalvetec.textsearch.docbook5;

import ro.dalvetec.textsearch.docbook4.Docbook4ShredderConfiguration;

/**
 * DocBook 5 documents: the DocBook 4 elements in the DocBook namespace.
 */
public class Docbook5ShredderConfiguration extends Docbook4ShredderConfiguration {

  @Override
  protected String getNamespace() {
    return "http://docbook.org/ns/docbook";
  }
}
