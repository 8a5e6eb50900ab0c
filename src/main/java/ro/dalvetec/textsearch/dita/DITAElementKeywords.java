/*
 * String constants naming markup elements, among them em, b, i, u, meta, keyword, indexterm,
 * uicontrol, title, shortdesc, abstract and context.
 */
package ro.dalvetec.textsearch.dita;

public interface DITAElementKeywords {
    String EMPHASIS = "em";
    String BOLD = "b";
    String ITALIC = "i";
    String UNDELINE = "u";
    String META = "meta";
    String KEYWORD = "keyword";
    String INDEXTERM = "indexterm";
    String UICONTROL = "uicontrol";
    String TITLE = "title";
    String SHORTDESC = "shortdesc";
    String ABSTRACT = "abstract";
    String CONTEXT = "context";
}
